package com.c2k.contextos;

import com.c2k.wsdls.TimbradoC2K;

/**
 * Singleton con los clientes de los servicios web que se crean una sola vez al iniciar (modo turbo).
 */
public class AllWebServices {
	private static AllWebServices unicaInstancia = null;
	private TimbradoC2K tim = null;

	private AllWebServices() {
		tim = new TimbradoC2K();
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
}
