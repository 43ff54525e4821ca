package com.c2k.respuestaTimbre;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Respuesta del servicio de timbrado: un Error (numero y mensaje) o el timbre en Base64.
 */
@XmlRootElement(name = "RespuestaTimbrarCfdi")
@XmlAccessorType(XmlAccessType.FIELD)
public class RespuestaTimbrarCfdi {

	@XmlElement(name = "Error")
	private Error error;
	@XmlElement(name = "TimbreB64")
	private String timbreB64;

	/**
	 * null cuando el timbrado fue correcto.
	 */
	public Error getError() {
		return error;
	}

	public String getTimbreB64() {
		return timbreB64;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Error {
		@XmlAttribute(name = "numero")
		private int numero;
		@XmlAttribute(name = "mensaje")
		private String mensaje;

		public int getNumero() {
			return numero;
		}

		public String getMensaje() {
			return mensaje;
		}
	}
}
