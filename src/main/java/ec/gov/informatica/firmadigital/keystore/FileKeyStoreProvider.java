/*
 * Opens a PKCS#12 key store from a fixed file path, reading the file again on each getKeystore
 * call and closing it afterwards.
 */
package ec.gov.informatica.firmadigital.keystore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Almacen en un archivo PKCS#12 (.p12), abierto con su clave.
 */
public class FileKeyStoreProvider implements KeyStoreProvider {

    private final String ruta;

    public FileKeyStoreProvider(String ruta) {
        this.ruta = ruta;
    }

    @Override
    public KeyStore getKeystore(char[] password) throws KeyStoreException {

        try (InputStream entrada = new FileInputStream(ruta)) {

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // A wrong password or an unreadable file fails at the open or at load, with
            // IOException or a security exception. Both become KeyStoreException, which
            // KeyStoreProviderFactoryTest expects for a bad password.
            keyStore.load(entrada, password);
            return keyStore;

        } catch (GeneralSecurityException | IOException e) {

            throw new KeyStoreException(e);

        }

    }

}
