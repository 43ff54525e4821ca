package com.c2k.core;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import com.c2k.contextos.DocumentosSingleton;
import com.c2k.data.DataComDocs;
import com.c2k.data.DataDocumento;
import com.c2k.data.DataDocumentoComDocs;
import com.c2k.data.DataGenerar;
import com.c2k.exceptiones.ExceptionControlada;
import com.c2k.interfaz.INTERFAZ;
import com.c2k.interfaz.respuesta.RESPUESTA;
import com.c2k.principal.ImplementsTarCom;
import com.c2k.principal.TareaComuDocsDig;
import com.c2k.principal.TareaGenerar;
import com.c2k.principal.TareaTimbrar;
import com.c2k.utils.log.Bitacora;
import com.talrerel.C2KProperties;

/**
 * Despachador de tareas: convierte la interfaz en los datos de su tarea, la ejecuta y devuelve la
 * RESPUESTA en XML. Las tareas se ejecutan una a la vez, porque comparten los contadores de
 * AllTareasSingleton.
 */
public class Tareas {
    private static final Object UNA_A_LA_VEZ = new Object();
    private final boolean imprimirTraza;

    /**
     * @param imprimirTraza Imprime la traza completa de los errores.
     */
    public Tareas(boolean imprimirTraza) {
        this.imprimirTraza = imprimirTraza;
    }

    /**
     * @param t La interfaz.
     * @param turbo Modo servidor: las tareas reusan los clientes de los servicios.
     * @param barra Muestra la barra de progreso, si hay pantalla.
     * @return La RESPUESTA en XML; para previsualizar, el HTML del CFDI.
     */
    public String procesaTarea(INTERFAZ t, boolean turbo, boolean barra) throws Exception {
        synchronized (UNA_A_LA_VEZ) {
            Bitacora.getUnicaInstancia().escribeLog("Tareas-> " + t);
            RESPUESTA respuesta = RESPUESTA.nueva();
            DataGenerar data = new DataGenerar();
            String xml;
            switch (t.getTarea()) {
                case "generar":
                    mapeaGenerar(t, data);
                    mapeaDocumentos(t, data);
                    xml = genera(data, respuesta, true, barra).construyeIni();
                    break;
                case "timbrar":
                    mapeaTimbrar(t, data);
                    mapeaDocumentos(t, data);
                    xml = timbra(data, respuesta, true, turbo, barra);
                    break;
                case "generarTimbrar":
                    mapeaGenerar(t, data);
                    mapeaTimbrar(t, data);
                    mapeaDocumentos(t, data);
                    TareaGenerar primero = genera(data, respuesta, false, barra);
                    xml = respuesta.getGENERAL().getERROR() != null ? primero.construyeIni()
                            : timbra(data, respuesta, false, turbo, barra);
                    break;
                case "comDocsDig":
                    mapeaComDocsDig(t, data);
                    TareaComuDocsDig comDocsDig = new TareaComuDocsDig(turbo);
                    comDocsDig.setTarea(data);
                    comDocsDig.setImprimirTraza(imprimirTraza);
                    comDocsDig.setRespuesta(respuesta);
                    ejecuta(comDocsDig, comDocsDig::setDialog, data.getDataComDocs().getListaDocs().size(), barra);
                    xml = comDocsDig.construyeIni();
                    break;
                case "previsualizar":
                    return previsualiza(t);
                default:
                    throw new ExceptionControlada(0, "Tarea desconocida: " + t.getTarea());
            }
            if (new C2KProperties().isRemplazainterfaz() && !t.getRuta().isEmpty()) {
                Files.write(Paths.get(t.getRuta()), xml.getBytes(StandardCharsets.UTF_8));
            }
            return xml;
        }
    }

    /** Llave, certificado, contraseña y RFC del emisor. */
    private void mapeaGenerar(INTERFAZ t, DataGenerar data) {
        INTERFAZ.GENERAR g = t.getGENERAR();
        if (g != null) {
            data.setArchivoCer(g.getArchivoCer());
            data.setArchivoKey(g.getArchivoKey());
            data.setPassword(g.getPassword());
            data.setRfcEmisor(g.getRfcEmisor());
        }
    }

    /** Receptor (servidor de timbrado), usuario y password de la cuenta de timbrado. */
    private void mapeaTimbrar(INTERFAZ t, DataGenerar data) {
        INTERFAZ.TIMBRAR tim = t.getTIMBRAR();
        if (tim != null) {
            data.setNombreReceptor(tim.getNombreReceptor());
            data.setUsuario(tim.getUsuario());
            data.setPassReceptor(tim.getPassReceptor());
        }
    }

    /** Genera y sella los documentos; sin tareaUnica los deja en memoria para timbrarlos. */
    private TareaGenerar genera(DataGenerar data, RESPUESTA respuesta, boolean tareaUnica, boolean barra) throws InterruptedException {
        TareaGenerar generar = new TareaGenerar(data, imprimirTraza);
        generar.setRespuesta(respuesta);
        generar.setTareaUnica(tareaUnica);
        ejecuta(generar, generar::setDialog, data.getDocumentos().size(), barra);
        return generar;
    }

    /** Timbra los documentos; sin tareaUnica llena los DOCUMENTO que dejo la generacion. */
    private String timbra(DataGenerar data, RESPUESTA respuesta, boolean tareaUnica, boolean turbo, boolean barra) throws InterruptedException {
        TareaTimbrar timbrar = new TareaTimbrar(turbo);
        timbrar.setTarea(data);
        timbrar.setImprimirTraza(imprimirTraza);
        timbrar.setRespuesta(respuesta);
        timbrar.setTareaUnica(tareaUnica);
        ejecuta(timbrar, timbrar::setDialog, data.getDocumentos().size(), barra);
        return timbrar.construyeIni();
    }

    /** Los documentos, cada uno con la configuracion de su tipo. */
    private void mapeaDocumentos(INTERFAZ t, DataGenerar data) throws Exception {
        for (INTERFAZ.DOCUMENTO d : t.getDOCUMENTO()) {
            DataDocumento doc = new DataDocumento();
            doc.setNumero(d.getNumero());
            doc.setTipo(d.getTipo());
            doc.setPathCFDIbase(d.getPathCFDIbase());
            doc.setNombrePre(d.getNombrePre());
            doc.setSchema(d.isSchema());
            doc.setSectorPrimario(d.isSectorPrimario());
            doc.setPathPreCFDI(d.getPathPreCFDI());
            doc.setClaveC2K(d.getClaveC2K());
            doc.setCarpetas(d.getCarpetas());
            doc.setNombreArchivo(d.getNombreArchivo());
            doc.getCopiaprocesado().addAll(d.getCOPIAPROCESADO());
            doc.setDatos(DocumentosSingleton.getUnicaInstancia().getDocumento(d.getTipo()));
            data.getDocumentos().add(doc);
        }
    }

    /** Servidor de Documentos Digitales, metodo y sus datos; la poliza va como referencia. */
    private void mapeaComDocsDig(INTERFAZ t, DataGenerar data) {
        INTERFAZ.COMDOCSDIG c = t.getCOMDOCSDIG();
        if (c != null) {
            DataComDocs d = data.getDataComDocs();
            d.setHost(c.getHost());
            d.setPuerto(c.getPuerto());
            d.setMetodo(c.getMetodo());
            d.setIdEmpresa(c.getIdEmpresa());
            d.setRefrerencia(c.getPoliza());
            d.setTipoDocumento(c.getTipoDocumento());
            d.setUsuario(c.getUsuario());
            d.setFolioserie(c.getFolioserie());
            for (INTERFAZ.DOC x : c.getDOC()) {
                DataDocumentoComDocs doc = new DataDocumentoComDocs();
                doc.setPath_xml(x.getXml());
                doc.setPath_pdf(x.getPdf());
                doc.setUuid(x.getUuid());
                doc.setValida(x.isValida());
                d.getListaDocs().add(doc);
            }
        }
    }

    /**
     * Ejecuta la tarea en el hilo actual, o con la barra de progreso si se pide y hay pantalla.
     */
    private void ejecuta(ImplementsTarCom tarea, Consumer<BarraProgreso> setDialog, int docs, boolean barra) throws InterruptedException {
        if (barra && !GraphicsEnvironment.isHeadless()) {
            BarraProgreso dialog = new BarraProgreso("C2kTareas", docs, tarea::ejecutaInterfaz);
            setDialog.accept(dialog);
            dialog.ejecuta();
        } else {
            setDialog.accept(null);
            tarea.ejecutaInterfaz();
        }
    }

    /** El HTML del CFDI del primer documento (pathPreCFDI), segun su tipo. */
    private String previsualiza(INTERFAZ t) throws Exception {
        INTERFAZ.DOCUMENTO d = t.getDOCUMENTO().get(0);
        String cfdi = new String(Files.readAllBytes(Paths.get(d.getPathPreCFDI())), StandardCharsets.UTF_8);
        return d.getTipo().equals("cfdi32") ? DocumentosSingleton.getUnicaInstancia().previsualizaCfdi32(cfdi)
                : DocumentosSingleton.getUnicaInstancia().previsualizaCfdi33(cfdi);
    }
}
