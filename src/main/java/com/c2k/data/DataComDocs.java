/*
 * Holds a request for the Documentos Digitales server that Tareas fills from the COMDOCSDIG
 * element: connection, method, its parameters and the documents of the operation.
 */
package com.c2k.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Operacion con el servidor de Documentos Digitales.
 */
public class DataComDocs {

    /**
     * Every text field starts as an empty string, so an unset value reads as "" rather than null.
     */
    private String host = "";
    /**
     * The port is kept as text, as it comes from the interface.
     */
    private String puerto = "";
    private String metodo = "";
    private String idEmpresa = "";
    /**
     * Tareas stores the COMDOCSDIG poliza here.
     */
    private String refrerencia = "";
    private String tipoDocumento = "";
    private String usuario = "";
    private String folioserie = "";
    private List<DataDocumentoComDocs> listaDocs = new ArrayList<>();

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPuerto() {
        return puerto;
    }

    public void setPuerto(String puerto) {
        this.puerto = puerto;
    }

    public String getMetodo() {
        return metodo;
    }

    public void setMetodo(String metodo) {
        this.metodo = metodo;
    }

    public String getIdEmpresa() {
        return idEmpresa;
    }

    public void setIdEmpresa(String idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public String getRefrerencia() {
        return refrerencia;
    }

    public void setRefrerencia(String refrerencia) {
        this.refrerencia = refrerencia;
    }

    public String getTipoDocumento() {
        return tipoDocumento;
    }

    public void setTipoDocumento(String tipoDocumento) {
        this.tipoDocumento = tipoDocumento;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getFolioserie() {
        return folioserie;
    }

    public void setFolioserie(String folioserie) {
        this.folioserie = folioserie;
    }

    /**
     * Returns the live list; Tareas adds each DOC to it directly, and setListaDocs replaces the
     * list reference instead of copying it.
     */
    public List<DataDocumentoComDocs> getListaDocs() {
        return listaDocs;
    }

    public void setListaDocs(List<DataDocumentoComDocs> listaDocs) {
        this.listaDocs = listaDocs;
    }
}
