/*
 * Maps the input XML whose root is INTERFAZ onto objects through JAXB field access. A field marked
 * @XmlAttribute becomes an attribute, and any other field becomes a child element named exactly as
 * the field, which is why fields carry upper-case element names. The root holds the tarea
 * attribute, then at most one GENERAR, TIMBRAR and COMDOCSDIG block, then any number of DOCUMENTO
 * elements, in the propOrder sequence. JAXB builds each object with its no-argument constructor,
 * so absent attributes keep their initial "" (or 0 and false), while absent single blocks stay
 * null.
 */
package com.c2k.interfaz;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Archivo de interfaz: la tarea a ejecutar y sus datos (generar, timbrar, Documentos Digitales,
 * documentos).
 */
@XmlRootElement(name = "INTERFAZ")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"GENERAR", "TIMBRAR", "COMDOCSDIG", "DOCUMENTO"})
public class INTERFAZ {

    // Stays "" when the root has no tarea attribute, so comparing it with a task name simply fails
    // to match rather than hitting a null.
    @XmlAttribute
    private String tarea = "";
    // Null when the input has no GENERAR element, and the same holds for TIMBRAR and COMDOCSDIG
    // below, so callers must check before dereferencing them.
    private GENERAR GENERAR;
    private TIMBRAR TIMBRAR;
    private COMDOCSDIG COMDOCSDIG;
    // Starts as an empty list so that input without DOCUMENTO elements gives size 0, which
    // toString depends on; each DOCUMENTO element read is added in document order.
    private List<DOCUMENTO> DOCUMENTO = new ArrayList<>();
    /** Archivo del que se leyo la interfaz ("" si no se leyo de un archivo). */
    @XmlTransient
    private String ruta = "";

    public String getRuta() {
        return ruta;
    }

    // Unmarshalling never fills ruta because the field is @XmlTransient, so the caller must set it
    // after reading; marshalling never writes it either.
    public void setRuta(String ruta) {
        this.ruta = ruta;
    }

    public String getTarea() {
        return tarea;
    }

    public GENERAR getGENERAR() {
        return GENERAR;
    }

    public TIMBRAR getTIMBRAR() {
        return TIMBRAR;
    }

    public COMDOCSDIG getCOMDOCSDIG() {
        return COMDOCSDIG;
    }

    public List<DOCUMENTO> getDOCUMENTO() {
        return DOCUMENTO;
    }

    @Override
    public String toString() {
        return "INTERFAZ [tarea=" + tarea + ", documentos=" + DOCUMENTO.size() + "]";
    }

    /** Llave y certificado del emisor para sellar. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class GENERAR {
        /**
         * Each attribute starts as "", so a missing attribute reads as an empty string and never
         * as null.
         */
        @XmlAttribute
        private String archivoCer = "";
        @XmlAttribute
        private String archivoKey = "";
        @XmlAttribute
        private String password = "";
        @XmlAttribute
        private String rfcEmisor = "";

        public String getArchivoCer() {
            return archivoCer;
        }

        public String getArchivoKey() {
            return archivoKey;
        }

        public String getPassword() {
            return password;
        }

        public String getRfcEmisor() {
            return rfcEmisor;
        }
    }

    /** Servicio de timbrado y su cuenta. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class TIMBRAR {
        @XmlAttribute
        private String nombreReceptor = "";
        @XmlAttribute
        private String usuario = "";
        @XmlAttribute
        private String passReceptor = "";

        public String getNombreReceptor() {
            return nombreReceptor;
        }

        public String getUsuario() {
            return usuario;
        }

        public String getPassReceptor() {
            return passReceptor;
        }
    }

    /** Operacion con el servidor de Documentos Digitales. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class COMDOCSDIG {
        /**
         * Port and every other setting are kept as text, so a non-numeric puerto is accepted when
         * the XML is read.
         */
        @XmlAttribute
        private String host = "";
        @XmlAttribute
        private String puerto = "";
        @XmlAttribute
        private String metodo = "";
        @XmlAttribute
        private String idEmpresa = "";
        @XmlAttribute
        private String poliza = "";
        @XmlAttribute
        private String tipoDocumento = "";
        @XmlAttribute
        private String usuario = "";
        @XmlAttribute
        private String folioserie = "";
        /**
         * Each repeated DOC child of COMDOCSDIG is added here in order; a block with no DOC
         * children leaves the list empty.
         */
        private List<DOC> DOC = new ArrayList<>();

        public String getHost() {
            return host;
        }

        public String getPuerto() {
            return puerto;
        }

        public String getMetodo() {
            return metodo;
        }

        public String getIdEmpresa() {
            return idEmpresa;
        }

        public String getPoliza() {
            return poliza;
        }

        public String getTipoDocumento() {
            return tipoDocumento;
        }

        public String getUsuario() {
            return usuario;
        }

        public String getFolioserie() {
            return folioserie;
        }

        public List<DOC> getDOC() {
            return DOC;
        }
    }

    /** Un archivo para Documentos Digitales. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class DOC {
        @XmlAttribute
        private String xml = "";
        @XmlAttribute
        private String pdf = "";
        @XmlAttribute
        private String uuid = "";
        /**
         * False when the attribute is absent; JAXB reads it as an XML Schema boolean, so "true" or
         * "1" give true.
         */
        @XmlAttribute
        private boolean valida;

        public String getXml() {
            return xml;
        }

        public String getPdf() {
            return pdf;
        }

        public String getUuid() {
            return uuid;
        }

        public boolean isValida() {
            return valida;
        }
    }

    /** Un documento a generar, timbrar o previsualizar. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class DOCUMENTO {
        /**
         * Defaults to 0 when the attribute is absent; schema and sectorPrimario below default to
         * false the same way.
         */
        @XmlAttribute
        private int numero;
        @XmlAttribute
        private String tipo = "";
        @XmlAttribute
        private String pathCFDIbase = "";
        @XmlAttribute
        private String nombrePre = "";
        @XmlAttribute
        private boolean schema;
        @XmlAttribute
        private boolean sectorPrimario;
        @XmlAttribute
        private String pathPreCFDI = "";
        @XmlAttribute
        private String claveC2K = "";
        @XmlAttribute
        private String carpetas = "";
        @XmlAttribute
        private String nombreArchivo = "";
        /**
         * Each COPIAPROCESADO child element contributes its text content as one string, in
         * document order; with no such elements the list stays empty.
         */
        private List<String> COPIAPROCESADO = new ArrayList<>();

        public int getNumero() {
            return numero;
        }

        public String getTipo() {
            return tipo;
        }

        public String getPathCFDIbase() {
            return pathCFDIbase;
        }

        public String getNombrePre() {
            return nombrePre;
        }

        public boolean isSchema() {
            return schema;
        }

        public boolean isSectorPrimario() {
            return sectorPrimario;
        }

        public String getPathPreCFDI() {
            return pathPreCFDI;
        }

        public String getClaveC2K() {
            return claveC2K;
        }

        public String getCarpetas() {
            return carpetas;
        }

        public String getNombreArchivo() {
            return nombreArchivo;
        }

        public List<String> getCOPIAPROCESADO() {
            return COPIAPROCESADO;
        }
    }
}
