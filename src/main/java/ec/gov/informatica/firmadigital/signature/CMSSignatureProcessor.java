package ec.gov.informatica.firmadigital.signature;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Signatures here are attached: sign embeds the content itself, and verify returns that same
 * embedded content, so callers need only keep the envelope.
 */
public interface CMSSignatureProcessor {

	/**
	 * 
	 * Builds a CMS/PKCS#7 signature envelope, embedding a copy of the content
	 * that will be signed.
	 * 
	 * @param content
	 *            The content to be signed, not {@code null}.
	 * @param signingKey
	 *            The private key for signing, not {@code null}.
	 * @param signingCertChain
	 *            The certificate chain for the private key, not {@code null}.
	 * @return CMS signature envelope.
	 * @see {@link #verify(byte[])}
	 */
	byte[] sign(byte[] content, PrivateKey signingKey, Certificate[] signingCertChain);

	/**
	 * Verifies a CMS envelope and returns the contained content. The encoded
	 * data must contain a valid signature in <code>signedData</code>.
	 * 
	 * @param signedData
	 *            The CMS/PKCS#7 signature envelope in binary (<b> DER </b>)
	 *            encoding, not {@code null}.
	 * @return The verified content embedded in the <code>signedData</code>.
	 * @throws SignatureVerificationException
	 *             if the signature is not valid (i.e. verification failed).
	 * @see {@link #sign(byte[], PrivateKey, Certificate[])}
	 */
	byte[] verify(byte[] signedData) throws SignatureVerificationException;

	/**
	 * Adds a signature to the input signing envelope.
	 *
	 * @param signingEnvelope DER-encoded CMS SignedData message that contains
	 * 						  one or more signatures.
	 * @param signingKey signing key
	 * @param chain chain of certificates to sign with.
	 * @return A byte array, which contains a DER-encoded CMS SignedData
	 * 		   structure. The resulting structure contains a new SignerInfo
	 * 		   object with the provided signature from the
	 * 		   <code>signingKey</code> and all the signing certificates defined in the
	 * 		   parameter <code>chain</code> array.
	 * 		   In addition the SignedData structure contains all the existing
	 * 		   SignerInfo objects from the supplied input signature.
	 */
	byte[] addSignature(byte[] signingEnvelope, PrivateKey signingKey, Certificate[] chain);

	/**
	 * Unlike the signing methods, this takes no argument, so the certificate it returns cannot
	 * come from a chain passed to sign or addSignature.
	 */
	X509Certificate getCert();
}
