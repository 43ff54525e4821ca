/*
 * Error element whose text content is the message and whose proceso, numero and ayuda are
 * attributes.
 */
package com.c2k.interfaz.respuesta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * Error de la respuesta: texto, proceso que lo genero, numero y ayuda.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ERROR {

    @XmlValue
    private String value = "";
    @XmlAttribute
    private String proceso = "";
    /**
     * Always written, as 0 when never set.
     */
    @XmlAttribute
    private int numero;
    @XmlAttribute
    private String ayuda = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getProceso() {
        return proceso;
    }

    public void setProceso(String proceso) {
        this.proceso = proceso;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public String getAyuda() {
        return ayuda;
    }

    public void setAyuda(String ayuda) {
        this.ayuda = ayuda;
    }
}
