/*
 * Chooses the key store implementation from a type code. Code "4" means a PKCS#12 file, and any
 * other code means a PKCS#11 token whose library comes from a system property or from a fixed
 * table. The no-argument form gives the user's NSS database. Callers then call getKeystore on the
 * returned provider with the PIN or password.
 */
package ec.gov.informatica.firmadigital.keystore;

import java.util.Map;

/**
 * Entrega el almacen de claves que corresponde a cada tipo de certificado.
 */
public class KeyStoreProviderFactory {

    /**
     * Propiedad del sistema que, si existe, reemplaza la libreria PKCS#11 de los tres tipos de
     * token.
     */
    public static final String PROPIEDAD_LIBRERIA = "firmadigital.pkcs11.libreria";

    /** Codigo del tipo de certificado en archivo PKCS#12, como lo fija el applet. */
    public static final String TIPO_ARCHIVO = "4";

    /** Libreria PKCS#11 del fabricante por codigo de token: "1" iKey 2032, "2" eToken Pro, "3" Security Data. */
    private static final Map<String, String> LIBRERIAS = Map.of(
            "1", "/usr/lib/libdkck201.so",
            "2", "/usr/lib/libeTPkcs11.so",
            "3", "/usr/lib/libeToken.so");

    /**
     * Almacen de certificados propio del usuario: la base NSS en ${user.home}/.pki/nssdb.
     *
     * @return el proveedor del almacen, que no necesita clave
     */
    public static KeyStoreProvider createKeyStoreProvider() {

        // The directory is built from user.home on each call, but NSSKeyStoreProvider applies it
        // only when it installs its provider for the first time in the JVM.
        return new NSSKeyStoreProvider(System.getProperty("user.home") + "/.pki/nssdb");

    }

    /**
     * Almacen segun el tipo de certificado elegido en el applet.
     *
     * @param tipoCertificado "1", "2" o "3" para un token USB, "4" para un archivo PKCS#12
     * @param rutaCertificado ruta del archivo PKCS#12, solo para el tipo "4"
     * @return el proveedor del almacen
     */
    public static KeyStoreProvider createKeyStoreProvider(String tipoCertificado, String rutaCertificado) {

        // Putting the constant first means a null tipoCertificado goes to the token branch instead
        // of throwing here.
        if (TIPO_ARCHIVO.equals(tipoCertificado)) {
            return new FileKeyStoreProvider(rutaCertificado);
        }
        // When the property is set, it wins for every token code. Otherwise a code missing from
        // the table, such as "5", gives a null library name.
        return new PKCS11KeyStoreProvider(System.getProperty(PROPIEDAD_LIBRERIA, LIBRERIAS.get(tipoCertificado)));

    }

}
