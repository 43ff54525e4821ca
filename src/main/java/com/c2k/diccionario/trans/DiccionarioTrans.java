/*
 * Maps, through JAXB field access, an XML dictionary whose DiccionarioTrans root holds three
 * lists: Complementos, ComplementosConcepto and Addendas. Each entry is keyed by nombre and
 * version and points to an XSL template, a namespace declaration and a schemaLocation. The wrapper
 * classes start with empty lists and their getters return the live lists. Callers can therefore
 * add entries, or search with contains or indexOf using a new entry built from just nombre and
 * version. Addenda entries also carry integer flags read from attributes.
 */
package com.c2k.diccionario.trans;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Diccionario de complementos, complementos concepto y addendas: por nombre y version, la
 * plantilla XSL que los calcula desde el CFDI base, su namespace y su schemaLocation.
 */
@XmlRootElement(name = "DiccionarioTrans")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"Complementos", "ComplementosConcepto", "Addendas"})
public class DiccionarioTrans {

    // Field names are capitalised because JAXB field access uses them as element names, and
    // propOrder refers to these exact names. Renaming a field changes the XML it reads and writes.
    private Complementos Complementos = new Complementos();
    private ComplementosConcepto ComplementosConcepto = new ComplementosConcepto();
    private Addendas Addendas = new Addendas();

    public Complementos getComplementos() {
        return Complementos;
    }

    public ComplementosConcepto getComplementosConcepto() {
        return ComplementosConcepto;
    }

    public Addendas getAddendas() {
        return Addendas;
    }

    /**
     * Datos comunes de una entrada. Dos entradas son iguales cuando tienen el mismo nombre y la
     * misma version (asi se buscan en las listas).
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "entrada")
    public static class Entrada {
        /**
         * Attributes default to empty strings, so an attribute missing from the XML reads as empty
         * rather than null.
         */
        @XmlAttribute
        private String nombre = "";
        @XmlAttribute
        private String version = "";
        /** Ruta de la plantilla XSL, con separador de Windows. */
        @XmlAttribute
        private String plantilla = "";
        /** Declaracion completa, p. ej. xmlns:implocal="http://www.sat.gob.mx/implocal". */
        @XmlAttribute
        private String namespace = "";
        /** Par "uri xsd". */
        @XmlAttribute
        private String schemaLocation = "";

        /**
         * JAXB needs this no-argument constructor to create instances while reading.
         */
        public Entrada() {
        }

        /**
         * Builds a search key. Only nombre and version take part in equals, so the other fields
         * may stay empty.
         */
        public Entrada(String nombre, String version) {
            this.nombre = nombre;
            this.version = version;
        }

        public String getNombre() {
            return nombre;
        }

        public String getVersion() {
            return version;
        }

        public String getPlantilla() {
            return plantilla;
        }

        public void setPlantilla(String plantilla) {
            this.plantilla = plantilla;
        }

        public String getNamespace() {
            return namespace;
        }

        public void setNamespace(String namespace) {
            this.namespace = namespace;
        }

        public String getSchemaLocation() {
            return schemaLocation;
        }

        public void setSchemaLocation(String schemaLocation) {
            this.schemaLocation = schemaLocation;
        }

        @Override
        public boolean equals(Object o) {
            // Compares exact runtime classes, so a Complemento never equals an Addenda with the
            // same nombre and version. Null fields compare equal to each other.
            return o != null && o.getClass() == getClass() && Objects.equals(nombre, ((Entrada) o).nombre)
                    && Objects.equals(version, ((Entrada) o).version);
        }

        @Override
        public int hashCode() {
            return Objects.hash(nombre, version);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Complementos {
        /**
         * Each element of this live list is written as a repeated Complemento element inside
         * Complementos.
         */
        private List<Complemento> Complemento = new ArrayList<>();

        public List<Complemento> getComplemento() {
            return Complemento;
        }

        @XmlType(name = "complemento")
        public static class Complemento extends Entrada {
            public Complemento() {
            }

            public Complemento(String nombre, String version) {
                super(nombre, version);
            }
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class ComplementosConcepto {
        /**
         * Follows the same pattern: the live list is written as repeated ComplementoConcepto
         * elements.
         */
        private List<ComplementoConcepto> ComplementoConcepto = new ArrayList<>();

        public List<ComplementoConcepto> getComplementoConcepto() {
            return ComplementoConcepto;
        }

        @XmlType(name = "complementoConcepto")
        public static class ComplementoConcepto extends Entrada {
            public ComplementoConcepto() {
            }

            public ComplementoConcepto(String nombre, String version) {
                super(nombre, version);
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

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "addenda")
        public static class Addenda extends Entrada {
            /** 1: se quita la declaracion del namespace del texto de la addenda. */
            @XmlAttribute
            private int eliminaNamespace;
            /** Donde van namespace y schemaLocation: 0 nodo Addenda, 1 Comprobante, 2 raiz de la addenda, 3 nodo Addenda, 4 como texto. */
            @XmlAttribute
            private int posicion;
            /** 1: agrega el namespace c2k, 2: quita xmlns:xsi. */
            @XmlAttribute
            private Integer eliminarXsi;

            public Addenda() {
            }

            public Addenda(String nombre, String version) {
                super(nombre, version);
            }

            /**
             * The primitive int flags read 0 when their attribute is absent, and for posicion 0
             * means the Addenda node.
             */
            public int getEliminaNamespace() {
                return eliminaNamespace;
            }

            public int getPosicion() {
                return posicion;
            }

            /**
             * Unlike the other two flags this one is a boxed Integer: it stays null when the
             * attribute is absent, so callers must check for null before unboxing.
             */
            public Integer getEliminarXsi() {
                return eliminarXsi;
            }
        }
    }
}
