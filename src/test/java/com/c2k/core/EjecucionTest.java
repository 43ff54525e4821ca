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

	static int puertoLibre() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@AfterEach
	void limpia() {
		System.clearProperty("puerto");
		System.clearProperty("urlpruebaproxy");
	}

	@Test
	void modo5ImprimeLaRespuestaDeTareas() throws Exception {
		String s = ejecuta(interfaz(tmp, "i.xml"), "5");
		assertTrue(s.contains("<RESPUESTA>"), s);
		assertFalse(s.contains("Despachador de Tareas"), s);
	}

	@Test
	void unArgumentoConInterfazFaltanteImprimeElErrorDelDespachador() {
		String s = ejecuta(tmp.resolve("no-existe.xml").toString());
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
		try (ServerSocket prueba = new ServerSocket(4000)) {
			// the old server and its client use the fixed port 4000
		} catch (IOException ocupado) {
			assumeTrue(false, "port 4000 in use");
		}
		ejecuta("x", "1");
		try {
			String s = ejecuta(interfaz(tmp, "i.xml"), "3");
			assertTrue(s.contains("<RESPUESTA>") && !s.contains("proceso=\"Servidor Socket\""), s);
			assertTrue(ejecuta(tmp.resolve("no-existe.xml").toString(), "3").contains("numero=\"1060\""));
			assertEquals("ok", new ClienteSocket().ejecuta("ping", 4000));
		} finally {
			assertEquals("1|", new ClienteSocket().ejecuta("cerrar", 4000));
		}
	}

	@Test
	void modo4PruebaLaConexionConfigurada() throws Exception {
		ServidorActualiza servicio = new ServidorActualiza(0, "1.0");
		try {
			System.setProperty("urlpruebaproxy", "http://127.0.0.1:" + servicio.getPuerto() + "/prueba?numeroControl=1");
			String s = ejecuta("x", "4");
			assertTrue(s.contains("-> 200"), s);
		} finally {
			servicio.detener();
		}
	}
}
