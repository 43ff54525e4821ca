package com.c2k.contextos;

import com.c2k.wsdls.ComunicaDocsDigs;

/**
 * Singleton con los clientes de los servicios web que se crean una sola vez al iniciar (modo turbo).
 */
public class AllWebServices {
	private static AllWebServices unicaInstancia = null;
	private ComunicaDocsDigs cdd = null;

	private AllWebServices() {
		cdd = new ComunicaDocsDigs();
	}

	public static synchronized AllWebServices getUnicaInstancia() {
		if (unicaInstancia == null) {
			unicaInstancia = new AllWebServices();
		}
		return unicaInstancia;
	}

	/**
	 * Una copia del cliente de Documentos Digitales por tarea: cada una le pone su ip y puerto.
	 */
	public ComunicaDocsDigs getCdd() {
		return cdd.copiarDatos();
	}
}
