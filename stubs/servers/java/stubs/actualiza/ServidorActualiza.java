/*
 * Stand-in for the update web service of C2kTareas, which can't be had here. It serves, for any
 * control number (?numeroControl=...), the newest version (GET <any path>, plain text) and the
 * package C2kTareas.zip (GET <path ending in C2kTareas.zip>), a zip it builds from the files it
 * was started with. A request without a control number gets 400.
 * Run: ServidorActualiza <port> <version> <file>...
 */
package stubs.actualiza;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ServidorActualiza {

	private final HttpServer servidor;

	public ServidorActualiza(int puerto, String version, File... archivos) throws IOException {
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.createContext("/", intercambio -> {
			String consulta = intercambio.getRequestURI().getQuery();
			byte[] cuerpo;
			int codigo = 200;
			if (consulta == null || !consulta.startsWith("numeroControl=")) {
				codigo = 400;
				cuerpo = "falta numeroControl".getBytes(StandardCharsets.UTF_8);
			} else if (intercambio.getRequestURI().getPath().endsWith("C2kTareas.zip")) {
				cuerpo = zip(archivos);
			} else {
				cuerpo = version.getBytes(StandardCharsets.UTF_8);
			}
			intercambio.sendResponseHeaders(codigo, cuerpo.length);
			try (OutputStream salida = intercambio.getResponseBody()) {
				salida.write(cuerpo);
			}
		});
		servidor.start();
	}

	public int getPuerto() {
		return servidor.getAddress().getPort();
	}

	public void detener() {
		servidor.stop(0);
	}

	private static byte[] zip(File[] archivos) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File archivo : archivos) {
				zip.putNextEntry(new ZipEntry(archivo.getName()));
				zip.write(Files.readAllBytes(archivo.toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		File[] archivos = new File[args.length - 2];
		for (int i = 2; i < args.length; i++) {
			archivos[i - 2] = new File(args[i]);
		}
		ServidorActualiza s = new ServidorActualiza(Integer.parseInt(args[0]), args[1], archivos);
		System.out.println("Servicio de actualizacion en 127.0.0.1:" + s.getPuerto());
	}
}
