/*
 * Builds and checks CMS SignedData with SHA256withRSA, keeping the content inside the envelope.
 * sign and addSignature both go through firmar, which adds one new signer. For addSignature,
 * firmar also copies the signers and certificates of the existing envelope so the earlier
 * signatures stay verifiable. verify checks every signer against a certificate found in the
 * envelope itself and remembers the last verified one, so getCert means something only after a
 * successful verify on the same instance.
 */
package ec.gov.informatica.firmadigital.signature;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Firmas CMS (PKCS#7) SHA256withRSA con el contenido adjunto, hechas con BouncyCastle.
 */
public class BouncyCastleSignatureProcessor implements CMSSignatureProcessor {

    /** Certificado del firmante hallado en el sobre por el ultimo verify. */
    private X509Certificate cert;

    @Override
    public byte[] sign(byte[] content, PrivateKey signingKey, Certificate[] signingCertChain) {

        // Null means there is no earlier envelope, so the result carries only this signature.
        return firmar(new CMSProcessableByteArray(content), null, signingKey, signingCertChain);

    }

    @Override
    public byte[] verify(byte[] signedData) throws SignatureVerificationException {

        try {

            CMSSignedData sobre = new CMSSignedData(signedData);
            // Every signer must pass, and the first failure ends the loop with an exception.
            for (SignerInformation firmante : sobre.getSignerInfos().getSigners()) {
                // Each signer's certificate is looked up by its signer identifier among the
                // certificates stored in the envelope. If none matches, next throws
                // NoSuchElementException, which is not wrapped.
                X509CertificateHolder certificado = (X509CertificateHolder) sobre.getCertificates()
                        .getMatches(firmante.getSID()).iterator().next();
                // A tampered envelope ends either here, as false turned into the message
                // exception, or as a CMSException from parsing or verifying, which is wrapped
                // below.
                if (!firmante.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificado))) {
                    throw new SignatureVerificationException("La firma no es valida");
                }
                // This is overwritten for each signer, so after a multi-signature envelope it
                // holds the certificate of the last signer in store order.
                cert = new JcaX509CertificateConverter().getCertificate(certificado);
            }
            // The content is returned only after every signer has verified.
            return (byte[]) sobre.getSignedContent().getContent();

        } catch (CMSException | GeneralSecurityException | OperatorCreationException e) {

            throw new SignatureVerificationException(e);

        }

    }

    @Override
    public byte[] addSignature(byte[] signingEnvelope, PrivateKey signingKey, Certificate[] chain) {

        try {

            CMSSignedData sobre = new CMSSignedData(signingEnvelope);
            // The new signature covers the same encapsulated content the earlier signers signed,
            // so all SignerInfos agree on it.
            return firmar(sobre.getSignedContent(), sobre, signingKey, chain);

        } catch (CMSException e) {

            throw new RuntimeException(e);

        }

    }

    @Override
    public X509Certificate getCert() {
        return cert;
    }

    /**
     * Genera el sobre DER con el contenido adjunto, una firma nueva y, si hay un sobre anterior,
     * sus firmas y certificados.
     */
    private byte[] firmar(CMSTypedData contenido, CMSSignedData anterior, PrivateKey signingKey,
            Certificate[] chain) {

        try {

            CMSSignedDataGenerator generador = new CMSSignedDataGenerator();
            // The signer is identified by chain[0], which must be the certificate of signingKey.
            // With no provider set, JcaContentSignerBuilder lets JCA pick an installed provider
            // that accepts the key; for a token key that is the SunPKCS11 provider installed by
            // PKCS11KeyStoreProvider.
            generador.addSignerInfoGenerator(
                    new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(signingKey),
                                    (X509Certificate) chain[0]));
            // The whole chain goes into the envelope so that a verifier can find the signer
            // certificate without any other input.
            generador.addCertificates(new JcaCertStore(Arrays.asList(chain)));
            if (anterior != null) {
                // Earlier SignerInfos are copied unchanged, and their signatures stay valid
                // because the content is the same.
                generador.addSigners(anterior.getSignerInfos());
                generador.addCertificates(anterior.getCertificates());
            }
            // true keeps the content inside the envelope, which is what verify later returns, and
            // DER gives a single fixed encoding.
            return generador.generate(contenido, true).getEncoded("DER");

        } catch (GeneralSecurityException | OperatorCreationException | CMSException | IOException e) {

            throw new RuntimeException(e);

        }

    }

}
