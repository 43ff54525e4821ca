/*
 * Swing window that shows the service and jar versions, the service's status and start type, and
 * the ini.properties settings, all read through getters inherited from ServiceControlS. It lets
 * the user run the service actions or save the settings. The constructor loads the configuration,
 * then fills each control from the inherited getters. Each button runs its action and then
 * refreshes the status label. Saving merges the form into the current properties, encrypts the
 * account and password, writes them and reloads the configuration.
 */
package com.c2k.gui;

import com.c2k.encripta.ChuyCifrado;
import com.talrerel.C2KProperties;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Panel of the C2kTareas Windows service (mode 11): shows the versions of the service and of the
 * jar, the service's status and start type and the ini.properties settings; its buttons start, stop,
 * pause, resume and restart the service and save the settings.
 */
public class ServiceControl extends ServiceControlS {

	/**
	 * The order matters because getTipoinicio is used directly as the combo index: 0 is
	 * Deshabilitado, 1 Automatico and 2 Manual. Saving stores the selected text, for example
	 * "Manual", not the index.
	 */
	private static final String[] INICIOS = { "Deshabilitado", "Automatico", "Manual" };

	private JFrame frame;
	private final JLabel estado = new JLabel();
	private final JComboBox<String> tipoInicio = new JComboBox<>(INICIOS);
	private final JTextField puerto = new JTextField();
	private final JCheckBox usarlog = new JCheckBox("Usar bitacora");
	private final JCheckBox identar = new JCheckBox("Identar XML");
	private final JCheckBox remplazar = new JCheckBox("Remplazar interfaz");
	private final JTextField cuenta = new JTextField();
	private final JPasswordField password = new JPasswordField();
	private final JLabel mensaje = new JLabel(" ");

	public static void main(String[] args) {
		// Builds and shows the window on the Swing event thread; construction errors are only
		// printed.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					ServiceControl window = new ServiceControl();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public ServiceControl() {
		cargarConfiguracion();
		frame = new JFrame("Panel del servicio C2kTareas");
		frame.setIconImage(Toolkit.getDefaultToolkit().getImage(ServiceControl.class.getResource("/com/c2k/imagenes/CT_2017.png")));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Two-column grid in which each label is followed by its control. usarlog and identar
		// share one row, and the empty JLabel fills remplazar's row.
		JPanel datos = new JPanel(new GridLayout(0, 2, 8, 4));
		datos.setBorder(new EmptyBorder(8, 8, 8, 8));
		datos.add(new JLabel("Servicio:"));
		datos.add(new JLabel(getVerservice() + "  NC: " + getNcservice() + "  " + getFechaservice()));
		datos.add(new JLabel("C2kTareas.jar:"));
		datos.add(new JLabel(getVerjar() + "  NC: " + getNcjar() + "  " + getFechajar()));
		datos.add(new JLabel("Estado:"));
		datos.add(estado);
		datos.add(new JLabel("Tipo de inicio:"));
		datos.add(tipoInicio);
		datos.add(new JLabel("Puerto:"));
		datos.add(puerto);
		datos.add(usarlog);
		datos.add(identar);
		datos.add(remplazar);
		datos.add(new JLabel());
		datos.add(new JLabel("Cuenta:"));
		datos.add(cuenta);
		datos.add(new JLabel("Contraseña:"));
		datos.add(password);
		tipoInicio.setSelectedIndex(getTipoinicio());
		puerto.setText(String.valueOf(getPuerto()));
		usarlog.setSelected(isUsarlog());
		identar.setSelected(isIdent());
		remplazar.setSelected(isRepl());
		cuenta.setText(getCuentauser());
		password.setText(getPasswordcuentauser());
		estado.setText(getServicestatus());

		JPanel botones = new JPanel(new GridLayout(1, 0, 4, 4));
		botones.add(boton("Iniciar", this::startC2KService));
		botones.add(boton("Detener", this::stopC2KService));
		botones.add(boton("Pausar", this::pauseService));
		botones.add(boton("Reanudar", this::resumeService));
		botones.add(boton("Reiniciar", this::restartService));
		botones.add(boton("Guardar", this::guardarConfiguracion));
		frame.getContentPane().add(datos, BorderLayout.NORTH);
		frame.getContentPane().add(botones, BorderLayout.CENTER);
		frame.getContentPane().add(mensaje, BorderLayout.SOUTH);
		frame.pack();
		frame.setLocationRelativeTo(null);
	}

	private JButton boton(String texto, Runnable accion) {
		JButton boton = new JButton(texto);
		// After every action the status label is re-read from getServicestatus.
		boton.addActionListener(e -> {
			accion.run();
			estado.setText(getServicestatus());
		});
		return boton;
	}

	private void guardarConfiguracion() {
		try {
			Properties configuracion = new Properties();
			// Starts from the current properties, so keys the form does not edit are kept in what
			// guardar receives.
			configuracion.putAll(new C2KProperties().getProp());
			// Parsing and re-formatting turns a non-numeric port into a NumberFormatException,
			// which reaches the dialog before anything is saved. For example, " 8080 " is trimmed
			// and stored as "8080".
			configuracion.setProperty("puerto", String.valueOf(Integer.parseInt(puerto.getText().trim())));
			configuracion.setProperty("usarlog", String.valueOf(usarlog.isSelected()));
			configuracion.setProperty("identar", String.valueOf(identar.isSelected()));
			configuracion.setProperty("remplazainterfaz", String.valueOf(remplazar.isSelected()));
			// The new values are first stored in the inherited fields, then read back through
			// their getters to be encrypted.
			setNewcuentauser(cuenta.getText().trim());
			setNewpasswordcuentauser(new String(password.getPassword()));
			configuracion.setProperty("cuentauser", cifra(getNewcuentauser()));
			configuracion.setProperty("passworduser", cifra(getNewpasswordcuentauser()));
			configuracion.setProperty("modoArranque", (String) tipoInicio.getSelectedItem());
			guardar(configuracion);
			// Reloads after writing, then sets puerto from the value just saved.
			cargarConfiguracion();
			setPuerto(Integer.parseInt(configuracion.getProperty("puerto")));
			mensaje.setText("Configuración guardada.");
		} catch (Exception e) {
			// Any failure, whether in parsing, encryption or saving, is shown in an error dialog,
			// and the success message is not set.
			JOptionPane.showMessageDialog(frame, e.getMessage(), "Mensaje:", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * An empty value is stored as an empty string without calling ChuyCifrado; any other value is
	 * encrypted.
	 */
	private String cifra(String valor) throws Exception {
		return valor.isEmpty() ? "" : new ChuyCifrado().EDC2K2(valor, true);
	}
}
