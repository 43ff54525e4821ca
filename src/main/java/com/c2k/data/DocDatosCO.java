/*
 * Describes how one document type is sealed: digest type, parent node, the seal, certificate and
 * certificate-number attributes, the original-chain name, URL and folder, the transform, and the
 * paths of the issuer RFC, receptor RFC and total. Only tipo is final. The one-argument
 * constructor leaves every other field null, which makes it usable as a lookup key, because
 * equality and hash depend only on tipo.
 */
package com.c2k.data;

import java.util.Objects;

/**
 * Configuracion de un tipo de documento: digestion, nodo y atributos del sello, cadena original
 * y rutas de los datos del emisor, receptor y total. Dos configuraciones son iguales cuando su
 * tipo es igual.
 */
public class DocDatosCO {

    private final String tipo;
    private String typeDigest;
    private String nodoPadre;
    private String sello;
    private String cert;
    private String noCert;
    private String cO_nombre;
    private String cO_url;
    private String cO_carpeta;
    private String transformacion;
    private String rfcEmisor;
    private String rfcReceptor;
    private String total;

    /**
     * Builds a key-only instance; every other getter returns null on it.
     */
    public DocDatosCO(String tipo) {
        this.tipo = tipo;
    }

    public DocDatosCO(String tipo, String typeDigest, String nodoPadre, String sello, String cert, String noCert,
            String cO_nombre, String cO_url, String cO_carpeta, String transformacion, String rfcEmisor,
            String rfcReceptor, String total) {
        this.tipo = tipo;
        this.typeDigest = typeDigest;
        this.nodoPadre = nodoPadre;
        this.sello = sello;
        this.cert = cert;
        this.noCert = noCert;
        this.cO_nombre = cO_nombre;
        this.cO_url = cO_url;
        this.cO_carpeta = cO_carpeta;
        this.transformacion = transformacion;
        this.rfcEmisor = rfcEmisor;
        this.rfcReceptor = rfcReceptor;
        this.total = total;
    }

    public String getTipo() {
        return tipo;
    }

    public String getTypeDigest() {
        return typeDigest;
    }

    public String getNodoPadre() {
        return nodoPadre;
    }

    public String getSello() {
        return sello;
    }

    public String getCert() {
        return cert;
    }

    public String getNoCert() {
        return noCert;
    }

    public String getcO_nombre() {
        return cO_nombre;
    }

    public String getcO_url() {
        return cO_url;
    }

    public String getcO_carpeta() {
        return cO_carpeta;
    }

    public String getTransformacion() {
        return transformacion;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null. Two configurations whose tipo is null compare equal
        // through Objects.equals.
        return o instanceof DocDatosCO && Objects.equals(tipo, ((DocDatosCO) o).tipo);
    }

    @Override
    public int hashCode() {
        // Hashes only tipo, which keeps it consistent with equals; a null tipo hashes to 0.
        return Objects.hashCode(tipo);
    }
}
