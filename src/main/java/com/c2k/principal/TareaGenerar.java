package com.c2k.principal;

import com.c2k.contextos.AllTareasSingleton;
import com.c2k.contextos.DiccionarioSingleton;
import com.c2k.contextos.DocumentosSingleton;
import com.c2k.core.BarraProgreso;
import com.c2k.data.DataDocumento;
import com.c2k.data.DataGenerar;
import com.c2k.diccionario.trans.DiccionarioTrans;
import com.c2k.encripta.ChuyCifrado;
import com.c2k.exceptiones.ArmaMsjException;
import com.c2k.exceptiones.ExceptionAlerta;
import com.c2k.exceptiones.ExceptionControlada;
import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.c2k.firmar.SellarSencillo;
import com.c2k.firmar.SingXmlSat;
import com.c2k.interfaz.respuesta.DATOS;
import com.c2k.interfaz.respuesta.DOCUMENTO;
import com.c2k.interfaz.respuesta.RESPUESTA;
import com.c2k.plantillas.Esquema;
import com.c2k.plantillas.PlantillasTransformaciones;
import com.c2k.serilizacion.SerializacionXmlTareas;
import com.c2k.transformaciones.Transformaciones;
import com.c2k.utils.log.Bitacora;
import com.talrerel.Archivos;
import com.talrerel.EditXML;
import com.talrerel.UtilidadesTGenerar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Generar facturas electronicas.
 *
 */
public class TareaGenerar extends ImplementsTarCom {

    /**
     * When true, the catch blocks that record an error also print a stack trace; for
     * ExceptionPocoEsperada they print the wrapped throwable from getTrows when there is one.
     */
    private boolean imprimirTraza = false;
    /**
     * Task description with the key, certificate and password, the emitter RFC locator and the
     * document list; creaCopiasSellado replaces its key and certificate paths, and limpiarMem sets
     * it to null.
     */
    private DataGenerar tarea;
    /**
     * Response that collects one DOCUMENTO per processed document plus a general error; it starts
     * null and must be assigned with setRespuesta before ejecutaInterfaz, because every path
     * writes into it.
     */
    private RESPUESTA respuesta = null;
    /**
     * Used as the start of each error's source label, followed by the exception kind, e.g.
     * "TareaGenerar ExceptionControlada".
     */
    private static String nombreTarea = "TareaGenerar";
    /**
     * Template transformer used by the single-document path and by procesoComplementos and
     * procesaAddendas; worker threads create their own PlantillasTransformaciones instead of
     * sharing this one.
     */
    private PlantillasTransformaciones trans = new PlantillasTransformaciones();
    /**
     * DOM editor of the document being built in the single-document path; procesoComplementos,
     * procesaAddendas and setDataAndNameXML all modify it, so it must be created from the
     * pre-document before any of them runs.
     */
    private EditXML edit = null;
    /**
     * True by default; it sets the progress ceiling to 99 rather than 50, and when false the
     * finished XML, and in procesaAddendas the version without addendas, is also kept as a string
     * on the DataDocumento.
     */
    private boolean tareaUnica = true;
    /**
     * Sealer set in ejecutaInterfaz; setDataAndNameXML also reads its RFC to compare with the XML,
     * and limpiarMem clears it only when isClone() reports true.
     */
    private SellarSencillo sellar = null;
    /**
     * Namespace prefix of the current document as returned by obtenerPrefijo, put before node
     * names such as "Complemento", "Conceptos", "Addenda" and the parent node; limpiarMem resets
     * it to the empty string.
     */
    private String prefijo = "";
    /**
     * Reset to false before each single-path document and set by procesoComplementos from whether
     * the Transformaciones block lists addendas; when true, procesaAddendas runs and the file is
     * saved again.
     */
    private boolean contieneAddendas = false;
    /**
     * Optional progress bar; every progress step and cancellation check is skipped when it is
     * null.
     */
    private BarraProgreso dialog = null;
    /**
     * Number of documents as a float; the value exactly 1 selects the in-thread path, and any
     * other value selects the threaded path with the final wait and sort.
     */
    private float totalDocs = 0.0f;
    private boolean identar;
    
    /**
     * Constructor vacio.
     */
    public TareaGenerar(){}

    /**
     * Constructor recibe la tarea del listado de tareas.
     * 
     * @param tarea Descripcion de la tarea a ejecutar.
     * @param imprimirTraza Comunica si se imprime el error completo.
     */
    public TareaGenerar(DataGenerar tarea, boolean imprimirTraza) {
        this.tarea = tarea;
        this.imprimirTraza = imprimirTraza;
    }

    /**
     * Valida la informacion de la tarea.
     * 
     * @throws ExceptionControlada Error que se genere durante las validaciones. 
     */
    @Override
    public void validaInterfaz() throws ExceptionControlada {
        // Checks run in this order and the first failure ends validation: certificate path (1001),
        // key path (1002), password (1003), then at least one document (1004); a null string and
        // an empty string are treated alike.
        if (tarea.getArchivoCer() == null || tarea.getArchivoCer().isEmpty()) {
            throw new ExceptionControlada(1001, "Es necesario indicar la ruta del certificado del Emisor");
        }

        if (tarea.getArchivoKey() == null || tarea.getArchivoKey().isEmpty()) {
            throw new ExceptionControlada(1002, "Es necesario indicar la ruta del archivo key del Emisor");
        }

        if (tarea.getPassword() == null || tarea.getPassword().isEmpty()) {
            throw new ExceptionControlada(1003, "Es necesario indicar la contraseña del archivo key del Emisor");
        }

        if (tarea.getDocumentos().size() == 0) {
            throw new ExceptionControlada(1004, "Es necesario indicar por le menos un Documento a Procesar");
        }

    }

    /**
     * Realiza el sellado del documento validando el tipo1: 
     * un documento, o tipo2: varios documentos procesados en hilos.
     */
    @Override
    public void ejecutaInterfaz() {

        try {
            Bitacora.getUnicaInstancia().escribeLog(" -- TareaGenerar-> Entro al ejecutaInterfaz().");
            float totDoc = 0f;
            
            // The counter reset happens before validation, so it also runs for a task that then
            // fails validation.
            AllTareasSingleton.getUnicaInstancia().reiniciaContador();

            // Validation runs inside the outer try, so a missing field ends the whole task with
            // the response's general error and no document is recorded.
            validaInterfaz();

            // The fixed steps of 2 and then 4 points stand for validation and sealer setup; the
            // per-document share is computed later from what remains below the ceiling.
            if (dialog != null) {
                dialog.avance += 2;
            }
            /**
             * Crear copias de los archivos key y cer.
             */
            creaCopiasSellado();

            // The cache key is the hash of key path, certificate path and password joined
            // together, taken after creaCopiasSellado has replaced both paths, so it depends on
            // the copy paths returned there.
            int key = (tarea.getArchivoKey() + tarea.getArchivoCer() + tarea.getPassword()).hashCode();
            // The call with a null sealer is used as a lookup; on a null result a new
            // SellarSencillo is built from the key, the certificate, the password as returned by
            // ChuyCifrado's EDC2K2 with false, and imprimirTraza, and it is then passed to
            // obtenerSellador under the same key.
            sellar = DocumentosSingleton.getUnicaInstancia().obtenerSellador(key, null);
            if (sellar == null) {
                sellar = new SellarSencillo(tarea.getArchivoKey(), tarea.getArchivoCer(), new ChuyCifrado().EDC2K2(tarea.getPassword(), false), imprimirTraza);
                DocumentosSingleton.getUnicaInstancia().obtenerSellador(key, sellar);
            }

            if (dialog != null) {
                dialog.avance += 4;
            }

            // Indicadores de la barra de progreso
            totDoc = tarea.getDocumentos().size();
            // totDoc is reused: first it holds the document count, then, when a bar exists, the
            // per-document progress share; only the progress steps read it afterwards, and they
            // run only with a bar.
            totalDocs = totDoc;
            if (dialog != null) {
                /**
                 * Se calcula un porcentaje por documento, dependiendo si la tarea es unica o no.
                 */
                int max = 0;
                // Worked example: with avance at 6 after the two fixed steps and four documents, a
                // single task gives max = 99 - 6 = 93 and a share of 23.25 per document, while a
                // non-single task gives 50 - 6 = 44 and 11 per document.
                if (tareaUnica) {
                    max = 99 - dialog.avance;
                } else {
                    max = 50 - dialog.avance;
                }
                totDoc = max / totDoc;

                /**
                 * Se aplica el avance actual a la variable total de avances
                 * para que sea la base del avance de cada documento.
                 */
                if (totalDocs != 1) {
                    // For several documents the current avance is passed to avances with true as
                    // the starting base; workers later set avance from what avances(totDoc1 / 2,
                    // false) returns.
                    AllTareasSingleton.getUnicaInstancia().avances(dialog.avance, true);
                }
            }

            /* PROCESO SOLO CUANDO ES MULTISOPORTE ///////////////////////////*/
            AllTareasSingleton.getUnicaInstancia().soyElPrimero(true);
            /* PROCESO SOLO CUANDO ES MULTISOPORTE ///////////////////////////*/
            float totDoc1 = totDoc;
            // validaRet holds the last template name whose schema was checked, so
            // existeEsquemaCadOrg runs only when cO_nombre differs from the previous document's;
            // for names A, A, B it runs for the first and third documents only.
            String validaRet = "";
            // i is the zero-based position in the document list, raised at the start of each pass
            // and used as the fallback number and, in the single path, for the bar's document
            // counter.
            int i = -1;
            // Counts workers started since the last wait; the throttle below reads and resets it.
            int countThreads = 0;
            for (DataDocumento archivo : tarea.getDocumentos()) {
                Bitacora.getUnicaInstancia().escribeLog("TAREAGENERAR DOCUMENTO> " + archivo.getNombrePre());
                // A new DOCUMENTO for each input holds its number, reference, data, alert or
                // error; the single path adds it to the response before processing, and the
                // threaded path adds it only when its work ends or fails.
                DOCUMENTO docActual = new DOCUMENTO();
                i++;
                // A numero of 0 falls back to the loop position, so the third document with numero
                // 0 gets 2; the final sort orders the response by this value.
                docActual.setNumero((archivo.getNumero() == 0 ? i : archivo.getNumero()));
                docActual.setCongelar(false);
                docActual.setReferencia(archivo.getPathCFDIbase());
                /**
                 * Tipo de timbrado 1: un solo documento, procesado en el hilo actual.
                 */
                if (totalDocs == 1) {
                    // Single-document path: everything runs in the calling thread, and any
                    // exception below is caught here and stored on docActual rather than as the
                    // general error.
                    try {
                        respuesta.getDOCUMENTOS().getDOCUMENTO().add(docActual);
                        Bitacora.getUnicaInstancia().escribeLog(" -- TareaGenerar-> Es un documento y comienza la validacion si existe el esquema.");
                        /**
                         * CARGA LOS ESQUEMAS DIRECTO
                         */
                        if (!validaRet.equals(archivo.getDatos().getcO_nombre())) {
                            Bitacora.getUnicaInstancia().escribeLog("CARPETA->" + archivo.getDatos().getcO_carpeta() + "<-");
                            Bitacora.getUnicaInstancia().escribeLog("NOMBRE->" + archivo.getDatos().getcO_nombre() + "<-");
                            Bitacora.getUnicaInstancia().escribeLog("URL->" + archivo.getDatos().getcO_url() + "<-");
                            // Folder, name and URL of the original-string template come from the
                            // document's data; validaRet then records the name so the check is not
                            // repeated for it.
                            trans.existeEsquemaCadOrg(archivo.getDatos().getcO_carpeta(), archivo.getDatos().getcO_nombre(), archivo.getDatos().getcO_url());
                            validaRet = archivo.getDatos().getcO_nombre();
                        }
                        /* fin */

                        /**
                         * Se lee el archivo CFDI (base) y se inicializa la variable que contiene dicho documento.
                         */
                        /* Validar que el documento a timbrar exista */
                        Bitacora.getUnicaInstancia().escribeLog(" -- TareaGenerar-> Es un documento y comienza la validacion si existe el CfdiBase.");
                        // A missing base file ends this document with error 1013, with the path as
                        // its message.
                        if (!new File(archivo.getPathCFDIbase()).exists()) {
                            throw new ExceptionControlada(1013, archivo.getPathCFDIbase());
                        }
                        // The base is read as UTF-8 into a string, because later steps search it
                        // for the Transformaciones block and pass it to every template.
                        archivo.setCfdibase(new String(Files.readAllBytes(Paths.get(archivo.getPathCFDIbase())), StandardCharsets.UTF_8));

                        Bitacora.getUnicaInstancia().escribeLog(" -- TareaGenerar-> Es un documento, ya leyo el CfdiBase ahora aplicara la plantilla de transformacion.");
                        // cfdi32 and cfdi33 use the transformations held in DocumentosSingleton;
                        // any other type applies the transformation path from the document's data
                        // through the shared trans.
                        if (archivo.getTipo().equals("cfdi32")) {
                            archivo.setPreCFDI(DocumentosSingleton.getUnicaInstancia().calculaCfdi32(archivo.getCfdibase()));
                        } else if (archivo.getTipo().equals("cfdi33")) {
                            archivo.setPreCFDI(DocumentosSingleton.getUnicaInstancia().calculaCfdi33(archivo.getCfdibase()));
                        } else {
                            archivo.setPreCFDI(trans.transformaXml(archivo.getCfdibase(), archivo.getDatos().getTransformacion()));
                        }

                        /* VALIDA SI EL USUARIO CANCELO LA OPERACION */
                        if (dialog != null) {
                            // Each cancellation check first adds 5 points; a cancelled worker ends
                            // the whole method with general error 1000, but the finally below
                            // still runs, so the bar still advances and the document already in
                            // the response stays without data.
                            dialog.avance += 5;
                            if (dialog.getSwingWorker().isCancelled()) {
                                respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                                Bitacora.getUnicaInstancia().escribeError("Operacion detenida por el usuario.");
                                return;
                            }
                        }
                        /**
                         * Se completan namespace, atributos, etc al CFDI.
                         */
                        edit = new EditXML(archivo.getPreCFDI());
                        // prefijo and contieneAddendas are set again for each document because
                        // procesoComplementos, procesaAddendas and setDataAndNameXML read them
                        // from the fields.
                        prefijo = edit.obtenerPrefijo();
                        contieneAddendas = false;

                        /**
                         * Se realiza la inserción de complemento, el cual se define en la plantilla de tranformaciones.
                         */
                        if (archivo.getCfdibase().contains("<Transformaciones>")) {
                            // Complements are processed only when the base has a Transformaciones
                            // block; a true result means the DOM changed, so the pre-document
                            // string is rebuilt from it, and the call also sets contieneAddendas.
                            if (procesoComplementos(archivo)) {
                                archivo.setPreCFDI(edit.getStringOfDoc(false));
                            }
                        }

                        Bitacora.getUnicaInstancia().escribeLog(" -- TareaGenerar-> Es un documento, Pregunto si tiene transformaciones, la conclusion es: contieneAddendas=" + contieneAddendas + ", continuo a calcular la cadena original.");
                        /* VALIDAR SI EL USUARIO CONCELO LA OPERACION */
                        if (dialog != null) {
                            dialog.avance += 5;

                            if (dialog.getSwingWorker().isCancelled()) {
                                respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                                return;
                            }
                        }

                        /**
                         * Se obtiene de la plantilla la cadena original.
                         */
                        if (archivo.getTipo().equals("RetencionesV10") || archivo.getTipo().equals("cfdi33")) {
                            // For RetencionesV10 and cfdi33 the certificate number and certificate
                            // are written first (corto = true skips seal, path and RFC check), so
                            // the pre-document the original string is computed from already
                            // contains both attributes.
                            setDataAndNameXML(archivo, "", sellar.getSerialNumber(), sellar.getCertificadoB64(), true);
                            archivo.setPreCFDI(edit.getStringOfDoc(false));
                        }

                        // Same type split as the transformation: cfdi32 and cfdi33 through
                        // DocumentosSingleton, any other type through transCadOrig with the
                        // template folder and name from the document's data.
                        if (archivo.getTipo().equals("cfdi32")) {
                            archivo.setCadenaOriginal(DocumentosSingleton.getUnicaInstancia().calculaCO_32(archivo.getPreCFDI()));
                        } else if (archivo.getTipo().equals("cfdi33")) {
                            archivo.setCadenaOriginal(DocumentosSingleton.getUnicaInstancia().calculaCO_33(archivo.getPreCFDI()));
                        } else {
                            archivo.setCadenaOriginal(trans.transCadOrig(archivo.getPreCFDI(), archivo.getDatos().getcO_carpeta(), archivo.getDatos().getcO_nombre()));
                        }

                        // A null or empty original string ends the document with error 1104, whose
                        // message says the template files are not yet fully downloaded.
                        if (archivo.getCadenaOriginal() == null || archivo.getCadenaOriginal().isEmpty()) {
                            throw new ExceptionControlada(1104, "Las plantillas de transformación correspondientes a la carpeta co_cfdi33 no se han terminado de descargar desde el portal del SAT. Reintente timbrar");
                        }

                        Bitacora.getUnicaInstancia().escribeLog(" -- TareaGenerar-> Es un documento, ya calculo la cadena, ahora calculo sello.");
                        // The seal is computed from the original string with the document's digest
                        // type; the full call then writes certificate number, certificate and
                        // seal, sets pathPreCFDI and checks the emitter RFC, and every save below
                        // depends on that path.
                        setDataAndNameXML(archivo, sellar.selloCase(archivo.getCadenaOriginal(), archivo.getDatos().getTypeDigest()), sellar.getSerialNumber(), sellar.getCertificadoB64(), false);

                        /* VALIDAR SI EL USUARIO CONCELO LA OPERACION */
                        if (dialog != null) {
                            dialog.avance += 5;

                            if (dialog.getSwingWorker().isCancelled()) {
                                respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                                Bitacora.getUnicaInstancia().escribeError("Operacion detenida por el usuario.");
                                return;
                            }
                        }

                        /* VALIDA SI ES ESQUEMA O SI LLEVA ADDENDA*/
                        if (archivo.isSchema() || contieneAddendas) {
                            // A schema document is saved first and validated against the saved
                            // file; an ExceptionAlerta only records an alert on the document and
                            // processing goes on, while a non-empty validation result fails the
                            // document with 1028.
                            if (archivo.isSchema()) {
                                Bitacora.getUnicaInstancia().escribeLog(" -- TareaGenerar-> Es un documento, ahora guardo CFDI en disco duro.");
                                edit.saveToFile(archivo.getPathPreCFDI(), true);
                                String result = "";
                                try {
                                    result = new Esquema().validaAllEsquemas(edit.getDoc(), "esquemas", archivo.getPathPreCFDI(), false);
                                    Bitacora.getUnicaInstancia().escribeLog("RESULTADO: " + result);
                                } catch (ExceptionAlerta ea) {
                                    docActual.setALERTA(ea.getInfoError());
                                    Bitacora.getUnicaInstancia().escribeError("ERROR EN EXEPCIONALERTA: " + ea.getInfoError());
                                }

                                if (!result.isEmpty()) {
                                    Bitacora.getUnicaInstancia().escribeError("EXCEPCION GENERAL: " + result);
                                    throw new ExceptionControlada(1028, result);
                                }
                            }

                            // Addendas are inserted after sealing, so they are not part of the
                            // pre-document the original string came from; the file is saved again
                            // afterwards to include them.
                            if (contieneAddendas) {
                                /* PROCESA LAS ADDENDAS CALCULADAS CON ANTERIORIDAD*/
                                Bitacora.getUnicaInstancia().escribeLog(" -- TareaGenerar-> Es un documento, ya asigno atributos al CFDI, ahora proceso addenda.");
                                procesaAddendas(archivo);

                                Bitacora.getUnicaInstancia().escribeLog(" -- TareaGenerar-> Es un documento, ahora guardo CFDI en disco duro.");
                                edit.saveToFile(archivo.getPathPreCFDI(), true);
                            }
                        } else {
                            /**
                             * Se guarda el archivo en disco duro.
                             */
                            Bitacora.getUnicaInstancia().escribeLog(" -- TareaGenerar-> Es un documento, ahora guardo CFDI en disco duro.");
                            // Without a schema or addendas the document is saved once, with false
                            // as the second argument where the other branches pass true.
                            edit.saveToFile(archivo.getPathPreCFDI(), false);
                        }

                        /* VALIDAR SI EL USUARIO CONCELO LA OPERACION */
                        if (dialog != null) {
                            dialog.avance += 5;

                            if (dialog.getSwingWorker().isCancelled()) {
                                Bitacora.getUnicaInstancia().escribeError("Operacion detenida por el usuario.");
                                respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                                return;
                            }
                        }

                        // Only a non-single task also keeps the final XML as a string in preCFDI.
                        if (!tareaUnica) {
                            /**
                             * Si la tarea no es unica, el documento se guarda en memoria.
                             */
                            archivo.setPreCFDI(edit.getStringOfDoc(false));
                        }
                        /*
                         PROCESO DE SECTOR PRIMARIO
                         */
                        if (archivo.isSectorPrimario()) {
                            // For sector primario documents, the emitter and receptor RFC values
                            // come from createNameCFDI with the ".xml" suffix removed and are
                            // passed with the sealer to generaSigAutoFactura; the result is stored
                            // on the document.
                            String rfcEmisor = edit.createNameCFDI("Emisor.Rfc", prefijo).replace(".xml", "");
                            String rfcReceptor = edit.createNameCFDI("Receptor.Rfc", prefijo).replace(".xml", "");
                            archivo.setSignSectorPrimario(new SingXmlSat().generaSigAutoFactura(rfcEmisor, rfcReceptor, sellar));
                        }

                        /**
                         * Se asignan los datos de respuesta del documento.
                         */
                        docActual.setDATOS(new DATOS(archivo.getPathPreCFDI(), archivo.getCadenaOriginal()));

                        Bitacora.getUnicaInstancia().escribeLog("PRECFDI: " + archivo.getPreCFDI());
                        Bitacora.getUnicaInstancia().escribeLog("CADENA ORIGINAL: " + archivo.getCadenaOriginal());

                    } catch (ExceptionControlada e) {
                        if (imprimirTraza) {
                            e.printStackTrace();
                        }
                        // The three handlers differ only in the source label and in the trace they
                        // print; the generic one reports the cause's message when a cause exists,
                        // so a wrapped error shows the inner text rather than the wrapper's.
                        docActual.setERROR(new ArmaMsjException().armaMsjError(e.getClvError(), e.getInfoError(), nombreTarea + " ExceptionControlada"));
                        Bitacora.getUnicaInstancia().escribeError("EXCEPCION CONTROLADA: " + e.getClvError() + " " + e.getInfoError());
                    } catch (ExceptionPocoEsperada e) {
                        if (imprimirTraza) {
                            if (e.getTrows() != null) {
                                e.getTrows().printStackTrace();
                            } else {
                                e.printStackTrace();
                            }
                        }
                        Bitacora.getUnicaInstancia().escribeError("EXCEPCION POCO ESPERADA: " + e.getClvError() + " " + e.getInfoError());
                        docActual.setERROR(new ArmaMsjException().armaMsjError(e.getClvError(), e.getInfoError(), nombreTarea + " ExceptionPocoEsperada"));
                    } catch (Exception e) {
                        if (imprimirTraza) {
                            e.printStackTrace();
                        }
                        docActual.setERROR(new ArmaMsjException().armaMsjError(0, e.getCause() == null ? e.getMessage() : e.getCause().getMessage(), nombreTarea + " Exception"));
                        Bitacora.getUnicaInstancia().escribeError("EXCEPCION GENERICA: " + e.toString());
                    } finally {
                        // Runs even after a cancellation return; with one document and a share of
                        // 93, avance goes from 6 to 26 through the four 5-point steps and then to
                        // (int)(26 + 46.5) = 72.
                        if (dialog != null) {
                            dialog.avance = (int) (dialog.avance + totDoc / 2);
                            dialog.docActual = i + 1;
                        }
                    }
                } else /* INICIA CUANDO SON MULTISOPORTE LOS DOCUMENTOS */ {

                    // Threaded path: this thread only checks the template schema, throttles and
                    // tests for cancellation; reading, transforming, sealing and saving happen in
                    // the worker started below.
                    boolean huboError = false;
                    try {
                        /**
                         * CARGA LOS ESQUEMAS DIRECTO
                         */
                        if (!validaRet.equals(archivo.getDatos().getcO_nombre())) {
                            trans.existeEsquemaCadOrg(archivo.getDatos().getcO_carpeta(), archivo.getDatos().getcO_nombre(), archivo.getDatos().getcO_url());
                            validaRet = archivo.getDatos().getcO_nombre();
                        }

                        // Throttle: while countThreads is below getThreadsMax each document
                        // increments it, the next one resets it to 0 and polls
                        // verificadorMas(null) every 30 ms until it returns false. With a maximum
                        // of 3, documents 1 to 3 start freely, document 4 waits, documents 5 to 7
                        // start freely and document 8 waits.
                        if(countThreads >= AllTareasSingleton.getUnicaInstancia().getThreadsMax()){
                            countThreads  = 0;
                            while (AllTareasSingleton.getUnicaInstancia().verificadorMas(null)) {
                                    try {
                                        Thread.sleep(30);
                                    } catch (InterruptedException e) {
                                        if(imprimirTraza)e.printStackTrace();
                                    }
                            }
                        } else {
                            countThreads++;
                        }

                        if (dialog != null) {
                            // Half of the per-document share is added before the worker starts;
                            // the worker later sets avance from avances for the rest.
                            dialog.avance = (int) (dialog.avance + totDoc / 2);
                            if (dialog.getSwingWorker().isCancelled()) {
                                respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                                // Leaves the loop so the threads already started are awaited below.
                                break;
                            }
                        }
                    } catch (ExceptionPocoEsperada e) {
                        if (imprimirTraza) {
                            if (e.getTrows() != null) {
                                e.getTrows().printStackTrace();
                            } else {
                                e.printStackTrace();
                            }
                        }
                        docActual.setERROR(new ArmaMsjException().armaMsjError(e.getClvError(), e.getInfoError(), nombreTarea + " ExceptionPocoEsperada"));
                        huboError = true;
                    } catch (Exception e) {
                        if (imprimirTraza) {
                            e.printStackTrace();
                        }
                        docActual.setERROR(new ArmaMsjException().armaMsjError(0, e.getCause() == null ? e.getMessage() : e.getCause().getMessage(), nombreTarea + " Exception"));
                        huboError = true;
                    }

                    // A document that failed before its worker started is added to the response
                    // here and skipped with continue, so neither a worker nor a
                    // verificadorMas(true) call exists for it; failures in the progress update are
                    // ignored.
                    if (huboError) {
                        insertaSinchonizadamente(docActual);

                        if (dialog != null) {
                            try {                                
                                dialog.avance = (int) AllTareasSingleton.getUnicaInstancia().avances(totDoc1 / 2, false);
                                synchronized (dialog) {
                                    dialog.docActual = dialog.docActual + 1;
                                }
                            } catch (Exception e2) {
                            }
                        }
                        continue;
                    }

                    try {
                        // verificadorMas(true) before start is matched by verificadorMas(false) in
                        // the worker's last finally; both waiting loops poll verificadorMas(null),
                        // so the two calls must stay paired.
                        AllTareasSingleton.getUnicaInstancia().verificadorMas(true);
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // The worker uses its own transformer, helper, editor, prefix,
                                    // addenda flag and the sealer returned by
                                    // sellar.clonarDatos(), leaving the single-path fields alone;
                                    // archivo and docActual are this pass's loop values.
                                    PlantillasTransformaciones trans2 = new PlantillasTransformaciones();
                                    UtilidadesTGenerar utilTG = new UtilidadesTGenerar();
                                    try {
                                        // Any read failure, including a missing file, becomes
                                        // error 1013 with the path.
                                        archivo.setCfdibase(new String(Files.readAllBytes(Paths.get(archivo.getPathCFDIbase())), StandardCharsets.UTF_8));
                                    } catch (Exception e) {
                                        throw new ExceptionControlada(1013, archivo.getPathCFDIbase());
                                    }

                                    if (archivo.getTipo().equals("cfdi32")) {
                                        archivo.setPreCFDI(DocumentosSingleton.getUnicaInstancia().calculaCfdi32(archivo.getCfdibase()));
                                    } else if (archivo.getTipo().equals("cfdi33")) {
                                        archivo.setPreCFDI(DocumentosSingleton.getUnicaInstancia().calculaCfdi33(archivo.getCfdibase()));
                                    } else {
                                        archivo.setPreCFDI(trans2.transformaXml(archivo.getCfdibase(), archivo.getDatos().getTransformacion()));
                                    }

                                    EditXML edit2 = new EditXML(archivo.getPreCFDI());
                                    SellarSencillo sellar2 = sellar.clonarDatos();
                                    String prefijo2 = edit2.obtenerPrefijo();
                                    boolean contieneAddendas2 = false;

                                    if (archivo.getCfdibase().contains("<Transformaciones>")) {
                                        // Complements go through UtilidadesTGenerar with this
                                        // thread's objects; the addenda flag is read back with
                                        // isContieneAddendas because the boolean passed in is a
                                        // copy the call cannot change.
                                        if (utilTG.procesoComplementos(archivo.getCfdibase(), trans2, edit2, prefijo2, imprimirTraza, contieneAddendas2)) {
                                            archivo.setPreCFDI(edit2.getStringOfDoc(false));
                                        }
                                        contieneAddendas2 = utilTG.isContieneAddendas();
                                    }

                                    if (archivo.getTipo().equals("RetencionesV10") || archivo.getTipo().equals("cfdi33")) {
                                        // As in the single path, these two types get the
                                        // certificate attributes before the original string is
                                        // computed.
                                        utilTG.setDataAndNameXML(archivo, "", sellar2.getSerialNumber(), sellar2.getCertificadoB64(), true, edit2, prefijo2, tarea, sellar2);
                                        archivo.setPreCFDI(edit2.getStringOfDoc(false));
                                    }
                                    /* VALIDAR SI EL USUARIO CONCELO LA OPERACION */
                                    if (dialog != null) {
                                        // A cancelled worker records error 1000 on its own
                                        // document and returns; its finally still adds the
                                        // document to the response and calls
                                        // verificadorMas(false).
                                        dialog.avance = (int) AllTareasSingleton.getUnicaInstancia().avances(totDoc1 / 2, false);

                                        if (dialog.getSwingWorker().isCancelled()) {
                                            docActual.setERROR(new ArmaMsjException().armaMsjError(1000, "Operacion detenida por el usuario.", nombreTarea + " ExceptionControlada"));
                                            return;
                                        }
                                    }

                                    if (archivo.getTipo().equals("cfdi32")) {
                                        archivo.setCadenaOriginal(DocumentosSingleton.getUnicaInstancia().calculaCO_32(archivo.getPreCFDI()));
                                    } else if (archivo.getTipo().equals("cfdi33")) {
                                        archivo.setCadenaOriginal(DocumentosSingleton.getUnicaInstancia().calculaCO_33(archivo.getPreCFDI()));
                                    } else {
                                        archivo.setCadenaOriginal(trans2.transCadOrig(archivo.getPreCFDI(), archivo.getDatos().getcO_carpeta(), archivo.getDatos().getcO_nombre()));
                                    }
                                    if (archivo.getCadenaOriginal() == null || archivo.getCadenaOriginal().isEmpty()) {
                                        // Here error 1104 names the document's template folder in
                                        // its message.
                                        throw new ExceptionControlada(1104, "Las plantillas de transformación correspondientes a la carpeta " + archivo.getDatos().getcO_carpeta() + " no se han terminado de descargar desde el portal del SAT. Reintente timbrar");
                                    }
                                    // Seals and writes the attributes through the helper, which
                                    // also receives the editor, prefix, tarea and the cloned
                                    // sealer.
                                    utilTG.setDataAndNameXML(archivo, sellar2.selloCase(archivo.getCadenaOriginal(), archivo.getDatos().getTypeDigest()), sellar2.getSerialNumber(), sellar2.getCertificadoB64(), false, edit2, prefijo2, tarea, sellar2);

                                    /**
                                     * Se guarda el archivo en disco duro.
                                     */
                                    if (archivo.isSchema() || contieneAddendas2) {
                                        // For a schema document, only a worker for which
                                        // soyElPrimero(false) returns true saves with true and
                                        // runs the schema validation; any other worker saves with
                                        // false unless addendas follow, because the addenda branch
                                        // saves the file itself. soyElPrimero(true) was called
                                        // once before the loop.
                                        if (archivo.isSchema()) {
                                            if (AllTareasSingleton.getUnicaInstancia().soyElPrimero(false)) {
                                                edit2.saveToFile(archivo.getPathPreCFDI(), true);
                                                String result = "";
                                                try {
                                                    result = new Esquema().validaAllEsquemas(edit2.getDoc(), "esquemas", archivo.getPathPreCFDI(), false);
                                                } catch (ExceptionAlerta ea) {
                                                    docActual.setALERTA(ea.getInfoError());
                                                }
                                                if (!result.isEmpty()) {
                                                    throw new ExceptionControlada(1028, result);
                                                }

                                            } else {
                                                if (!contieneAddendas2) {
                                                    edit2.saveToFile(archivo.getPathPreCFDI(), false);
                                                }
                                            }
                                        }
                                        if (contieneAddendas2) {
                                            /* PROCESA LAS ADDENDAS CALCULADAS CON ANTERIORIDAD*/
                                            utilTG.procesaAddendas(archivo, trans2, edit2, prefijo2, tareaUnica);
                                            edit2.saveToFile(archivo.getPathPreCFDI(), true);
                                        }
                                    } else {
                                        edit2.saveToFile(archivo.getPathPreCFDI(), false);
                                    }

                                    if (!tareaUnica) {
                                        /**
                                         * Si la tarea no es unica, el documento se guarda en memoria.
                                         */
                                        archivo.setPreCFDI(edit2.getStringOfDoc(false));
                                    }
                                    if (archivo.isSectorPrimario()) {
                                        archivo.setSignSectorPrimario(new SingXmlSat().generaSigAutoFactura(edit2.createNameCFDI("Emisor.Rfc", prefijo2).replace(".xml", ""),
                                                edit2.createNameCFDI("Receptor.Rfc", prefijo2).replace(".xml", ""), sellar2));
                                    }
                                    /**
                                     * Se asignan los datos de respuesta del documento.
                                     */
                                    docActual.setDATOS(new DATOS(archivo.getPathPreCFDI(), archivo.getCadenaOriginal()));
                                } catch (ExceptionControlada e) {
                                    if (imprimirTraza) {
                                        e.printStackTrace();
                                    }
                                    docActual.setERROR(new ArmaMsjException().armaMsjError(e.getClvError(), e.getInfoError(), nombreTarea + " ExceptionControlada"));
                                } catch (ExceptionPocoEsperada e) {
                                    if (imprimirTraza) {
                                        if (e.getTrows() != null) {
                                            e.getTrows().printStackTrace();
                                        } else {
                                            e.printStackTrace();
                                        }
                                    }
                                    docActual.setERROR(new ArmaMsjException().armaMsjError(e.getClvError(), e.getInfoError(), nombreTarea + " ExceptionPocoEsperada"));
                                } catch (Exception e) {
                                    if (imprimirTraza) {
                                        e.printStackTrace();
                                    }
                                    docActual.setERROR(new ArmaMsjException().armaMsjError(0, e.getCause() == null ? e.getMessage() : e.getCause().getMessage(), nombreTarea + " Exception"));
                                } finally {
                                    // The document is added to the response and the bar advanced
                                    // here whatever happened above; verificadorMas(false) sits in
                                    // an inner finally, so a failing progress update cannot skip
                                    // it.
                                    try {
                                        insertaSinchonizadamente(docActual);
                                        if (dialog != null) {
                                            dialog.avance = (int) AllTareasSingleton.getUnicaInstancia().avances(totDoc1 / 2, false);
                                            // Threads finishing together must not lose a count.
                                            synchronized (dialog) {
                                                dialog.docActual = dialog.docActual + 1;
                                            }
                                        }
                                    } catch (Exception e) {
                                    } finally {
                                        AllTareasSingleton.getUnicaInstancia().verificadorMas(false);
                                    }
                                }
                            }
                        }.start();
                    } catch (Exception e) {
                        if (imprimirTraza) {
                            e.printStackTrace();
                        }
                        // A failure while creating or starting the worker stores the error and
                        // adds the document here, since the worker's own finally never runs for
                        // it.
                        if (docActual != null) {
                            docActual.setERROR(new ArmaMsjException().armaMsjError(0, e.getCause() == null ? e.getMessage() : e.getCause().getMessage(), nombreTarea + " Exception"));
                            insertaSinchonizadamente(docActual);
                        }
                    }
                }
            } /* FIN DEL PROCESO DE CADA LISTA, SEA UNA O VARIAS*/
            Bitacora.getUnicaInstancia().escribeLog(" -- TareaGenerar-> Es un documento, .");
            // Only the threaded path waits: it polls until verificadorMas(null) returns false,
            // then sleeps one more second before reading the response list.
            if (totalDocs != 1) {
                //ESPERAR A QUE LOS SUBPROCESOS TERMINEN *****************
                while (AllTareasSingleton.getUnicaInstancia().verificadorMas(null)) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        if (imprimirTraza) {
                            e.printStackTrace();
                        }
                    }
                }
                //FIN ESPERAR A QUE LOS SUBPROCESOS TERMINEN **************
                
                /**
                 * Ordenar el listado de los documentos creados y realizados.
                 */
                try { Thread.sleep(1000); } catch (Exception e) { }
                // Workers add documents in the order they finish, so the list is copied, sorted by
                // numero with List.sort, which is stable, and written back; documents with equal
                // numero keep their insertion order.
                List<DOCUMENTO> ordenado = new ArrayList();
                int docs = respuesta.getDOCUMENTOS().getDOCUMENTO().size();
                Bitacora.getUnicaInstancia().escribeLog("INICIO respuesta.getDOCUMENTOS().getDOCUMENTO().size()->" + docs);
                // Rebuilds the list in numero order, keeping every document.
                ordenado.addAll(respuesta.getDOCUMENTOS().getDOCUMENTO());
                ordenado.sort(java.util.Comparator.comparingInt(DOCUMENTO::getNumero));
                Bitacora.getUnicaInstancia().escribeLog("ordenado.size->" + ordenado.size());
                respuesta.getDOCUMENTOS().getDOCUMENTO().clear();
                respuesta.getDOCUMENTOS().getDOCUMENTO().addAll(ordenado);
                Bitacora.getUnicaInstancia().escribeLog("FINAL respuesta.getDOCUMENTOS().getDOCUMENTO().size()->" + respuesta.getDOCUMENTOS().getDOCUMENTO().size());
            }

        } catch (ExceptionControlada e) {
            // Only failures outside the per-document try blocks reach these handlers, such as
            // validation, copying the key and certificate or building the sealer; they set the
            // general error, and the generic one uses the exception's own message without looking
            // at its cause.
            if (imprimirTraza) {
                e.printStackTrace();
            }
            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(e.getClvError(), e.getInfoError(), nombreTarea + " ExceptionControlada"));
            Bitacora.getUnicaInstancia().escribeError("-EXCEPCION CONTROLADA: " + e.getClvError() + " " + e.getInfoError());
        } catch (ExceptionPocoEsperada e) {
            if (imprimirTraza) {
                (e.getTrows() != null ? e.getTrows() : e).printStackTrace();
            }
            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(e.getClvError(), e.getInfoError(), nombreTarea + " ExceptionPocoEsperada"));
            Bitacora.getUnicaInstancia().escribeError("-EXCEPCION POCO ESPERADA : " + e.getClvError() + " " + e.getInfoError());
        } catch (Exception e) {
            if (imprimirTraza) {
                e.printStackTrace();
            }
            respuesta.getGENERAL().setERROR(new ArmaMsjException().armaMsjError(0, e.getMessage(), nombreTarea + " Exception"));
            Bitacora.getUnicaInstancia().escribeError("EXCEPCION GENERICA: " + e.toString());
        }
    }

    /**
     * Realiza la inserción de complemento, utilizando la plantilla de tranformaciones.
     * 
     * @param archivo Contiene la información del archivo a procesar.
     * 
     * @return Confirma que existen complementos.
     * 
     * @throws ExceptionPocoEsperada Error poco esperado ocurrido durante la generación de complementos.
     */
    public boolean procesoComplementos(DataDocumento archivo) throws ExceptionPocoEsperada {
        // Reads the Transformaciones block of the base, inserts every listed complement under
        // prefijo plus "Complemento", then the concept complements under prefijo plus "Conceptos",
        // and finally writes contieneAddendas; the result is true when either list element is
        // present, even with no entries.
        boolean contieneComplementos = false;

        // The closing tag "</Transformaciones>" is 19 characters long, so adding 19 to its index
        // keeps the whole tag in the substring; callers check for the opening tag before calling.
        String transformaciones = archivo.getCfdibase().substring(archivo.getCfdibase().indexOf("<Transformaciones>"), archivo.getCfdibase().indexOf("</Transformaciones>") + 19);
        Transformaciones xmlTrans = new SerializacionXmlTareas().obtenerTransformaciones(transformaciones);

        /**
         * SI LA PLANTILLA CONTIENE COMPLEMENTOS SE CALCULAN LOS MISMOS.
         * DE LO CONTRARIO SE PASARÁ DIRECTAMENTE A LOS COMPLEMENTOS CONCEPTOS.
         */
        if (xmlTrans.getComplementos() != null) {
            // Lookup is by equality with a new Complemento built from name and version; when none
            // matches, indexOf gives -1, get throws, and the catch turns that into error 1042.
            List<DiccionarioTrans.Complementos.Complemento> listComple = DiccionarioSingleton.getUnicaInstancia().getDiccionarioTrans().getComplementos().getComplemento();
            DiccionarioTrans.Complementos.Complemento dicCom = null;

            for (Transformaciones.Complementos.Complemento element : xmlTrans.getComplementos().getComplemento()) {
                /**
                 * Se busca dentro del diccionario xml que complemento es el solicitado en la plantilla de tranformación.
                 */
                boolean esNomina = false;
                // Nomina version 1.2 bypasses the dictionary list: its entry comes from
                // getDicComNomina and its content from calculaComNom rather than an XSL template.
                if( element.getNombre().equals("Nomina") && element.getVersion().equals("1.2")){
                    esNomina = true; 
                }
                
                try {
                    if( esNomina ){
                        dicCom = DocumentosSingleton.getUnicaInstancia().getDicComNomina();
                    } else {
                        dicCom = listComple.get(listComple.indexOf(new DiccionarioTrans.Complementos.Complemento(element.getNombre(), element.getVersion())));
                    }
                } catch (Exception e) {
                    Bitacora.getUnicaInstancia().escribeError("No se encontro el Complemento especificado en el diccionario, favor de actualizar el C2kTareas.jar");
                    throw new ExceptionPocoEsperada(1042, "No se encontro el Complemento especificado en el diccionario, favor de actualizar el C2kTareas.jar", e);
                }

                try {
                    /**
                     * Una vez ubicado el complemento se realiza su aplicación.
                     */
                    String comple = "";
                    if( esNomina ){
                        comple = DocumentosSingleton.getUnicaInstancia().calculaComNom(archivo.getCfdibase());
                    } else {
                            // Backslashes in the dictionary's template path are replaced with the
                            // platform separator before transforming.
                            comple = trans.transformaXml(archivo.getCfdibase(), dicCom.getPlantilla().replace("\\", File.separator));
                    }
                    edit.insertNameSpace(dicCom.getNamespace());
                    // Line breaks are stripped from the complement before insertion, and the
                    // entry's namespace and schemaLocation are added to the document.
                    edit.insertComplemento(prefijo + "Complemento", comple.replaceAll("[\n\r]", ""));
                    edit.addSchemaLocation(dicCom.getSchemaLocation());
                } catch (ExceptionPocoEsperada e) {
                    if (imprimirTraza) {
                        e.printStackTrace();
                    }
                    // The error is rethrown with the same code and throwable and a prefixed
                    // message, so it names the stage that failed.
                    throw new ExceptionPocoEsperada(e.getClvError(), "Error al Procesar Complemento. " + e.getInfoError(), e.getTrows());
                }
            }
            contieneComplementos = true;
        }
        
        /**
         * Si la plantilla contiene complementosConceptos, se crearán los mismos.
         */
        if (xmlTrans.getComplementosConcepto() != null) {
            List<DiccionarioTrans.ComplementosConcepto.ComplementoConcepto> listComCon = DiccionarioSingleton.getUnicaInstancia().getDiccionarioTrans().getComplementosConcepto().getComplementoConcepto();
            DiccionarioTrans.ComplementosConcepto.ComplementoConcepto dicComCon = null;
            /**
             * Controla que todas las partidas de nodos complementos tengan el mismo complementosConceptos.
             */
            String nodos = "";
            List<Integer> lista_partidas = new ArrayList();

            for (Transformaciones.ComplementosConcepto.ComplementoConcepto element : xmlTrans.getComplementosConcepto().getComplementoConcepto()) {
                /**
                 * Se busca dentro del diccionario xml que complementosConceptos es el solicitado.
                 */
                try {
                    dicComCon = listComCon.get(listComCon.indexOf(new DiccionarioTrans.ComplementosConcepto.ComplementoConcepto(element.getNombre(), element.getVersion())));
                } catch (Exception e) {
                    if (imprimirTraza) {
                        e.printStackTrace();
                    }
                    throw new ExceptionPocoEsperada(1043, "No se encontro el Complemento Concepto especificado en el diccionario, favor de actualizar el ZIP de C2kTareas", e);
                }

                try {
                    String comple = trans.transformaXml(archivo.getCfdibase(), dicComCon.getPlantilla().replace("\\", File.separator));
                    System.out.println("comple->" + comple);
                    // Only the first non-empty transformation result is kept as the node content,
                    // while every element's partida is collected; entries for partidas 1, 2 and 3
                    // pass the first result with the list [1, 2, 3].
                    nodos = nodos.isEmpty() ? comple : nodos;
                    lista_partidas.add(element.getPartida());
                } catch (ExceptionPocoEsperada e) {
                    throw new ExceptionPocoEsperada(e.getClvError(), "Error al Procesar Complemento Concepto. " + e.getInfoError(), e.getTrows());
                }
            }
            // Insertion happens once after the loop; the namespace and schemaLocation come from
            // the dictionary entry looked up last.
            edit.insertComplementoPartidaV2(prefijo + "Conceptos", nodos, lista_partidas, prefijo);
            edit.insertNameSpace(dicComCon.getNamespace());
            edit.addSchemaLocation(dicComCon.getSchemaLocation());

            contieneComplementos = true;
        }

        /**
         * Se verifica si el xml contiene adendas.
         */
        if (xmlTrans.getAddendas() != null) {
            // Written on every call, so it reflects only the latest document's Transformaciones
            // block.
            contieneAddendas = true;
        } else {
            contieneAddendas = false;
        }

        return contieneComplementos;
    }

    /**
     * Proceso de addenda.
     * 
     * @param archivo Contiene la información del archivo a procesar.
     * 
     * @throws ExceptionPocoEsperada Error poco esperado ocurrido durante la generación de adendas.
     */
    public void procesaAddendas(DataDocumento archivo) throws ExceptionPocoEsperada {
        // Same extraction as procesoComplementos; getAddendas() is expected to be non-null, which
        // holds because ejecutaInterfaz calls this only after procesoComplementos set
        // contieneAddendas to true.
        String transformaciones = archivo.getCfdibase().substring(archivo.getCfdibase().indexOf("<Transformaciones>"), archivo.getCfdibase().indexOf("</Transformaciones>") + 19);
        Transformaciones xmlTrans = new SerializacionXmlTareas().obtenerTransformaciones(transformaciones);
/**
 * Si la tarea no es unica se guarda en memoria el CFDI sin addendas.
 */
        if (!tareaUnica) {
            // Taken before any addenda is inserted, so it holds the sealed document without
            // addendas.
            archivo.setPreCFDIsinAdendas(edit.getStringOfDoc(false));
        }

        List<DiccionarioTrans.Addendas.Addenda> listAdde = DiccionarioSingleton.getUnicaInstancia().getDiccionarioTrans().getAddendas().getAddenda();
        DiccionarioTrans.Addendas.Addenda dicAddenda = null;

        for (Transformaciones.Addendas.Addenda element : xmlTrans.getAddendas().getAddenda()) {
            /**
             * Se busca dentro del diccionario xml la addenda solicitada.
             */
            try {
                // Same lookup rule as for complements; an addenda missing from the dictionary
                // gives error 1044.
                dicAddenda = listAdde.get(listAdde.indexOf(new DiccionarioTrans.Addendas.Addenda(element.getNombre(), element.getVersion())));
            } catch (Exception e) {
                Bitacora.getUnicaInstancia().escribeError("No se encontro la Addenda especificada en el diccionario, favor de actualizar el ZIP de C2kTareas");
                throw new ExceptionPocoEsperada(1044, "No se encontro la Addenda especificada en el diccionario, favor de actualizar el ZIP de C2kTareas", e);
            }
             /**
             * Una vez ubicada se realiza su aplicación.
             */
            String addenda = "";

            // A template path ending in "2.0).xsl" runs through transformaXml20, and if it ends in
            // "-2.0).xsl" the "[C2K]" markers become line breaks and line breaks are kept below
            // instead of stripped; any other template goes through transformaXml.
            if (dicAddenda.getPlantilla().endsWith("2.0).xsl")) {
                addenda = trans.transformaXml20(archivo.getCfdibase(), dicAddenda.getPlantilla().replace("\\", File.separator));
                if (dicAddenda.getPlantilla().endsWith("-2.0).xsl")) {
                    addenda = addenda.replace("[C2K]", "\n");
                }
            } else {
                addenda = trans.transformaXml(archivo.getCfdibase(), dicAddenda.getPlantilla().replace("\\", File.separator));
            }

            // An output containing "<html" is skipped without inserting anything, and the loop
            // goes on to the next addenda.
            if (addenda.contains("<html")) {
                continue;
            }

            try {
                // When eliminaNamespace is 1, every occurrence of the dictionary namespace text is
                // removed from the addenda string.
                if (dicAddenda.getEliminaNamespace() == 1) {
                    addenda = addenda.replace(dicAddenda.getNamespace(), "");
                }

                String addnda = dicAddenda.getPlantilla().endsWith("-2.0).xsl") ? addenda : addenda.replaceAll("[\n\r]", "");

                Bitacora.getUnicaInstancia().escribeLog("ADENDA ->" + addnda + "<-");

                // flag is the text after the first '>', and the addenda is inserted only when it
                // is non-empty: "<a/>" gives "" and is skipped, "<a>x</a>" gives "x</a>" and is
                // inserted, and with no '>' indexOf gives -1 so the whole string is kept.
                String flag = addnda.substring(addnda.indexOf(">") + 1);

                Bitacora.getUnicaInstancia().escribeLog("BANDERA ADENDA ->" + flag + "<-");

                if (flag != null && !flag.isEmpty()) {

                    // getPosicion chooses where the namespace and schemaLocation end up and how
                    // the addenda is inserted.
                    switch (dicAddenda.getPosicion()) {
                        case 0://insertNodo con nodo Addenda
                            // Position 0, like an unknown position, inserts the addenda under
                            // prefijo plus "Addenda" with no namespace changes.
                            edit.insertNodo(prefijo + "Addenda", addnda);
                            break;

                        case 1: //PASAR TODO NAMESPACE A COMPROBANTE, Y POR TANTO SCHEMALOCATION A COMPROBANTE
                            // Position 1 adds the namespace and schemaLocation to the document
                            // itself; an eliminarXsi of 2 also removes the xsi declaration from
                            // the Comprobante node, and a null eliminarXsi counts as -1.
                            edit.insertNameSpace(dicAddenda.getNamespace());
                            edit.addSchemaLocation(dicAddenda.getSchemaLocation());
                            int xsi = (dicAddenda.getEliminarXsi() != null) ? dicAddenda.getEliminarXsi() : -1;
                            if (xsi == 2) {
                                edit.removeNameSpace("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"", prefijo + "Comprobante");
                            }
                            edit.insertNodo(prefijo + "Addenda", dicAddenda.getPlantilla().endsWith("-2.0).xsl") ? addenda : addenda.replaceAll("[\n\r]", ""));
                            break;

                        case 2: //QUE SE QUEDE EN EL MISMO NODO, NAMESPACE Y SCHEMALOCATION EN LA ADDENDA
                            // Position 2 edits the addenda string in its own EditXML, created only
                            // when a namespace must be added (non-empty and not already in the
                            // text) or a schemaLocation is non-empty; eliminarXsi is applied only
                            // when that editor was created.
                            EditXML adde = null;
                            if(!dicAddenda.getNamespace().isEmpty() && !addenda.contains(dicAddenda.getNamespace())){
                                if( adde == null )
                                    adde = new EditXML(addenda);
                                adde.insertNameSpace(dicAddenda.getNamespace());
                            }
                            if(!dicAddenda.getSchemaLocation().isEmpty()){
                                if( adde == null )
                                    adde = new EditXML(addenda);
                                adde.addSchemaLocation(dicAddenda.getSchemaLocation());
                            }
                            
                            if( adde != null ){
                                addenda = adde.getStringOfDoc(false);
                                
                                if(dicAddenda.getEliminarXsi()!= null){
                                    if(dicAddenda.getEliminarXsi() == 1){
                                        // eliminarXsi 1 inserts an extra c2k namespace declaration
                                        // at the first space of the root tag, skipping a
                                        // declaration that has an encoding. For `<?xml
                                        // version="1.0" encoding="UTF-8"?><x:A b="1">`, "?>" is at
                                        // 36 so terminaEncoding is 38, the first space in the rest
                                        // is at 4, and the text goes in at 42, after "<x:A".
                                        // Without an encoding, the first space in the whole string
                                        // is used.
                                        String addendaSinEncoding = addenda;
                                        int terminaEncoding = 0;
                                        if( addenda.contains("encoding=\"")){
                                            terminaEncoding = addenda.indexOf("?>")+2;
                                            addendaSinEncoding = addenda.substring(terminaEncoding, addenda.length());
                                        }
                                        int pos = addendaSinEncoding.indexOf(" ");
                                        if( terminaEncoding != 0 )
                                            pos += terminaEncoding;
                                        addenda = addenda.substring(0,pos) + " xmlns:c2k=\"http://www.control2000.com.mx\" " + addenda.substring(pos,addenda.length());
                                    } else if( dicAddenda.getEliminarXsi() == 2 ){
                                        // eliminarXsi 2 removes the standard xsi namespace
                                        // declaration text when it is present.
                                        if(addenda.contains("xmlns:xsi"))
                                            addenda = addenda.replace("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"","");
                                    }
                                }
                            }
                            edit.insertNodo(prefijo + "Addenda", dicAddenda.getPlantilla().endsWith("-2.0).xsl") ? addenda : addenda.replaceAll("[\n\r]", ""));
                            break;
                        case 3: //QUE SE QUEDE EN EL MISMO NODO, NAMESPACE Y SCHEMALOCATION EN EL NODO Addenda
                            // Position 3 inserts the addenda first and then sets the namespace,
                            // schemaLocation and eliminarXsi change on the Addenda node rather
                            // than on the addenda's own root.
                            edit.insertNodo(prefijo + "Addenda", dicAddenda.getPlantilla().endsWith("-2.0).xsl") ? addenda : addenda.replaceAll("[\n\r]", ""));
                            
                            if (!dicAddenda.getNamespace().isEmpty() && !addenda.contains(dicAddenda.getNamespace())) {
                                edit.insertNameSpace(dicAddenda.getNamespace(), prefijo + "Addenda");
                            }
                            if (!dicAddenda.getSchemaLocation().isEmpty()) {
                                edit.addSchemaLocation(dicAddenda.getSchemaLocation(), prefijo + "Addenda");
                            }
                            // ELIMINAR NAMESPACES
                            if (dicAddenda.getEliminarXsi() != null) {
                                if (dicAddenda.getEliminarXsi() == 1) {
                                    edit.insertNameSpace("xmlns:c2k=\"http://www.control2000.com.mx\"", prefijo + "Addenda");
                                } else if (dicAddenda.getEliminarXsi() == 2) {
                                    edit.removeNameSpace("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"", prefijo + "Addenda");
                                }
                            }                            
                            break;
                            
                        case 4: //Insertar como texto en la Addenda
                            // Position 4 inserts the addenda as text content of the Addenda node
                            // instead of as parsed nodes.
                            edit.insertNodoText(prefijo + "Addenda", dicAddenda.getPlantilla().endsWith("-2.0).xsl") ? addenda : addenda.replaceAll("[\n\r]", ""));
                            break;
                            
                        default:
                            edit.insertNodo(prefijo + "Addenda", dicAddenda.getPlantilla().endsWith("-2.0).xsl") ? addenda : addenda.replaceAll("[\n\r]", ""));
                            break;
                    }
                }
            } catch (ExceptionPocoEsperada e) {
                // Rethrown with the same code and throwable and a prefixed message naming the
                // addenda stage.
                throw new ExceptionPocoEsperada(e.getClvError(), "Error al Procesar Addenda. " + e.getInfoError(), e.getTrows());
            }
        }
    }

    /**
     * Inserta el numero de certificado, el certificado y el sello en el nodo padre del archivo XML
     * y valida el RFC del emisor contra el del certificado.
     * 
     * @param archivo Contiene la información del archivo a procesar.
     * @param sello Contiene el sello digital del contribuyente.
     * @param noCert Contiene el numero de serie del certificado.
     * @param cert Contiene el certificado en base 64 del contribuyente.
     * @param corto Indica que solo se asignan el numero de certificado y el certificado.
     * 
     * @throws ExceptionPocoEsperada Error poco esperado ocurrido durante la generación de atributos.
     */
    public void setDataAndNameXML(DataDocumento archivo, String sello, String noCert, String cert, boolean corto) throws ExceptionPocoEsperada {
        Bitacora.getUnicaInstancia().escribeLog(" -- TareaGenerar-> Es un documento, ya calculo el sello, ahora asigno atributos al CFDI.");
        // The target is the first element named prefijo plus nodoPadre; the attribute names for
        // certificate number, certificate and seal come from the document's data, and each is
        // written only when its name is non-empty.
        Node nNode = edit.getDoc().getElementsByTagName(prefijo + archivo.getDatos().getNodoPadre()).item(0);
        Element eElement = (Element) nNode;

        //certificado.No_certificado
        if (archivo.getDatos().getNoCert() != null && !archivo.getDatos().getNoCert().isEmpty()) {
            eElement.setAttribute(archivo.getDatos().getNoCert(), noCert);
        }
        //certificado.certificado
        if (archivo.getDatos().getCert() != null && !archivo.getDatos().getCert().isEmpty()) {
            eElement.setAttribute(archivo.getDatos().getCert(), cert);
        }
        // With corto true only the two certificate attributes are written: no seal, no output path
        // and no RFC check.
        if(corto){
            /// SOLO DEBE GENERAR EL CERTIFICADO
            return;
        }
        
        if (archivo.getDatos().getSello() != null && !archivo.getDatos().getSello().isEmpty()) {
            eElement.setAttribute(archivo.getDatos().getSello(), sello);
        }

        // The output path is the base file's absolute parent directory plus the name
        // createNameCFDI builds, so a base in some directory gets its result in that same
        // directory.
        archivo.setPathPreCFDI(new File(archivo.getPathCFDIbase()).getAbsoluteFile().getParentFile().getAbsolutePath() + File.separator + edit.createNameCFDI(archivo.getNombrePre(), prefijo));
        
        // getRfcEmisor has the form "Node.Attribute"; "Emisor.Rfc" reads attribute "Rfc" of
        // prefijo + "Emisor", and a node name that already contains ':' is used without prefijo. A
        // missing node or empty attribute skips the check; otherwise a case-insensitive mismatch
        // with the sealer's RFC raises 1027.
        if (!tarea.getRfcEmisor().isEmpty()) {
            String[] nameNodos = tarea.getRfcEmisor().split("\\.");
            if (nameNodos[0].contains(":")) {
                nNode = edit.getDoc().getElementsByTagName(nameNodos[0]).item(0);
            } else {
                nNode = edit.getDoc().getElementsByTagName(prefijo + nameNodos[0]).item(0);
            }
            String value = "";

            if (nNode != null) {
                eElement = (Element) nNode;

                value = eElement.getAttribute(nameNodos[1]);

                if (!value.isEmpty() && !sellar.getRfc().toUpperCase().equals(value.toUpperCase())) {
                    Bitacora.getUnicaInstancia().escribeError("CSD=" + sellar.getRfc().toUpperCase() + " XML=" + value.toUpperCase());
                    throw new ExceptionPocoEsperada(1027, "CSD=" + sellar.getRfc().toUpperCase() + ", XML=" + value.toUpperCase());
                }
            }
        }
    }

    /**
     * Agrega el documento a la respuesta de forma sincronizada.
     * 
     * @param docActual1 Documento a agregar.
     */
    public synchronized void insertaSinchonizadamente(DOCUMENTO docActual1) {
        // Synchronized on this instance so worker threads add to the shared list one at a time;
        // the single path adds directly because only the calling thread touches the list there.
        respuesta.getDOCUMENTOS().getDOCUMENTO().add(docActual1);
    }

    /**
     * Genera nuevas copias de los archivos key y cer.
     *
     * @throws ExceptionPocoEsperada Error poco esperado ocurrido durante la creación de copias.
     */
    public void creaCopiasSellado() throws ExceptionPocoEsperada {
        // The key and certificate paths are replaced by whatever creaCopias returns for each,
        // before ejecutaInterfaz computes the sealer cache key from them.
        Archivos util = new Archivos(true);
        tarea.setArchivoKey(util.creaCopias(tarea.getArchivoKey()));
        tarea.setArchivoCer(util.creaCopias(tarea.getArchivoCer()));
    }

    /**
     * Obtiene la respuesta de la tarea.
     * 
     * @return La respuesta de la tarea.
     */
    public RESPUESTA getRespuesta() {
        return respuesta;
    }

    /**
     * Asigna la respuesta de la tarea.
     * 
     * @param respuesta La respuesta de la tarea.
     */
    public void setRespuesta(RESPUESTA respuesta) {
        this.respuesta = respuesta;
    }

    /**
     * @return Indica si es una tarea unica.
     */
    public boolean isTareaUnica() {
        return tareaUnica;
    }

    /**
     * @param tareaUnica La tarea es unica.
     */
    public void setTareaUnica(boolean tareaUnica) {
        // Must be set before ejecutaInterfaz, since it fixes the progress ceiling and whether
        // documents are kept in memory.
        this.tareaUnica = tareaUnica;
    }

    /**
     * Metodo encargado de construir el mensaje ini y liberar la memoria de la tarea.
     * 
     * @return Mensaje construido a partir de la respuesta.
     */
    @Override
    public String construyeIni() {

        try {
            // limpiarMem runs in the finally even if building fails, so afterwards getRespuesta
            // and getTarea return null and another run needs setTarea and setRespuesta first.
            return construyeIni(respuesta);
        } finally {
            limpiarMem();
        }
    }

    public void limpiarMem() {
        // Clears the per-run references; sellar is cleared only when isClone() reports true, and
        // dialog, trans and the flags keep their values.
        tarea = null;
        respuesta = null;
        edit = null;
        if (sellar != null && sellar.isClone()) {
            sellar = null;
        }
        prefijo = "";
    }

    public void setDialog(BarraProgreso dialog) {
        // Must be set before ejecutaInterfaz to get progress and cancellation; the bar's avance
        // and docActual fields are written directly, and workers raise docActual while holding the
        // bar's lock.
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
