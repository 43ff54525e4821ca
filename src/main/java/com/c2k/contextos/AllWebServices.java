package com.c2k.contextos;

import com.c2k.wsdls.ComunicaDocsDigs;
import com.c2k.wsdls.TimbradoC2K;

/**
 * Singleton con los clientes de los servicios web que se crean una sola vez al iniciar (modo turbo).
 */
public class AllWebServices {
	private static AllWebServices unicaInstancia = null;
	private TimbradoC2K tim = null;
	private ComunicaDocsDigs cdd = null;

	private AllWebServices() {
		tim = new TimbradoC2K();
		cdd = new ComunicaDocsDigs();
	}

	public static synchronized AllWebServices getUnicaInstancia() {
		if (unicaInstancia == null) {
			unicaInstancia = new AllWebServices();
		}
		return unicaInstancia;
	}

	public TimbradoC2K getTim() {
		return tim;
	}

	/**
	 * Una copia del cliente de Documentos Digitales por tarea: cada una le pone su ip y puerto.
	 */
	public ComunicaDocsDigs getCdd() {
		return cdd.copiarDatos();
	}
}
