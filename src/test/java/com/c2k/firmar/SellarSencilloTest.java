/*
 * Checks SellarSencillo against the test CSD directly, without Tareas. It covers the certificate
 * fields, the original string and seal for three document types, the wrong-password error and the
 * sector-primario XML signature. carga loads the sealer and certificate once for all tests. Each
 * parameter row runs the same pipeline: generate the document from its base with an XSL, set the
 * serial and certificate on the root, derive the original string and compare it with the stored
 * text, seal and verify with the JDK, then validate the sealed document against the schemas.
 */
package com.c2k.firmar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.c2k.plantillas.Esquema;
import com.c2k.plantillas.TransformaPreCargadas;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SellarSencilloTest {

    static SellarSencillo sellar;
    static X509Certificate cer;

    @BeforeAll
    static void carga() throws Exception {
        sellar = CsdPrueba.sellador();
        cer = CsdPrueba.certificado();
    }

    /**
     * An identity transform serializes the DOM. The same text feeds transCadOrig and the saved
     * file, so the string that is sealed matches what is validated.
     */
    static String texto(Document doc) throws Exception {
        StringWriter sw = new StringWriter();
        TransformerFactory.newDefaultInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
        return sw.toString();
    }

    @Test
    void datosDelCertificado() throws Exception {
        assertEquals("30001000000500003456", sellar.getSerialNumber());
        assertEquals("AAA010101AAA", sellar.getRfc());
        // getCertificadoB64 must decode to exactly the bytes of the .cer file.
        assertArrayEquals(Files.readAllBytes(Paths.get(CsdPrueba.CER)), Base64.getDecoder().decode(sellar.getCertificadoB64()));
    }

    /**
     * Each row gives the type, the generating XSL under C2kTareas_lib, the folder and file of the
     * original-string XSLT, the digest name for selloCase, the JDK algorithm, and the root
     * attribute names for serial, certificate and seal. Those names differ by type, for example
     * lower case in cfdi32.
     */
    @ParameterizedTest
    @CsvSource({
        "cfdi33, GeneraCFDI33.xsl, co_cfdi33, cadenaoriginal_3_3.xslt, SHA2, SHA256withRSA, NoCertificado, Certificado, Sello",
        "cfdi32, GeneraCFDI32.xsl, co_cfdi32, cadenaoriginal_3_2.xslt, SHA1, SHA1withRSA, noCertificado, certificado, sello",
        "RetencionesV10, GeneraCFDIRet10.xsl, co_retenciones, retenciones.xslt, SHA1, SHA1withRSA, NumCert, Cert, Sello"})
    void cadenaYSelloDeCadaTipoVerificanConElCertificado(String tipo, String genera, String carpeta, String nombre, String digest,
            String algoritmo, String noCert, String cert, String atributoSello, @TempDir Path tmp) throws Exception {
        TransformaPreCargadas plantillas = new TransformaPreCargadas("C2kTareas_lib/" + genera, carpeta, nombre, "", "", false);
        Document doc = CsdPrueba.parse(plantillas.transformaCfdi32(Files.readString(Paths.get("src/test/resources/bases/base_" + tipo + ".xml"))));
        Element raiz = doc.getDocumentElement();
        // Serial and certificate are set before the chain is derived, because the original string
        // contains the serial.
        raiz.setAttribute(noCert, sellar.getSerialNumber());
        raiz.setAttribute(cert, sellar.getCertificadoB64());

        String cadena = plantillas.transCadOrig(texto(doc));
        // The expected string is stored in cadena_<tipo>.txt and trimmed, so a trailing newline in
        // the file does not matter.
        assertEquals(Files.readString(Paths.get("src/test/resources/bases/cadena_" + tipo + ".txt")).trim(), cadena);

        String sello = sellar.selloCase(cadena, digest);
        Signature verifica = Signature.getInstance(algoritmo);
        verifica.initVerify(cer);
        verifica.update(cadena.getBytes(StandardCharsets.UTF_8));
        // Verified with the certificate's public key over the UTF-8 bytes, the same digest the row
        // names.
        assertTrue(verifica.verify(Base64.getDecoder().decode(sello)));

        raiz.setAttribute(atributoSello, sello);
        Path archivo = tmp.resolve("sellado.xml");
        Files.writeString(archivo, texto(doc));
        // An empty string from validaAllEsquemas means the sealed document passed every schema.
        assertEquals("", new Esquema().validaAllEsquemas(doc, "esquemas", archivo.toString(), false));
    }

    @Test
    void llaveConOtraContrasenaNoSeCarga() {
        ExceptionPocoEsperada e = assertThrows(ExceptionPocoEsperada.class, () -> new SellarSencillo(CsdPrueba.KEY, CsdPrueba.CER, "otra", false));
        // The error info must mention the password in its message.
        assertTrue(e.getInfoError().contains("contraseña"), e.getInfoError());
    }

    @Test
    void firmaDeSectorPrimarioValidaConElCertificado() throws Exception {
        String xml = new SingXmlSat().generaSigAutoFactura("AAA010101AAA", "XAXX010101000", sellar.clonarDatos());
        assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><AutoFactura"));
        Document doc = CsdPrueba.parse(xml);
        // The context takes the first ds:Signature element and the certificate's public key, so
        // the signature must validate with the CSD's own key.
        DOMValidateContext contexto = new DOMValidateContext(cer.getPublicKey(), doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto));
        assertEquals("XAXX010101000", doc.getDocumentElement().getAttribute("RfcReceptor"));
    }
}
