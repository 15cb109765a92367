/*
 * Loads the first key entry of a key store obtained from KeyStoreProviderFactory and uses its
 * private key and certificate to sign XML strings. The constructor does all key-store access once,
 * so later calls to firmar and getInformacionCertificado reuse the same key and certificate. Any
 * GeneralSecurityException raised while loading or signing is rethrown as an unchecked
 * RuntimeException.
 */
package ec.gov.informatica.firmadigital;

import ec.gov.informatica.firmadigital.keystore.KeyStoreProvider;
import ec.gov.informatica.firmadigital.keystore.KeyStoreProviderFactory;
import ec.gov.informatica.firmadigital.xml.XmlSignature;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.logging.Logger;

public class FirmaDigitalTransacciones {

    private static final Logger logger = Logger.getLogger(FirmaDigitalTransacciones.class.getName());

    private KeyStore keyStore;
    private PrivateKey privateKey;
    private X509Certificate cert;

    /**
     * Constructor, lee la informacion del keypair a firmar
     */
    public FirmaDigitalTransacciones() {

        try {

            KeyStoreProvider keyStoreProvider = KeyStoreProviderFactory
                    .createKeyStoreProvider();
            // The store is opened, and the key below is read, with null as the password argument;
            // what null means here is left to the provider.
            keyStore = keyStoreProvider.getKeystore(null);

            Enumeration<String> enumeration = keyStore.aliases();
            // Only the first alias is used; on a store with no aliases nextElement throws
            // NoSuchElementException, which the catch below does not wrap.
            String alias = enumeration.nextElement();
            privateKey = (PrivateKey) keyStore.getKey(alias, null);
            Certificate[] certs = keyStore.getCertificateChain(alias);
            // Element 0 of the chain is the one handed both to the XML signer and to
            // InformacionCertificado.
            cert = (X509Certificate)certs[0];

        } catch (GeneralSecurityException e) {

            throw new RuntimeException(e);

        }

    }

    public InformacionCertificado getInformacionCertificado(){

        return new InformacionCertificado(cert);

    }

    /**
     * Firma un xml con el keypair de esta instancia.
     *
     * @param xml
     * @return el xml firmado
     */
    public String firmar(String xml) {

        try {

            XmlSignature xmlSignature = new XmlSignature();
            return xmlSignature.signXML(xml, cert, privateKey);

        } catch (GeneralSecurityException e) {

            throw new RuntimeException(e);

        } catch (Exception e) {

            throw new RuntimeException(e);

        }

    }

}
