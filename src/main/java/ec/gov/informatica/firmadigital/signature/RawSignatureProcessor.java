/*
 * Declares signing with a private key and verifying with a public key, over byte arrays or
 * streams, with each signature passed separately from its content.
 */
package ec.gov.informatica.firmadigital.signature;

import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;

public interface RawSignatureProcessor
{

	byte[] sign(byte[] content, PrivateKey signingKey);

	boolean verify(byte[] content, byte[] signature, PublicKey signingPublicKey);

	byte[] sign(InputStream content, PrivateKey signingKey);

	boolean verify(InputStream content, byte[] signature, PublicKey signingPublicKey);

}
