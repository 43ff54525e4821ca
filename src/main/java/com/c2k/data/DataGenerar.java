/*
 * Carries the inputs of one task as a mutable bean: the issuer's certificate and key paths with
 * the key password, the issuer RFC, the receptor name, an account user and password, a list of
 * DataDocumento and a DataComDocs. String fields start empty and the list and nested object start
 * non-null, so a new instance can be read without null checks. Setters store whatever they
 * receive, including null.
 */
package com.c2k.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Datos de una tarea: llave y certificado del emisor, cuenta del servicio de timbrado, documentos y operacion de Documentos Digitales.
 */
public class DataGenerar {

    private String archivoCer = "";
    private String archivoKey = "";
    private String password = "";
    private String rfcEmisor = "";
    private String nombreReceptor = "";
    private String usuario = "";
    private String passReceptor = "";
    /**
     * Starts as an empty ArrayList, and getDocumentos returns this same list, so callers that add
     * to it change this object's contents.
     */
    private List<DataDocumento> documentos = new ArrayList<>();
    private DataComDocs dataComDocs = new DataComDocs();

    public String getArchivoCer() {
        return archivoCer;
    }

    public void setArchivoCer(String archivoCer) {
        this.archivoCer = archivoCer;
    }

    public String getArchivoKey() {
        return archivoKey;
    }

    public void setArchivoKey(String archivoKey) {
        this.archivoKey = archivoKey;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRfcEmisor() {
        return rfcEmisor;
    }

    public void setRfcEmisor(String rfcEmisor) {
        this.rfcEmisor = rfcEmisor;
    }

    public String getNombreReceptor() {
        return nombreReceptor;
    }

    public void setNombreReceptor(String nombreReceptor) {
        this.nombreReceptor = nombreReceptor;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getPassReceptor() {
        return passReceptor;
    }

    public void setPassReceptor(String passReceptor) {
        this.passReceptor = passReceptor;
    }

    public List<DataDocumento> getDocumentos() {
        return documentos;
    }

    /**
     * Replaces the reference without copying, so later changes to the passed list show through
     * getDocumentos.
     */
    public void setDocumentos(List<DataDocumento> documentos) {
        this.documentos = documentos;
    }

    public DataComDocs getDataComDocs() {
        return dataComDocs;
    }

    public void setDataComDocs(DataComDocs dataComDocs) {
        this.dataComDocs = dataComDocs;
    }
}
