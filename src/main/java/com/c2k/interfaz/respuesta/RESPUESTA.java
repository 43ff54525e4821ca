/*
 * Root of the response XML, holding the GENERAL, DATA and DOCUMENTOS blocks in that order. A new
 * response comes from nueva. One read from XML should pass through completa, so that the three
 * getters return objects instead of null. Tasks then fill the blocks in place through those
 * getters.
 */
package com.c2k.interfaz.respuesta;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Respuesta de una tarea: errores y alertas generales, un dato con su saldo y los documentos.
 */
@XmlRootElement(name = "RESPUESTA")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"GENERAL", "DATA", "DOCUMENTOS"})
public class RESPUESTA {

    // Null after reading when the element is absent; JAXB leaves null blocks out when writing.
    private GENERAL GENERAL;
    private DATA DATA;
    private DOCUMENTOS DOCUMENTOS;

    /**
     * Una respuesta con todas sus partes, lista para que una tarea la llene.
     */
    public static RESPUESTA nueva() {
        RESPUESTA r = new RESPUESTA();
        r.completa();
        return r;
    }

    /**
     * Agrega las partes que falten (una respuesta leida puede no traerlas).
     */
    public RESPUESTA completa() {
        // Only null parts are replaced, so data already read is kept and a second call changes
        // nothing; returning this lets it be chained right after reading.
        if (GENERAL == null) {
            GENERAL = new GENERAL();
        }
        if (DATA == null) {
            DATA = new DATA();
        }
        if (DOCUMENTOS == null) {
            DOCUMENTOS = new DOCUMENTOS();
        }
        return this;
    }

    public GENERAL getGENERAL() {
        return GENERAL;
    }

    public DATA getDATA() {
        return DATA;
    }

    public DOCUMENTOS getDOCUMENTOS() {
        return DOCUMENTOS;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"ERROR", "ALERTA"})
    public static class GENERAL {

        private ERROR ERROR;
        // Starts null here, unlike the per-document ALERTA, so GENERAL is written without an
        // ALERTA element until one is set.
        private String ALERTA;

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
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class DATA {

        @XmlValue
        private String value = "";
        @XmlAttribute
        private String saldo = "";

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getSaldo() {
            return saldo;
        }

        public void setSaldo(String saldo) {
            this.saldo = saldo;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class DOCUMENTOS {

        /**
         * Written as repeated DOCUMENTO children inside one DOCUMENTOS element; results are added
         * by appending to the list returned by the getter.
         */
        private List<DOCUMENTO> DOCUMENTO = new ArrayList<>();

        public List<DOCUMENTO> getDOCUMENTO() {
            return DOCUMENTO;
        }
    }
}
