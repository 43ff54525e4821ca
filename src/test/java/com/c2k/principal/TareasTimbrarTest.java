/*
 * Runs the generar, timbrar and generarTimbrar tasks through Tareas against a ServidorTimbrado on
 * loopback, whose URL reaches the program through the system property named by LLAVE. sellado
 * produces a 3.3 pre-document signed with the test certificate, and timbrar then sends it.
 * verificaTimbrado checks that each COPIAPROCESADO folder received the stamped XML and that the
 * chain returned in DATOS matches it. base gives every written document the next value of the
 * static folio counter, so runs across tests never repeat a seal.
 */
package com.c2k.principal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.c2k.core.Tareas;
import com.c2k.encripta.ChuyCifrado;
import com.c2k.firmar.CsdPrueba;
import com.c2k.interfaz.respuesta.DOCUMENTO;
import com.c2k.interfaz.respuesta.RESPUESTA;
import com.c2k.serilizacion.SerializacionXmlTareas;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.timbrado.ServidorTimbrado;

/** Timbrar a traves de Tareas contra el stand-in del servicio de timbrado en loopback. */
class TareasTimbrarTest {
	/**
	 * Name of the system property holding the service URL; one test repoints it at a closed port
	 * and restores it in its finally block.
	 */
	private static final String LLAVE = "timbrado.localhost.pruebas";
	private static ServidorTimbrado servidor;
	/** Folios distintos: el servicio no timbra dos veces el mismo sello. */
	private static int folio = 100;
	@TempDir
	Path tmp;

	@BeforeAll
	static void arranca() throws Exception {
		// Runs once, before any test generates a signed document.
		CsdPrueba.preparaOpenSSL();
		servidor = new ServidorTimbrado(0);
		// The URL uses the port the server actually bound, since it was started on port 0.
		System.setProperty(LLAVE, "http://127.0.0.1:" + servidor.getPuerto() + "/TimbradoC2K/services/Timbrado");
	}

	@AfterAll
	static void detiene() {
		servidor.detener();
		// Removes the loopback URL so it does not carry over into later test classes.
		System.clearProperty(LLAVE);
		// TimbradoC2K deja el trust store del programa para toda la JVM.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	private static String timbrar(String receptor, String password) throws Exception {
		// The receptor password is passed through EDC2K2 before it goes into passReceptor.
		return "<TIMBRAR nombreReceptor=\"" + receptor + "\" usuario=\"pruebas\" passReceptor=\""
				+ new ChuyCifrado().EDC2K2(password, true) + "\"/>";
	}

	private String documento(int numero, String tipo, String atributos) {
		// Each document lists the Procesados and Copia folders, and verificaTimbrado reads the
		// stamped file from both.
		return "<DOCUMENTO numero=\"" + numero + "\" tipo=\"" + tipo + "\" " + atributos + "><COPIAPROCESADO>" + tmp.resolve("Procesados")
				+ "</COPIAPROCESADO><COPIAPROCESADO>" + tmp.resolve("Copia") + "</COPIAPROCESADO></DOCUMENTO>";
	}

	private String base(String tipo, int numero) throws Exception {
		String b = Files.readString(Paths.get("src/test/resources/bases/base_" + tipo + ".xml"));
		// Replaces the base's Folio value with the counter and then increments it. The file name
		// joins number and type, so for example 1cfdi33.xml and 3RetencionesV10.xml never collide.
		// Returns the pathCFDIbase attribute text.
		return "pathCFDIbase=\"" + Files.writeString(tmp.resolve(numero + tipo + ".xml"), b.replace("Folio=\"  10   20 \"", "Folio=\"" + folio++ + "\"")) + "\"";
	}

	private RESPUESTA corre(String tarea, String... partes) throws Exception {
		Path interfaz = tmp.resolve("interfaz.xml");
		// The same interface file is rewritten on each call, so the calls within a test run one
		// after another.
		Files.writeString(interfaz, "<INTERFAZ tarea=\"" + tarea + "\">" + String.join("", partes) + "</INTERFAZ>");
		return new SerializacionXmlTareas().obtenerRESPUESTA(new Tareas(false)
				.procesaTarea(new SerializacionXmlTareas().obtenerINTERFAZ(interfaz.toString()), false, false));
	}

	/** Un CFDI 3.3 sellado por la tarea generar, listo para timbrar. */
	private String sellado(int numero) throws Exception {
		// Generates with the test certificate, key and encrypted password and an empty rfcEmisor;
		// nombrePre names the output from Comprobante.Folio.
		DOCUMENTO d = corre("generar", "<GENERAR archivoCer=\"" + CsdPrueba.CER + "\" archivoKey=\"" + CsdPrueba.KEY
				+ "\" password=\"" + new ChuyCifrado().EDC2K2(CsdPrueba.PASSWORD, true) + "\" rfcEmisor=\"\"/>",
				documento(numero, "cfdi33", base("cfdi33", numero) + " nombrePre=\"Comprobante.Folio\"")).getDOCUMENTOS().getDOCUMENTO().get(0);
		assertNull(d.getERROR());
		// The final name of a generar result is a path the later steps read and pass on as
		// pathPreCFDI.
		return d.getDATOS().getNombreFinal();
	}

	/** El archivo timbrado de cada carpeta de copias lleva el TFD de DATOS. */
	private void verificaTimbrado(DOCUMENTO d, String version) throws Exception {
		// The message supplier runs only when the assertion fails, which is exactly when getERROR
		// is not null.
		assertNull(d.getERROR(), () -> d.getERROR().getNumero() + " " + d.getERROR().getValue());
		assertTrue(d.getDATOS().getNombreFinal().endsWith(".xml"));
		for (String copia : new String[] { "Procesados", "Copia" }) {
			String xml = Files.readString(tmp.resolve(copia).resolve(d.getDATOS().getNombreFinal()));
			// (?s) lets .* span line breaks; the TFD must follow a Complemento tag and carry the
			// UUID reported in DATOS.
			assertTrue(xml.matches("(?s).*Complemento>\\s*<tfd:TimbreFiscalDigital [^>]*UUID=\"" + d.getDATOS().getUuid() + "\".*"), xml);
		}
		// The PAC chain starts with the TFD version, the UUID and the stamping date from DATOS,
		// and must end with the same fixed value on every stamp in these tests.
		assertTrue(d.getDATOS().getCadenaPAC().startsWith("||" + version + "|" + d.getDATOS().getUuid() + "|"
				+ d.getDATOS().getFechaTimbrado() + "|"), d.getDATOS().getCadenaPAC());
		assertTrue(d.getDATOS().getCadenaPAC().endsWith("|99001000000000000001||"), d.getDATOS().getCadenaPAC());
	}

	@Test
	void timbraUnCfdi33Sellado() throws Exception {
		String pre = sellado(1);
		DOCUMENTO d = corre("timbrar", timbrar("LOCALPRUEBAS", "Timbra2026"), documento(1, "cfdi33", "pathPreCFDI=\"" + pre + "\""))
				.getDOCUMENTOS().getDOCUMENTO().get(0);
		verificaTimbrado(d, "1.1");
		// A 3.3 stamp is named after its UUID, and the referencia echoes the input path.
		assertEquals(d.getDATOS().getUuid() + ".xml", d.getDATOS().getNombreFinal());
		assertEquals(pre, d.getReferencia());
		// The counter was already incremented after the folio was written, so folio - 1 is the one
		// used: if base wrote 100, the counter holds 101 and 101 - 1 = 100.
		assertTrue(d.getDATOS().getCadenaCFDI().startsWith("||3.3|A|" + (folio - 1) + "|"), d.getDATOS().getCadenaCFDI());

		// Una addenda con los marcadores de certificado, sello y cadena los recibe del documento timbrado.
		Path conAddenda = Files.writeString(tmp.resolve("addenda.xml"), Files.readString(Paths.get(sellado(2))).replace("</cfdi:Comprobante>",
				"<cfdi:Addenda><Edc>aquivacertificado|aquivasello|aquivacadenaoriginal</Edc></cfdi:Addenda></cfdi:Comprobante>"));
		d = corre("timbrar", timbrar("LOCALPRUEBAS", "Timbra2026"), documento(1, "cfdi33", "pathPreCFDI=\"" + conAddenda + "\""))
				.getDOCUMENTOS().getDOCUMENTO().get(0);
		verificaTimbrado(d, "1.1");
		String xml = Files.readString(tmp.resolve("Copia").resolve(d.getDATOS().getNombreFinal()));
		// The Sello is read from the stamped copy itself, so the expected addenda text is built
		// from whatever seal the run produced.
		assertTrue(xml.contains("<Edc>30001000000500003456|" + CsdPrueba.parse(xml).getDocumentElement().getAttribute("Sello") + "|"
				+ d.getDATOS().getCadenaCFDI() + "</Edc>"), xml);
	}

	@Test
	void generaYTimbraVariosDocumentosConRetenciones10() throws Exception {
		// One run generates and stamps three documents. The first 3.3 is named from the emitter
		// and receptor RFCs, the second from its folio, and the Retenciones 1.0 from FolioInt.
		RESPUESTA r = corre("generarTimbrar", "<GENERAR archivoCer=\"" + CsdPrueba.CER + "\" archivoKey=\"" + CsdPrueba.KEY
				+ "\" password=\"" + new ChuyCifrado().EDC2K2(CsdPrueba.PASSWORD, true) + "\" rfcEmisor=\"\"/>",
				timbrar("LOCALPRUEBAS", "Timbra2026"),
				documento(1, "cfdi33", base("cfdi33", 1) + " nombrePre=\"Comprobante.Folio\" nombreArchivo=\"Emisor.Rfc+_+Receptor.Rfc\""),
				documento(2, "cfdi33", base("cfdi33", 2) + " nombrePre=\"Comprobante.Folio\""),
				documento(3, "RetencionesV10", base("RetencionesV10", 3) + " nombrePre=\"Retenciones.FolioInt\""));
		List<DOCUMENTO> docs = r.getDOCUMENTOS().getDOCUMENTO();
		// Documents come back in the order they were sent.
		assertEquals(List.of(1, 2, 3), docs.stream().map(DOCUMENTO::getNumero).toList());
		verificaTimbrado(docs.get(0), "1.1");
		verificaTimbrado(docs.get(1), "1.1");
		// The Retenciones stamp carries TFD version 1.0, while the 3.3 stamps carry 1.1.
		verificaTimbrado(docs.get(2), "1.0");
		// nombreArchivo Emisor.Rfc+_+Receptor.Rfc joins the two RFCs with an underscore.
		assertEquals("AAA010101AAA_XAXX010101000.xml", docs.get(0).getDATOS().getNombreFinal());
		assertTrue(Files.readString(tmp.resolve("Copia").resolve(docs.get(2).getDATOS().getNombreFinal())).contains("version=\"1.0\""));
	}

	@Test
	void receptorDesconocidoPasswordErroneoYServicioCaido() throws Exception {
		String doc = documento(1, "cfdi33", "pathPreCFDI=\"" + sellado(1) + "\"");
		RESPUESTA r = corre("timbrar", timbrar("OTRO", "Timbra2026"), doc);
		// An unknown receptor fails the whole task with a general error rather than a per-document
		// one.
		assertEquals(1034, r.getGENERAL().getERROR().getNumero());
		// Al generar y timbrar, los documentos ya generados quedan en la respuesta.
		r = corre("generarTimbrar", "<GENERAR archivoCer=\"" + CsdPrueba.CER + "\" archivoKey=\"" + CsdPrueba.KEY + "\" password=\""
				+ new ChuyCifrado().EDC2K2(CsdPrueba.PASSWORD, true) + "\" rfcEmisor=\"\"/>", timbrar("OTRO", "Timbra2026"),
				documento(1, "cfdi33", base("cfdi33", 1) + " nombrePre=\"Comprobante.Folio\""));
		assertEquals(1034, r.getGENERAL().getERROR().getNumero());
		// Under generarTimbrar, the same failure still returns the generated document together
		// with its CFDI chain.
		assertEquals(1, r.getDOCUMENTOS().getDOCUMENTO().size());
		assertTrue(r.getDOCUMENTOS().getDOCUMENTO().get(0).getDATOS().getCadenaCFDI().startsWith("||3.3|"));
		r = corre("timbrar", timbrar("LOCALPRUEBAS", "otra"), doc);
		// With a single document, a wrong password surfaces as the general error carrying the
		// service's message.
		assertEquals(1030, r.getGENERAL().getERROR().getNumero());
		assertTrue(r.getGENERAL().getERROR().getValue().contains("Usuario o password incorrectos"), r.getGENERAL().getERROR().getValue());
		// With two documents, the same failure is reported on each document instead, and no
		// general error is set.
		r = corre("timbrar", timbrar("LOCALPRUEBAS", "otra"), doc, doc.replace("numero=\"1\"", "numero=\"2\""));
		assertNull(r.getGENERAL().getERROR());
		assertEquals(List.of(1030, 1030), r.getDOCUMENTOS().getDOCUMENTO().stream().map(d -> d.getERROR().getNumero()).toList());
		String antes = System.getProperty(LLAVE);
		try (ServerSocket libre = new ServerSocket(0)) {
			// Points the URL at a port with no listener; the original value is put back in finally
			// so later tests reach the server again.
			System.setProperty(LLAVE, "http://127.0.0.1:" + libre.getLocalPort() + "/TimbradoC2K/services/Timbrado");
		}
		try {
			DOCUMENTO d = corre("timbrar", timbrar("LOCALPRUEBAS", "Timbra2026"), doc).getDOCUMENTOS().getDOCUMENTO().get(0);
			// An unreachable service gives error 2001 on the document and leaves it not frozen.
			assertEquals(2001, d.getERROR().getNumero());
			assertFalse(d.isCongelar());
		} finally {
			System.setProperty(LLAVE, antes);
		}
	}

	@Test
	void unDocumentoYaTimbradoSeCongelaYUnoAlteradoNo() throws Exception {
		String pre = sellado(1);
		// Changing Total after sealing breaks the seal, so the service rejects the document with
		// the seal mismatch message and does not freeze it.
		Path alterado = Files.writeString(tmp.resolve("alterado.xml"), Files.readString(Paths.get(pre)).replace("Total=\"116.00\"", "Total=\"1.00\""));
		DOCUMENTO a = corre("timbrar", timbrar("LOCALPRUEBAS", "Timbra2026"), documento(1, "cfdi33", "pathPreCFDI=\"" + alterado + "\""))
				.getDOCUMENTOS().getDOCUMENTO().get(0);
		assertEquals(1030, a.getERROR().getNumero());
		assertTrue(a.getERROR().getValue().contains("El sello del comprobante no corresponde"), a.getERROR().getValue());
		assertFalse(a.isCongelar());
		String doc = documento(1, "cfdi33", "pathPreCFDI=\"" + pre + "\"");
		// The untouched document stamps once without error; sending it again gives 1030 "ya fue
		// timbrado" and sets congelar.
		assertNull(corre("timbrar", timbrar("LOCALPRUEBAS", "Timbra2026"), doc).getDOCUMENTOS().getDOCUMENTO().get(0).getERROR());
		DOCUMENTO d = corre("timbrar", timbrar("LOCALPRUEBAS", "Timbra2026"), doc).getDOCUMENTOS().getDOCUMENTO().get(0);
		assertEquals(1030, d.getERROR().getNumero());
		assertTrue(d.isCongelar());
		assertTrue(d.getERROR().getValue().contains("ya fue timbrado"), d.getERROR().getValue());
	}
}
