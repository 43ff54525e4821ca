/*
 * Maps a Transformaciones block, read by SerializacionXmlTareas.obtenerTransformaciones, onto
 * three optional wrappers, each holding a list of entries that share Entrada's nombre and version
 * attributes; only the concepto entries add a partida attribute. With field access, JAXB takes
 * element names from the field names, so the capitalised fields and lists are the XML names as
 * they stand.
 */
package com.c2k.transformaciones;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bloque {@code <Transformaciones>} de un CFDI base: complementos, complementos concepto (por
 * partida, desde 1) y addendas que se agregan al documento, por nombre y version del diccionario.
 * Cada parte es null cuando el bloque no la trae.
 */
@XmlRootElement(name = "Transformaciones")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"Complementos", "ComplementosConcepto", "Addendas"})
public class Transformaciones {

    // These names must match both the element names and the propOrder strings; renaming a field
    // changes the XML it reads and breaks propOrder.
    private Complementos Complementos;
    private ComplementosConcepto ComplementosConcepto;
    private Addendas Addendas;

    public Complementos getComplementos() {
        return Complementos;
    }

    public ComplementosConcepto getComplementosConcepto() {
        return ComplementosConcepto;
    }

    public Addendas getAddendas() {
        return Addendas;
    }

    /** Nombre y version de una entrada del diccionario. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "transformacion")
    public static class Entrada {
        /**
         * A missing attribute keeps the initial empty string, so getNombre and getVersion return
         * "" rather than null.
         */
        @XmlAttribute
        private String nombre = "";
        @XmlAttribute
        private String version = "";

        public String getNombre() {
            return nombre;
        }

        public String getVersion() {
            return version;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Complementos {
        /**
         * Starts empty, so a Complementos element with no Complemento children gives an empty
         * list, not null.
         */
        private List<Complemento> Complemento = new ArrayList<>();

        public List<Complemento> getComplemento() {
            return Complemento;
        }

        @XmlType(name = "complementoTrans")
        public static class Complemento extends Entrada {
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class ComplementosConcepto {
        private List<ComplementoConcepto> ComplementoConcepto = new ArrayList<>();

        public List<ComplementoConcepto> getComplementoConcepto() {
            return ComplementoConcepto;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "complementoConceptoTrans")
        public static class ComplementoConcepto extends Entrada {
            /**
             * An absent partida attribute reads as 0, which can't be told apart from an explicit
             * zero.
             */
            @XmlAttribute
            private int partida;

            public int getPartida() {
                return partida;
            }
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Addendas {
        private List<Addenda> Addenda = new ArrayList<>();

        public List<Addenda> getAddenda() {
            return Addenda;
        }

        @XmlType(name = "addendaTrans")
        public static class Addenda extends Entrada {
        }
    }
}
