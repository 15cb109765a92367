/*
 * Opens a PKCS#11 token as a KeyStore. Each getKeystore call configures a fresh SunPKCS11 provider
 * for the library, installs it in place of any earlier one, and logs in by loading the store with
 * the PIN. Subclasses change only instalarProveedor.
 */
package ec.gov.informatica.firmadigital.keystore;

import java.io.IOException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;

import javax.security.auth.login.LoginException;

/**
 * Almacen de un token USB, abierto con el proveedor SunPKCS11 sobre la libreria PKCS#11 del
 * fabricante.
 */
public class PKCS11KeyStoreProvider implements KeyStoreProvider {

    /**
     * Path of the PKCS#11 library; it is null when a subclass installs its own provider.
     */
    private final String libreria;

    public PKCS11KeyStoreProvider(String libreria) {
        this.libreria = libreria;
    }

    /**
     * Instala el proveedor y abre el almacen con el PIN.
     */
    @Override
    public KeyStore getKeystore(char[] password) throws KeyStoreException {

        try {

            // Passing the provider explicitly ties the store to this token rather than to
            // whichever PKCS11 provider is registered first.
            KeyStore keyStore = KeyStore.getInstance("PKCS11", instalarProveedor());
            // A PKCS#11 store has no stream, and the password is the PIN used to log in, so a
            // wrong PIN makes the load fail.
            keyStore.load(null, password);
            return keyStore;

        } catch (GeneralSecurityException | IOException | ProviderException | InvalidParameterException e) {

            // Every failure reaches callers as KeyStoreException. This includes the unchecked
            // ProviderException or InvalidParameterException that configure throws for a missing
            // library, and the LoginException from logout.
            throw new KeyStoreException(e);

        }

    }

    /**
     * Configura SunPKCS11 con la libreria del token y lo instala, para que las claves del almacen
     * tengan su proveedor instalado.
     *
     * @return el proveedor instalado
     */
    protected Provider instalarProveedor() throws LoginException {

        // Every instance configures a provider with the same name, SunPKCS11-FirmaDigital, so each
        // install replaces the one before it.
        Provider provider = Security.getProvider("SunPKCS11").configure("--name=FirmaDigital\nlibrary=" + libreria + "\n");
        // addProvider ignora un segundo proveedor del mismo nombre, asi que el anterior se
        // retira. Antes se cierra su sesion: el token sigue abierto con el PIN anterior y
        // aceptaria cualquiera.
        Provider anterior = Security.getProvider(provider.getName());
        // The cast holds because a provider under this name can only come from this method, and
        // SunPKCS11 providers are AuthProvider.
        if (anterior != null) {
            ((AuthProvider) anterior).logout();
            Security.removeProvider(anterior.getName());
        }
        Security.addProvider(provider);
        return provider;

    }

}
