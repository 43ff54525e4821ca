/*
 * Carries one document through a task: Tareas copies the DOCUMENTO fields of the interface into it
 * and attaches the configuration for its tipo, while cfdibase, signSectorPrimario, preCFDI,
 * preCFDIsinAdendas and cadenaOriginal are not set by that mapping and start empty.
 */
package com.c2k.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Un documento de la tarea: datos de entrada, resultados intermedios y configuracion de su tipo.
 */
public class DataDocumento {

    /**
     * Copied from the DOCUMENTO number; 0 until set.
     */
    private int numero;
    /**
     * Copied from the interface; Tareas also uses it to look up datos through
     * DocumentosSingleton.getDocumento.
     */
    private String tipo = "";
    /**
     * Path to the base CFDI from the interface; cfdibase below is a separate field that the
     * mapping leaves empty.
     */
    private String pathCFDIbase = "";
    private String cfdibase = "";
    private String nombrePre = "";
    /**
     * Both flags default to false and are copied from the interface's isSchema and
     * isSectorPrimario.
     */
    private boolean schema;
    private boolean sectorPrimario;
    private String signSectorPrimario = "";
    private String preCFDI = "";
    private String preCFDIsinAdendas = "";
    private String cadenaOriginal = "";
    /**
     * Taken from the interface DOCUMENTO; previsualizar reads the same interface path directly,
     * without this object.
     */
    private String pathPreCFDI = "";
    private String claveC2K = "";
    /**
     * Carpetas and nombreArchivo are copied from the interface as given, with no checks in the
     * mapping.
     */
    private String carpetas = "";
    private String nombreArchivo = "";
    /**
     * Starts empty and Tareas appends every COPIAPROCESADO entry through the getter;
     * setCopiaprocesado replaces the list reference.
     */
    private List<String> copiaprocesado = new ArrayList<>();
    /**
     * Configuration of the document's type; null until setDatos is called, since a new
     * DataDocumento has none.
     */
    private DocDatosCO datos;

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getPathCFDIbase() {
        return pathCFDIbase;
    }

    public void setPathCFDIbase(String pathCFDIbase) {
        this.pathCFDIbase = pathCFDIbase;
    }

    public String getCfdibase() {
        return cfdibase;
    }

    public void setCfdibase(String cfdibase) {
        this.cfdibase = cfdibase;
    }

    public String getNombrePre() {
        return nombrePre;
    }

    public void setNombrePre(String nombrePre) {
        this.nombrePre = nombrePre;
    }

    public boolean isSchema() {
        return schema;
    }

    public void setSchema(boolean schema) {
        this.schema = schema;
    }

    public boolean isSectorPrimario() {
        return sectorPrimario;
    }

    public void setSectorPrimario(boolean sectorPrimario) {
        this.sectorPrimario = sectorPrimario;
    }

    public String getSignSectorPrimario() {
        return signSectorPrimario;
    }

    public void setSignSectorPrimario(String signSectorPrimario) {
        this.signSectorPrimario = signSectorPrimario;
    }

    public String getPreCFDI() {
        return preCFDI;
    }

    public void setPreCFDI(String preCFDI) {
        this.preCFDI = preCFDI;
    }

    public String getPreCFDIsinAdendas() {
        return preCFDIsinAdendas;
    }

    public void setPreCFDIsinAdendas(String preCFDIsinAdendas) {
        this.preCFDIsinAdendas = preCFDIsinAdendas;
    }

    public String getCadenaOriginal() {
        return cadenaOriginal;
    }

    public void setCadenaOriginal(String cadenaOriginal) {
        this.cadenaOriginal = cadenaOriginal;
    }

    public String getPathPreCFDI() {
        return pathPreCFDI;
    }

    public void setPathPreCFDI(String pathPreCFDI) {
        this.pathPreCFDI = pathPreCFDI;
    }

    public String getClaveC2K() {
        return claveC2K;
    }

    public void setClaveC2K(String claveC2K) {
        this.claveC2K = claveC2K;
    }

    public String getCarpetas() {
        return carpetas;
    }

    public void setCarpetas(String carpetas) {
        this.carpetas = carpetas;
    }

    public String getNombreArchivo() {
        return nombreArchivo;
    }

    public void setNombreArchivo(String nombreArchivo) {
        this.nombreArchivo = nombreArchivo;
    }

    /**
     * Returns the live list, so changes made by callers show here.
     */
    public List<String> getCopiaprocesado() {
        return copiaprocesado;
    }

    public void setCopiaprocesado(List<String> copiaprocesado) {
        this.copiaprocesado = copiaprocesado;
    }

    public DocDatosCO getDatos() {
        return datos;
    }

    public void setDatos(DocDatosCO datos) {
        this.datos = datos;
    }
}
