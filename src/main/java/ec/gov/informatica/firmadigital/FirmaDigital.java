/*
 * Signs data into CMS envelopes with the content attached, and verifies such envelopes, keeping
 * the identity of the last signer for the caller. firmar opens a key store through
 * KeyStoreProviderFactory, takes the key and chain of the first alias, and hands them to a
 * BouncyCastleSignatureProcessor. verificar uses the same processor and reads its certificate
 * afterwards. datosUsuarioActual is the only state the two calls share, and it stays null until
 * one of them succeeds.
 */
package ec.gov.informatica.firmadigital;

import ec.gov.informatica.firmadigital.keystore.KeyStoreProviderFactory;
import ec.gov.informatica.firmadigital.signature.BouncyCastleSignatureProcessor;
import ec.gov.informatica.firmadigital.signature.CMSSignatureProcessor;
import ec.gov.informatica.firmadigital.signature.SignatureVerificationException;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Firma y verificacion de archivos en sobres CMS (.p7m) para el applet.
 */
public class FirmaDigital {

    /**
     * There is one processor per instance because verificar relies on getCert returning the
     * certificate from this same processor's last verify.
     */
    private CMSSignatureProcessor cmsSignatureProcessor = new BouncyCastleSignatureProcessor();

    private InformacionCertificado datosUsuarioActual;

    /**
     * Firma los datos con la primera clave del almacen del tipo de certificado elegido.
     *
     * @param datos contenido a firmar
     * @param clave PIN del token o clave del archivo PKCS#12
     * @param tipoCertificado codigo del tipo de certificado del applet, "1" a "4"
     * @param rutaCertificado ruta del archivo PKCS#12, para el tipo "4"
     * @return el sobre CMS con los datos adjuntos
     */
    public byte[] firmar(byte[] datos, String clave, String tipoCertificado, String rutaCertificado)
            throws GeneralSecurityException {

        // The same clave serves as the store password here and as the key password below, and a
        // null clave fails with NullPointerException. The path is used only for type "4" and
        // ignored for the other codes.
        KeyStore keyStore = KeyStoreProviderFactory.createKeyStoreProvider(tipoCertificado, rutaCertificado)
                .getKeystore(clave.toCharArray());

        // Solo se usa el primer alias, como en FirmaDigitalTransacciones.
        String alias = keyStore.aliases().nextElement();
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, clave.toCharArray());
        Certificate[] certs = keyStore.getCertificateChain(alias);

        byte[] firmado = cmsSignatureProcessor.sign(datos, privateKey, certs);
        // certs[0] is the end-entity certificate of the chain. The signer data is updated only
        // after signing succeeded, so a failed call leaves the previous value in place.
        datosUsuarioActual = new InformacionCertificado((X509Certificate) certs[0]);
        return firmado;

    }

    /**
     * Verifica un sobre CMS.
     *
     * @param datos el sobre CMS
     * @return el contenido original adjunto en el sobre
     */
    public byte[] verificar(byte[] datos) throws SignatureVerificationException {

        byte[] contenido = cmsSignatureProcessor.verify(datos);
        // getCert returns the certificate of the last signer the processor checked, so for an
        // envelope with several signatures only that signer is recorded.
        datosUsuarioActual = new InformacionCertificado(cmsSignatureProcessor.getCert());
        return contenido;

    }

    /**
     * @return los datos del firmante de la ultima firma o verificacion
     */
    public InformacionCertificado getDatosUsuarioActual() {
        return datosUsuarioActual;
    }

}
