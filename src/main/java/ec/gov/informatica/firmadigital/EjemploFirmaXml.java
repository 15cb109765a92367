/*
 * Command-line example that reads an XML file, prints the signer details that
 * FirmaDigitalTransacciones exposes, and then prints the signed XML. The file path is the first
 * argument, and its bytes are decoded as UTF-8.
 */
package ec.gov.informatica.firmadigital;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Ejemplo de uso de FirmaDigitalTransacciones: firma el XML del archivo indicado con el almacen
 * de certificados del usuario y muestra el firmante y el XML firmado.
 */
public class EjemploFirmaXml {

    public static void main(String[] args) throws IOException {

        // With no argument, args[0] throws ArrayIndexOutOfBoundsException before
        // FirmaDigitalTransacciones is created.
        String xml = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);

        FirmaDigitalTransacciones firmaDigitalTransacciones = new FirmaDigitalTransacciones();
        // Each getter returns null when the certificate subject lacks that attribute, and that
        // prints as the text null.
        InformacionCertificado informacion = firmaDigitalTransacciones.getInformacionCertificado();
        System.out.println("Nombre: " + informacion.getNombre() + " " + informacion.getApellido());
        System.out.println("Cedula: " + informacion.getCedula());
        System.out.println("Institucion: " + informacion.getInstitucion());
        System.out.println("Cargo: " + informacion.getCargo());
        System.out.println(firmaDigitalTransacciones.firmar(xml));

    }

}
