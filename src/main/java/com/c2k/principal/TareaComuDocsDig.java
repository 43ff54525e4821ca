/*
 * Runs one operation against the remote web service reached through ComunicaDocsDigs and writes
 * the outcome into a RESPUESTA object that the caller supplies. The caller builds the task, sets a
 * RESPUESTA with setRespuesta and, optionally, a progress dialog with setDialog, then calls
 * ejecutaInterfaz. That method validates the task, matches the requested method name to one switch
 * branch, calls the client, parses each XML reply with SerializacionXmlTareas, and stores errors,
 * data, URLs or a written CSV path in the response. Progress is added to the shared dialog along
 * the way, and cancellation is checked between steps.
 */
package com.c2k.principal;

import com.c2k.contextos.AllWebServices;
import com.c2k.core.BarraProgreso;
import com.c2k.data.DataDocumentoComDocs;
import com.c2k.data.DataGenerar;
import com.c2k.exceptiones.ArmaMsjException;
import com.c2k.exceptiones.ExceptionControlada;
import com.c2k.exceptiones.ExceptionWSDL;
import com.c2k.interfaz.respuesta.DATOS;
import com.c2k.interfaz.respuesta.DOCUMENTO;
import com.c2k.interfaz.respuesta.RESPUESTA;
import com.c2k.serilizacion.SerializacionXmlTareas;
import com.c2k.utils.log.Bitacora;
import com.c2k.wsdls.ComunicaDocsDigs;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Tarea de Comunicacion con Docs Digitales
 */
public class TareaComuDocsDig extends ImplementsTarCom {

    /**
     * When true, caught exceptions are printed to the console, and the flag is also passed to
     * every client call.
     */
    private boolean imprimirTraza = false;
    /**
     * Holds the connection settings and document list read by both validaInterfaz and
     * ejecutaInterfaz, so it must be set before either is called.
     */
    private DataGenerar tarea;
    /**
     * Starts as null and is used without a null check, so the caller must supply it through
     * setRespuesta, with its GENERAL, DATA and DOCUMENTOS parts already present.
     */
    private RESPUESTA respuesta = null;
    /**
     * Added to the origin text of every error message, together with the kind of exception, so a
     * reported error shows which task produced it.
     */
    private static String nombreTarea = "TareaComuDocsDig";
    /**
     * Optional progress dialog; every progress update and cancellation check is skipped while this
     * is null.
     */
    private BarraProgreso dialog = null;
    /**
     * Chooses between the client instance shared through AllWebServices and a new client made for
     * each run.
     */
    private boolean turbo = false;
    /**
     * Assigned at the start of each ejecutaInterfaz run, so it only holds a client after the first
     * run has begun.
     */
    private ComunicaDocsDigs wsdlClient = null;
    /**
     * Turns each raw reply string from the client into a RESPUESTA, whose GENERAL error and DATA
     * value the branches below then read.
     */
    private SerializacionXmlTareas seri = new SerializacionXmlTareas();

    /**
     * Constructor
     *
     * @param turbo si se usa la instancia compartida del cliente
     */
    public TareaComuDocsDig(boolean turbo) {
        // This constructor sets no task, so setTarea must be called before validating or running,
        // or the first tarea access fails.
        this.turbo = turbo;
    }

    /**
     * Constructor
     *
     * @param tarea - Tarea previamente creada para conectar con el servicio
     * web
     */
    public TareaComuDocsDig(DataGenerar tarea, boolean imprimirTraza) {
        // The turbo flag keeps its default of false here, so runs built this way create their own
        // client unless another path changes it.
        this.tarea = tarea;
        this.imprimirTraza = imprimirTraza;
    }

    /**
     * Valida que esten los datos suficientes para conectarse a Docs Digs
     *
     * @throws ExceptionControlada
     */
    @Override
    public void validaInterfaz() throws ExceptionControlada {
        /*
         Validar contrato
         */
        if (tarea.getDataComDocs().getHost() == null
                || tarea.getDataComDocs().getHost().isEmpty()) {
            // The checks run in order (host, then port, then method name), and the first empty or
            // null value stops validation with code -1.
            throw new ExceptionControlada(-1,
                    "Es necesario indicar el host de la maquina donde se encuentra instalado el sistema Documentos Digitales.");
        }
        if (tarea.getDataComDocs().getPuerto() == null
                || tarea.getDataComDocs().getPuerto().isEmpty()) {
            throw new ExceptionControlada(-1,
                    "Es necesario indicar el puerto de la maquina donde se encuentra instalado el sistema Documentos Digitales.");
        }
        if (tarea.getDataComDocs().getMetodo() == null
                || tarea.getDataComDocs().getMetodo().isEmpty()) {
            throw new ExceptionControlada(-1,
                    "Es necesario indicar el nombre del metodo a ejecutar de la maquina donde se encuentra instalado el sistema Documentos Digitales.");
        }
    }

    /**
     * Ejecuta el metodo solicitado del WebService de Docs Digs
     */
    @Override
    public void ejecutaInterfaz() {
        // Holds the share of the progress bar that one unit of work gets; it stays 0 when there is
        // no dialog, so the final adjustment adds nothing.
        float totDoc = 0;
        // Counts processed documents or UUIDs; the finally block reports i + 1 to the dialog as
        // the current document number.
        int i = 0;
        try {
            // Validation comes first, so a missing host, port or method is caught by the
            // ExceptionControlada handler below and becomes a general error in respuesta before
            // any client is touched.
            validaInterfaz();
            /*
             Iniciar instancia de la comunicacion con el cliente de Docs Digs
             */
            if (turbo) {
                // The shared client is reused across tasks, so the ip and port set next stay on
                // that shared object after this run ends.
                wsdlClient = AllWebServices.getUnicaInstancia().getCdd();
            } else {
                wsdlClient = new ComunicaDocsDigs();
            }
            // The address is set on every run, because a reused client may still hold the values
            // of an earlier task.
            wsdlClient.setIp(tarea.getDataComDocs().getHost());
            wsdlClient.setPuerto(tarea.getDataComDocs().getPuerto());
            if (dialog != null) {
                // A fixed two points mark that the client is ready, before any branch splits up
                // the remaining progress.
                dialog.avance += 2;
            }
            /*
             1 = CargaCFD
             2 = PolizaCFD
             3 = SeleccionaCFDs
             4 = PideYCargaCFDs
             5 = ConsultaCFDs
             6 = PDFCFD
             7 = ActualizaCtas
             8 = BorrarPolizaCFD
             9 = ListaEmpresas
             10 = BuscaCFDI
             11 = SerieyFolioCFDs
             */
            int metodo = 0;
            // Each method name is compared without regard to case, so "cargacfd" selects 1 as
            // well; a name that matches none leaves metodo at 0, no case runs, and only the
            // progress steps around the switch happen.
            if (tarea.getDataComDocs().getMetodo().equalsIgnoreCase("CargaCFD")) {
                metodo = 1;
            }
            if (tarea.getDataComDocs().getMetodo().equalsIgnoreCase("PolizaCFD")) {
                metodo = 2;
            }
            if (tarea.getDataComDocs().getMetodo().equalsIgnoreCase("SeleccionaCFDs")) {
                metodo = 3;
            }
            if (tarea.getDataComDocs().getMetodo().equalsIgnoreCase("PideYCargaCFDs")) {
                metodo = 4;
            }
            if (tarea.getDataComDocs().getMetodo().equalsIgnoreCase("ConsultaCFDs")) {
                metodo = 5;
            }
            if (tarea.getDataComDocs().getMetodo().equalsIgnoreCase("PDFCFD")) {
                metodo = 6;
            }
            if (tarea.getDataComDocs().getMetodo().equalsIgnoreCase("ActualizaCtas")) {
                metodo = 7;
            }
            if (tarea.getDataComDocs().getMetodo().equalsIgnoreCase("BorrarPolizaCFD")) {
                metodo = 8;
            }
            if (tarea.getDataComDocs().getMetodo().equalsIgnoreCase("ListaEmpresas")) {
                metodo = 9;
            }
            if (tarea.getDataComDocs().getMetodo().equalsIgnoreCase("BuscaCFDI")) {
                metodo = 10;
            }
            if (tarea.getDataComDocs().getMetodo().equalsIgnoreCase("SerieyFolioCFDs")) {
                metodo = 11;
            }
            /*
             Derivar el metodo solicitado
             */
            switch (metodo) {
                /*
                 CargaCFD
                 1
                 */
                case 1:
                    // Starting at -1 lets the first increment inside the loop give document number
                    // 0.
                    i = -1;
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS ---  >>> EJECUTANDO CARGACFD");
                    if (dialog != null) {
                        // The progress left below 99 is shared out evenly among the documents;
                        // with avance at 11 and four documents, totDoc is 88 / 4 = 22, and half of
                        // it, 11, is added right away.
                        totDoc = (99 - dialog.avance) / tarea.getDataComDocs().getListaDocs().size();
                        dialog.avance += totDoc / 2;
                        // Cancellation is checked before any file is read; it sets error 1000 on
                        // the general part and returns, and the finally block still runs.
                        if (dialog.getSwingWorker().isCancelled()) {
                            Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS - CARGACFD ---  >>> OPERACION DETENIDA POR EL USUARIO");
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                            return;
                        }
                    }
                    // The original reference is kept in ref because the loop overwrites the task's
                    // reference for each document; rebuilding from ref avoids nesting one encoded
                    // value inside the next.
                    String resp, ref = (tarea.getDataComDocs().getRefrerencia() == null ? "" : tarea.getDataComDocs().getRefrerencia());
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS - CARGACFD ---  >>> REF = " + ref);
                    // Each document is handled on its own, and failures are recorded on that
                    // document's DOCUMENTO entry rather than on the general error, so the loop
                    // continues with the next one.
                    for (DataDocumentoComDocs ie : tarea.getDataComDocs().getListaDocs()) {
                        DOCUMENTO docActual = new DOCUMENTO();
                        i++;
                        docActual.setNumero(i);
                        docActual.setReferencia(ie.getPath_xml());
                        // The entry is added before any check, so every input document appears in
                        // the response with its number and XML path, even when it fails.
                        respuesta.getDOCUMENTOS().getDOCUMENTO().add(docActual);
                        /*
                         Verificar que el XML exista
                         */
                        if (!new File(ie.getPath_xml()).exists()) {
                            // A missing XML file is logged, marked on the document with code 0,
                            // and skipped without a client call or a progress increment.
                            Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS - CARGACFD ---  >>> El XML " + ie.getPath_xml() + " no existe.");
                            docActual.setERROR(new ArmaMsjException().armaMsjError(0, "El XML " + ie.getPath_xml() + " no existe.", nombreTarea + " ExceptionControlada"));
                            continue;
                        }
                        resp = "";
                        /*
                         Encodeo el UUID para ocupar de refrerencia
                         */
                        if (!ref.isEmpty()) {
                            // Builds a reference of the form "-" + Base64(ref + "|" +
                            // tipoDocumento) + "-" + Base64(uuid). The MIME encoder wraps its
                            // output every 76 characters with "\n". With an empty ref, the stored
                            // reference is passed on unchanged.
                            tarea.getDataComDocs().setRefrerencia("-" + Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString((ref + "|"
                                    + tarea.getDataComDocs().getTipoDocumento()).getBytes()) + "-"
                                    + Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(ie.getUuid().getBytes()));
                        }
                        /*
                         Ejecutar Cargar CDF
                         */
                        try {
                            // The PDF is optional: a null or empty path sends the XML alone with a
                            // null PDF, while a path given for a file that does not exist marks
                            // the document as failed.
                            if (ie.getPath_pdf() != null && !ie.getPath_pdf().isEmpty()) {
                                /*
                                 Verificar que el PDF exista si se agrego
                                 */
                                if (!new File(ie.getPath_pdf()).exists()) {
                                    docActual.setERROR(new ArmaMsjException().armaMsjError(0, "El PDF " + ie.getPath_pdf() + " no existe.", nombreTarea + " ExceptionControlada"));
                                    continue;
                                } else {
                                    // The reference argument joins the company id with the encoded
                                    // reference built above, with no separator between them.
                                    resp = wsdlClient.cargaCFD(Files.readAllBytes(Paths.get(ie.getPath_xml())), Files.readAllBytes(Paths.get(ie.getPath_pdf())), ie.isValida(), tarea.getDataComDocs().getIdEmpresa() + tarea.getDataComDocs().getRefrerencia(), imprimirTraza);
                                }
                            } else {
                                resp = wsdlClient.cargaCFD(Files.readAllBytes(Paths.get(ie.getPath_xml())), null, ie.isValida(), tarea.getDataComDocs().getIdEmpresa() + tarea.getDataComDocs().getRefrerencia(), imprimirTraza);
                            }
                        } catch (ExceptionWSDL ew) {
                            // The text of the wrapped throwable is checked for "Connection
                            // refused" so that this case gets a message naming the configured
                            // host, with the original text appended.
                            if (ew.getTrows().getMessage().contains("Connection refused")) {
                                docActual.setERROR(new ArmaMsjException().armaMsjError(0, "No se ha logrado conectar a Documentos Digitales, verifique que el servidor (" + tarea.getDataComDocs().getHost() + ") este encendido y que la ip y el puerto sean correctos. " + ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                            } else {
                                docActual.setERROR(new ArmaMsjException().armaMsjError(0, ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                            }
                            // Skipping here leaves the document marked as failed and adds no
                            // progress for it, so the bar only advances for calls that returned.
                            continue;
                        }
                        if (dialog != null) {
                            // The second half of this document's share is added after the call; in
                            // the example above, four successful documents take avance from 22 to
                            // 66.
                            dialog.avance += totDoc / 2;
                            if (dialog.getSwingWorker().isCancelled()) {
                                respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                                return;
                            }
                        }
                        Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS - CARGACFD ---  >>> RESPUESTA: " + resp);
                        // The reply is logged before parsing, so the raw text is kept even if
                        // parsing fails.
                        RESPUESTA objResp = seri.obtenerRESPUESTA(resp);
                        // An error element counts only when its value is non-empty; in that case
                        // the server message is copied onto the document with code 0.
                        if (objResp.getGENERAL().getERROR() != null && !objResp.getGENERAL().getERROR().getValue().isEmpty()) {
                            docActual.setERROR(new ArmaMsjException().armaMsjError(0, objResp.getGENERAL().getERROR().getValue(), nombreTarea + " ExceptionControlada"));
                            continue;
                        }
                        docActual.setReferencia("http://" + tarea.getDataComDocs().getHost() + ":" + tarea.getDataComDocs().getPuerto() + "/AdminWeb/" + objResp.getDATA().getValue().replace("\\", "/"));
                    }
                    break;
                /*
                 PolizaCFD
                 2
                 */
                case 2:
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS ---  >>> ENTRANDO A EJECUTAR POLIZACFD");
                    // PolizaCFD sends a reference and a document type to the client joined with
                    // "|", so both values must be non-empty before the call.
                    if (tarea.getDataComDocs().getRefrerencia().isEmpty()) {
                        throw new ExceptionControlada(-1, "Es necesario indicar la referencia del Documento o Poliza");
                    }
                    if (tarea.getDataComDocs().getTipoDocumento().isEmpty()) {
                        throw new ExceptionControlada(-1, "Es necesario indicar el tipo de Documento Referenciado, ejemplo: POLIZA DIARIO");
                    }
                    // All UUIDs from the document list go in one array, and the whole list is sent
                    // in a single call.
                    String UUID[] = new String[tarea.getDataComDocs().getListaDocs().size()];
                    i = 0;
                    for (DataDocumentoComDocs ie : tarea.getDataComDocs().getListaDocs()) {
                        UUID[i] = ie.getUuid();
                        i++;
                    }
                    String resp2 = "";
                    try {
                        if (dialog != null) {
                            // A single call gets all the remaining progress below 99; half is
                            // added before the call and half after the reply is parsed.
                            totDoc = 99 - dialog.avance;
                            dialog.avance += totDoc / 2;
                            if (dialog.getSwingWorker().isCancelled()) {
                                respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                                return;
                            }
                        }
                        // With reference "P1" and type "POLIZA DIARIO", the second argument is
                        // "P1|POLIZA DIARIO".
                        resp2 = wsdlClient.polizaCFD(UUID, tarea.getDataComDocs().getRefrerencia() + "|" + tarea.getDataComDocs().getTipoDocumento(), tarea.getDataComDocs().getIdEmpresa(), imprimirTraza);
                    } catch (ExceptionWSDL ew) {
                        if (ew.getTrows().getMessage().contains("Connection refused")) {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, "No se ha logrado conectar a Documentos Digitales, verifique que el servidor (" + tarea.getDataComDocs().getHost() + ") este encendido y que la ip y el puerto sean correctos. " + ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                        } else {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                        }
                        // A transport failure ends the method after setting the general error; the
                        // finally block still adds its progress share.
                        return;
                    }
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS - POLIZACFD ---  >>> RESPUESTA: " + resp2);
                    RESPUESTA objResp2 = seri.obtenerRESPUESTA(resp2);
                    if (dialog != null) {
                        dialog.avance += totDoc / 2;
                        if (dialog.getSwingWorker().isCancelled()) {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                            return;
                        }
                    }
                    // An error reported by the server leaves the switch through break, so the
                    // shared step after the switch still adds its four points.
                    if (objResp2.getGENERAL().getERROR() != null && !objResp2.getGENERAL().getERROR().getValue().isEmpty()) {
                        respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, objResp2.getGENERAL().getERROR().getValue(), nombreTarea + " ExceptionControlada"));
                        break;
                    }
                    // An empty DATA value leaves whatever respuesta already held in DATA.
                    if (!objResp2.getDATA().getValue().isEmpty()) {
                        respuesta.getDATA().setValue(objResp2.getDATA().getValue());
                    }
                    break;
                /*
                 SeleccionaCFDs
                 3
                 */
                case 3:
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS ---  >>> ENTRANDO A EJECUTAR SeleccionaCFDs");
                    // Only the exact, case-sensitive references "CF2", "CF2V2" and "B2" are
                    // accepted, and here the reference field carries that value rather than a
                    // document reference.
                    if (!(tarea.getDataComDocs().getRefrerencia().equals("CF2")
                            || tarea.getDataComDocs().getRefrerencia().equals("CF2V2")
                            || tarea.getDataComDocs().getRefrerencia().equals("B2"))) {
                        throw new ExceptionControlada(-1, "Es necesario indicar el sistema en el atributo poliza, solo se admite: CF2 ó B2, tu indicaste: " + tarea.getDataComDocs().getRefrerencia());
                    }
                    // A user name is required because it is the first argument of seleccionaCFDs
                    // in this branch.
                    if (tarea.getDataComDocs().getUsuario() == null || tarea.getDataComDocs().getUsuario().isEmpty()) {
                        throw new ExceptionControlada(-1, "Favor de indicar usuario para conectarse a Documentos Digitales.");
                    }
                    String resp3 = "";
                    try {
                        if (dialog != null) {
                            totDoc = 99 - dialog.avance;
                            dialog.avance += totDoc / 2;
                            if (dialog.getSwingWorker().isCancelled()) {
                                respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                                return;
                            }
                        }
                        // The client gets the user, the company id and the reference value checked
                        // above.
                        resp3 = wsdlClient.seleccionaCFDs(tarea.getDataComDocs().getUsuario(), tarea.getDataComDocs().getIdEmpresa(), tarea.getDataComDocs().getRefrerencia(), imprimirTraza);
                    } catch (ExceptionWSDL ew) {
                        if (ew.getTrows().getMessage().contains("Connection refused")) {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, "No se ha logrado conectar a Documentos Digitales, verifique que el servidor (" + tarea.getDataComDocs().getHost() + ") este encendido y que la ip y el puerto sean correctos. " + ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                        } else {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                        }
                        return;
                    }
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS - SeleccionaCFDs ---  >>> RESPUESTA: " + resp3);
                    RESPUESTA objResp3 = seri.obtenerRESPUESTA(resp3);
                    if (dialog != null) {
                        dialog.avance += totDoc / 2;
                        if (dialog.getSwingWorker().isCancelled()) {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                            return;
                        }
                    }
                    if (objResp3.getGENERAL().getERROR() != null && !objResp3.getGENERAL().getERROR().getValue().isEmpty()) {
                        respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, objResp3.getGENERAL().getERROR().getValue(), nombreTarea + " ExceptionControlada"));
                        break;
                    }
                    // The balance is copied from the reply, and DATA is set to the absolute path
                    // of the CSV file in the working directory before the file is written.
                    respuesta.getDATA().setSaldo(objResp3.getDATA().getSaldo());
                    respuesta.getDATA().setValue(new File("CFDPolizas.csv").getAbsolutePath());
                    String algo = "";
                    try {
                        // The reply's DATA value is decoded as one or more Base64 pieces; a
                        // decoding failure is logged and rethrown, and it reaches the generic
                        // handler below with code 0.
                        algo = new String(decodificaB64(objResp3.getDATA().getValue()));
                    } catch (Exception e) {
                        Bitacora.getUnicaInstancia().escribeError("COMUNICADOCDIGS - SeleccionaCFDs ---  >>> " + e.toString());
                        throw e;
                    }
                    // The file is rewritten on each run. One trailing newline is dropped, so text
                    // ending in "x\n" is saved as "x"; a text without a trailing newline is
                    // written unchanged.
                    BufferedWriter bw = new BufferedWriter(new FileWriter("CFDPolizas.csv"));
                    bw.write(algo.endsWith("\n") ? algo.substring(0, algo.length() - 1) : algo);
                    bw.flush();
                    bw.close();
                    break;
                /*
                 PideYCargaCFDs
                 4
                 */
                case 4:
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS ---  >>> ENTRANDO A EJECUTAR PideYCargaCFDs");
                    // Numbering starts at -1 so the first document becomes number 0, as in
                    // CargaCFD.
                    i = -1;
                    // b64CSV gathers the encoded CSV pieces of all successful documents, and
                    // nombreCSV is the absolute path of the file they are written to at the end.
                    String b64CSV = "", nombreCSV = new File("CFDPolizas.csv").getAbsolutePath();
                    // Clearing the balance lets the join below tell the first successful document
                    // apart from later ones.
                    respuesta.getDATA().setSaldo("");
                    for (DataDocumentoComDocs ie : tarea.getDataComDocs().getListaDocs()) {
                        DOCUMENTO docActual = new DOCUMENTO();
                        i++;
                        docActual.setNumero(i);
                        docActual.setReferencia(ie.getPath_xml());
                        // A DATOS object is attached to each document so a successful one can
                        // record the CSV file name in it.
                        docActual.setDATOS(new DATOS());
                        respuesta.getDOCUMENTOS().getDOCUMENTO().add(docActual);
                        /*
                         Verificar que el XML exista
                         */
                        if (!new File(ie.getPath_xml()).exists()) {
                            docActual.setERROR(new ArmaMsjException().armaMsjError(0, "El XML " + ie.getPath_xml() + " no existe.", nombreTarea + " ExceptionControlada"));
                            continue;
                        }
                        // A PDF path is checked for existence only when it is non-empty.
                        if (!ie.getPath_pdf().isEmpty() && !new File(ie.getPath_pdf()).exists()) {
                            docActual.setERROR(new ArmaMsjException().armaMsjError(0, "El PDF " + ie.getPath_pdf() + " no existe.", nombreTarea + " ExceptionControlada"));
                            continue;
                        }
                        String resp4 = "";
                        try {
                            if (ie.getPath_pdf() != null && !ie.getPath_pdf().isEmpty()) {
                                // Unlike CargaCFD, this call passes only the company id, with no
                                // encoded reference appended, and sends no progress updates or
                                // cancellation checks.
                                resp4 = wsdlClient.pideYCargaCFDs(Files.readAllBytes(Paths.get(ie.getPath_xml())), Files.readAllBytes(Paths.get(ie.getPath_pdf())), ie.isValida(), tarea.getDataComDocs().getIdEmpresa(), imprimirTraza);
                            } else {
                                resp4 = wsdlClient.pideYCargaCFDs(Files.readAllBytes(Paths.get(ie.getPath_xml())), null, ie.isValida(), tarea.getDataComDocs().getIdEmpresa(), imprimirTraza);
                            }
                        } catch (ExceptionWSDL ew) {
                            if (ew.getTrows().getMessage().contains("Connection refused")) {
                                docActual.setERROR(new ArmaMsjException().armaMsjError(0, "No se ha logrado conectar a Documentos Digitales, verifique que el servidor (" + tarea.getDataComDocs().getHost() + ") este encendido y que la ip y el puerto sean correctos. " + ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                            } else {
                                docActual.setERROR(new ArmaMsjException().armaMsjError(0, ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                            }
                            // Transport failures are also written to the error log before moving
                            // on to the next document.
                            Bitacora.getUnicaInstancia().escribeError("COMUNICADOCDIGS - PideYCargaCFDs ---  >>> " + ew.toString());
                            continue;
                        }
                        Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS - PideYCargaCFDs ---  >>> RESPUESTA: " + resp4);
                        RESPUESTA objResp = seri.obtenerRESPUESTA(resp4);
                        if (objResp.getGENERAL().getERROR() != null && !objResp.getGENERAL().getERROR().getValue().isEmpty()) {
                            docActual.setERROR(new ArmaMsjException().armaMsjError(0, objResp.getGENERAL().getERROR().getValue(), nombreTarea + " ExceptionControlada"));
                            continue;
                        }
                        // Each reply's Base64 text is appended as it is; the pieces may each end
                        // in '=' padding, which is why decodificaB64 splits them apart before
                        // decoding.
                        b64CSV += objResp.getDATA().getValue();
                        docActual.getDATOS().setNombreFinal(nombreCSV);
                        // Balances from successful documents are joined with "|" in document
                        // order, so replies with "10" and then "20" give "10|20".
                        respuesta.getDATA().setSaldo(respuesta.getDATA().getSaldo().isEmpty() ? objResp.getDATA().getSaldo() : respuesta.getDATA().getSaldo() + "|" + objResp.getDATA().getSaldo());
                    }
                    // The CSV file is written, and DATA points to it, only when at least one
                    // document returned data; otherwise an earlier file is left as it was.
                    if (!b64CSV.isEmpty()) {
                        respuesta.getDATA().setValue(nombreCSV);
                        bw = new BufferedWriter(new FileWriter("CFDPolizas.csv"));
                        bw.write(new String(decodificaB64(b64CSV)));
                        bw.flush();
                        bw.close();
                    }
                    break;
                /*
                 ConsultaCFDs
                 5
                 */
                case 5:
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS ---  >>> ENTRANDO A EJECUTAR ConsultaCFDs");
                    // The UUIDs of all listed documents are sent together in one query.
                    String UUID5[] = new String[tarea.getDataComDocs().getListaDocs().size()];
                    i = 0;
                    for (DataDocumentoComDocs ie : tarea.getDataComDocs().getListaDocs()) {
                        UUID5[i] = ie.getUuid();
                        i++;
                    }
                    String resp5 = "";
                    try {
                        if (dialog != null) {
                            // Dividing by 1 gives the whole remaining span to this single call,
                            // and half of it is added before the call.
                            totDoc = (99 - dialog.avance) / 1;
                            dialog.avance += totDoc / 2;
                            if (dialog.getSwingWorker().isCancelled()) {
                                respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                                return;
                            }
                        }
                        // The query sends the UUID array and the company id.
                        resp5 = wsdlClient.consultaCFDs(UUID5, tarea.getDataComDocs().getIdEmpresa(), imprimirTraza);
                    } catch (ExceptionWSDL ew) {
                        if (ew.getTrows().getMessage().contains("Connection refused")) {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, "No se ha logrado conectar a Documentos Digitales, verifique que el servidor (" + tarea.getDataComDocs().getHost() + ") este encendido y que la ip y el puerto sean correctos. " + ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                        } else {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                        }
                        Bitacora.getUnicaInstancia().escribeError("COMUNICADOCDIGS - ConsultaCFDs ---  >>> " + ew.toString());
                        return;
                    }
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS - ConsultaCFDs ---  >>> RESPUESTA: " + resp5);
                    RESPUESTA objResp5 = seri.obtenerRESPUESTA(resp5);
                    if (objResp5.getGENERAL().getERROR() != null && !objResp5.getGENERAL().getERROR().getValue().isEmpty()) {
                        respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, objResp5.getGENERAL().getERROR().getValue(), nombreTarea + " ExceptionControlada"));
                        break;
                    }
                    // A non-empty alert from the server is copied into the response alongside any
                    // data.
                    if (objResp5.getGENERAL().getALERTA() != null && !objResp5.getGENERAL().getALERTA().isEmpty()) {
                        respuesta.getGENERAL().setALERTA(objResp5.getGENERAL().getALERTA());
                    }
                    // The returned DATA value is appended directly after "AdminCFDI.xhtml" with no
                    // separator, so the server's value has to supply whatever follows the page
                    // name.
                    respuesta.getDATA().setValue("http://" + tarea.getDataComDocs().getHost() + ":" + tarea.getDataComDocs().getPuerto() + "/AdminWeb/inicio/AdminCFDI.xhtml" + objResp5.getDATA().getValue());
                    break;
                /*
                 PDFCFD
                 6
                 */
                case 6:
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS ---  >>> ENTRANDO A EJECUTAR PDFCFD");
                    // Exactly one document is required, because only the first UUID is sent.
                    if (tarea.getDataComDocs().getListaDocs().size() != 1) {
                        throw new ExceptionControlada(-1, "Es necesario indicar solo un UUID.");
                    }
                    String resp6 = "";
                    try {
                        if (dialog != null) {
                            totDoc = (99 - dialog.avance) / 1;
                            dialog.avance += totDoc / 2;
                            if (dialog.getSwingWorker().isCancelled()) {
                                respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                                return;
                            }
                        }
                        // The single UUID and the company id identify the PDF to fetch.
                        resp6 = wsdlClient.pdfCFD(tarea.getDataComDocs().getListaDocs().get(0).getUuid(), tarea.getDataComDocs().getIdEmpresa(), imprimirTraza);
                    } catch (ExceptionWSDL ew) {
                        if (ew.getTrows().getMessage().contains("Connection refused")) {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, "No se ha logrado conectar a Documentos Digitales, verifique que el servidor (" + tarea.getDataComDocs().getHost() + ") este encendido y que la ip y el puerto sean correctos. " + ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                        } else {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                        }
                        Bitacora.getUnicaInstancia().escribeError("COMUNICADOCDIGS - PDFCFD --- >>> " + ew.toString());
                        return;
                    }
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS - PDFCFD ---  >>> RESPUESTA: " + resp6);
                    RESPUESTA objResp6 = seri.obtenerRESPUESTA(resp6);
                    if (objResp6.getGENERAL().getERROR() != null && !objResp6.getGENERAL().getERROR().getValue().isEmpty()) {
                        respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, objResp6.getGENERAL().getERROR().getValue(), nombreTarea + " ExceptionControlada"));
                        break;
                    }
                    // Backslashes in the returned path become slashes, as in CargaCFD, to form a
                    // URL under /AdminWeb/.
                    respuesta.getDATA().setValue("http://" + tarea.getDataComDocs().getHost() + ":" + tarea.getDataComDocs().getPuerto() + "/AdminWeb/" + objResp6.getDATA().getValue().replace("\\", "/"));
                    // The URL is opened in the system browser only where the Desktop API is
                    // supported; otherwise it is only returned in DATA.
                    if (Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().browse(new URI(respuesta.getDATA().getValue()));
                    }
                    break;
                /*
                 ActualizaCtas
                 7
                 */
                case 7:
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS ---  >>> ENTRANDO A EJECUTAR ActualizaCtas");
                    // Exactly one document entry is required; its PDF path field holds the
                    // location of the CSV file to upload.
                    if (tarea.getDataComDocs().getListaDocs().size() != 1) {
                        throw new ExceptionControlada(-1, "Es necesario indicar la ruta del archivo CFDCuentas.csv");
                    }
                    String resp7 = "", linea;
                    BufferedReader br = null;
                    try {
                        // The file is read twice: the first pass counts lines to size the arrays,
                        // and the second fills them.
                        FileReader fr = new FileReader(tarea.getDataComDocs().getListaDocs().get(0).getPath_pdf());
                        br = new BufferedReader(fr);
                        int total = 0;
                        while ((linea = br.readLine()) != null) {
                            total++;
                        }
                        br.close();
                        fr.close();
                        // An empty file throws a plain Exception, which the generic handler below
                        // turns into a general error with code 0.
                        if (total == 0) {
                            throw new Exception("Sin productos y cuentas que subir.");
                        }
                        fr = new FileReader(tarea.getDataComDocs().getListaDocs().get(0).getPath_pdf());
                        br = new BufferedReader(fr);
                        // The arrays have one slot per line, but only lines containing "|" fill a
                        // slot, so skipped lines leave null slots at the end.
                        String nombre[] = new String[total];
                        String cuenta[] = new String[total];
                        int h = 0;
                        while ((linea = br.readLine()) != null) {
                            if (!linea.isEmpty()
                                    && linea.contains("|")) {
                                // The -1 limit keeps empty trailing fields, so "ABC|1010" gives
                                // name "ABC" and account "1010", and "ABC|" gives an empty account
                                // instead of failing.
                                String datos[] = linea.split("\\|", -1);
                                nombre[h] = datos[0];
                                cuenta[h] = datos[1];
                                h++;
                            }
                        }
                        br.close();
                        fr.close();
                        if (dialog != null) {
                            totDoc = (99 - dialog.avance) / 1;
                            dialog.avance += totDoc / 2;
                            if (dialog.getSwingWorker().isCancelled()) {
                                respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                                return;
                            }
                        }
                        // Names and accounts are sent as parallel arrays, together with the
                        // company id.
                        resp7 = wsdlClient.actualizaCtas(nombre, cuenta, tarea.getDataComDocs().getIdEmpresa(), imprimirTraza);
                    } catch (ExceptionWSDL ew) {
                        if (ew.getTrows().getMessage().contains("Connection refused")) {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, "No se ha logrado conectar a Documentos Digitales, verifique que el servidor (" + tarea.getDataComDocs().getHost() + ") este encendido y que la ip y el puerto sean correctos. " + ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                        } else {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                        }
                        Bitacora.getUnicaInstancia().escribeError("COMUNICADOCDIGS - ActualizaCtas --- >>> " + ew.toString());
                        return;
                    } finally {
                        // The reader is closed again here so that it is also released when reading
                        // or the call fails.
                        if (br != null) {
                            br.close();
                        }
                    }
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS - ActualizaCtas ---  >>> RESPUESTA: " + resp7);
                    RESPUESTA objResp7 = seri.obtenerRESPUESTA(resp7);
                    if (objResp7.getGENERAL().getERROR() != null && !objResp7.getGENERAL().getERROR().getValue().isEmpty()) {
                        respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, objResp7.getGENERAL().getERROR().getValue(), nombreTarea + " ExceptionControlada"));
                        break;
                    }
                    if (!objResp7.getDATA().getValue().isEmpty()) {
                        respuesta.getDATA().setValue(objResp7.getDATA().getValue());
                    }
                    break;
                /*
                 BorrarPolizaCFD
                 8
                 */
                case 8:
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS ---  >>> ENTRANDO A EJECUTAR BorrarPolizaCFD");
                    if (tarea.getDataComDocs().getRefrerencia().isEmpty()) {
                        throw new ExceptionControlada(-1, "Es necesario indicar la referencia del Documento o Poliza");
                    }
                    // With no documents, an empty UUID array is sent, so the deletion relies on
                    // the reference alone.
                    String UUID7[] = new String[0];
                    if (tarea.getDataComDocs().getListaDocs() != null
                            && !tarea.getDataComDocs().getListaDocs().isEmpty()) {
                        UUID7 = new String[tarea.getDataComDocs().getListaDocs().size()];
                        i = 0;
                        for (DataDocumentoComDocs ie : tarea.getDataComDocs().getListaDocs()) {
                            UUID7[i] = ie.getUuid();
                            i++;
                        }
                    }
                    String resp8 = "";
                    try {
                        if (dialog != null) {
                            totDoc = (99 - dialog.avance) / 1;
                            dialog.avance += totDoc / 2;
                            if (dialog.getSwingWorker().isCancelled()) {
                                respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                                return;
                            }
                        }
                        // The UUIDs, the reference and the company id go in one call.
                        resp8 = wsdlClient.borrarPolizaCFD(UUID7, tarea.getDataComDocs().getRefrerencia(), tarea.getDataComDocs().getIdEmpresa(), imprimirTraza);
                    } catch (ExceptionWSDL ew) {
                        if (ew.getTrows().getMessage().contains("Connection refused")) {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, "No se ha logrado conectar a Documentos Digitales, verifique que el servidor (" + tarea.getDataComDocs().getHost() + ") este encendido y que la ip y el puerto sean correctos. " + ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                        } else {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                        }
                        Bitacora.getUnicaInstancia().escribeError("COMUNICADOCDIGS - BorrarPolizaCFD ---  >>> " + ew.toString());
                        return;
                    }
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS - BorrarPolizaCFD ---  >>> RESPUESTA: " + resp8);
                    RESPUESTA objResp8 = seri.obtenerRESPUESTA(resp8);
                    if (objResp8.getGENERAL().getERROR() != null && !objResp8.getGENERAL().getERROR().getValue().isEmpty()) {
                        respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, objResp8.getGENERAL().getERROR().getValue(), nombreTarea + " ExceptionControlada"));
                        break;
                    }
                    // As in ConsultaCFDs, a non-empty server alert is passed on to the response.
                    if (objResp8.getGENERAL().getALERTA() != null && !objResp8.getGENERAL().getALERTA().isEmpty()) {
                        respuesta.getGENERAL().setALERTA(objResp8.getGENERAL().getALERTA());
                    }
                    if (!objResp8.getDATA().getValue().isEmpty()) {
                        respuesta.getDATA().setValue(objResp8.getDATA().getValue());
                    }
                    break;
                /*
                 ListaEmpresas
                 9
                 */
                case 9:
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS ---  >>> ENTRANDO A EJECUTAR ListaEmpresas");
                    String resp9 = "";
                    try {
                        if (dialog != null) {
                            totDoc = (99 - dialog.avance) / 1;
                            dialog.avance += totDoc / 2;
                            if (dialog.getSwingWorker().isCancelled()) {
                                respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                                return;
                            }
                        }
                        // This call takes no task data other than the trace flag.
                        resp9 = wsdlClient.listaEmpresas(imprimirTraza);
                    } catch (ExceptionWSDL ew) {
                        if (ew.getTrows().getMessage().contains("Connection refused")) {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, "No se ha logrado conectar a Documentos Digitales, verifique que el servidor (" + tarea.getDataComDocs().getHost() + ") este encendido y que la ip y el puerto sean correctos. " + ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                        } else {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                        }
                        return;
                    }
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS - ListaEmpresas ---  >>> RESPUESTA: " + resp9);
                    RESPUESTA objResp9 = seri.obtenerRESPUESTA(resp9);
                    if (objResp9.getGENERAL().getERROR() != null && !objResp9.getGENERAL().getERROR().getValue().isEmpty()) {
                        respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, objResp9.getGENERAL().getERROR().getValue(), nombreTarea + " ExceptionControlada"));
                        break;
                    }
                    if (!objResp9.getDATA().getValue().isEmpty()) {
                        respuesta.getDATA().setValue(objResp9.getDATA().getValue());
                    }
                    break;
                /*
                 BuscaCFDI
                 10
                 */
                case 10:
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS ---  >>> ENTRANDO A EJECUTAR BuscaCFDI");
                    // Exactly one UUID is required, since only the first entry is searched for.
                    if (tarea.getDataComDocs().getListaDocs().size() != 1) {
                        throw new ExceptionControlada(-1, "Es necesario indicar solo un UUID.");
                    }
                    String resp10 = "";
                    try {
                        if (dialog != null) {
                            totDoc = (99 - dialog.avance) / 1;
                            dialog.avance += totDoc / 2;
                            if (dialog.getSwingWorker().isCancelled()) {
                                respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                                return;
                            }
                        }
                        // The first two arguments are always sent as empty strings, and the search
                        // uses only the company id and the UUID.
                        resp10 = wsdlClient.buscaCFDI("", "", tarea.getDataComDocs().getIdEmpresa(), tarea.getDataComDocs().getListaDocs().get(0).getUuid(), imprimirTraza);
                    } catch (ExceptionWSDL ew) {
                        if (ew.getTrows().getMessage().contains("Connection refused")) {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, "No se ha logrado conectar a Documentos Digitales, verifique que el servidor (" + tarea.getDataComDocs().getHost() + ") este encendido y que la ip y el puerto sean correctos. " + ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                        } else {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                        }
                        return;
                    }
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS - BuscaCFDI ---  >>> RESPUESTA: " + resp10);
                    RESPUESTA objResp10 = seri.obtenerRESPUESTA(resp10);
                    if (objResp10.getGENERAL().getERROR() != null && !objResp10.getGENERAL().getERROR().getValue().isEmpty()) {
                        respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, objResp10.getGENERAL().getERROR().getValue(), nombreTarea + " ExceptionControlada"));
                        break;
                    }
                    if (!objResp10.getDATA().getValue().isEmpty()) {
                        respuesta.getDATA().setValue(objResp10.getDATA().getValue());
                    }
                    break;
                /*
                 SerieyFolioCFDs
                 11
                 */
                case 11:
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS ---  >>> ENTRANDO A EJECUTAR SERIE Y FOLIOS");
                    // tipoDocumento must be exactly "CF2" or "B2", compared with case.
                    if (!(tarea.getDataComDocs().getTipoDocumento().equals("CF2")
                            || tarea.getDataComDocs().getTipoDocumento().equals("B2"))) {
                        throw new ExceptionControlada(-1, "Es necesario indicar el sistema en el atributo tipoDocumento, solo se admite: CF2 ó B2, tu indicaste: " + tarea.getDataComDocs().getTipoDocumento());
                    }
                    String respuesta11 = "";
                    try {
                        if (dialog != null) {
                            totDoc = 99 - dialog.avance;
                            dialog.avance += totDoc / 2;
                            if (dialog.getSwingWorker().isCancelled()) {
                                respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                                return;
                            }
                        }
                        // This reuses the seleccionaCFDs client call with the folio/series value
                        // in place of the user and "V2" appended to the type, so "CF2" is sent as
                        // "CF2V2", a value that SeleccionaCFDs also accepts.
                        respuesta11 = wsdlClient.seleccionaCFDs(tarea.getDataComDocs().getFolioserie(), tarea.getDataComDocs().getIdEmpresa(), tarea.getDataComDocs().getTipoDocumento() + "V2", imprimirTraza);
                    } catch (ExceptionWSDL ew) {
                        if (ew.getTrows().getMessage().contains("Connection refused")) {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, "No se ha logrado conectar a Documentos Digitales, verifique que el servidor (" + tarea.getDataComDocs().getHost() + ") este encendido y que la ip y el puerto sean correctos. " + ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                        } else {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, ew.getTrows().getMessage(), nombreTarea + " ExceptionWSDL"));
                        }
                        return;
                    }
                    Bitacora.getUnicaInstancia().escribeLog("COMUNICADOCDIGS - SERIE Y FOLIOS ---  >>> RESPUESTA: " + respuesta11);
                    RESPUESTA objResp11 = seri.obtenerRESPUESTA(respuesta11);
                    if (dialog != null) {
                        dialog.avance += totDoc / 2;
                        if (dialog.getSwingWorker().isCancelled()) {
                            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                            return;
                        }
                    }
                    if (objResp11.getGENERAL().getERROR() != null && !objResp11.getGENERAL().getERROR().getValue().isEmpty()) {
                        respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, objResp11.getGENERAL().getERROR().getValue(), nombreTarea + " ExceptionControlada"));
                        break;
                    }
                    // As in SeleccionaCFDs, the balance is copied and DATA is set to the absolute
                    // path of the CSV file.
                    respuesta.getDATA().setSaldo(objResp11.getDATA().getSaldo());
                    respuesta.getDATA().setValue(new File("CFDPolizas.csv").getAbsolutePath());
                    // The writer is opened before decoding, so the file is created or emptied even
                    // if the decoding below throws.
                    BufferedWriter bw2 = new BufferedWriter(new FileWriter("CFDPolizas.csv"));
                    String algo2 = new String(decodificaB64(objResp11.getDATA().getValue()));
                    // One trailing newline is dropped before writing, as in SeleccionaCFDs.
                    bw2.write(algo2.endsWith("\n") ? algo2.substring(0, algo2.length() - 1) : algo2);
                    bw2.flush();
                    bw2.close();
                    break;
            }
            if (dialog != null) {
                // Every path that leaves the switch normally, including a server error or a name
                // that matched no method, adds these four points.
                dialog.avance += 4;
            }
        } catch (ExceptionControlada e) {
            if (imprimirTraza) {
                // The stack trace is printed only when tracing is on; the error is recorded in the
                // response either way.
                e.printStackTrace();
            }
            // A controlled error keeps its own code and text, for example -1 from validation or
            // from a branch's own checks.
            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(e.getClvError(), e.getInfoError(), nombreTarea + " ExceptionControlada"));
        } catch (Exception e) {
            if (imprimirTraza) {
                e.printStackTrace();
            }
            // Any other failure, such as file I/O, parsing or decoding, becomes a general error
            // with code 0 and the exception's message.
            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, e.getMessage(), nombreTarea + " Exception"));
        } finally {
            if (dialog != null) {
                // The finally block runs after returns as well, so every run, including cancelled
                // or failed ones, adds the last half share and reports a document number.
                dialog.avance += totDoc / 2;
                // In CargaCFD, i ends at n - 1 after n documents, so n is reported; in the UUID
                // branches, i ends at the list size, so size + 1 is reported.
                dialog.docActual = i + 1;
            }
        }
    }

    /**
     * Decodifica Base64 con saltos de linea y tambien varios trozos unidos, cada uno con su relleno
     * '=' (como los de PideYCargaCFDs).
     */
    private static byte[] decodificaB64(String b64) {
        // The decoded pieces are appended one after another into a single byte array.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The split happens at each point where an '=' is followed by a character other than '=',
        // so "AAA=BBBB" becomes "AAA=" and "BBBB", while "AA==" stays whole. A single decode of
        // the whole text would reject padding in the middle. The MIME decoder also skips line
        // breaks, so a piece that starts with "\n" still decodes.
        for (String trozo : b64.split("(?<==)(?=[^=])")) {
            bytes.writeBytes(Base64.getMimeDecoder().decode(trozo));
        }
        return bytes.toByteArray();
    }

    /**
     * Construye RESPUESTA con el objeto respuesta que se tiene en la clase
     *
     * @return - La respuesta en formato ini
     */
    @Override
    public String construyeIni() {
        // Calls the inherited overload with this task's respuesta, so the result reflects whatever
        // the last ejecutaInterfaz call wrote into it.
        return construyeIni(respuesta);
    }

    /**
     * Retorna la respuesta
     *
     * @return la respuesta
     */
    public RESPUESTA getRespuesta() {
        // Returns the same object that was passed to setRespuesta, after ejecutaInterfaz has
        // filled it in.
        return respuesta;
    }

    /**
     * Define la respuesta con el objeto respuesta
     *
     * @param respuesta la respuesta a definir
     */
    public void setRespuesta(RESPUESTA respuesta) {
        // Must be called before ejecutaInterfaz; the branches add documents, data and errors to
        // this object rather than replacing it.
        this.respuesta = respuesta;
    }

    /**
     * Definir dialog
     *
     * @param dialog
     */
    public void setDialog(BarraProgreso dialog) {
        // Passing a dialog turns on progress updates and lets the user cancel through its
        // SwingWorker between steps.
        this.dialog = dialog;
    }

    /**
     * Retorna si se imprime la traza
     *
     * @return si se imprime la traza
     */
    public boolean isImprimirTraza() {
        // Reports the current value of the flag set by the constructor or by setImprimirTraza.
        return imprimirTraza;
    }

    /**
     * Definir imprimir traza
     *
     * @param imprimirTraza boolean si se imprime la traza
     */
    public void setImprimirTraza(boolean imprimirTraza) {
        // Controls both stack trace printing and the trace flag sent on each client call.
        this.imprimirTraza = imprimirTraza;
    }

    /**
     * Retorna el objeto tarea que se esta utilizando
     *
     * @return el objeto tarea que se esta utilizando
     */
    public DataGenerar getTarea() {
        // Returns the task that ejecutaInterfaz reads; during a CargaCFD run with a reference, its
        // reference field has been overwritten with the encoded value.
        return tarea;
    }

    /**
     * Definir Tarea que se ocupara
     *
     * @param tarea Objeto tarea que se ocupara
     */
    public void setTarea(DataGenerar tarea) {
        // Required after the turbo-only constructor, since validaInterfaz and ejecutaInterfaz read
        // the connection settings from this task.
        this.tarea = tarea;
    }

}
