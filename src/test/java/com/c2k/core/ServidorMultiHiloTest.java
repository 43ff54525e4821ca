package com.c2k.core;

import static com.c2k.core.EjecucionTest.ejecuta;
import static com.c2k.core.EjecucionTest.hijo;
import static com.c2k.core.EjecucionTest.interfaz;
import static com.c2k.core.EjecucionTest.puertoLibre;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The multi-thread server (modes 6 and 10) runs in a child JVM, since it ends with System.exit;
 * its client (mode 8) runs here.
 */
class ServidorMultiHiloTest {

	@TempDir
	Path tmp;

	private Process servidor;

	/** Starts "Ejecucion x <modo>" on the given port and waits until it answers ping. */
	private Process inicia(String modo, int puerto) throws Exception {
		Process p = hijo(List.of("-Dpuerto=" + puerto), "x", modo).redirectOutput(Redirect.DISCARD).start();
		for (int i = 0; i < 60 && p.isAlive() && !"ok".equals(new ClienteSocket().ejecuta("ping", puerto)); i++) {
			Thread.sleep(500);
		}
		return p;
	}

	@AfterEach
	void detiene() {
		System.clearProperty("puerto");
		if (servidor != null) {
			servidor.destroyForcibly();
		}
	}

	@Test
	void modos6y8AtiendenInterfacesYCierranCuandoCierraElUltimoSistema() throws Exception {
		int puerto = puertoLibre();
		servidor = inicia("6", puerto);
		System.setProperty("puerto", String.valueOf(puerto));
		for (String nombre : new String[] { "a", "b" }) {
			Path respuesta = tmp.resolve(nombre + "-respuesta.xml");
			String s = ejecuta(interfaz(tmp, nombre + ".xml"), "8", respuesta.toString());
			assertTrue(s.startsWith("RESPUESTA >>> 1|"), s);
			assertTrue(s.contains("<RESPUESTA>") && !s.contains("Servidor Socket"), s);
			assertTrue(Files.readString(respuesta).contains("<RESPUESTA>"));
		}
		// the response file is written only inside the interface's folder
		Path fuera = Files.createDirectories(tmp.resolve("otra")).resolve("r.xml");
		String s = ejecuta(interfaz(Files.createDirectories(tmp.resolve("interfaces")), "c.xml"), "8", fuera.toString());
		assertTrue(s.contains("numero=\"1039\"") && !Files.exists(fuera), s);
		// a second system starts: it finds the port taken, adds itself to the count and leaves
		assertTrue(inicia("6", puerto).waitFor(30, TimeUnit.SECONDS));
		ejecuta("cerrar", "8");
		assertFalse(servidor.waitFor(2, TimeUnit.SECONDS), "one system still open");
		ejecuta("cerrar", "8");
		assertTrue(servidor.waitFor(20, TimeUnit.SECONDS));
	}

	@Test
	void modo10SoloTerminaConCerrar2() throws Exception {
		int puerto = puertoLibre();
		servidor = inicia("10", puerto);
		assertEquals("1|", new ClienteSocket().ejecuta("cerrar", puerto));
		assertFalse(servidor.waitFor(2, TimeUnit.SECONDS));
		assertEquals("ok", new ClienteSocket().ejecuta("ping", puerto));
		assertEquals("1|", new ClienteSocket().ejecuta("cerrar2", puerto));
		assertTrue(servidor.waitFor(20, TimeUnit.SECONDS));
	}

	@Test
	void elPuertoDeTrabajoSeEntregaYSeDevuelveAunConInterfazFaltante() throws Exception {
		ManagerConexion manager = ManagerConexion.getSingletonObject();
		try (ServerSocket ocupado = new ServerSocket(0)) {
			int base = ocupado.getLocalPort() - 1;
			int primero = manager.setGetPuertoLibre(0, base);
			assertNotEquals(ocupado.getLocalPort(), primero);
			assertNotEquals(primero, manager.setGetPuertoLibre(0, base));

			new Peticion(primero, false).start();
			String s = new ClienteSocket().ejecuta(tmp.resolve("no-existe.xml") + "|" + tmp.resolve("r.xml"), primero);
			assertTrue(s.contains("proceso=\"Servidor Socket\" numero=\"1060\""), s);
			// the worker gives its port back in its finally, just after the reply
			assertEquals(primero, devuelto(manager, base, primero));
			// also when the client closes without sending a line
			new Peticion(primero, false).start();
			for (int i = 0; i < 50; i++) {
				try (Socket cliente = new Socket("localhost", primero)) {
					break;
				} catch (IOException aunNoEscucha) {
					Thread.sleep(100);
				}
			}
			assertEquals(primero, devuelto(manager, base, primero));
		}
	}

	/** Waits until the manager hands out this port again, that is until its worker gave it back. */
	private static int devuelto(ManagerConexion manager, int base, int puerto) throws InterruptedException {
		int otra = 0;
		for (int i = 0; i < 50 && (otra = manager.setGetPuertoLibre(0, base)) != puerto; i++) {
			manager.setGetPuertoLibre(otra, 0);
			Thread.sleep(100);
		}
		return otra;
	}

	@Test
	void sinPeticionElTrabajadorCierraAlMinutoAunSiLaHoraPasaDe23a0() throws Exception {
		Calendar ahora = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		assumeTrue(ahora.get(Calendar.HOUR_OF_DAY) * 60 + ahora.get(Calendar.MINUTE) < 22 * 60 + 59, "the clock reaches 23:00 GMT");
		Peticion hilo = new Peticion(puertoLibre(), false);
		hilo.start();
		Thread.sleep(1000);
		// as if it had started listening at 23:58 GMT: the hour is now another one
		hilo.setHora(23);
		hilo.setMin(58);
		hilo.postConstructor();
		hilo.join(45000);
		assertFalse(hilo.isAlive(), "the idle worker is still listening");
	}
}
