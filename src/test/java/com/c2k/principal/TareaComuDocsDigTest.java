/*
 * Drives each comDocsDig method end to end. Every call writes an INTERFAZ file, runs it through
 * Tareas and reads back the RESPUESTA, while one ServidorDocsDig on a free loopback port answers
 * for all tests. Two CFDI files and a PDF are written once into the shared directory. carga
 * uploads them before the query methods run. Each test that sends an idEmpresa uses its own value,
 * so data loaded by one test does not change another's results on the shared server. Some methods
 * leave CFDPolizas.csv in the working directory, which csv() reads back.
 */
package com.c2k.principal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.c2k.core.Tareas;
import com.c2k.interfaz.respuesta.DOCUMENTO;
import com.c2k.interfaz.respuesta.RESPUESTA;
import com.c2k.serilizacion.SerializacionXmlTareas;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.docsdig.ServidorDocsDig;

/**
 * Each Documentos Digitales operation from an interface file, through Tareas and the stand-in.
 */
class TareaComuDocsDigTest {

    /**
     * The two UUIDs differ only in their first group; each one goes into the TFD of one sample
     * CFDI.
     */
    private static final String U1 = "11111111-2222-3333-4444-555555555555";
    private static final String U2 = "AAAAAAAA-2222-3333-4444-555555555555";
    /**
     * Shared by every test: started once in inicia and stopped once in detiene.
     */
    private static ServidorDocsDig servidor;
    /**
     * Static, so the files written in inicia remain available to every test of the class.
     */
    @TempDir
    static Path dir;
    private static String a, b, pdf;

    @BeforeAll
    static void inicia() throws Exception {
        // Port 0 binds any free port; each call then takes the real port from getPuerto.
        servidor = new ServidorDocsDig(0);
        // a has total 100.50 and is later loaded with the PDF; b has total 20 and is loaded
        // without one.
        a = escribe("a.xml", cfdi(U1, "A", "1", "100.50", "Tornillo"));
        b = escribe("b.xml", cfdi(U2, "B", "7", "20", "Tuerca"));
        // Only the text matters, because the PDF test compares the downloaded bytes with it
        // verbatim.
        pdf = escribe("a.pdf", "%PDF-1.4 prueba");
    }

    @AfterAll
    static void detiene() {
        servidor.detener();
        // The trust store properties are JVM-wide, so clearing them keeps later test classes from
        // inheriting a value a run left behind.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    private static String cfdi(String uuid, String serie, String folio, String total, String concepto) {
        // A minimal 3.3 CFDI whose single concept amount equals the total. The fixed emitter,
        // receptor and date reappear in every expected CSV and search line.
        return "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/3\" xmlns:tfd=\"http://www.sat.gob.mx/TimbreFiscalDigital\""
                + " Version=\"3.3\" Serie=\"" + serie + "\" Folio=\"" + folio + "\" Fecha=\"2020-01-02T10:00:00\" Total=\"" + total + "\">"
                + "<cfdi:Emisor Rfc=\"AAA010101AAA\"/><cfdi:Receptor Rfc=\"XAXX010101000\"/><cfdi:Conceptos>"
                + "<cfdi:Concepto Descripcion=\"" + concepto + "\" Importe=\"" + total + "\"/></cfdi:Conceptos><cfdi:Complemento>"
                + "<tfd:TimbreFiscalDigital UUID=\"" + uuid + "\"/></cfdi:Complemento></cfdi:Comprobante>";
    }

    private static String escribe(String nombre, String texto) throws Exception {
        return Files.writeString(dir.resolve(nombre), texto).toString();
    }

    private static String doc(String xml, String pdf, String uuid) {
        // Every DOC is marked valida="true"; methods that need only some of xml, pdf or uuid
        // receive empty strings for the rest.
        return "<DOC xml=\"" + xml + "\" pdf=\"" + pdf + "\" uuid=\"" + uuid + "\" valida=\"true\"/>";
    }

    /** Runs the task of an interface file whose COMDOCSDIG has these attributes and documents. */
    private static RESPUESTA ejecuta(String atributos, String... docs) throws Exception {
        return ejecuta(false, atributos, docs);
    }

    /** With turbo, as the socket server runs it, the client comes from AllWebServices. */
    private static RESPUESTA ejecuta(boolean turbo, String atributos, String... docs) throws Exception {
        // Every call rewrites the same interfaz.xml in the shared directory before it is parsed,
        // so two calls must not overlap.
        String f = escribe("interfaz.xml", "<INTERFAZ tarea=\"comDocsDig\"><COMDOCSDIG " + atributos + ">"
                + String.join("", docs) + "</COMDOCSDIG></INTERFAZ>");
        SerializacionXmlTareas seri = new SerializacionXmlTareas();
        // The file is parsed back into an INTERFAZ and processed by a new Tareas, and its result
        // is mapped to the RESPUESTA the assertions read.
        return seri.obtenerRESPUESTA(new Tareas(false).procesaTarea(seri.obtenerINTERFAZ(f), turbo, false));
    }

    private static RESPUESTA corre(String metodo, String empresa, String otros, String... docs) throws Exception {
        // Every method call targets loopback and the server's port; otros carries method-specific
        // attributes such as poliza or tipoDocumento.
        return ejecuta("host=\"127.0.0.1\" puerto=\"" + servidor.getPuerto() + "\" metodo=\"" + metodo + "\" idEmpresa=\""
                + empresa + "\" " + otros, docs);
    }

    private static RESPUESTA carga(String empresa, String otros) throws Exception {
        // Uploads a with its PDF and b without one. The test fails at once if either document
        // reports an error, so later steps start from a known state.
        RESPUESTA r = corre("CargaCFD", empresa, otros, doc(a, pdf, U1), doc(b, "", U2));
        r.getDOCUMENTOS().getDOCUMENTO().forEach(d -> assertNull(d.getERROR()));
        return r;
    }

    private static String lee(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Decoded with the platform charset; the compared contents are plain ASCII.
            return new String(in.readAllBytes());
        }
    }

    private static List<String> csv() throws Exception {
        // Relative path, so the CSV is read from the process working directory, where the
        // selecting methods leave it.
        return Files.readAllLines(Path.of("CFDPolizas.csv"));
    }

    @Test
    void cargaCFDDejaCadaXmlEnElServidorYDaSuLiga() throws Exception {
        List<DOCUMENTO> docs = carga("carga", "").getDOCUMENTOS().getDOCUMENTO();
        assertEquals(2, docs.size());
        // Links follow /AdminWeb/cfd/<idEmpresa>/<uuid>.xml, and reading b's link back must return
        // exactly the XML that was uploaded.
        assertEquals("http://127.0.0.1:" + servidor.getPuerto() + "/AdminWeb/cfd/carga/" + U1 + ".xml", docs.get(0).getReferencia());
        assertEquals(cfdi(U2, "B", "7", "20", "Tuerca"), lee(docs.get(1).getReferencia()));
    }

    @Test
    void polizaCFDLigaLosUuidALaPoliza() throws Exception {
        carga("poliza", "");
        // Only U2 is sent, so the count is 1; a later search of U2 must end with the policy
        // reference and the document type.
        RESPUESTA r = corre("PolizaCFD", "poliza", "poliza=\"P-9\" tipoDocumento=\"EGRESO\"", doc("", "", U2));
        assertEquals("1 CFDI ligados a la poliza P-9|EGRESO", r.getDATA().getValue());
        assertTrue(corre("BuscaCFDI", "poliza", "", doc("", "", U2)).getDATA().getValue().endsWith("|P-9|EGRESO"));
    }

    @Test
    void seleccionaCFDsEscribeElCsvConLaPolizaDeLaReferenciaLarga() throws Exception {
        // The long reference is attached at load time, and the CSV rows must carry it and DIARIO
        // even though the select call passes poliza CF2.
        String ref = "Poliza de diario numero 15 del mes de enero con un nombre bastante largo";
        carga("selecciona", "poliza=\"" + ref + "\" tipoDocumento=\"DIARIO\"");
        RESPUESTA r = corre("SeleccionaCFDs", "selecciona", "poliza=\"CF2\" usuario=\"juan\"");
        // Saldo adds both totals: 100.50 + 20 = 120.50.
        assertEquals("120.50", r.getDATA().getSaldo());
        assertEquals(Path.of("CFDPolizas.csv").toAbsolutePath().toString(), r.getDATA().getValue());
        assertEquals(List.of(U1 + "|AAA010101AAA|XAXX010101000|2020-01-02T10:00:00|A|1|100.50|" + ref + "|DIARIO",
                U2 + "|AAA010101AAA|XAXX010101000|2020-01-02T10:00:00|B|7|20|" + ref + "|DIARIO"), csv());
    }

    @Test
    void pideYCargaCFDsUneLasLineasDeCadaCfdiYMarcaSoloElPdfQueFalta() throws Exception {
        // The second DOC points at a PDF that does not exist, so only it fails. Saldo joins the
        // totals of the two documents that succeed, 100.50 and 20.00, and the CSV gets one line
        // for each, the second one for U2.
        RESPUESTA r = corre("PideYCargaCFDs", "pide", "", doc(a, "", ""), doc(b, "no.pdf", ""), doc(b, "", ""));
        assertEquals("100.50|20.00", r.getDATA().getSaldo());
        assertEquals(2, csv().size());
        assertTrue(csv().get(1).startsWith(U2 + "|"));
        assertEquals("El PDF no.pdf no existe.", r.getDOCUMENTOS().getDOCUMENTO().get(1).getERROR().getValue());
        // The third DOC's final name is the same CSV path returned in DATA, and the single failed
        // DOC raises no general error.
        assertEquals(r.getDATA().getValue(), r.getDOCUMENTOS().getDOCUMENTO().get(2).getDATOS().getNombreFinal());
        assertNull(r.getGENERAL().getERROR());
    }

    @Test
    void consultaCFDsDaLaPaginaDeLosQueExistenYAlertaLosDemas() throws Exception {
        carga("consulta", "");
        // The known UUID appears as a row in the returned HTML page; the unknown one only produces
        // a general alert.
        RESPUESTA r = corre("ConsultaCFDs", "consulta", "", doc("", "", U1), doc("", "", "NO-EXISTE"));
        assertEquals("No existen los CFDI: NO-EXISTE", r.getGENERAL().getALERTA());
        assertTrue(lee(r.getDATA().getValue()).contains("<td>" + U1 + "</td>"));
    }

    @Test
    void pdfCFDDaLaLigaDelPdf() throws Exception {
        carga("pdf", "");
        // The PDF link must serve exactly the text written to a.pdf.
        assertEquals("%PDF-1.4 prueba", lee(corre("PDFCFD", "pdf", "", doc("", "", U1)).getDATA().getValue()));
    }

    @Test
    void actualizaCtasSubeLasCuentasDelCsv() throws Exception {
        // The blank middle line is not counted, so two account lines give "2 cuentas
        // actualizadas".
        String ctas = escribe("ctas.csv", "Tornillo|601-01\n\nTuerca|602-02\n");
        assertEquals("2 cuentas actualizadas", corre("ActualizaCtas", "ctas", "", doc("", ctas, "")).getDATA().getValue());
    }

    @Test
    void borrarPolizaCFDDesligaPorLaReferencia() throws Exception {
        // Both CFDI are loaded with reference P-1, so unlinking by it reports 2. After that, a
        // search of U1 ends with empty policy and type fields.
        carga("borrar", "poliza=\"P-1\" tipoDocumento=\"DIARIO\"");
        RESPUESTA r = corre("BorrarPolizaCFD", "borrar", "poliza=\"P-1\"");
        assertEquals("2 CFDI desligados de la poliza P-1", r.getDATA().getValue());
        assertTrue(corre("BuscaCFDI", "borrar", "", doc("", "", U1)).getDATA().getValue().endsWith("|100.50||"));
    }

    @Test
    void listaEmpresasEnModoTurboDaLasEmpresasConSusCfdi() throws Exception {
        carga("lista", "");
        // ListaEmpresas returns every company on the shared server, so anyMatch looks for this
        // company's line showing its two CFDI and no accounts.
        assertTrue(ejecuta(true, "host=\"127.0.0.1\" puerto=\"" + servidor.getPuerto() + "\" metodo=\"ListaEmpresas\"").getDATA().getValue().lines().anyMatch(l -> l.equals("lista|2 CFDI|0 cuentas")));
    }

    @Test
    void buscaCFDIDaLaLineaDelUuid() throws Exception {
        carga("busca", "");
        // Field order: uuid, emitter, receptor, date, serie, folio and total, then the policy
        // reference and type, both empty here.
        assertEquals(U1 + "|AAA010101AAA|XAXX010101000|2020-01-02T10:00:00|A|1|100.50||",
                corre("BuscaCFDI", "busca", "", doc("", "", U1)).getDATA().getValue());
    }

    @Test
    void serieyFolioCFDsDaLosConceptosDeEsaSerieYFolioConSuCuenta() throws Exception {
        carga("serie", "");
        // Assigns account 601-01 to the Tornillo concept, so the A-1 query returns that single
        // concept line with its account and saldo 100.50.
        corre("ActualizaCtas", "serie", "", doc("", escribe("ctas2.csv", "Tornillo|601-01"), ""));
        RESPUESTA r = corre("SerieyFolioCFDs", "serie", "tipoDocumento=\"CF2\" folioserie=\"A-1\"");
        assertEquals("100.50", r.getDATA().getSaldo());
        assertEquals(List.of(U1 + "|A|1|Tornillo|100.50|601-01"), csv());
    }

    @Test
    void faltaHostPuertoOMetodo() throws Exception {
        // Each case leaves out one of host, puerto or metodo. The general error must be -1, and
        // its message must name the missing piece.
        String[][] casos = {{"puerto=\"1\" metodo=\"ListaEmpresas\"", "el host"},
            {"host=\"127.0.0.1\" metodo=\"ListaEmpresas\"", "el puerto"}, {"host=\"127.0.0.1\" puerto=\"1\"", "el nombre del metodo"}};
        for (String[] caso : casos) {
            RESPUESTA r = ejecuta(caso[0]);
            assertEquals(-1, r.getGENERAL().getERROR().getNumero());
            assertTrue(r.getGENERAL().getERROR().getValue().startsWith("Es necesario indicar " + caso[1]), caso[1]);
        }
    }

    @Test
    void unXmlOPdfQueFaltaMarcaSoloSuDocumento() throws Exception {
        // A missing XML on the first DOC and a missing PDF on the second are reported on those
        // DOCs alone, and the third still uploads.
        List<DOCUMENTO> docs = corre("CargaCFD", "faltan", "", doc("no.xml", "", U1), doc(a, "no.pdf", U1), doc(b, "", U2))
                .getDOCUMENTOS().getDOCUMENTO();
        assertEquals("El XML no.xml no existe.", docs.get(0).getERROR().getValue());
        assertEquals("El PDF no.pdf no existe.", docs.get(1).getERROR().getValue());
        assertNull(docs.get(2).getERROR());
        assertTrue(docs.get(2).getReferencia().endsWith("/AdminWeb/cfd/faltan/" + U2 + ".xml"));
    }

    @Test
    void unUuidDesconocidoDaElErrorDelServidor() throws Exception {
        // Company "nadie" has no loaded CFDI, so the server's message arrives as the general error
        // with number 0.
        RESPUESTA r = corre("PDFCFD", "nadie", "", doc("", "", U1));
        assertEquals("No existe el CFDI " + U1 + ".", r.getGENERAL().getERROR().getValue());
        assertEquals(0, r.getGENERAL().getERROR().getNumero());
    }

    @Test
    void servidorApagadoNoSeLograConectar() throws Exception {
        int libre;
        // Binding port 0 and closing the socket at once leaves a port with no listener, so the
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            libre = s.getLocalPort();
        }
        RESPUESTA r = ejecuta("host=\"127.0.0.1\" puerto=\"" + libre + "\" metodo=\"ListaEmpresas\"");
        assertTrue(r.getGENERAL().getERROR().getValue().startsWith("No se ha logrado conectar a Documentos Digitales"));
    }
}
