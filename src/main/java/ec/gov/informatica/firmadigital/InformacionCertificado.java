/*
 * Extracts given name, surname, serial number, organization and title from a certificate subject
 * into immutable strings, which the getters return. BouncyCastle re-parses the subject from its
 * DER encoding so that each attribute can be looked up by its BCStyle OID.
 */
package ec.gov.informatica.firmadigital;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Datos del titular de un certificado, tomados de su sujeto.
 */
public class InformacionCertificado {

    private final String nombre;
    private final String apellido;
    private final String cedula;
    private final String institucion;
    private final String cargo;

    public InformacionCertificado(X509Certificate cert) {

        X500Name sujeto = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
        nombre = campo(sujeto, BCStyle.GIVENNAME);
        apellido = campo(sujeto, BCStyle.SURNAME);
        // SERIALNUMBER is the subject attribute, not the certificate's own serial number.
        cedula = campo(sujeto, BCStyle.SERIALNUMBER);
        institucion = campo(sujeto, BCStyle.O);
        cargo = campo(sujeto, BCStyle.T);

    }

    /**
     * @return el valor del campo en el sujeto, o null si no lo tiene
     */
    private static String campo(X500Name sujeto, ASN1ObjectIdentifier oid) {
        RDN[] rdns = sujeto.getRDNs(oid);
        // Only the first attribute of the first matching RDN is used, so a repeated or
        // multi-valued attribute yields just that value.
        return rdns.length == 0 ? null : rdns[0].getFirst().getValue().toString();
    }

    public String getNombre() {
        return nombre;
    }

    public String getApellido() {
        return apellido;
    }

    public String getCedula() {
        return cedula;
    }

    public String getInstitucion() {
        return institucion;
    }

    public String getCargo() {
        return cargo;
    }

}
