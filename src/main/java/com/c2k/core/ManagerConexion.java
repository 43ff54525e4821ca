package com.c2k.core;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the worker ports of the socket server (one per request) and takes them back when the
 * worker ends.
 */
public class ManagerConexion {

	private static ManagerConexion unicaInstancia = null;

	private final Set<Integer> entregados = new HashSet<>();

	private ManagerConexion() {
	}

	public static synchronized ManagerConexion getSingletonObject() {
		if (unicaInstancia == null) {
			unicaInstancia = new ManagerConexion();
		}
		return unicaInstancia;
	}

	/**
	 * With liberar 0, returns the first port above base that is neither handed out nor in use, and
	 * keeps it as handed out; otherwise takes the port liberar back and returns it.
	 */
	public synchronized int setGetPuertoLibre(int liberar, int base) {
		if (liberar != 0) {
			entregados.remove(liberar);
			return liberar;
		}
		for (int puerto = base + 1; puerto <= 65535; puerto++) {
			if (!entregados.contains(puerto) && libre(puerto)) {
				entregados.add(puerto);
				return puerto;
			}
		}
		return 0;
	}

	private boolean libre(int puerto) {
		try (ServerSocket prueba = new ServerSocket(puerto)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
