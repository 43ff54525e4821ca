/*
 * Exercises the Swing windows by starting the program in this JVM through EjecucionTest.ejecuta.
 * The test then polls Window.getWindows until a showing frame or dialog with the expected title
 * appears, and drives its buttons and fields on the event thread. espera is the shared polling
 * loop, ventana finds a window by class and title, and busca walks a component tree depth-first.
 * Tests are skipped without a display. Each one puts back what it touched: it disposes the
 * windows, clears the puerto and urlactualiza.control2000 properties, and restores or deletes
 * ini.properties, .servicio_C2kTareas and C2kTareas.jar in the working directory.
 */
package com.c2k.core;

import static com.c2k.core.EjecucionTest.ejecuta;
import static com.c2k.core.EjecucionTest.puertoLibre;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrerel.C2KProperties;

import stubs.actualiza.ServidorActualiza;

/** The windows (no arguments or mode 9, and mode 11); they need a display (Xvfb in .ci/run). */
class VentanasTest {

	@TempDir
	Path tmp;

	@BeforeEach
	void pantalla() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
	}

	@AfterEach
	void cierra() {
		// Windows stay registered after a test ends. Disposing them all keeps ventana from
		// matching a leftover window in the next test.
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
		System.clearProperty("puerto");
		System.clearProperty("urlactualiza.control2000");
	}

	/**
	 * Polls up to 600 times, 100 ms apart, for about a minute in total. A result counts when it is
	 * neither null nor Boolean.FALSE, so the callable may return either a boolean condition or the
	 * object it found.
	 */
	private static <T> T espera(Callable<T> condicion) throws Exception {
		for (int i = 0; i < 600; i++) {
			T t = condicion.call();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	private static Window ventana(Class<?> tipo, String titulo) throws Exception {
		return espera(() -> {
			for (Window w : Window.getWindows()) {
				// tipo must be JFrame.class or JDialog.class, because the title is read through a
				// cast chosen by that test.
				if (tipo.isInstance(w) && w.isShowing() && titulo.equals(tipo == JFrame.class ? ((JFrame) w).getTitle() : ((JDialog) w).getTitle())) {
					return w;
				}
			}
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T busca(Container c, Class<T> tipo, String texto) {
		for (Component h : c.getComponents()) {
			// Pre-order, depth-first search, and the first match wins. A null texto takes the
			// first component of the type, for example the panel's first JTextField. Otherwise the
			// component must be an AbstractButton whose text is exactly texto.
			if (tipo.isInstance(h) && (texto == null || h instanceof AbstractButton && texto.equals(((AbstractButton) h).getText()))) {
				return (T) h;
			}
			T t = h instanceof Container ? busca((Container) h, tipo, texto) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	@Test
	void detallesActualizaElComponenteDesdeElServicio() throws Exception {
		// The test writes and then deletes C2kTareas.jar in the working directory, so it is
		// skipped when one is already there.
		assumeFalse(new File("C2kTareas.jar").exists(), "a C2kTareas.jar sits in the working directory");
		Path nuevo = tmp.resolve("C2kTareas.jar");
		Files.writeString(nuevo, "version nueva");
		// Port 0 lets the service pick a free port, which getPuerto then reports. The service
		// offers version 9.9.9 with the new file.
		ServidorActualiza servicio = new ServidorActualiza(0, "9.9.9", nuevo.toFile());
		try {
			System.setProperty("urlactualiza.control2000", "http://127.0.0.1:" + servicio.getPuerto() + "/actualiza");
			System.setProperty("puerto", String.valueOf(puertoLibre()));
			ejecuta();
			Window detalles = ventana(JFrame.class, "Detalles");
			// invokeLater leaves the test thread free to poll for the dialog that the click
			// raises.
			SwingUtilities.invokeLater(busca(detalles, AbstractButton.class, "Actualizar Componente")::doClick);
			// no server answers ping (after the client's retries), so the update runs and reports
			ventana(JDialog.class, "Aviso desde el Servidor de Control 2000").dispose();
			// After the update, the working-directory jar holds the served content.
			assertEquals("version nueva", Files.readString(Paths.get("C2kTareas.jar")));
			// The temporary zip and unzip folder must both be gone once the update finishes.
			espera(() -> !new File("C2kTareasunzip").exists() && !new File("C2kTareas.zip").exists());
		} finally {
			servicio.detener();
			Files.deleteIfExists(Paths.get("C2kTareas.jar"));
		}
	}

	@Test
	void detallesNoDaPorInstaladaUnaActualizacionQueNoSeCopio() throws Exception {
		assumeFalse(new File("C2kTareas.jar").exists(), "a C2kTareas.jar sits in the working directory");
		Path nuevo = tmp.resolve("C2kTareas.jar");
		Files.writeString(nuevo, "version nueva");
		ServidorActualiza servicio = new ServidorActualiza(0, "9.9.9", nuevo.toFile());
		// a folder with files where the jar goes, so copying the update fails
		Path estorbo = Files.createDirectory(Paths.get("C2kTareas.jar"));
		Files.writeString(estorbo.resolve("otro.txt"), "x");
		try {
			System.setProperty("urlactualiza.control2000", "http://127.0.0.1:" + servicio.getPuerto() + "/actualiza");
			System.setProperty("puerto", String.valueOf(puertoLibre()));
			ejecuta();
			Window detalles = ventana(JFrame.class, "Detalles");
			SwingUtilities.invokeLater(busca(detalles, AbstractButton.class, "Actualizar Componente")::doClick);
			// The first showing dialog is taken whatever its title, so the title can be asserted
			// afterwards.
			JDialog aviso = espera(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						return (JDialog) w;
					}
				}
				return null;
			});
			aviso.dispose();
			// The dialog must be the generic message, not the success notice that the first test
			// waits for.
			assertEquals("Mensaje:", aviso.getTitle());
			espera(() -> !new File("C2kTareasunzip").exists() && !new File("C2kTareas.zip").exists());
		} finally {
			servicio.detener();
			// The inner file goes first, because deleteIfExists fails on a directory that is not
			// empty.
			Files.deleteIfExists(estorbo.resolve("otro.txt"));
			Files.deleteIfExists(estorbo);
		}
	}

	@Test
	void panelDelServicioCambiaElTipoDeInicioYElPuerto() throws Exception {
		enPanel((panel, servicio) -> {
			SwingUtilities.invokeAndWait(() -> {
				// Uses the panel's first combo box and first text field in component order.
				busca(panel, JComboBox.class, null).setSelectedItem("Automatico");
				busca(panel, JTextField.class, null).setText("4321");
				busca(panel, AbstractButton.class, "Guardar").doClick();
			});
			assertTrue(Files.readString(servicio).contains("inicio=AUTO"));
			// The new port must be persisted, as C2KProperties reads it back.
			assertEquals(4321, new C2KProperties().getPuerto());
		});
	}

	@Test
	void panelDelServicioAplicaCadaCambioDeCuenta() throws Exception {
		enPanel((panel, servicio) -> {
			JPasswordField password = busca(panel, JPasswordField.class, null);
			// the account field comes before the label of the password; same panel, two saves
			for (String cuenta : new String[] { "svc", "" }) {
				SwingUtilities.invokeAndWait(() -> {
					// The label between the two fields is why the account field sits two z-order
					// positions before the password field.
					Container datos = password.getParent();
					((JTextField) datos.getComponent(datos.getComponentZOrder(password) - 2)).setText(cuenta);
					busca(panel, AbstractButton.class, "Guardar").doClick();
				});
				// An empty account must be saved as LocalSystem.
				assertTrue(Files.readString(servicio).contains(cuenta.isEmpty() ? "cuenta=LocalSystem" : "svc"));
			}
		});
	}

	/**
	 * Unlike a standard functional interface, this lets the steps throw checked exceptions.
	 */
	interface Pasos {
		void en(Window panel, Path servicio) throws Exception;
	}

	/** Opens the service panel (x 11) with the sc stand-in, runs the steps, then restores ini.properties and the service's state. */
	private void enPanel(Pasos pasos) throws Exception {
		// The sc command on PATH must come from stubs/bin, otherwise the panel would act on the
		// real service manager.
		assumeTrue(System.getenv("PATH").contains("stubs/bin"), "the sc stand-in is not on PATH");
		Path ini = Paths.get("ini.properties");
		// The bytes are saved before the panel runs, so finally restores ini.properties exactly
		// after Guardar rewrites it.
		byte[] original = Files.readAllBytes(ini);
		Path servicio = Paths.get(".servicio_C2kTareas");
		// Removed beforehand, so the assertions read only what this test's saves wrote.
		Files.deleteIfExists(servicio);
		try {
			ejecuta("x", "11");
			pasos.en(ventana(JFrame.class, "Panel del servicio C2kTareas"), servicio);
		} finally {
			Files.write(ini, original);
			Files.deleteIfExists(servicio);
		}
	}
}
