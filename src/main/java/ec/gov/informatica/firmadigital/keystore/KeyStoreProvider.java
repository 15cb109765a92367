/*
 * Declares a single method that returns a KeyStore for a given password.
 */
package ec.gov.informatica.firmadigital.keystore;

import java.security.KeyStore;
import java.security.KeyStoreException;

public interface KeyStoreProvider {
	KeyStore getKeystore(char[] password) throws KeyStoreException;
}
