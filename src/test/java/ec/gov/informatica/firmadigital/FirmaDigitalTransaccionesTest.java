/*
 * Checks FirmaDigitalTransacciones against the user's NSS store. It covers the signer's serial
 * number, a signed XML with exactly one Signature element that validates, validation failure after
 * signed content is edited, and a second instance in the same JVM. Validation uses only the
 * certificate embedded in the signature's KeyInfo.
 */
package ec.gov.informatica.firmadigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Firma XML con el almacen del usuario, la base NSS que prepara stubs/preparar-stubs.sh.
 */
public class FirmaDigitalTransaccionesTest {

    @Test
    public void firmaXmlQueValidaYFallaSiSeAltera() throws Exception {
        FirmaDigitalTransacciones firmaDigitalTransacciones = new FirmaDigitalTransacciones();
        assertEquals("1712345678", firmaDigitalTransacciones.getInformacionCertificado().getCedula());

        String firmado = firmaDigitalTransacciones.firmar("<pedido><item>Lapiz</item><total>2.50</total></pedido>");
        Document documento = leer(firmado);
        // One Signature element in the XML-DSig namespace means a single enveloped signature was
        // added.
        assertEquals(1, documento.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").getLength());
        assertTrue(valida(documento));

        // Changing signed text alters the reference digest, so validate returns false instead of
        // throwing.
        documento.getElementsByTagName("total").item(0).setTextContent("0.01");
        assertFalse(valida(documento));

        // una segunda instancia en la misma JVM abre el mismo almacen
        assertEquals("1712345678", new FirmaDigitalTransacciones().getInformacionCertificado().getCedula());
    }

    private static Document leer(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS to find the signature elements.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** Valida la firma con el certificado de su KeyInfo. */
    private static boolean valida(Document documento) throws Exception {
        String base64 = documento.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        // The context points at the first Signature element, and validate checks both the
        // SignedInfo signature and each reference digest.
        DOMValidateContext contexto = new DOMValidateContext(cert.getPublicKey(),
                documento.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto);
    }

}
