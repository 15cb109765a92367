/*
 * Produces an enveloped XML-DSig signature over a whole document with the JDK DOM API. The string
 * is parsed, a Signature element covering the entire document is built and appended to the root
 * element, and the DOM is written back to a string. The certificate travels inside KeyInfo, so a
 * verifier can take the public key from the signed document itself, as
 * FirmaDigitalTransaccionesTest does.
 */
package ec.gov.informatica.firmadigital.xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Firma XML-DSig envuelta (enveloped) con el API javax.xml.crypto.dsig del JDK.
 */
public class XmlSignature {

    /**
     * Agrega a la raiz del documento una firma RSA-SHA256 con su certificado en el KeyInfo.
     *
     * @param xml el documento a firmar
     * @param cert certificado del firmante
     * @param privateKey clave privada del firmante
     * @return el documento firmado
     */
    public String signXML(String xml, X509Certificate cert, PrivateKey privateKey) throws Exception {

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // The DOM signature API expects a namespace-aware document, since the signature elements
        // it adds are namespaced.
        documentBuilderFactory.setNamespaceAware(true);
        Document documento = documentBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        // URI "" references the whole document without comments. The enveloped transform leaves
        // the Signature element out of what is digested, so appending it does not change the
        // SHA-256 digest.
        Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                null, null);
        // Inclusive canonicalization without comments fixes the byte form of SignedInfo before
        // RSA-SHA256 signing, which needs an RSA private key.
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        // Only the signer certificate is included, not the rest of its chain.
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(
                Collections.singletonList(keyInfoFactory.newX509Data(Collections.singletonList(cert))));

        // The signing context's parent is the root element, so the Signature becomes its last
        // child. The digest is computed at this point, so any later change to the signed content
        // invalidates it.
        factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(privateKey, documento.getDocumentElement()));

        StringWriter salida = new StringWriter();
        // An identity transformer without indentation writes the DOM back. Reformatting the output
        // would alter whitespace text nodes that the digest covers.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(documento), new StreamResult(salida));
        return salida.toString();

    }

}
