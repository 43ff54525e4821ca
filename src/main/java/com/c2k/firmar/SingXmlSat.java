/*
 * Builds the XML signature that authorises self-invoicing between an issuer and a receptor. It
 * first creates a DOM whose AutoFactura root holds the two RFCs and the certificate number. It
 * then signs the whole document with an enveloped XML-DSig, using RSA-SHA256, a SHA-256 digest,
 * inclusive canonicalisation and the certificate in KeyInfo. The key and certificate come from
 * SellarSencillo through package-private getters, and the result is returned as text behind a
 * fixed UTF-8 declaration.
 */
package com.c2k.firmar;

import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.c2k.utils.log.Bitacora;

import java.io.StringWriter;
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
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Firma XML (XML-DSig envuelta, con el certificado en X509Data) de la autorizacion de autofactura
 * del sector primario entre el emisor y el receptor, hecha con el CSD.
 */
public class SingXmlSat {

    private static final String DECLARACION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    public SingXmlSat() {
    }

    /**
     * @return {@code <AutoFactura RfcEmisor RfcReceptor NoCertificado><ds:Signature/></AutoFactura>}
     *         precedido de la declaracion XML.
     */
    public String generaSigAutoFactura(String rfcEmisor, String rfcReceptor, SellarSencillo sellar) throws ExceptionPocoEsperada {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // The signature is inserted as namespaced elements, so the builder is namespace aware.
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().newDocument();
            Element raiz = doc.createElement("AutoFactura");
            raiz.setAttribute("RfcEmisor", rfcEmisor);
            raiz.setAttribute("RfcReceptor", rfcReceptor);
            raiz.setAttribute("NoCertificado", sellar.getSerialNumber());
            doc.appendChild(raiz);

            XMLSignatureFactory fabrica = XMLSignatureFactory.getInstance("DOM");
            // The empty URI references the whole document, and the enveloped transform leaves the
            // Signature element out of the digest, so inserting it does not change the hash.
            Reference referencia = fabrica.newReference("", fabrica.newDigestMethod(DigestMethod.SHA256, null),
                    Collections.singletonList(fabrica.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
            SignedInfo info = fabrica.newSignedInfo(
                    fabrica.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    fabrica.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(referencia));
            KeyInfoFactory kif = fabrica.getKeyInfoFactory();
            KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(sellar.getCertificado()))));
            // The signature is appended as the last child of the root after the attributes are
            // set; an attribute added after signing would no longer match the digest.
            DOMSignContext contexto = new DOMSignContext(sellar.getLlavePrivada(), raiz);
            // Gives the signature elements the ds prefix, which produces ds:Signature as in the
            // documented output.
            contexto.setDefaultNamespacePrefix("ds");
            fabrica.newXMLSignature(info, keyInfo).sign(contexto);

            Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
            // The transformer's own declaration is dropped and DECLARACION is prepended instead,
            // so the header is always the fixed UTF-8 one.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter sw = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(sw));
            return DECLARACION + sw;
        } catch (Exception e) {
            // Any failure is logged, then rethrown with key 0 and the original exception as its
            // cause.
            Bitacora.getUnicaInstancia().escribeError("SingXmlSat-> " + e.getMessage());
            throw new ExceptionPocoEsperada(0, "Error al firmar la autorizacion de sector primario: " + e.getMessage(), e);
        }
    }
}
