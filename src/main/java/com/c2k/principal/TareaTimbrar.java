/*
 * Sends one or more pre-CFDI XML documents to a stamping web service, merges the returned fiscal
 * stamp into each document, saves the stamped XML to every configured copy folder and records
 * UUID, stamp date, file name and original chains in the RESPUESTA. ejecutaInterfaz checks the
 * receiver name, picks the endpoint and client, then stamps a single document inline or hands each
 * of several documents to its own thread, throttled by a count and by polling
 * AllTareasSingleton.verificadorMas. Threads hand finished documents to insertaSinchonizadamente,
 * whose collector replaces the response's document list in numero order once the threads are done.
 * An optional BarraProgreso receives progress and is polled for cancellation. A task and a
 * response must be set before ejecutaInterfaz, and construyeIni builds the output and then clears
 * the instance's state.
 */
package com.c2k.principal;

import com.c2k.bitacoraLog.BitacoraPrincipal;
import com.c2k.contextos.AllTareasSingleton;
import com.c2k.contextos.AllWebServices;
import com.c2k.contextos.DocumentosSingleton;
import com.c2k.core.BarraProgreso;
import com.c2k.data.DataDocumento;
import com.c2k.data.DataGenerar;
import com.c2k.encripta.ChuyCifrado;
import com.c2k.exceptiones.ArmaMsjException;
import com.c2k.exceptiones.ExceptionControlada;
import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.c2k.exceptiones.ExceptionWSDL;
import com.c2k.interfaz.respuesta.DATOS;
import com.c2k.interfaz.respuesta.DOCUMENTO;
import com.c2k.interfaz.respuesta.RESPUESTA;
import com.c2k.plantillas.PlantillasTransformaciones;
import com.c2k.respuestaTimbre.RespuestaTimbrarCfdi;
import com.c2k.serilizacion.SerializacionXmlTareas;
import com.c2k.timbreDigital11.TimbreFiscalDigital;
import com.c2k.utils.log.Bitacora;
import com.c2k.wsdls.TimbradoC2K;
import com.talrerel.EditXML;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;


/**
 * Holds one stamping run; the respuesta given to it is filled in place, with per-document failures
 * stored on each DOCUMENTO and run-level failures on its GENERAL part.
 */
public class TareaTimbrar extends ImplementsTarCom {

	/**
	 * When true, every catch block also prints the stack trace, and the flag is passed on to
	 * timbrarConC2k.
	 */
	private boolean imprimirTraza = false;
	private DataGenerar tarea;
	/**
	 * Must be set with setRespuesta before ejecutaInterfaz, with GENERAL and DOCUMENTOS present,
	 * because it is dereferenced without null checks.
	 */
	private RESPUESTA respuesta = null;
	/**
	 * Working document of the inline path; threads use their own local EditXML and prefix, so this
	 * field and prefijo are used only by the calling thread.
	 */
	private EditXML edit = null;
	private static String nombreTarea = "TareaTimbrar";
	private String prefijo = null;
	/**
	 * True makes ejecutaInterfaz create one DOCUMENTO per input; false makes it fill entries
	 * already in respuesta, matched by numero or, when the input numero is 0, by reference path.
	 */
	private boolean tareaUnica = true;
	private BarraProgreso dialog = null;
	/**
	 * Endpoint name passed to timbrarConC2k: a receiver name containing 46 gives centos46 (checked
	 * first, so C2KPRUEBAS46 gets it), RESPALDO gives control2000, LOCAL gives localhost; other
	 * names leave the field as it was, null on a new instance.
	 */
	private String wsdl = null;
	/**
	 * Configured with user and password once per run; the inline path uses it directly and each
	 * thread works on the object returned by its copiarDatos.
	 */
	private TimbradoC2K wsdlClient = null;
	/**
	 * Set only by the one-argument constructor; true takes the client held by AllWebServices
	 * instead of creating a new TimbradoC2K.
	 */
	private boolean turbo = false;
	/**
	 * Document count that also selects the mode: 1 runs the inline path, more than 1 runs threads
	 * and triggers the final reorder, and 0 means the run failed before the count was taken.
	 */
	private float totalDocs = 0;
	private SerializacionXmlTareas seri = new SerializacionXmlTareas();
	/**
	 * Collector for multi-document runs; only documents added here survive, because the final step
	 * replaces the response list with its contents.
	 */
	private final List<DOCUMENTO> documentos = new ArrayList<DOCUMENTO>();

	/**
	 * Leaves tarea null, so setTarea must be called before ejecutaInterfaz.
	 */
	public TareaTimbrar(boolean turbo) {
		super();
		this.turbo = turbo;
	}

	/**
	 * Leaves turbo false, so runs built this way always create a new TimbradoC2K client.
	 */
	public TareaTimbrar(DataGenerar tarea, boolean imprimirTraza) {
		super();
		this.tarea = tarea;
		this.imprimirTraza = imprimirTraza;
	}

	/**
	 * Checks receiver name, user, password and document count in that order and throws
	 * ExceptionControlada with the code of the first failing check: 1031, 1032, 1033 or 1004 for
	 * an empty document list.
	 */
	@Override
	public void validaInterfaz() throws ExceptionControlada {
		if (tarea.getNombreReceptor() == null || tarea.getNombreReceptor().isEmpty()) {
			throw new ExceptionControlada(1031, "");
		} else if (tarea.getUsuario() == null || tarea.getUsuario().isEmpty()) {
			throw new ExceptionControlada(1032, "");
		} else if (tarea.getPassReceptor() == null || tarea.getPassReceptor().isEmpty()) {
			throw new ExceptionControlada(1033, "");
		} else if (tarea.getDocumentos().size() == 0) {
			throw new ExceptionControlada(1004,
					"Es necesario indicar por le menos un Documento a Procesar");
		}
	}

	/**
	 * Reports failures through respuesta instead of throwing, and before reordering waits, by
	 * polling verificadorMas(null), for the threads it started.
	 */
	@Override
	public void ejecutaInterfaz() {
		// indice counts iterations from 0 and serves as the fallback numero; countThreads counts
		// threads started since the last wait.
		int indice = -1, hilosMax = 0, countThreads = 0;
		float totDoc = 0;
		try {
			Bitacora.getUnicaInstancia().escribeLog("ENTRANDO EN LA TAREA TIMBRAR");
			// colectora de documentos procesados con hilos.
			documentos.clear();
			// Called once per run, before any thread of this run is registered with
			// verificadorMas.
			AllTareasSingleton.getUnicaInstancia().reiniciaContador();

			// Only these eight receiver names pass, compared after upper-casing, so c2kpruebas is
			// accepted; any other name is logged and ends the run with code 1034 before any
			// document is touched.
			if (tarea.getNombreReceptor().toUpperCase().equals("C2K")
					|| tarea.getNombreReceptor().toUpperCase().equals("C2KPRUEBAS")
					|| tarea.getNombreReceptor().toUpperCase().equals("RESPALDO")
					|| tarea.getNombreReceptor().toUpperCase().equals("RESPALDOPRUEBAS")
					|| tarea.getNombreReceptor().toUpperCase().equals("C2K46")
					|| tarea.getNombreReceptor().toUpperCase().equals("C2KPRUEBAS46")
					|| tarea.getNombreReceptor().toUpperCase().equals("LOCAL")
					|| tarea.getNombreReceptor().toUpperCase().equals("LOCALPRUEBAS")) {
				// receptor valido.
			} else {
				Bitacora.getUnicaInstancia()
						.escribeError(new StringBuilder("RFC NO VALIDO: ").append(tarea.getNombreReceptor()).toString());
				throw new ExceptionControlada(1034, tarea.getNombreReceptor());
			} // fin if.

			if (dialog != null) {
				// Start-up share of the progress bar; the per-document shares are later computed
				// from what is left below 99.
				dialog.avance += 2;
				if (dialog.getSwingWorker().isCancelled()) {
					if (tareaUnica)
						respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000,
								"Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
					// Setting totalDocs to 1 makes the finally block skip the reorder, which would
					// replace the response list with the still-empty collector.
					totalDocs = 1; // para que no se reordenen los documentos al final.
					return;
				} // fin if del swingworker.
			} // fin if dialog.

			// metodo para que se conecte C2K o RESPALDO.
			if (tarea.getNombreReceptor().contains("46"))
				wsdl = "centos46";
			else if (tarea.getNombreReceptor().toUpperCase().contains("RESPALDO"))
				wsdl = "control2000";
			else if (tarea.getNombreReceptor().toUpperCase().contains("LOCAL"))
				wsdl = "localhost";

			// Turbo reuses the client held by AllWebServices, so the credentials set next are
			// written into that shared instance; otherwise a fresh client is built for this run.
			if (turbo) {// ocupamos ws turbo.
				wsdlClient = AllWebServices.getUnicaInstancia().getTim();
			} else {// ocupamos los ws del metodo timbrarconc2k.
				wsdlClient = new TimbradoC2K();
			}
			// The stored password goes through EDC2K2 with false before being handed to the
			// client.
			wsdlClient.setPassword(new ChuyCifrado().EDC2K2(tarea.getPassReceptor(), false));
			wsdlClient.setUsuario(tarea.getUsuario());

			// Validamos la interfaz.
			validaInterfaz();

			// totDoc first holds the count; when there is a dialog it is turned into each
			// document's progress share.
			totDoc = tarea.getDocumentos().size();
			totalDocs = totDoc;

			if (dialog != null) {
				dialog.avance += 4;

				int max = (99 - dialog.avance);
				// Example: avance 6 after the two start-up steps gives max 93; with 3 documents
				// each gets 31, added as 15.5 before and 15.5 after the service call, with the
				// integer avance truncating each addition.
				totDoc = (max) / totDoc;

				dialog.docActual = 1;

				// For multi-document runs the starting position is handed to AllTareasSingleton,
				// whose avances results the threads later copy back into avance.
				if (totalDocs != 1)
					AllTareasSingleton.getUnicaInstancia().avances(dialog.avance, true);
			} // fin if dialog.

			// Verificar si hay mas de un documento.
			if (totalDocs != 1) {
				// A configured maximum above 2 drops to 1 between 7:00 and 20:59; 1 or 2 is kept
				// at any hour, so 4 stays 4 at 21:00 but becomes 1 at 10:00.
				hilosMax = AllTareasSingleton.getUnicaInstancia().getThreadsMax();
				// verificar si la hora es mayor a 7 o menor a 21 horas.
				if (hilosMax > 2) {
					Calendar calendario = Calendar.getInstance();
					// Calendar.getInstance uses the default time zone, so the hour is the local 0
					// to 23 value.
					int hora = calendario.get(Calendar.HOUR_OF_DAY);

					// validamos que este entre las 7 y las 21 para limitar a
					// 1.
					if (hora >= 7 && hora <= 20) {
						hilosMax = 1;
					}
				} // fin if de validacion horas.
			} // fin si hay mas de un procesos.

			// Each iteration resolves the DOCUMENTO to fill, then stamps inline for one document
			// or starts a thread; the per-iteration catch and finally keep one document's failure
			// from ending the run.
			for (DataDocumento archivo : tarea.getDocumentos()) {
				DOCUMENTO docActual = null;
				try {
					indice++;
					if (tareaUnica) {// si es tarea solitaria.
						docActual = new DOCUMENTO();
						// A numero of 0 falls back to the zero-based position, so the third input
						// with numero 0 becomes 2.
						docActual.setNumero(archivo.getNumero() == 0 ? indice : archivo.getNumero());
						docActual.setCongelar(false);
						respuesta.getDOCUMENTOS().getDOCUMENTO().add(docActual);
					} else {
						// When filling a prepared response, an input numero of 0 matches by
						// reference path and any other numero matches by numero; the first match
						// wins and null entries are skipped.
						for (DOCUMENTO docRespuesta : respuesta.getDOCUMENTOS().getDOCUMENTO()) {
							if (docRespuesta == null) {
								continue;
							} else if (archivo.getNumero() == 0) {
								if (!docRespuesta.getReferencia().equals(archivo.getPathCFDIbase())) {
									/*
									 * si no son iguales no lo toma en cuenta
									 * hasta encontrar su igual
									 */
									continue;
								}
								docActual = docRespuesta;
								break;
							} else if (docRespuesta.getNumero() == archivo.getNumero()) {
								docActual = docRespuesta;
								break;
							}
						} // fin for in para buscar el documentoActual.

						// Inputs with no prepared entry are only logged, so they never reach the
						// response.
						if (docActual == null) {
							Bitacora.getUnicaInstancia()
									.escribeLog(new StringBuilder(" Cuidado no encontre en mi lista la referencia: ")
											.append(archivo.getPathCFDIbase()).append(" con numero: ")
											.append(archivo.getNumero()).toString());
							continue;
						} else if (docActual.getERROR() != null) {
							if (totalDocs != 1)
								insertaSinchonizadamente(docActual);
							continue;
						} // fin if
					} // fin else para el tipo de ejecucion.

					// Inline path, taken when exactly one document is counted; each exit ends with
					// break, which with a single input simply closes the loop after the finally
					// blocks run.
					if (totalDocs == 1) {
						try {
							docActual.setReferencia(archivo.getPathPreCFDI());
							// An empty pre-CFDI text is loaded from its path as UTF-8; a missing
							// file ends this document with code 1013.
							if (archivo.getPreCFDI() == null || archivo.getPreCFDI().isEmpty()) {// si
																									// mandaron
																									// solo
																									// la
																									// referencia.
								if (!(new File(archivo.getPathPreCFDI())).exists()) {
									throw new ExceptionControlada(1013, archivo.getPathPreCFDI());
								} else {
									archivo.setPreCFDI(new String(Files.readAllBytes(Paths.get(archivo.getPathPreCFDI())),
											StandardCharsets.UTF_8));// throws
																		// IOException
								} // fin else
							} // fin if

							// crear cfdi sin adenda.
							if (archivo.getPreCFDIsinAdendas() == null || archivo.getPreCFDIsinAdendas().isEmpty()) {// es
																														// para
																														// evitar
																														// multiples
																														// procesos
																														// innecesarios.
								if (archivo.getPreCFDI().contains(":Addenda")) {
									// The addenda-free copy is built once and cached on the input;
									// an empty string records that no prefixed Addenda tag was
									// found, so the full text is sent. Only a prefixed :Addenda
									// tag is detected.
									edit = new EditXML(archivo.getPreCFDI());
									prefijo = edit.obtenerPrefijo();
									edit.removeNodo(prefijo + "Addenda");
									archivo.setPreCFDIsinAdendas(edit.getStringOfDoc(false));
								} else {
									archivo.setPreCFDIsinAdendas("");
								}
							} // fin if

							wsdlClient.setClvC2K(archivo.getClaveC2K());

							if (archivo.isSectorPrimario()) {
								// Primary-sector documents send the full pre-CFDI, addenda
								// included, together with its signature inside one wrapper; the
								// exact UTF-8 XML declaration is stripped from both because a
								// declaration may not appear inside a document. Payloads are MIME
								// Base64 in 76-character lines split by a newline.
								wsdlClient.setPreCfdi(Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(new StringBuilder(
										"<SECTORPRIMARIO><CFDI>").append(
												archivo.getPreCFDI().replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", ""))
										.append("</CFDI><SIG>")
										.append(archivo.getSignSectorPrimario()
												.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", ""))
										.append("</SIG></SECTORPRIMARIO>").toString().getBytes("UTF-8")));
							} else {
								// Other documents send the addenda-free copy when one exists, else
								// the original text.
								wsdlClient.setPreCfdi(Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString((archivo.getPreCFDIsinAdendas().isEmpty()
										? archivo.getPreCFDI().getBytes("UTF-8")
										: archivo.getPreCFDIsinAdendas().getBytes("UTF-8"))));
							} // fin else

							// endsWith lets any tipo ending in RetencionesV10 or cfdi33 match;
							// primary-sector cfdi33 sends an operation descriptor instead of the
							// plain CFDI33 tag, and all other types send an empty version.
							if (archivo.getTipo().endsWith("RetencionesV10")) {
								wsdlClient.setVersion("Retenciones");
							} else if (archivo.getTipo().endsWith("cfdi33")) {
								if (archivo.isSectorPrimario()) {
									wsdlClient.setVersion(
											"<C2K><OPERACION nombre=\"PSECFDI\" /><CFDI version=\"3.3\" /></C2K>");
								} else {
									wsdlClient.setVersion("CFDI33");
								} // fin else version.
							} else {
								wsdlClient.setVersion("");
							} // fin if

							String timbre = "";
							if (dialog != null) {
								// First half of the progress share, before the call; a cancel seen
								// here marks the document and leaves the loop without calling the
								// service.
								dialog.avance += (totDoc / 2);
								if (dialog.getSwingWorker().isCancelled()) {
									docActual.setERROR(
											new ArmaMsjException().armaMsjError(1000,
													"Operacion detenida por el usuario.",
													nombreTarea + " ExceptionControlada"));
									break;
								} // fin if.
							} // fin if dialog

							try {
								// The first argument is true when the upper-cased receiver name
								// contains PRUEBAS, as with C2KPRUEBAS or LOCALPRUEBAS.
								timbre = wsdlClient.timbrarConC2k(
										tarea.getNombreReceptor().toUpperCase().contains("PRUEBAS"), wsdl,
										imprimirTraza);
							} catch (ExceptionWSDL e) {
								// A service exception that still carries a response is treated as
								// success with a warning; with an empty response it goes to the
								// ExceptionWSDL handler below. The warning is stored only when
								// ALERTA is already an empty string.
								if (e.getTimbre().isEmpty()) {
									throw e; // si no hay timbra mando
												// error
								}
								timbre = e.getTimbre();
								// mostrar alerta en el docs.
								if (docActual.getALERTA() != null && docActual.getALERTA().isEmpty()) {
									docActual.setALERTA(e.getInfoError());
								}
							} // fin catch

							// The answer is checked for an error first; only without one is its
							// Base64 stamp decoded.
							RespuestaTimbrarCfdi respC2k = seri.obtenerRespTimb(timbre);
							if (respC2k.getError() != null) {
								// Codes 3, 4, 8 and 9 are treated as run-level: the message goes
								// to GENERAL as 1030 and the loop stops, leaving this document
								// without its own error. Codes 81, 82, 85 and 91 also mark the
								// document congelar, and any other code ends just this document as
								// 1030.
								if (respC2k.getError().getNumero() == 3
										|| respC2k.getError().getNumero() == 8
										|| respC2k.getError().getNumero() == 9
										|| respC2k.getError().getNumero() == 4) {
									respuesta.getGENERAL().setERROR(
											new ArmaMsjException().armaMsjError(1030,
													respC2k.getError().getMensaje(), nombreTarea + " ExceptionControlada"));
									break;
								}
								if (respC2k.getError().getNumero() == 81
										|| respC2k.getError().getNumero() == 82
										|| respC2k.getError().getNumero() == 85
										|| respC2k.getError().getNumero() == 91) {
									docActual.setCongelar(true);
								}
								throw new ExceptionControlada(1030,
										respC2k.getError().getMensaje());

							} // fin if de respuesta de error.

							// Decoded stamp XML, used both for insertion and for building the
							// stamp's original chain.
							timbre = new String(Base64.getMimeDecoder().decode(respC2k.getTimbreB64()));

							Element nodo = null;

							if (archivo.isSectorPrimario()) {
								Bitacora.getUnicaInstancia().escribeLog("TAREA TIMBRAR -> El CFDI es un documento de sector primario");
								Bitacora.getUnicaInstancia().escribeLog(new StringBuilder("TAREA TIMBRAR -> Se recibio el siguiente timbre ->").append(timbre).append("<-").toString());
								Bitacora.getUnicaInstancia().escribeLog("TAREA TIMBRAR -> Convirtiendo el timbre en un objeto compatible....");
								edit = new EditXML(timbre);
								prefijo = edit.obtenerPrefijo();
								// Here the service returns a whole document, kept in edit for
								// saving, and timbre is cut to the TimbreFiscalDigital element
								// from its opening tag through the first " />" after it, which
								// requires that element to be self-closing.
								timbre = timbre.substring(timbre.indexOf("<tfd:TimbreFiscalDigital"), timbre.length());
								timbre = timbre.substring(timbre.indexOf("<tfd:TimbreFiscalDigital"), timbre.indexOf(" />")+3);
								// The cut-out element no longer sees the xsi declaration of its
								// parents, so one is added beside xsi:schemaLocation to let the
								// fragment parse on its own.
								timbre = timbre.replace("xsi:schemaLocation=\"http://www.sat.gob.mx/TimbreFiscalDigital http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd\"",
										"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.sat.gob.mx/TimbreFiscalDigital http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd\"");
								Bitacora.getUnicaInstancia().escribeLog("TAREA TIMBRAR -> OK");
							} else {
								edit = new EditXML(archivo.getPreCFDI());
								prefijo = edit.obtenerPrefijo();
								// nodo holds what removeNodo returns; a non-null value is treated
								// as the addenda and put back after the stamp has been inserted
								// into Complemento.
								nodo = edit.removeNodo(prefijo + "Addenda");
								edit.insertNodo(prefijo + "Complemento", timbre);
							} // fin if si es sector primario.

							if (nodo != null) {// si trae addenda
								// The addenda is expected to have a grandchild element with a
								// folioUUID attribute; the aquivaUUID marker in the pre-CFDI
								// triggers writing the new UUID there.
								if (archivo.getPreCFDI().contains("aquivaUUID")) {
									String uuid = edit.obtenerValorCFDI("tfd:TimbreFiscalDigital.UUID", prefijo);
									((Element) nodo.getFirstChild().getFirstChild()).getAttributeNode("folioUUID")
											.setNodeValue(uuid);
								} // tiene tag para poner el uuid

								String edcinvoice = null;
								try {
									// Text of the addenda's grandchild; any failure reading it,
									// such as a missing child, leaves edcinvoice null and skips
									// the marker replacements.
									edcinvoice = nodo.getFirstChild().getFirstChild().getNodeValue();
								} catch (Exception e) {
									/* hay ocaciones que no hay valores */}
								if (edcinvoice != null && (edcinvoice.contains("aquivacertificado")
										|| edcinvoice.contains("aquivasello")
										|| edcinvoice.contains("aquivacadenaoriginal"))) {

									// The cadena original is taken from DATOS; a document created
									// by this task has none yet, so it is made here from the
									// pre-CFDI as the DATOS below are.
									if (docActual.getDATOS() == null) {
										docActual.setDATOS(new DATOS(archivo.getPathPreCFDI(), archivo.getTipo().equals("cfdi33")
												? DocumentosSingleton.getUnicaInstancia().calculaCO_33(archivo.getPreCFDI())
												: archivo.getTipo().equals("cfdi32")
														? DocumentosSingleton.getUnicaInstancia().calculaCO_32(archivo.getPreCFDI())
														: new PlantillasTransformaciones().transCadOrig(archivo.getPreCFDI(),
																archivo.getDatos().getcO_carpeta(), archivo.getDatos().getcO_nombre())));
									}
									// certificado receives the Comprobante NoCertificado value;
									// seal and certificate number come from the stamped document,
									// the original chain from DATOS.
									String sello = edit.obtenerValorCFDI("cfdi:Comprobante.Sello", prefijo),
											certificado = edit.obtenerValorCFDI("cfdi:Comprobante.NoCertificado",
													prefijo),
											cadena_original = docActual.getDATOS().getCadenaCFDI();

									Bitacora.getUnicaInstancia().escribeLog(
											new StringBuilder("CADENA ORIGINAL 1 ->").append(cadena_original).append("<-").toString());
									Bitacora.getUnicaInstancia().escribeLog(new StringBuilder("CADENA ORIGINAL 2 ->")
											.append(docActual.getDATOS().getCadenaCFDI()).append("<-").toString());
									// String.replace swaps every occurrence of each marker, not
									// just the first.
									edcinvoice = edcinvoice.replace("aquivacertificado", certificado);
									edcinvoice = edcinvoice.replace("aquivasello", sello);
									edcinvoice = edcinvoice.replace("aquivacadenaoriginal", cadena_original);
									nodo.getFirstChild().getFirstChild().setNodeValue(edcinvoice);
								}
								// Inputs with a Quitarnodopadre wrapper or a c2k namespace
								// declaration are parsed again from cleaned text: wrapper tags
								// dropped, the c2k declaration turned into an xsi one, the addenda
								// removed and the stamp inserted on the new document, whose own
								// addenda is the one put back below; prefijo from the first parse
								// is reused.
								if (archivo.getPreCFDI().contains("Quitarnodopadre")
										|| archivo.getPreCFDI().contains("xmlns:c2k=")) {// corregir tags no validos
									String preCFDI = archivo.getPreCFDI().replace("<Quitarnodopadre>", "")
											.replace("</Quitarnodopadre>", "").replace(
													"xmlns:c2k=\"http://www.proveedor.example\"",
													"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
									edit = new EditXML(preCFDI);
									nodo = edit.removeNodo(prefijo + "Addenda");
									edit.insertNodo(prefijo + "Complemento", timbre);
								} // fin arreglar tags
								edit.insertNodoSimple(nodo);

							} // fin if
								// guardar copias procesados.
							Bitacora.getUnicaInstancia().escribeLog("TAREA TIMBRAR -> Obteniendo datos carps...");
							// carps is appended straight onto each copy path with no separator
							// added, so it must carry its own; an empty value saves directly under
							// the copy path.
							String carps = edit.getCarpetas(archivo.getCarpetas(), prefijo), nombreCFDI = "";

							Bitacora.getUnicaInstancia().escribeLog(new StringBuilder("TAREA TIMBRAR -> valor de carps ->").append(carps).append("<-").toString());

							// Without a given file name the name is built from the stamp UUID,
							// otherwise from the given name; both go through createNameCFDI
							// against the stamped document.
							if (archivo.getNombreArchivo().isEmpty()) {
								nombreCFDI = edit.createNameCFDI("tfd:TimbreFiscalDigital.UUID", prefijo);
							} else {
								nombreCFDI = edit.createNameCFDI(archivo.getNombreArchivo(), prefijo);
							} // fin else
							Iterator<String> itCopias = archivo.getCopiaprocesado().iterator();
							File procesados;
							// One copy per configured folder, creating the folder and its carps
							// subfolder as needed; with no folders nothing is written but the
							// response is still filled.
							while (itCopias.hasNext()) {
								String pathCompleto = itCopias.next();
								procesados = new File(pathCompleto);
								if (!procesados.exists()) {
									procesados.mkdirs();
								}
								if (!carps.isEmpty()) {
									procesados = new File(new StringBuilder(pathCompleto).append(carps).toString());
									if (!procesados.exists()) {
										procesados.mkdirs();
									}
								}
								Bitacora.getUnicaInstancia().escribeLog(new StringBuilder("INTENTANDO GUARDAR EL ARCHIVO 'Procesados' ->")
										.append(procesados.getAbsolutePath()).append(File.separator).append(nombreCFDI).append("<-").toString());
								// almacena el xml procesado.
								edit.saveToFile(new StringBuilder(procesados.getAbsolutePath()).append(File.separator)
										.append(nombreCFDI).toString(), false);
							} // fin while

							// Only the text Version="1.1" selects the 1.1 stamp chain for
							// non-cfdi33 documents; cfdi33 always uses the 1.1 chain.
							boolean timbre10 = true;
							if (timbre.contains("Version=\"1.1\"")) {
								timbre10 = false;
							} // fin if version del tfd
							// For cfdi33 an existing DATOS keeps its CFDI chain and gains name,
							// UUID, stamp date and stamp chain; a new DATOS also computes the CFDI
							// chain with calculaCO_33.
							if (archivo.getTipo().equals("cfdi33")) {
								TimbreFiscalDigital tfd_11 = seri.obtenerObjTDF11(timbre);
								if (docActual.getDATOS() != null) {
									docActual.getDATOS().setNombreFinal(
											carps.isEmpty() ? nombreCFDI : new StringBuilder(carps).append(nombreCFDI).toString());
									docActual.getDATOS().setUuid(tfd_11.getUUID());
									docActual.getDATOS()
											.setFechaTimbrado(tfd_11.getFechaTimbrado().toXMLFormat());
									docActual.getDATOS().setCadenaPAC(
											DocumentosSingleton.getUnicaInstancia().calculaCO_tfd_11(timbre));
								} else {
									docActual.setDATOS(new DATOS(tfd_11.getUUID(),
											carps.isEmpty() ? nombreCFDI : new StringBuilder(carps).append(nombreCFDI).toString(),
											tfd_11.getFechaTimbrado().toXMLFormat(),
											DocumentosSingleton.getUnicaInstancia().calculaCO_33(archivo.getPreCFDI()),
											DocumentosSingleton.getUnicaInstancia().calculaCO_tfd_11(timbre)));
								} // fin iefelsee docactual null
							} else {// comprobantes version diferente a
									// cfdi33.
								com.c2k.timbreDigital.TimbreFiscalDigital tfd = seri.obtenerObjTDF(timbre);
								// For other types a new DATOS picks the CFDI chain by tipo:
								// calculaCO_32 for cfdi32, the input's transformation template for
								// anything else.
								if (docActual.getDATOS() != null) {
									docActual.getDATOS().setNombreFinal(
											carps.isEmpty() ? nombreCFDI : new StringBuilder(carps).append(nombreCFDI).toString());
									docActual.getDATOS().setUuid(tfd.getUUID());
									docActual.getDATOS().setFechaTimbrado(tfd.getFechaTimbrado().toXMLFormat());
									docActual.getDATOS()
											.setCadenaPAC(timbre10
													? DocumentosSingleton.getUnicaInstancia()
															.calculaCO_tfd_10(timbre)
													: DocumentosSingleton.getUnicaInstancia()
															.calculaCO_tfd_11(timbre));
								} else {
									docActual.setDATOS(new DATOS(tfd.getUUID(),
											carps.isEmpty() ? nombreCFDI
													: new StringBuilder(carps).append(nombreCFDI).toString(),
											tfd.getFechaTimbrado().toXMLFormat(),
											archivo.getTipo().equals("cfdi32")
													? DocumentosSingleton.getUnicaInstancia()
															.calculaCO_32(archivo.getPreCFDI())
													: (new PlantillasTransformaciones().transCadOrig(
															archivo.getPreCFDI(), archivo.getDatos().getcO_carpeta(),
															archivo.getDatos().getcO_nombre())),
											timbre10 ? DocumentosSingleton.getUnicaInstancia()
													.calculaCO_tfd_10(timbre)
													: DocumentosSingleton.getUnicaInstancia()
															.calculaCO_tfd_11(timbre)));
								} // fin ifelse doc actual null
							} // fin if version timbre
							break;
						} catch (ExceptionControlada e1) {
							// todo manejar mismo mensaje para todas las
							// excepciones
							if (imprimirTraza) {
								e1.printStackTrace();
							} // fin exception
							// Each handler turns its exception into this document's ERROR, tagged
							// with the task name and exception kind, logs it and leaves the loop.
							docActual.setERROR(new ArmaMsjException().armaMsjError(e1.getClvError(), e1.getInfoError(),
									nombreTarea + " ExceptionControlada"));
							Bitacora.getUnicaInstancia().escribeError(
									new StringBuilder("EXCEPCION CONTROLADA: ").append(e1.getClvError()).append(" ")
											.append(e1.getInfoError()).toString());
							break;
						} catch (ExceptionPocoEsperada e1) {
							// todo manejar mismo mensaje para todas las
							// excepciones
							if (imprimirTraza) {
								e1.getTrows().printStackTrace();
							} // fin exception
							docActual.setERROR(new ArmaMsjException().armaMsjError(e1.getClvError(), e1.getInfoError(),
									nombreTarea + " ExceptionPocoEsperada"));
							Bitacora.getUnicaInstancia().escribeError(
									new StringBuilder("EXCEPCION POCO ESPERADA: ").append(e1.getClvError()).append(" ")
											.append(e1.getInfoError()).toString());
							break;
						} catch (ExceptionWSDL e1) {
							// todo manejar mismo mensaje para todas las
							// excepciones
							if (imprimirTraza) {
								e1.getTrows().printStackTrace();
							} // fin exception
							// The service exception decides whether the document is frozen.
							docActual.setCongelar(e1.isCongelar());
							docActual.setERROR(new ArmaMsjException().armaMsjError(e1.getClvError(), e1.getInfoError(),
									nombreTarea + " ExceptionWSDL"));
							Bitacora.getUnicaInstancia().escribeError(
									new StringBuilder("EXCEPCION WEB SERVICE: ").append(e1.getClvError()).append(" ")
											.append(e1.getInfoError()).toString());
							break;
						} catch (IOException e1) {
							// todo manejar mismo mensaje para todas las
							// excepciones
							if (imprimirTraza) {
								e1.printStackTrace();
							} // fin exception
							// I/O failures, such as reading the pre-CFDI file, use code 1039.
							docActual.setERROR(new ArmaMsjException().armaMsjError(1039,
									e1.getMessage(), nombreTarea + " IOException"));
							Bitacora.getUnicaInstancia().escribeError(new StringBuilder(
									"EXCEPCION AL GUARDAR EL ARCHIVO EN EL DISCO: ").append(e1.toString()).toString());
							break;
						} catch (Exception e1) {
							if (imprimirTraza) {
								e1.printStackTrace();
							} // fin exception
							Bitacora.getUnicaInstancia()
									.escribeError(new StringBuilder("EXCEPCION GENERICA: ")
											.append(e1.toString()).toString());
							// Any other exception becomes 1067, with the cause's message preferred
							// over its own.
							docActual.setERROR(new ArmaMsjException().armaMsjError(1067,
									e1.getCause() == null ? e1.getMessage() : e1.getCause().getMessage(),
									nombreTarea + " Exception"));
							break;
						} finally {
							try {
								// The second half of the share is added by the outer finally.
								if (totalDocs == 1 && dialog != null) {
									dialog.docActual = indice + 1;
								} // fin if
							} catch (Exception e1) {
							}
						} // fin finally
					} else { // varios documentos, se procesan en hilos.
						boolean huboError = false;

						try {
							
							// When countThreads reaches hilosMax the loop waits, polling every 30
							// ms, until verificadorMas(null) returns false, then resets the count
							// and starts this thread uncounted. With hilosMax 1: document 1 raises
							// the count to 1, document 2 waits and starts at 0, document 3 raises
							// it to 1, document 4 waits, so after the first document up to two
							// threads run together.
							if (countThreads >= hilosMax) {
								countThreads = 0;

								while (AllTareasSingleton.getUnicaInstancia().verificadorMas(null)) {
									// ser espera cada 30 milisegundos para
									// verificar los hilos que se tienen.
									try {
										Thread.sleep(30);
									} catch (InterruptedException e1) {
										// An interrupt is only printed; the wait goes on.
										e1.printStackTrace();
									}
								}
							} else {
								++countThreads;
							} // fin else

							if (dialog != null) {
								// First half of the share on the threaded path; on cancel the
								// document is marked and collected and the loop moves on, so each
								// remaining document ends with the same cancel error.
								dialog.avance += (totDoc / 2);
								if (dialog.getSwingWorker().isCancelled()) {
									docActual.setERROR(
											new ArmaMsjException().armaMsjError(1000,
													"Operacion detenida por el usuario.",
													nombreTarea + " ExceptionControlada"));
									if (tareaUnica)
										docActual.setReferencia(archivo.getPathPreCFDI());
									insertaSinchonizadamente(docActual);
									continue;
								} // fin if.
							} // fin if dialog

							// A GENERAL error already present stops starting new threads; this
							// document is not collected, so it drops out of the reordered list.
							if (respuesta.getGENERAL().getERROR() != null) {
								break;
							}
						} catch (Exception e1) {
							// todo manejar mismo mensaje para todas las
							// excepciones
							if (imprimirTraza) {
								e1.printStackTrace();
							} // fin exception
							// Failures in throttling or progress bookkeeping get code 0; the
							// document is collected and counted as finished.
							docActual.setERROR(new ArmaMsjException().armaMsjError(0,
									e1.getCause() == null ? e1.getMessage() : e1.getCause().getMessage(),
									nombreTarea + " Exception"));
							huboError = true;
						}

						if (huboError) {
							insertaSinchonizadamente(docActual);

							if (dialog != null) {
								try {
									dialog.avance = (int) AllTareasSingleton.getUnicaInstancia()
											.avances((totDoc / 2), false);
									dialog.docActual++;
								} catch (Exception e1) {/* no pasa nada. */
								}
							}

							continue;
						} // fin if

						final DOCUMENTO docActual1 = docActual;
						final float totDoc1 = totDoc;
						// The thread is registered with verificadorMas(true) before it starts and
						// reported with verificadorMas(false) at its end, the pair the wait loops
						// poll on.
						AllTareasSingleton.getUnicaInstancia().verificadorMas(true);

						// Same steps as the inline path but with its own EditXML, prefix,
						// serializer and client copy, and without primary-sector wrapping, addenda
						// marker filling or tag cleanup; service codes 3, 4, 8, 9 and 23 end only
						// this document instead of the run.
						new Thread() {
							@Override
							public void run() {
								try {
									Bitacora.getUnicaInstancia().escribeLog("TAREA TIMBRAR -> ENTRANDO AL METODO RUN");
									docActual1.setReferencia(archivo.getPathPreCFDI());
									EditXML edit2 = null;
									String prefijo2 = "";
									if (archivo.getPreCFDI() == null || archivo.getPreCFDI().isEmpty()) {// si
																											// mandaron
																											// solo
																											// la
																											// referencia.
										if (!(new File(archivo.getPathPreCFDI())).exists()) {
											throw new ExceptionControlada(1013,
													archivo.getPathPreCFDI());
										} else {
											archivo.setPreCFDI(new String(
													Files.readAllBytes(Paths.get(archivo.getPathPreCFDI())),
													StandardCharsets.UTF_8));// throws
																				// IOException
										} // fin else
									} // fin if

									if (archivo.getPreCFDIsinAdendas() == null
											|| archivo.getPreCFDIsinAdendas().isEmpty()) {
										if (archivo.getPreCFDI().contains(":Addenda")) {
											edit2 = new EditXML(archivo.getPreCFDI());
											prefijo2 = edit2.obtenerPrefijo();
											edit2.removeNodo(prefijo2 + "Addenda");
											archivo.setPreCFDIsinAdendas(edit2.getStringOfDoc(false));
										} else {
											archivo.setPreCFDIsinAdendas("");
										}
									} // fin if addendas sin procesar

									// Per-document settings go on the object from copiarDatos, not
									// on the wsdlClient field that other threads also read.
									TimbradoC2K wsdlClient2 = wsdlClient.copiarDatos();
									wsdlClient2.setClvC2K(archivo.getClaveC2K());
									wsdlClient2.setPreCfdi(Base64.getMimeEncoder(76, "\n".getBytes())
											.encodeToString((archivo.getPreCFDIsinAdendas().isEmpty()
													? archivo.getPreCFDI().getBytes("UTF-8")
													: archivo.getPreCFDIsinAdendas().getBytes("UTF-8"))));

									if (archivo.getTipo().endsWith("RetencionesV10")) {
										wsdlClient2.setVersion("Retenciones");
									} else if (archivo.getTipo().endsWith("cfdi33")) {
										wsdlClient2.setVersion("CFDI33");
									} else {
										wsdlClient2.setVersion("");
									} // fin else

									String timbre = "";
									if (dialog != null) {
										// Progress comes from AllTareasSingleton.avances, so
										// threads add their halves through the singleton rather
										// than to avance directly.
										dialog.avance = (int) AllTareasSingleton.getUnicaInstancia()
												.avances((totDoc1 / 2), false);

										// return still runs the finally, which collects the
										// document and reports the thread done.
										if (dialog.getSwingWorker().isCancelled()) {
											docActual1.setERROR(new ArmaMsjException()
													.armaMsjError(1000,
															"Operacion detenida por el usuario.",
															nombreTarea + " ExceptionControlada"));
											return;
										} // fin if.
									} // fin if dialog

									try {
										timbre = wsdlClient2.timbrarConC2k(
												tarea.getNombreReceptor().toUpperCase().contains("PRUEBAS"), wsdl,
												imprimirTraza);
									} catch (ExceptionWSDL e) {
										if (e.getTimbre().isEmpty()) {
											throw e; // si no hay timbra mando
														// error
										}
										timbre = e.getTimbre();
										// mostrar alerta en el docs.
										docActual1.setALERTA(e.getInfoError());
									} // fin catch

									SerializacionXmlTareas seri2 = new SerializacionXmlTareas();
									RespuestaTimbrarCfdi respC2k = seri2.obtenerRespTimb(timbre);
									if (respC2k.getError() != null) {
										if (respC2k.getError().getNumero() == 3
												|| respC2k.getError().getNumero() == 8
												|| respC2k.getError().getNumero() == 9
												|| respC2k.getError().getNumero() == 4
												|| respC2k.getError().getNumero() == 23) {
											docActual1.setERROR(
													new ArmaMsjException().armaMsjError(1030,
															respC2k.getError().getMensaje(),
															nombreTarea + " ExceptionControlada"));
											return;
										}
										if (respC2k.getError().getNumero() == 81
												|| respC2k.getError().getNumero() == 82
												|| respC2k.getError().getNumero() == 85
												|| respC2k.getError().getNumero() == 91) {
											docActual1.setCongelar(true);
										}
										throw new ExceptionControlada(1030,
												respC2k.getError().getMensaje());
									} // fin if de respuesta de error.

									timbre = new String(Base64.getMimeDecoder().decode(respC2k.getTimbreB64()));
									// The stamp goes into the full pre-CFDI; the addenda removed
									// first is put back unchanged afterwards.
									edit2 = new EditXML(archivo.getPreCFDI());
									prefijo2 = edit2.obtenerPrefijo();
									Element nodo = edit2
											.removeNodo(prefijo2 + "Addenda");
									edit2.insertNodo(prefijo2 + "Complemento",
											timbre);
									if (nodo != null) {// si
														// trae
														// addenda
										edit2.insertNodoSimple(nodo);
									} // fin if addenda
										// guardar copias procesados.
									String carps = edit2.getCarpetas(archivo.getCarpetas(), prefijo2), nombreCFDI = "";

									if (archivo.getNombreArchivo().isEmpty()) {
										nombreCFDI = edit2.createNameCFDI("tfd:TimbreFiscalDigital.UUID", prefijo2);
									} else {
										nombreCFDI = edit2.createNameCFDI(archivo.getNombreArchivo(), prefijo2);
									} // fin else

									Iterator<String> itCopias2 = archivo.getCopiaprocesado().iterator();
									File procesados;
									while (itCopias2.hasNext()) {
										String pathCompleto = itCopias2.next();
										procesados = new File(pathCompleto);
										if (!procesados.exists()) {
											procesados.mkdirs();
										}
										if (!carps.isEmpty()) {
											procesados = new File(new StringBuilder(pathCompleto).append(carps).toString());
											if (!procesados.exists()) {
												procesados.mkdirs();
											}
										}
										Bitacora.getUnicaInstancia().escribeLog(new StringBuilder(
												"INTENANDO GUARDAR EL ARCHIVO PROCESADOS DE EDIT2 ->")
														.append(procesados.getAbsolutePath()).append(File.separator)
														.append(nombreCFDI).append("<-").toString());
										// almacena
										// el xml
										// procesado.
										edit2.saveToFile(new StringBuilder(procesados.getAbsolutePath())
												.append(File.separator).append(nombreCFDI).toString(), true);
									} // fin while

									boolean timbre10 = true;
									if (timbre.contains("Version=\"1.1\"")) {
										timbre10 = false;
									} // fin if version del tfd
									if (archivo.getTipo().equals("cfdi33")) {
										TimbreFiscalDigital tfd_11 = seri2.obtenerObjTDF11(timbre);
										if (docActual1.getDATOS() != null) {
											docActual1.getDATOS().setNombreFinal(carps.isEmpty() ? nombreCFDI
													: new StringBuilder(carps).append(nombreCFDI).toString());
											docActual1.getDATOS().setUuid(tfd_11.getUUID());
											docActual1.getDATOS()
													.setFechaTimbrado(tfd_11.getFechaTimbrado().toXMLFormat());
											docActual1.getDATOS().setCadenaPAC(
													DocumentosSingleton.getUnicaInstancia().calculaCO_tfd_11(timbre));
										} else {
											docActual1.setDATOS(new DATOS(tfd_11.getUUID(), carps.isEmpty() ? nombreCFDI
													: new StringBuilder(carps).append(nombreCFDI).toString(),
													tfd_11.getFechaTimbrado().toXMLFormat(), DocumentosSingleton
															.getUnicaInstancia().calculaCO_33(archivo.getPreCFDI()),
													DocumentosSingleton.getUnicaInstancia().calculaCO_tfd_11(timbre)));
										} // fin iefelsee docactual null
									} else {// comprobantes version diferente a
											// cfdi33.
										com.c2k.timbreDigital.TimbreFiscalDigital tfd = seri2.obtenerObjTDF(timbre);
										if (docActual1.getDATOS() != null) {
											docActual1.getDATOS().setNombreFinal(carps.isEmpty() ? nombreCFDI
													: new StringBuilder(carps).append(nombreCFDI).toString());
											docActual1.getDATOS().setUuid(tfd.getUUID());
											docActual1.getDATOS()
													.setFechaTimbrado(tfd.getFechaTimbrado().toXMLFormat());
											docActual1.getDATOS().setCadenaPAC(timbre10
													? DocumentosSingleton.getUnicaInstancia().calculaCO_tfd_10(timbre)
													: DocumentosSingleton.getUnicaInstancia().calculaCO_tfd_11(timbre));
										} else {
											docActual1.setDATOS(new DATOS(tfd.getUUID(),
													carps.isEmpty() ? nombreCFDI
															: new StringBuilder(carps).append(nombreCFDI).toString(),
													tfd.getFechaTimbrado().toXMLFormat(),
													archivo.getTipo().equals("cfdi32")
															? DocumentosSingleton.getUnicaInstancia()
																	.calculaCO_32(archivo.getPreCFDI())
															: (new PlantillasTransformaciones().transCadOrig(
																	archivo.getPreCFDI(), archivo.getDatos().getcO_carpeta(),
																	archivo.getDatos().getcO_nombre())),
													timbre10 ? DocumentosSingleton.getUnicaInstancia()
															.calculaCO_tfd_10(timbre)
															: DocumentosSingleton.getUnicaInstancia()
																	.calculaCO_tfd_11(timbre)));
										} // fin ifelse doc actual null
									} // fin if version timbre
								} catch (ExceptionControlada e) {
									// todo manejar mismo mensaje para todas las
									// excepciones
									if (imprimirTraza) {
										e.printStackTrace();
									} // fin exception
									// Handlers only record the error; collecting and the finished
									// report happen in the finally below.
									docActual1.setERROR(new ArmaMsjException().armaMsjError(e.getClvError(),
											e.getInfoError(), nombreTarea + " ExceptionControlada"));
									Bitacora.getUnicaInstancia().escribeError("EXCEPCION CONTROLADA:");
									Bitacora.getUnicaInstancia().escribeError(e.toString());
								} catch (ExceptionPocoEsperada e) {
									// todo manejar mismo mensaje para todas las
									// excepciones
									if (imprimirTraza) {
										e.getTrows().printStackTrace();
									} // fin exception
									Bitacora.getUnicaInstancia().escribeError("EXCEPCION POCO ESPERADA:");
									Bitacora.getUnicaInstancia().escribeError(e.toString());
									docActual1.setERROR(new ArmaMsjException().armaMsjError(e.getClvError(),
											e.getInfoError(), nombreTarea + " ExceptionPocoEsperada"));
								} catch (ExceptionWSDL e) {
									// todo manejar mismo mensaje para todas las
									// excepciones
									if (imprimirTraza) {
										e.getTrows().printStackTrace();
									} // fin exception
									docActual1.setCongelar(e.isCongelar());
									Bitacora.getUnicaInstancia().escribeError("EXCEPCION WSDL:");
									Bitacora.getUnicaInstancia().escribeError(e.toString());
									docActual1.setERROR(new ArmaMsjException().armaMsjError(e.getClvError(),
											e.getInfoError(), nombreTarea + " ExceptionWSDL"));
								} catch (IOException e) {
									// todo manejar mismo mensaje para todas las
									// excepciones
									if (imprimirTraza) {
										e.printStackTrace();
									} // fin exception
									Bitacora.getUnicaInstancia().escribeError("EXCEPCION IO:");
									Bitacora.getUnicaInstancia().escribeError(e.toString());
									docActual1.setERROR(new ArmaMsjException().armaMsjError(
											1039, e.getMessage(), nombreTarea + " IOException"));
								} catch (Exception e) {
									if (imprimirTraza) {
										e.printStackTrace();
									} // fin exception
									Bitacora.getUnicaInstancia().escribeError("EXCEPCION GENERICA: " + e.toString());
									docActual1.setERROR(new ArmaMsjException().armaMsjError(1067,
											e.getCause() == null ? e.getMessage() : e.getCause().getMessage(),
											nombreTarea + " Exception"));
								} finally {
									try {
										// Every thread ends here, so each started document is
										// collected once, whether it succeeded, failed or was
										// cancelled.
										insertaSinchonizadamente(docActual1);

										if (dialog != null) {
											dialog.avance = (int) AllTareasSingleton.getUnicaInstancia()
													.avances((totDoc1 / 2), false);
											dialog.docActual++;
										}
									} catch (Exception e1) {/* no hay error */
									} finally {
										// Kept in its own finally so the verificadorMas(false)
										// report is made even when collecting or the progress
										// update throws.
										AllTareasSingleton.getUnicaInstancia().verificadorMas(false);
									}
								} // fin finally
							}
						}.start(); // fin tarea
					} // fin else tareas.
				} catch (Exception e1) {
					// todo manejar mismo mensaje para todas las excepciones
					if (imprimirTraza) {
						e1.printStackTrace();
					} // fin exception
					// Catches what escapes the per-mode code, such as a failure resolving the
					// DOCUMENTO or starting the thread; a known document gets 1067 and is
					// collected.
					BitacoraPrincipal.logC2kTareas(this + " -- " + nombreTarea, "severe", e1);
					if (docActual != null) {
						docActual.setERROR(new ArmaMsjException().armaMsjError(1067,
								e1.getCause() == null ? e1.getMessage() : e1.getCause().getMessage(),
								nombreTarea + " Exception"));
						insertaSinchonizadamente(docActual);
					} // fin if
				} finally {
					try {
						if (totalDocs == 1 && dialog != null) {
							// Second half of the share for the inline path; runs on every exit
							// from the iteration, break and continue included, but only when one
							// document is counted.
							dialog.avance += (totDoc / 2);
							dialog.docActual = indice + 1;
						} // fin if
					} catch (Exception e1) {
					}
				} // fin finally
			} // fin archivos for.

			// espera a que terminen los hilos pendientes.
			try {
				// Waits for threads still running after the last one started, so the reorder below
				// sees every collected document.
				if (totalDocs != 1) {
					while (AllTareasSingleton.getUnicaInstancia().verificadorMas(null)) {
						try {
							Thread.sleep(30);
						} catch (Exception e1) {
						}
					}
				}
			} catch (Exception e1) {
			}
		} catch (ExceptionControlada e1) {
			if (imprimirTraza) {
				e1.printStackTrace();
			}
			Bitacora.getUnicaInstancia().escribeError("EXCEPCION CONTROLADA:");
			Bitacora.getUnicaInstancia().escribeError(e1.toString());
			// Run-level failures, such as the receiver check (1034) or validaInterfaz, go to
			// GENERAL; documents stay as they are.
			respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(e1.getClvError(),
					e1.getInfoError(), nombreTarea + " ExceptionControlada"));
		} catch (ExceptionPocoEsperada e1) {
			Bitacora.getUnicaInstancia().escribeError("EXCEPCION POCO ESPERADA:");
			Bitacora.getUnicaInstancia().escribeError(e1.toString());
			if (imprimirTraza) {
				e1.getTrows().printStackTrace();
			}
			respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(e1.getClvError(),
					e1.getInfoError(), nombreTarea + " ExceptionPocoEsperada"));
		} catch (Exception e1) {
			Bitacora.getUnicaInstancia().escribeError("EXCEPCION GENERICA:");
			Bitacora.getUnicaInstancia().escribeError(e1.toString());
			if (imprimirTraza) {
				e1.printStackTrace();
			}
			String traza = "";
			try {
				StringWriter errors = new StringWriter();
				e1.printStackTrace(new PrintWriter(errors));
				traza = errors.toString();
			} catch (Exception e2) {
			}
			// Generic failures use 1066 and append the full stack trace text to the message.
			respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1066,
					(e1.getCause() == null ? e1.getMessage() : e1.getCause().getMessage()) + " traza: " + traza,
					nombreTarea + " Exception"));
		} finally {
			// ordena los documentos procesados por su numero; with totalDocs still 0 the run failed
			// before any document was processed, and the response list is kept as it is.
			if (totalDocs > 1) {
				// Rebuilds the response list in numero order, keeping every collected document.
				List<DOCUMENTO> ordenado = new ArrayList<DOCUMENTO>(documentos);
				// List.sort is stable, so documents sharing a numero keep the order in which
				// threads finished.
				ordenado.sort(java.util.Comparator.comparingInt(DOCUMENTO::getNumero));
				respuesta.getDOCUMENTOS().getDOCUMENTO().clear();
				respuesta.getDOCUMENTOS().getDOCUMENTO().addAll(ordenado);
			}
			Bitacora.getUnicaInstancia().escribeLog("FINALIZADA LA TAREA DE TIMBRADO...");
		} // fin try principal
	}

	/**
	 * Synchronized on this task so threads finishing together add to the ArrayList one at a time.
	 */
	public synchronized void insertaSinchonizadamente(DOCUMENTO docActual1) {
		documentos.add(docActual1);
	}

	public RESPUESTA getRespuesta() {
		return respuesta;
	}

	/**
	 * Must be called before ejecutaInterfaz with a response whose GENERAL and DOCUMENTOS are
	 * present; it is filled in place.
	 */
	public void setRespuesta(RESPUESTA respuesta) {
		this.respuesta = respuesta;
	}

	public boolean isTareaUnica() {
		return tareaUnica;
	}

	public void setTareaUnica(boolean tareaUnica) {
		this.tareaUnica = tareaUnica;
	}

	/**
	 * Builds the output from respuesta through the inherited overload, then clears state in
	 * finally even when building fails, so any later call works on a null respuesta.
	 */
	@Override
	public String construyeIni() {
		try {
			return construyeIni(respuesta);
		} finally {
			limpiarMem();
		}
	}

	/**
	 * Keeps dialog, wsdl, turbo and imprimirTraza, so another run on this instance needs setTarea
	 * and setRespuesta again.
	 */
	public void limpiarMem() {
		tarea = null;
		respuesta = null;
		edit = null;
		prefijo = "";
		wsdlClient = null;
		documentos.clear();
	}

	/**
	 * Optional; with null, no progress is reported and cancellation is never checked.
	 */
	public void setDialog(BarraProgreso dialog) {
		this.dialog = dialog;
	}

	public boolean isImprimirTraza() {
		return imprimirTraza;
	}

	public void setImprimirTraza(boolean imprimirTraza) {
		this.imprimirTraza = imprimirTraza;
	}

	public DataGenerar getTarea() {
		return tarea;
	}

	public void setTarea(DataGenerar tarea) {
		this.tarea = tarea;
	}

}
