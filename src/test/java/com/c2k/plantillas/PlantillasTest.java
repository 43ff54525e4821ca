/*
 * Tests the template layer in three ways: schema validation of a pre-CFDI, whether a payroll
 * complement is included in the original-chain string, and downloading an XSLT template only when
 * it is missing. The validation and chain tests build their input with pre33(), which transforms a
 * base XML with the 3.3 generating stylesheet. The download test serves two stylesheets from a
 * local HttpServer and counts its requests. It then stops the server, so the later calls can only
 * succeed with the files already written to disk.
 */
package com.c2k.plantillas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.c2k.exceptiones.ExceptionAlerta;
import com.c2k.firmar.CsdPrueba;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class PlantillasTest {

    /**
     * JUnit gives each test a fresh directory; files are written here because the validator takes
     * a path, and the download test uses it as the target folder.
     */
    @TempDir
    Path tmp;

    /**
     * The result is the unsigned 3.3 document, with no Sello yet, which the first schema assertion
     * relies on.
     */
    private String pre33() throws Exception {
        return new PlantillasTransformaciones().transformaXml(Files.readString(Paths.get("src/test/resources/bases/base_cfdi33.xml")), "C2kTareas_lib/GeneraCFDI33.xsl");
    }

    @Test
    void esquemaRechazaDocumentoInvalidoYAvisaSiFaltaElXsd() throws Exception {
        // The validator needs both the parsed document and a file path, so the XML is written to
        // disk first.
        Path archivo = Files.writeString(tmp.resolve("sinSello.xml"), pre33());
        String errores = new Esquema().validaAllEsquemas(CsdPrueba.parse(Files.readString(archivo)), "esquemas", archivo.toString(), false);
        assertTrue(errores.contains("Sello"), errores);

        // The schema location is pointed at cfdv99.xsd, which the test expects not to find under
        // esquemas. Validation must then throw ExceptionAlerta naming that file instead of
        // returning error text.
        String otro = pre33().replace("cfdv33.xsd", "cfdv99.xsd");
        Path archivo2 = Files.writeString(tmp.resolve("otro.xml"), otro);
        ExceptionAlerta e = assertThrows(ExceptionAlerta.class,
                () -> new Esquema().validaAllEsquemas(CsdPrueba.parse(otro), "esquemas", archivo2.toString(), false));
        assertTrue(e.getInfoError().contains("cfdv99.xsd"), e.getInfoError());
    }

    @Test
    void complementoNominaEntraEnLaCadena() throws Exception {
        // The preloaded transformer takes the 3.2 generating stylesheet plus two chain stylesheets
        // with their folders. Its payroll dictionary must carry the nomina12 namespace
        // declaration.
        TransformaPreCargadas v32 = new TransformaPreCargadas("C2kTareas_lib/GeneraCFDI32.xsl", "co_cfdi32", "cadenaoriginal_3_2.xslt", "co_tfd10", "cadenaoriginal_TFD_1_0.xslt", true);
        assertEquals("xmlns:nomina12=\"http://www.sat.gob.mx/nomina12\"", v32.getDicComNomina().getNamespace());
        // A minimal Comprobante holding a Nomina element is turned into a prefixed nomina12:Nomina
        // fragment, which is then spliced into the Complemento of the 3.3 pre-document.
        String nomina = v32.transformaComNomina("<Comprobante><Emisor Rfc=\"X\"/><Nomina Version=\"1.2\" TipoNomina=\"O\" FechaPago=\"2026-12-15\""
                + " FechaInicialPago=\"2026-12-01\" FechaFinalPago=\"2026-12-15\" NumDiasPagados=\"15\" TotalPercepciones=\"1000.00\">"
                + "<Receptor Curp=\"C\" TipoContrato=\"01\" TipoRegimen=\"02\" NumEmpleado=\"7\" PeriodicidadPago=\"04\" ClaveEntFed=\"NLE\"/>"
                + "<Percepciones TotalGravado=\"1000.00\" TotalExento=\"0.00\"><Percepcion TipoPercepcion=\"001\" Clave=\"P1\" Concepto=\"Sueldo\""
                + " ImporteGravado=\"1000.00\" ImporteExento=\"0.00\"/></Percepciones></Nomina></Comprobante>");
        assertTrue(nomina.startsWith("<nomina12:Nomina"), nomina);
        String pre = pre33().replace("</cfdi:Comprobante>", "<cfdi:Complemento>" + nomina + "</cfdi:Complemento></cfdi:Comprobante>");
        String cadena = new PlantillasTransformaciones().transCadOrig(pre, "co_cfdi33", "cadenaoriginal_3_3.xslt");
        // The chain must close with the payroll values in document order: the Nomina attributes,
        // then the Receptor attributes, the Percepciones totals and the single Percepcion, ending
        // with the double pipe.
        assertTrue(cadena.endsWith("|16.00|1.2|O|2026-12-15|2026-12-01|2026-12-15|15|1000.00|C|01|02|7|04|NLE|1000.00|0.00|001|P1|Sueldo|1000.00|0.00||"), cadena);
    }

    @Test
    void descargaLaPlantillaSoloSiFalta() throws Exception {
        // Counts every request the local server receives, whatever its path.
        AtomicInteger peticiones = new AtomicInteger();
        // Port 0 lets the system choose a free port, and the URL is built from the address
        // actually bound.
        HttpServer sat = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String url = "http://127.0.0.1:" + sat.getAddress().getPort() + "/co/";
        sat.createContext("/co/", ex -> {
            peticiones.incrementAndGet();
            // A request for principal.xslt gets a stylesheet that includes util.xslt by absolute
            // URL and prints "|", then template U, then "||". Any other path gets template U,
            // which prints "|" followed by the v attribute of the root a element.
            String xslt = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                    + (ex.getRequestURI().getPath().endsWith("principal.xslt")
                            ? "<xsl:include href=\"" + url + "util.xslt\"/><xsl:output method=\"text\"/><xsl:template match=\"/\">|<xsl:call-template name=\"U\"/>||</xsl:template>"
                            : "<xsl:template name=\"U\">|<xsl:value-of select=\"/a/@v\"/></xsl:template>")
                    + "</xsl:stylesheet>";
            byte[] cuerpo = xslt.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, cuerpo.length);
            ex.getResponseBody().write(cuerpo);
            ex.close();
        });
        sat.start();
        String carpeta = tmp.resolve("co_prueba").toString();
        PlantillasTransformaciones trans = new PlantillasTransformaciones();
        try {
            // The first call downloads the missing template into carpeta; the finally block stops
            // the server so that no later call can reach it.
            assertTrue(trans.existeEsquemaCadOrg(carpeta, "principal.xslt", url + "principal.xslt"));
        } finally {
            sat.stop(0);
        }
        // Two requests means principal.xslt was fetched and so was the util.xslt it includes.
        assertEquals(2, peticiones.get());
        // The server is already stopped, so this only passes if the template on disk is reused.
        assertTrue(trans.existeEsquemaCadOrg(carpeta, "principal.xslt", url + "principal.xslt"));
        // Trace: principal prints "|", U prints "|" and then " x " with its spaces kept, and
        // principal adds "||", giving "|| x ||".
        assertEquals("|| x ||", trans.transCadOrig("<a v=\" x \"/>", carpeta, "principal.xslt"));
    }
}
