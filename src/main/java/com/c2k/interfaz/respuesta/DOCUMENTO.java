/*
 * Per-document entry of the response. JAXB writes numero, congelar and referencia as attributes,
 * and ERROR, ALERTA and DATOS as child elements in that order.
 */
package com.c2k.interfaz.respuesta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Resultado de un documento: error o alerta, y sus datos.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"ERROR", "ALERTA", "DATOS"})
public class DOCUMENTO {

    // The primitives numero and congelar are always written, as 0 and false when never set, while
    // referencia is left out as long as it is null.
    @XmlAttribute
    private int numero;
    @XmlAttribute
    private boolean congelar;
    @XmlAttribute
    private String referencia;
    // ERROR and DATOS are omitted while null, but ALERTA starts as "" and is therefore written as
    // an empty element unless it is set to null.
    private ERROR ERROR;
    private String ALERTA = "";
    private DATOS DATOS;

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public boolean isCongelar() {
        return congelar;
    }

    public void setCongelar(boolean congelar) {
        this.congelar = congelar;
    }

    public String getReferencia() {
        return referencia;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public ERROR getERROR() {
        return ERROR;
    }

    public void setERROR(ERROR error) {
        this.ERROR = error;
    }

    public String getALERTA() {
        return ALERTA;
    }

    public void setALERTA(String alerta) {
        this.ALERTA = alerta;
    }

    public DATOS getDATOS() {
        return DATOS;
    }

    public void setDATOS(DATOS datos) {
        this.DATOS = datos;
    }
}
