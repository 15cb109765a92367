/*
 * Opens the user's NSS certificate database through SunPKCS11. It reuses the inherited getKeystore
 * and replaces only how the provider is installed. The library argument is null because the NSS
 * configuration names no library.
 */
package ec.gov.informatica.firmadigital.keystore;

import java.security.Provider;
import java.security.Security;

/**
 * Almacen de certificados del usuario en una base NSS, abierto con SunPKCS11 en modo NSS.
 */
public class NSSKeyStoreProvider extends PKCS11KeyStoreProvider {

    private final String directorio;

    public NSSKeyStoreProvider(String directorio) {
        super(null);
        this.directorio = directorio;
    }

    /**
     * NSS se inicia una sola vez por JVM, asi que el proveedor ya instalado se reutiliza.
     */
    @Override
    protected Provider instalarProveedor() {

        // SunPKCS11 names a configured provider SunPKCS11- followed by its name setting, so this
        // lookup finds the provider an earlier instance installed, and that instance's directory
        // then applies instead of this one.
        Provider provider = Security.getProvider("SunPKCS11-NSS");
        if (provider == null) {
            provider = Security.getProvider("SunPKCS11")
                    .configure("--name=NSS\nnssSecmodDirectory=sql:" + directorio + "\nnssModule=keystore\n");
            Security.addProvider(provider);
        }
        return provider;

    }

}
