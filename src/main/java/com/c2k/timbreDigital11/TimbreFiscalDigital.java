package com.c2k.timbreDigital11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Timbre Fiscal Digital 1.1 del SAT; solo los atributos que se leen (UUID y FechaTimbrado), los
 * demas se ignoran al leerlo.
 */
@XmlRootElement(name = "TimbreFiscalDigital", namespace = "http://www.sat.gob.mx/TimbreFiscalDigital")
@XmlAccessorType(XmlAccessType.FIELD)
public class TimbreFiscalDigital {

	@XmlAttribute(name = "UUID")
	private String uuid;
	@XmlAttribute(name = "FechaTimbrado")
	@XmlSchemaType(name = "dateTime")
	private XMLGregorianCalendar fechaTimbrado;

	public String getUUID() {
		return uuid;
	}

	public XMLGregorianCalendar getFechaTimbrado() {
		return fechaTimbrado;
	}
}
