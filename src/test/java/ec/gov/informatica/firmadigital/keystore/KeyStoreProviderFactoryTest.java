/*
 * Checks that failures while opening a store surface as KeyStoreException. The cases are a wrong
 * PKCS#12 password, a wrong PIN after a correct login, and a token library that does not exist.
 */
package ec.gov.informatica.firmadigital.keystore;

import java.security.KeyStoreException;

import org.junit.Test;

/**
 * Errores al abrir los almacenes.
 */
public class KeyStoreProviderFactoryTest {

    @Test(expected = KeyStoreException.class)
    public void claveIncorrectaDelArchivo() throws Exception {
        KeyStoreProviderFactory.createKeyStoreProvider("4", System.getProperty("stubs") + "/identidad.p12")
                .getKeystore("incorrecta".toCharArray());
    }

    @Test(expected = KeyStoreException.class)
    public void pinIncorrectoTrasUnoCorrecto() throws Exception {
        KeyStoreProviderFactory.createKeyStoreProvider("1", "").getKeystore("1234".toCharArray());
        // The successful login from the previous line must not carry over to this call with the
        // wrong PIN.
        KeyStoreProviderFactory.createKeyStoreProvider("1", "").getKeystore("9999".toCharArray());
    }

    @Test(expected = KeyStoreException.class)
    public void tokenSinLibreria() throws Exception {
        String libreria = System.getProperty(KeyStoreProviderFactory.PROPIEDAD_LIBRERIA);
        // The property overrides the library for every token code, so code "2" below uses this
        // path.
        System.setProperty(KeyStoreProviderFactory.PROPIEDAD_LIBRERIA, "/no/existe/libpkcs11.so");
        try {
            KeyStoreProviderFactory.createKeyStoreProvider("2", "").getKeystore("1234".toCharArray());
        } finally {
            // Restoring the earlier value keeps the override from affecting later tests in the
            // same JVM.
            System.setProperty(KeyStoreProviderFactory.PROPIEDAD_LIBRERIA, libreria);
        }
    }

}
