/*
 * Exercises FirmaDigital as the applet drives it, with a PKCS#11 token (code "1", PIN "1234") and
 * a PKCS#12 file found under the stubs system property. The tests cover signing twice on one
 * instance, verifying with a fresh instance, a corrupted envelope, and adding a second signature
 * to an existing envelope.
 */
package ec.gov.informatica.firmadigital;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ec.gov.informatica.firmadigital.keystore.KeyStoreProviderFactory;
import ec.gov.informatica.firmadigital.signature.BouncyCastleSignatureProcessor;
import ec.gov.informatica.firmadigital.signature.SignatureVerificationException;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.Test;

/**
 * Firma y verificacion como las hace el applet, con el token SoftHSM2 y el archivo PKCS#12 que
 * prepara stubs/preparar-stubs.sh.
 */
public class FirmaDigitalTest {

    /**
     * If the stubs property is unset, the path begins with the text null and the file tests cannot
     * open the store.
     */
    private static final String P12 = System.getProperty("stubs") + "/identidad.p12";
    private static final String CLAVE_P12 = "clave123";
    private static final byte[] DATOS = "contenido del pliego".getBytes(StandardCharsets.UTF_8);

    @Test
    public void firmaConTokenYVerifica() throws Exception {
        FirmaDigital firmaDigital = new FirmaDigital();
        // The empty path is ignored for token codes. The second firmar on this instance reinstalls
        // the token provider and logs in again, and it must still succeed.
        firmaDigital.firmar(DATOS, "1234", "1", "");
        // FIRMAR pulsado dos veces en la misma ventana
        byte[] firmado = firmaDigital.firmar(DATOS, "1234", "1", "");

        // A separate instance shows that the envelope alone carries both the content and the
        // signer certificate that verificar and the signer data need.
        FirmaDigital verificador = new FirmaDigital();
        assertArrayEquals(DATOS, verificador.verificar(firmado));
        // These are values from the test certificate's subject as InformacionCertificado reads
        // them.
        assertEquals("1712345678", verificador.getDatosUsuarioActual().getCedula());
        assertEquals("Ana", verificador.getDatosUsuarioActual().getNombre());
        assertEquals("Torres", verificador.getDatosUsuarioActual().getApellido());
    }

    @Test
    public void firmaConArchivo() throws Exception {
        FirmaDigital firmaDigital = new FirmaDigital();
        byte[] firmado = firmaDigital.firmar(DATOS, CLAVE_P12, "4", P12);
        // Signer data is available right after firmar, taken from the first certificate of the
        // file's chain.
        assertEquals("Ministerio de Ejemplo", firmaDigital.getDatosUsuarioActual().getInstitucion());
        assertArrayEquals(DATOS, firmaDigital.verificar(firmado));
    }

    @Test(expected = SignatureVerificationException.class)
    public void sobreAlteradoNoVerifica() throws Exception {
        FirmaDigital firmaDigital = new FirmaDigital();
        byte[] firmado = firmaDigital.firmar(DATOS, CLAVE_P12, "4", P12);
        // Flipping the lowest bit of one byte near the end must make verification fail, either as
        // an invalid signature or as an unreadable envelope.
        firmado[firmado.length - 10] ^= 1;
        firmaDigital.verificar(firmado);
    }

    @Test
    public void agregaSegundaFirma() throws Exception {
        FirmaDigital firmaDigital = new FirmaDigital();
        byte[] firmado = firmaDigital.firmar(DATOS, "1234", "1", "");

        // The second signer comes from the PKCS#12 file under alias firmante, while the envelope
        // was made with the token.
        KeyStore keyStore = KeyStoreProviderFactory.createKeyStoreProvider("4", P12).getKeystore(CLAVE_P12.toCharArray());
        BouncyCastleSignatureProcessor procesador = new BouncyCastleSignatureProcessor();
        byte[] dosFirmas = procesador.addSignature(firmado,
                (PrivateKey) keyStore.getKey("firmante", CLAVE_P12.toCharArray()), keyStore.getCertificateChain("firmante"));

        // Two SignerInfos show that the earlier signature was kept, and verify then checks both of
        // them.
        assertEquals(2, new CMSSignedData(dosFirmas).getSignerInfos().size());
        assertArrayEquals(DATOS, procesador.verify(dosFirmas));
    }

}
