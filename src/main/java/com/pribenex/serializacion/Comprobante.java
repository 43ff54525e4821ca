/*
 * Maps the root element and its Emisor and Receptor children onto fields by direct field access,
 * with no setters. Every value stays a raw String, so parsing and formatting are left to
 * AutoarrendadoraV3. A missing attribute or element leaves its field null. lee rejects only a
 * missing Emisor, Emisor RFC or Receptor, so the other getters can return null.
 */
package com.pribenex.serializacion;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A CFDI 3.3 Comprobante (namespace http://www.sat.gob.mx/cfd/3), reduced to the fields the CSV
 * rows use. MetodoDePago only comes from the older XML, whose attributes AutoarrendadoraV32
 * renames to these before binding.
 */
@XmlRootElement(name = "Comprobante")
@XmlAccessorType(XmlAccessType.FIELD)
public class Comprobante {

    /**
     * Under the package's QUALIFIED form, this child binds only when it is in the cfd/3 namespace,
     * which the V2 filter supplies for older files.
     */
    @XmlElement(name = "Emisor")
    private Contribuyente emisor;
    @XmlElement(name = "Receptor")
    private Contribuyente receptor;
    @XmlAttribute(name = "Version")
    private String version;
    @XmlAttribute(name = "Serie")
    private String serie;
    @XmlAttribute(name = "Folio")
    private String folio;
    @XmlAttribute(name = "Fecha")
    private String fecha;
    /**
     * Amounts are kept as text; AutoarrendadoraV3.importe turns, for example, "1234.5" into
     * "1234.50", and null into "".
     */
    @XmlAttribute(name = "SubTotal")
    private String subTotal;
    @XmlAttribute(name = "Descuento")
    private String descuento;
    @XmlAttribute(name = "Total")
    private String total;
    @XmlAttribute(name = "Moneda")
    private String moneda;
    /**
     * Read only by the base formaPago; AutoarrendadoraV32 ignores it and uses metodoDePago.
     */
    @XmlAttribute(name = "FormaPago")
    private String formaPago;
    /**
     * Read only by AutoarrendadoraV32's overrides.
     */
    @XmlAttribute(name = "MetodoDePago")
    private String metodoDePago;

    public Contribuyente getEmisor() {
        return emisor;
    }

    public Contribuyente getReceptor() {
        return receptor;
    }

    public String getVersion() {
        return version;
    }

    public String getSerie() {
        return serie;
    }

    public String getFolio() {
        return folio;
    }

    public String getFecha() {
        return fecha;
    }

    public String getSubTotal() {
        return subTotal;
    }

    public String getDescuento() {
        return descuento;
    }

    public String getTotal() {
        return total;
    }

    public String getMoneda() {
        return moneda;
    }

    public String getFormaPago() {
        return formaPago;
    }

    public String getMetodoDePago() {
        return metodoDePago;
    }

    /**
     * The Emisor or the Receptor.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Contribuyente {

        /**
         * AutoarrendadoraV3.rfc upper-cases this value and outputs "" when it fails validation.
         */
        @XmlAttribute(name = "Rfc")
        private String rfc;
        @XmlAttribute(name = "Nombre")
        private String nombre;

        public String getRfc() {
            return rfc;
        }

        public String getNombre() {
            return nombre;
        }
    }
}
