/*
 * Drives the generar and previsualizar tasks end to end, the way the program links them. Each test
 * writes a base XML into the temp folder, wraps a GENERAR element and DOCUMENTO elements in an
 * INTERFAZ file, runs it through Tareas.procesaTarea and parses the reply back into RESPUESTA. A
 * document that succeeds is checked by reading the saved file, rebuilding the certificate embedded
 * in it and verifying its seal over the returned original string. A document that fails is checked
 * by the error number on the document or on the general section. opensslDeUtilerias32 must run
 * before any test so that sealing finds its openssl.
 */
package com.c2k.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.c2k.contextos.DocumentosSingleton;
import com.c2k.encripta.ChuyCifrado;
import com.c2k.firmar.CsdPrueba;
import com.c2k.interfaz.respuesta.DOCUMENTO;
import com.c2k.interfaz.respuesta.RESPUESTA;
import com.c2k.serilizacion.SerializacionXmlTareas;

/** Generar y sellar a traves de Tareas, como lo une el programa. */
class TareasGenerarTest {
    /**
     * Strips ".key" from the test key path so that generar can add ".cer" or ".key" to the same
     * stem. The general-error cases remove one of those full names to make that file missing.
     */
    static final String CSD = CsdPrueba.KEY.replace(".key", "");
    /**
     * Three %s slots, filled in order by cfdi33: the Folio, the emisor Rfc, and markup pasted just
     * before the closing Comprobante tag (complement data or a Transformaciones block). The
     * amounts are fixed and consistent: SubTotal 100.00 plus one traslado of 16.00 at 0.160000
     * gives Total 116.00.
     */
    static final String CFDI33 = "<Comprobante Serie=\"A\" Folio=\"%s\" Fecha=\"2026-12-01T10:00:00\" FormaPago=\"01\" SubTotal=\"100.00\""
            + " Moneda=\"MXN\" Total=\"116.00\" TipoDeComprobante=\"I\" MetodoPago=\"PUE\" LugarExpedicion=\"64000\">"
            + "<Emisor Rfc=\"%s\" Nombre=\"EMPRESA DE PRUEBA\" RegimenFiscal=\"601\"/><Receptor Rfc=\"XAXX010101000\" UsoCFDI=\"G03\"/>"
            + "<Conceptos><Concepto ClaveProdServ=\"01010101\" Cantidad=\"1\" ClaveUnidad=\"H87\" Descripcion=\"Pieza\" ValorUnitario=\"100.00\" Importe=\"100.00\">"
            + "<Impuestos><Traslados><Traslado Base=\"100.00\" Impuesto=\"002\" TipoFactor=\"Tasa\" TasaOCuota=\"0.160000\" Importe=\"16.00\"/></Traslados></Impuestos>"
            + "</Concepto></Conceptos><Impuestos TotalImpuestosTrasladados=\"16.00\"><Traslados>"
            + "<Traslado Impuesto=\"002\" TipoFactor=\"Tasa\" TasaOCuota=\"0.160000\" Importe=\"16.00\"/></Traslados></Impuestos>%s</Comprobante>";
    /**
     * JUnit gives each test a fresh folder, so the fixed names interfaz.xml and base.xml never
     * collide between tests.
     */
    @TempDir
    Path tmp;

    /**
     * Runs once before all tests, because sealing through Tareas needs Utilerias32\openssl.exe in
     * the working directory.
     */
    @BeforeAll
    static void opensslDeUtilerias32() throws Exception {
        CsdPrueba.preparaOpenSSL();
    }

    /**
     * Returns the written path as a string, ready for pathCFDIbase. Files.writeString truncates an
     * existing file, so the loop that reuses "base.xml" overwrites it on each iteration.
     */
    private String base(String nombre, String xml) throws Exception {
        return Files.writeString(tmp.resolve(nombre), xml).toString();
    }

    private static String cfdi33(String folio, String rfc, String extra) {
        return String.format(CFDI33, folio, rfc, extra);
    }

    /**
     * A non-empty password is encrypted with EDC2K2 before it goes into the attribute. An empty
     * one stays empty, which is how the 1003 case is produced. rfcEmisor is copied exactly as
     * given.
     */
    private static String generar(String password, String rfc) throws Exception {
        return "<GENERAR archivoCer=\"" + CSD + ".cer\" archivoKey=\"" + CSD + ".key\" password=\""
                + (password.isEmpty() ? "" : new ChuyCifrado().EDC2K2(password, true)) + "\" rfcEmisor=\"" + rfc + "\"/>";
    }

    /**
     * otros is pasted verbatim as extra attributes, so it must be well-formed attribute text such
     * as nombrePre="Comprobante.Folio".
     */
    private static String documento(int numero, String tipo, String base, String otros) {
        return "<DOCUMENTO numero=\"" + numero + "\" tipo=\"" + tipo + "\" pathCFDIbase=\"" + base + "\" " + otros + "/>";
    }

    /**
     * Rewrites interfaz.xml on every call and runs it through a new Tareas(false). The parts are
     * joined with no separator, so an empty part adds nothing; the 1004 case relies on this to
     * send no DOCUMENTO.
     */
    private String corre(String tarea, String... partes) throws Exception {
        Path interfaz = tmp.resolve("interfaz.xml");
        Files.writeString(interfaz, "<INTERFAZ tarea=\"" + tarea + "\">" + String.join("", partes) + "</INTERFAZ>");
        return new Tareas(false).procesaTarea(new SerializacionXmlTareas().obtenerINTERFAZ(interfaz.toString()), false, false);
    }

    /**
     * Puts the GENERAR element first and the documents after it in their given order. For example,
     * two documents give the array [GENERAR, doc1, doc2].
     */
    private RESPUESTA generaDocs(String... documentos) throws Exception {
        String[] partes = new String[documentos.length + 1];
        partes[0] = generar("12345678a", "Emisor.Rfc");
        System.arraycopy(documentos, 0, partes, 1, documentos.length);
        return new SerializacionXmlTareas().obtenerRESPUESTA(corre("generar", partes));
    }

    private static Element raiz(String path) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets getAttributeNS and lookupNamespaceURI see the prefixes that the
        // complement test checks.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new File(path)).getDocumentElement();
    }

    /** El Sello del archivo guardado verifica con su Certificado sobre la cadena de DATOS. */
    private static Element verificaSello(DOCUMENTO d, String algoritmo, String sello, String cert) throws Exception {
        // Fails first if the document carries an ERROR. The message lambda only runs when the
        // assertion fails, that is when getERROR is not null.
        assertNull(d.getERROR(), () -> d.getERROR().getNumero() + " " + d.getERROR().getValue());
        // The saved file is opened by the name the reply reports, so this also proves the file was
        // written there.
        Element raiz = raiz(d.getDATOS().getNombreFinal());
        Signature s = Signature.getInstance(algoritmo);
        // The certificate comes from the base64 attribute inside the saved document, not from the
        // .cer file, so a wrong embedded certificate fails verification.
        s.initVerify(CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(raiz.getAttribute(cert)))));
        // The seal covers the UTF-8 bytes of the original string returned in DATOS, not the XML
        // text.
        s.update(d.getDATOS().getCadenaCFDI().getBytes(StandardCharsets.UTF_8));
        assertTrue(s.verify(Base64.getDecoder().decode(raiz.getAttribute(sello))));
        return raiz;
    }

    @Test
    void generaUnCfdi33SelladoConSuCadenaOriginal() throws Exception {
        String b = base("base.xml", cfdi33("7", "AAA010101AAA", ""));
        // With Rfc AAA010101AAA and Folio 7, the nombrePre pattern Emisor.Rfc+_+Comprobante.Folio
        // gives the name AAA010101AAA_7.xml that is asserted below.
        DOCUMENTO d = generaDocs(documento(1, "cfdi33", b, "nombrePre=\"Emisor.Rfc+_+Comprobante.Folio\"")).getDOCUMENTOS().getDOCUMENTO().get(0);
        Element raiz = verificaSello(d, "SHA256withRSA", "Sello", "Certificado");
        assertEquals(tmp.resolve("AAA010101AAA_7.xml").toString(), d.getDATOS().getNombreFinal());
        assertEquals("30001000000500003456", raiz.getAttribute("NoCertificado"));
        String guardado = Files.readString(Paths.get(d.getDATOS().getNombreFinal()));
        // Recomputes the original string from the stored file, so the returned string must
        // describe exactly what was saved.
        assertEquals(DocumentosSingleton.getUnicaInstancia().calculaCO_33(guardado), d.getDATOS().getCadenaCFDI());
        // The certificate serial must appear as its own field in the original string.
        assertTrue(d.getDATOS().getCadenaCFDI().contains("|30001000000500003456|"));
    }

    @Test
    void variosDocumentosEnHilosCfdi32Retenciones10YBaseFaltante() throws Exception {
        // The documents are submitted in the order 3, 1, 2, and document 2 points at a base file
        // that does not exist.
        List<DOCUMENTO> docs = generaDocs(
                documento(3, "RetencionesV10", base("ret.xml", Files.readString(Paths.get("src/test/resources/bases/base_RetencionesV10.xml"))), "nombrePre=\"Retenciones.FolioInt\""),
                documento(1, "cfdi32", base("b32.xml", Files.readString(Paths.get("src/test/resources/bases/base_cfdi32.xml"))), "nombrePre=\"Comprobante.folio\""),
                documento(2, "cfdi33", tmp.resolve("noexiste.xml").toString(), "nombrePre=\"x\"")).getDOCUMENTOS().getDOCUMENTO();
        assertEquals(3, docs.size());
        // The reply must list the documents sorted by numero whatever the submission order. So
        // index 0 is the cfdi32 document, index 1 is the one with the missing base and index 2 is
        // the retenciones document.
        assertEquals(List.of(1, 2, 3), docs.stream().map(DOCUMENTO::getNumero).toList());
        // cfdi32 uses SHA1 and lower-case sello and certificado attributes; retenciones uses SHA1
        // with Sello and Cert.
        verificaSello(docs.get(0), "SHA1withRSA", "sello", "certificado");
        // The missing base is reported as 1013 on its own document, and the other two documents
        // are still sealed.
        assertEquals(1013, docs.get(1).getERROR().getNumero());
        Element ret = verificaSello(docs.get(2), "SHA1withRSA", "Sello", "Cert");
        // For retenciones the NumCert value must appear as a field of the original string.
        assertTrue(docs.get(2).getDATOS().getCadenaCFDI().contains("|" + ret.getAttribute("NumCert") + "|"));
    }

    @Test
    void transformacionesAgreganComplementoComplementoConceptoYAddenda() throws Exception {
        // The extra markup carries the data for the implocal complement, the iedu concept
        // complement and the Pedido addenda, plus a Transformaciones block that names each of them
        // with its version.
        String extra = "<ImpuestosLocales TotaldeRetenciones=\"0.00\" TotaldeTraslados=\"3.00\">"
                + "<TrasladosLocales ImpLocTrasladado=\"ISH\" TasadeTraslado=\"3.00\" Importe=\"3.00\"/></ImpuestosLocales>"
                + "<InstEducativas nombreAlumno=\"ANA\" CURP=\"AAAA000101MDFRRN09\" nivelEducativo=\"Primaria\" autRVOE=\"123\"/>"
                + "<Pedido numero=\"P-9\" proveedor=\"77\"/><Transformaciones><Complementos><Complemento nombre=\"implocal\" version=\"1.0\"/></Complementos>"
                + "<ComplementosConcepto><ComplementoConcepto nombre=\"iedu\" version=\"1.0\" partida=\"1\"/></ComplementosConcepto>"
                + "<Addendas><Addenda nombre=\"Pedido\" version=\"1.0\"/></Addendas></Transformaciones>";
        DOCUMENTO d = generaDocs(documento(1, "cfdi33", base("base.xml", cfdi33("8", "AAA010101AAA", extra)), "nombrePre=\"Comprobante.Folio\""))
                .getDOCUMENTOS().getDOCUMENTO().get(0);
        Element raiz = verificaSello(d, "SHA256withRSA", "Sello", "Certificado");
        String xml = Files.readString(Paths.get(d.getDATOS().getNombreFinal()));
        // implocal must sit inside cfdi:Complemento, followed by cfdi:Addenda, where the Pedido
        // numero attribute has become a Numero child element.
        assertTrue(xml.matches("(?s).*<cfdi:Complemento>\\s*<implocal:ImpuestosLocales [^>]*TotaldeTraslados=\"3.00\".*</cfdi:Complemento>\\s*<cfdi:Addenda>\\s*<Pedido>\\s*<Numero>P-9</Numero>.*"), xml);
        // iedu must end up in a ComplementoConcepto inside the only Concepto, the one that
        // partida="1" names.
        assertTrue(xml.matches("(?s).*<cfdi:ComplementoConcepto>\\s*<iedu:instEducativas [^>]*nombreAlumno=\"ANA\".*</cfdi:Concepto>.*"), xml);
        // The iedu namespace must be listed in the root's xsi:schemaLocation, and the implocal
        // prefix must be declared on the root.
        assertTrue(raiz.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation").contains("http://www.sat.gob.mx/iedu "));
        assertEquals("http://www.sat.gob.mx/implocal", raiz.lookupNamespaceURI("implocal"));
        // Addenda data stays out of the original string, so the order number P-9 must not appear
        // in it.
        assertTrue(!d.getDATOS().getCadenaCFDI().contains("P-9"));
    }

    @Test
    void transformacionesFueraDelDiccionarioDan1042_1043_1044() throws Exception {
        // Each row pairs a Transformaciones fragment with its expected error: an unknown
        // complement name, an unknown concept-complement version and an unknown addenda version.
        String[][] casos = {{"<Complementos><Complemento nombre=\"otro\" version=\"1.0\"/></Complementos>", "1042"},
                {"<ComplementosConcepto><ComplementoConcepto nombre=\"iedu\" version=\"9\" partida=\"1\"/></ComplementosConcepto>", "1043"},
                {"<Addendas><Addenda nombre=\"Pedido\" version=\"2.0\"/></Addendas>", "1044"}};
        for (String[] caso : casos) {
            String b = base("base.xml", cfdi33("9", "AAA010101AAA", "<Transformaciones>" + caso[0] + "</Transformaciones>"));
            DOCUMENTO d = generaDocs(documento(1, "cfdi33", b, "nombrePre=\"Comprobante.Folio\"")).getDOCUMENTOS().getDOCUMENTO().get(0);
            assertEquals(Integer.parseInt(caso[1]), d.getERROR().getNumero(), caso[0]);
        }
    }

    @Test
    void validaEsquemaYRfcDelEmisor() throws Exception {
        // Removing Moneda makes the base invalid. With schema="true" this is reported as 1028, and
        // the message names the attribute.
        String invalido = base("i.xml", cfdi33("11", "AAA010101AAA", "").replace(" Moneda=\"MXN\"", ""));
        DOCUMENTO d = generaDocs(documento(1, "cfdi33", invalido, "nombrePre=\"Comprobante.Folio\" schema=\"true\"")).getDOCUMENTOS().getDOCUMENTO().get(0);
        assertEquals(1028, d.getERROR().getNumero());
        assertTrue(d.getERROR().getValue().contains("Moneda"), d.getERROR().getValue());
        String valido = base("v.xml", cfdi33("10", "AAA010101AAA", ""));
        String otroRfc = base("r.xml", cfdi33("12", "BBB010101BBB", ""));
        // The second base has emisor BBB010101BBB while the CSD belongs to AAA010101AAA. It is
        // rejected as 1027 even without the schema flag, and the message quotes the XML's RFC.
        List<DOCUMENTO> docs = generaDocs(documento(1, "cfdi33", valido, "nombrePre=\"Comprobante.Folio\" schema=\"true\""),
                documento(2, "cfdi33", otroRfc, "nombrePre=\"Comprobante.Folio\"")).getDOCUMENTOS().getDOCUMENTO();
        verificaSello(docs.get(0), "SHA256withRSA", "Sello", "Certificado");
        assertEquals(1027, docs.get(1).getERROR().getNumero());
        assertTrue(docs.get(1).getERROR().getValue().contains("XML=BBB010101BBB"));
    }

    @Test
    void sectorPrimarioYPrevisualizar() throws Exception {
        String b = base("sp.xml", cfdi33("13", "AAA010101AAA", ""));
        // With sectorPrimario the document is still sealed and verifies like any cfdi33.
        DOCUMENTO d = generaDocs(documento(1, "cfdi33", b, "nombrePre=\"Comprobante.Folio\" sectorPrimario=\"true\"")).getDOCUMENTOS().getDOCUMENTO().get(0);
        verificaSello(d, "SHA256withRSA", "Sello", "Certificado");
        // previsualizar reads the sealed file through pathPreCFDI and returns HTML text, which
        // must show the emisor RFC.
        String html = corre("previsualizar", "<DOCUMENTO tipo=\"cfdi33\" pathPreCFDI=\"" + d.getDATOS().getNombreFinal() + "\"/>");
        assertTrue(html.contains("<html") && html.contains("AAA010101AAA"), html);
    }

    @Test
    void faltantesYContrasenaErroneaVanAlErrorGeneral() throws Exception {
        String doc = documento(1, "cfdi33", base("b.xml", cfdi33("14", "AAA010101AAA", "")), "nombrePre=\"x\"");
        // Removing the .cer name gives 1001 and removing the .key name gives 1002. An empty
        // password gives 1003 and no DOCUMENTO gives 1004. A wrong password still ends in a
        // general error, numbered 0.
        String[][] casos = {{generar("12345678a", "").replace(CSD + ".cer", ""), doc, "1001"},
                {generar("12345678a", "").replace(CSD + ".key", ""), doc, "1002"},
                {generar("", ""), doc, "1003"}, {generar("12345678a", ""), "", "1004"}, {generar("otra", ""), doc, "0"}};
        for (String[] caso : casos) {
            RESPUESTA r = new SerializacionXmlTareas().obtenerRESPUESTA(corre("generar", caso[0], caso[1]));
            assertEquals(Integer.parseInt(caso[2]), r.getGENERAL().getERROR().getNumero(), caso[0]);
            // A general error stops the task before any document, so the reply lists none.
            assertTrue(r.getDOCUMENTOS().getDOCUMENTO().isEmpty());
        }
    }

    @Test
    void remplazainterfazEscribeLaRespuestaSobreLaInterfaz() throws Exception {
        // The property is cleared in finally, so no later test in the same JVM has its interface
        // overwritten.
        System.setProperty("remplazainterfaz", "true");
        try {
            String respuesta = corre("generar", generar("12345678a", ""));
            // With the property set, the reply replaces interfaz.xml byte for byte. Here the reply
            // is a 1004 because no DOCUMENTO was sent.
            assertEquals(respuesta, Files.readString(tmp.resolve("interfaz.xml")));
            assertTrue(respuesta.contains("numero=\"1004\""));
        } finally {
            System.clearProperty("remplazainterfaz");
        }
    }
}
