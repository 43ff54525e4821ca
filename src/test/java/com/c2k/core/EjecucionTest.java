/*
 * Runs Ejecucion.main with different argument lists, in this process or in a child JVM, and checks
 * what it prints. The cases covered are the direct interface mode, a missing interface file, the
 * version request, the socket server and client pair, and the proxy test. In-process runs capture
 * System.out through ejecuta. The server test needs the fixed port 4000 and stops the server in
 * finally.
 */
package com.c2k.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.c2k.contextos.DatosSingleton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.actualiza.ServidorActualiza;

/** The command-line modes of Ejecucion that run in this process. */
class EjecucionTest {

	@TempDir
	Path tmp;

	/** What main prints on standard output with these arguments. */
	static String ejecuta(String... args) {
		// System.out is restored in finally so that a throwing main does not leave the output
		// captured.
		PrintStream antes = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true, StandardCharsets.UTF_8));
		try {
			Ejecucion.main(args);
		} finally {
			System.setOut(antes);
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	/** An interface file that Tareas answers without keys or servers. */
	static String interfaz(Path dir, String nombre) throws IOException {
		Path p = dir.resolve(nombre);
		Files.writeString(p, "<INTERFAZ tarea=\"generar\"/>");
		return p.toString();
	}

	/** Ejecucion in a child JVM, with these system properties ("-Dkey=value") and arguments. */
	static ProcessBuilder hijo(List<String> propiedades, String... args) {
		// Starts the same java binary with this test's class path; the -D options come before the
		// class name so that they become system properties of the child rather than arguments.
		List<String> comando = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path")));
		comando.addAll(propiedades);
		comando.add("com.c2k.core.Ejecucion");
		comando.addAll(List.of(args));
		// Error output is merged so that one read of the input stream gets all of it.
		return new ProcessBuilder(comando).redirectErrorStream(true);
	}

	static int puertoLibre() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@AfterEach
	void limpia() {
		// Clears any 'puerto' system property so that it does not reach the next test.
		System.clearProperty("puerto");
	}

	@Test
	void modo5ImprimeLaRespuestaDeTareas() throws Exception {
		String s = ejecuta(interfaz(tmp, "i.xml"), "5");
		assertTrue(s.contains("<RESPUESTA>"), s);
		// Mode 5 answers directly, without the dispatcher's error.
		assertFalse(s.contains("Despachador de Tareas"), s);
	}

	@Test
	void unArgumentoConInterfazFaltanteImprimeElErrorDelDespachador() {
		String s = ejecuta(tmp.resolve("no-existe.xml").toString());
		// A single argument naming a missing file produces the dispatcher's error with number 0,
		// and the message names the file.
		assertTrue(s.contains("<ERROR proceso=\"Despachador de Tareas\" numero=\"0\""), s);
		assertTrue(s.contains("no-existe.xml"), s);
	}

	@Test
	void versionJarImprimeVersionNumeroDeControlYFecha() {
		DatosSingleton d = DatosSingleton.getUnicaInstancia();
		assertEquals(d.getVersionC2KTareas() + "|" + d.getNumeroControl() + "|" + d.getFechaC2KTareas(),
				ejecuta("nada", "versionJAR").trim());
	}

	@Test
	void modo1ServidorYModo3Cliente() throws Exception {
		// Probes port 4000: a free port is released at once, and a busy one aborts the test
		// through assumeTrue instead of failing it.
		try (ServerSocket prueba = new ServerSocket(4000)) {
			// the old server and its client use the fixed port 4000
		} catch (IOException ocupado) {
			assumeTrue(false, "port 4000 in use");
		}
		// Mode 1 starts the server and returns, leaving it listening for the calls below.
		ejecuta("x", "1");
		try {
			String s = ejecuta(interfaz(tmp, "i.xml"), "3");
			assertTrue(s.contains("<RESPUESTA>") && !s.contains("proceso=\"Servidor Socket\""), s);
			// A missing interface sent through the client comes back as error 1060.
			assertTrue(ejecuta(tmp.resolve("no-existe.xml").toString(), "3").contains("numero=\"1060\""));
			assertEquals("ok", new ClienteSocket().ejecuta("ping", 4000));
		} finally {
			// 'cerrar' stops the server even when an assertion failed, so port 4000 is free again.
			assertEquals("1|", new ClienteSocket().ejecuta("cerrar", 4000));
		}
	}

	@Test
	void modo4PruebaLaConexionAtravesDelProxy() throws Exception {
		// the stand-in answers as the proxy too: the host of the address does not exist
		ServidorActualiza servicio = new ServidorActualiza(0, "1.0");
		try {
			// The host in the address ends in .invalid and cannot resolve, so a 200 can only come
			// from the service on servicio's port acting as the proxy.
			Process p = hijo(List.of("-Dusarproxy=true", "-Dipproxy=127.0.0.1", "-Dpuertoproxy=" + servicio.getPuerto(),
					"-Durlpruebaproxy=http://servicio.invalid/prueba?numeroControl=1"), "x", "4").start();
			String s = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(s.contains("-> 200"), s);
		} finally {
			// Stopped in finally, so its port is released even when the child run fails.
			servicio.detener();
		}
	}
}
