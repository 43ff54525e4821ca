/*
 * Holds one processed document's result fields. JAXB writes them as the child elements uuid,
 * nombreFinal, fechaTimbrado, cadenaCFDI and cadenaPAC, in that fixed order.
 */
package com.c2k.interfaz.respuesta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Datos de un documento procesado.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"uuid", "nombreFinal", "fechaTimbrado", "cadenaCFDI", "cadenaPAC"})
public class DATOS {

    private String uuid;
    private String nombreFinal;
    private String fechaTimbrado;
    private String cadenaCFDI;
    private String cadenaPAC;

    // JAXB needs this no-argument constructor to build the object when reading a response.
    public DATOS() {
    }

    // Leaves uuid, fechaTimbrado and cadenaPAC null, and JAXB omits null fields, so the written
    // element holds only nombreFinal and cadenaCFDI.
    public DATOS(String nombreFinal, String cadenaCFDI) {
        this.nombreFinal = nombreFinal;
        this.cadenaCFDI = cadenaCFDI;
    }

    // Fills all five fields; any argument passed as null is likewise left out of the XML.
    public DATOS(String uuid, String nombreFinal, String fechaTimbrado, String cadenaCFDI, String cadenaPAC) {
        this.uuid = uuid;
        this.nombreFinal = nombreFinal;
        this.fechaTimbrado = fechaTimbrado;
        this.cadenaCFDI = cadenaCFDI;
        this.cadenaPAC = cadenaPAC;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getNombreFinal() {
        return nombreFinal;
    }

    public void setNombreFinal(String nombreFinal) {
        this.nombreFinal = nombreFinal;
    }

    public String getFechaTimbrado() {
        return fechaTimbrado;
    }

    public void setFechaTimbrado(String fechaTimbrado) {
        this.fechaTimbrado = fechaTimbrado;
    }

    public String getCadenaCFDI() {
        return cadenaCFDI;
    }

    public void setCadenaCFDI(String cadenaCFDI) {
        this.cadenaCFDI = cadenaCFDI;
    }

    public String getCadenaPAC() {
        return cadenaPAC;
    }

    public void setCadenaPAC(String cadenaPAC) {
        this.cadenaPAC = cadenaPAC;
    }
}
