/*
 * Runs a socket server on loopback port 4000 in its own thread, handling one connection at a time,
 * each carrying one request line and getting one reply. Requests other than ping and cerrar name
 * an interface file that one shared Tareas instance processes without turbo or progress bar; the
 * RESPUESTA XML is returned and, when a response file is given, also written there.
 */
package com.c2k.core;

import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.c2k.serilizacion.SerializacionXmlTareas;
import com.c2k.utils.log.Bitacora;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The old single-thread socket server on loopback port 4000 (its client is mode 3): one request line
 * per connection; "ping" is answered "ok", "cerrar" stops it, and "<interface path>[|<response file>]"
 * is answered with the processed RESPUESTA.
 */
public class ServidorSocket extends Thread {

	private final ServerSocket servidor;
	private final boolean imprimirTraza;
	private final Tareas core;

	public ServidorSocket(boolean imprimirTraza) throws IOException {
		this.imprimirTraza = imprimirTraza;
		this.core = new Tareas(imprimirTraza);
		// Only local clients can connect; the constructor throws IOException if the port is
		// already in use.
		servidor = new ServerSocket(4000, 50, InetAddress.getLoopbackAddress());
	}

	@Override
	public void run() {
		boolean bandera = true;
		while (bandera) {
			try (Socket socketServicio = servidor.accept();
					BufferedReader br = new BufferedReader(new InputStreamReader(socketServicio.getInputStream(), StandardCharsets.UTF_8));
					PrintWriter pw = new PrintWriter(new OutputStreamWriter(socketServicio.getOutputStream(), StandardCharsets.UTF_8), true)) {
				// String.valueOf turns a client that closes without sending into "null", which
				// normally ends as error 1060 for a missing file.
				String solicitud = String.valueOf(br.readLine()).trim();
				if (imprimirTraza) {
					System.out.println("Puerto 4000->Procesando->" + solicitud);
				}
				Bitacora.getUnicaInstancia().escribeLog("Puerto 4000->Procesando->" + solicitud);
				if (solicitud.equals("ping")) {
					pw.println("ok");
				} else if (solicitud.equals("cerrar")) {
					// Answers "1|" and leaves the loop once this connection closes; the listening
					// socket is then closed.
					bandera = false;
					pw.println("1|");
				} else {
					pw.println(procesa(solicitud));
				}
			} catch (IOException e) {
				// An I/O error on one connection is logged and the loop keeps accepting.
				Bitacora.getUnicaInstancia().escribeError("Servidor Socket: " + e);
			}
		}
		try {
			servidor.close();
		} catch (IOException e) {
			Bitacora.getUnicaInstancia().escribeError("Servidor Socket: " + e);
		}
	}

	private String procesa(String solicitud) {
		// Example: "/in/int.xml|/out/resp.xml" splits into the interface path and the response
		// file; parts after a second bar are ignored.
		String[] separado = solicitud.split("\\|");
		try {
			if (!new File(separado[0]).exists()) {
				throw new ExceptionPocoEsperada(1060, separado[0], new Exception("No se encontro el archivo con ruta: " + separado[0]));
			}
			if (separado.length > 1) {
				Peticion.respuestaEnCarpetaDeInterfaz(separado[0], separado[1]);
			}
			String respuesta = core.procesaTarea(new SerializacionXmlTareas().obtenerINTERFAZ(separado[0]), false, false);
			if (separado.length > 1) {
				Files.write(Paths.get(separado[1]), respuesta.getBytes(StandardCharsets.UTF_8));
			}
			return respuesta;
		} catch (Exception x) {
			// The error number comes from ExceptionPocoEsperada, else 0; its cause's message is
			// preferred, so error 1060 shows the missing path text.
			int clv = x instanceof ExceptionPocoEsperada ? ((ExceptionPocoEsperada) x).getClvError() : 0;
			Throwable detalle = x instanceof ExceptionPocoEsperada && x.getCause() != null ? x.getCause() : x;
			return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
					+ "<RESPUESTA>\n"
					+ "    <GENERAL>\n"
					+ "        <ERROR proceso=\"Servidor Socket\" numero=\"" + clv + "\" ayuda=\"\">" + detalle.getMessage() + "</ERROR>\n"
					+ "    </GENERAL>\n"
					+ "</RESPUESTA>\n";
		}
	}
}
