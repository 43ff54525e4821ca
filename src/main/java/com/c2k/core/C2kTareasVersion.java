/*
 * Shows a fixed-size details window with the component's version, date, control number and Java
 * version, all read from DatosSingleton, and offers an update action. The constructor first checks
 * whether the working directory is writable. If it is not, pathDocuments is set to the user's
 * documents folder, and that choice later decides which of two update paths the button takes. The
 * update button first pings a local socket service on the configured port and stops if it answers
 * "ok". Otherwise it takes a release from a network share when one is reachable, or from a
 * download done by TareaActualizaC2kTareas, and then either installs it in place or leaves the
 * files in DescargadoC2K under the documents folder.
 */
package com.c2k.core;

import com.c2k.bitacoraLog.BitacoraPrincipal;
import com.c2k.contextos.DatosSingleton;
import com.c2k.exceptiones.ExceptionControlada;
import com.c2k.principal.TareaActualizaC2kTareas;
import com.talrerel.Archivos;
import com.talrerel.C2KProperties;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileSystemView;

import org.eclipse.wb.swing.FocusTraversalOnArray;

public class C2kTareasVersion extends JFrame {

	private static final long serialVersionUID = 1L;
	private JPanel contentPane;

	/**
	 * Field initializers run in order before the constructor body, so ver and fec must be declared
	 * before label_Version and label_Fecha; otherwise those labels would be built with null text.
	 */
	public String ver = DatosSingleton.getUnicaInstancia().getVersionC2KTareas();
	public String nc = DatosSingleton.getUnicaInstancia().getNumeroControl();
	private JLabel label_Version = new JLabel(ver);
	public String fec = DatosSingleton.getUnicaInstancia().getFechaC2KTareas();
	private JLabel label_Fecha = new JLabel(fec);
	/**
	 * Empty means the working directory accepted the write probe. Non-empty holds the documents
	 * folder path ending in a backslash, so names can be appended directly, as with
	 * "DescargadoC2K\\".
	 */
	private String pathDocuments = "";

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Swing components are built and shown on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					C2kTareasVersion frame = new C2kTareasVersion();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public C2kTareasVersion() {
		// prueba si se puede escribir en el directorio actual; si no, se usa la carpeta de Documentos
		try {
			// Write probe: any exception from creating or deleting this file is taken to mean the
			// working directory is not writable. If the file already exists, only the delete is
			// tried.
			File f = new File("pruebaEscritura.txt");
			if (!f.exists()) {
				f.createNewFile();
			}
			f.delete();
		} catch (Exception n) {
			try {
				// The file-system view's default directory is the user's Documents folder on
				// Windows. If this lookup also fails, pathDocuments stays empty and the in-place
				// update path is used.
				JFileChooser fr = new JFileChooser();
				FileSystemView fw = fr.getFileSystemView();
				File documents = fw.getDefaultDirectory();
				pathDocuments = documents.getAbsolutePath()+"\\";
			} catch (Exception e1) {
			}

		}
		setIconImage(Toolkit.getDefaultToolkit().getImage(C2kTareasVersion.class.getResource("/com/c2k/imagenes/CT_2017.png")));
		setTitle("Detalles");
		// Closing the window ends the whole process, not just this frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 441, 325);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		setResizable(false);
		setLocationRelativeTo(null);
		// Null layout: every component is placed with absolute setBounds coordinates, which stay
		// valid because the frame cannot be resized.
		contentPane.setLayout(null);
		
		JLabel lblNombreDelArchivo = new JLabel("Nombre del Archivo:");
		lblNombreDelArchivo.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 14));
		lblNombreDelArchivo.setBounds(10, 11, 155, 18);
		contentPane.add(lblNombreDelArchivo);
		
		JLabel lblVersion = new JLabel("Version:");
		lblVersion.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 14));
		lblVersion.setBounds(10, 40, 155, 18);
		contentPane.add(lblVersion);
		
		JLabel lblCopyrigth = new JLabel("Copyright:");
		lblCopyrigth.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 14));
		lblCopyrigth.setBounds(10, 69, 155, 18);
		contentPane.add(lblCopyrigth);
		
		JLabel lblNombreDeLa = new JLabel("Nombre de la Empresa:");
		lblNombreDeLa.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 14));
		lblNombreDeLa.setBounds(10, 98, 155, 18);
		contentPane.add(lblNombreDeLa);
		
		JLabel lblEstrategiaEmpresarialSa = new JLabel("C2kTareas.jar");
		lblEstrategiaEmpresarialSa.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 14));
		lblEstrategiaEmpresarialSa.setBounds(175, 11, 240, 18);
		contentPane.add(lblEstrategiaEmpresarialSa);
		
		JLabel lblSistemasEstratgicosSa = new JLabel("Empresa Ejemplo, S.A. de C.V.");
		lblSistemasEstratgicosSa.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 14));
		lblSistemasEstratgicosSa.setBounds(175, 98, 240, 18);
		contentPane.add(lblSistemasEstratgicosSa);

		label_Version.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 14));
		label_Version.setBounds(175, 40, 240, 18);
		contentPane.add(label_Version);
		
		JLabel lblControl = new JLabel("Control 2000 \u00AE 2017");
		lblControl.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 14));
		lblControl.setBounds(175, 69, 240, 18);
		contentPane.add(lblControl);
		
		JButton btnAceptar = new JButton("Aceptar");
		btnAceptar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		btnAceptar.setFont(new Font("Tahoma", Font.PLAIN, 14));
		btnAceptar.setBounds(323, 245, 102, 31);
		contentPane.add(btnAceptar);
		// Pressing Enter triggers Aceptar, which also exits the process.
		getRootPane().setDefaultButton(btnAceptar);
		
		// Inside the anonymous listener, this refers to the listener, so the frame is captured
		// here to serve as the parent of each dialog.
		JFrame temp = this;
		JButton btnActualizarComponente = new JButton("Actualizar Componente");
		btnActualizarComponente.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// A reply of "ok" is treated as a local application still running, and the
					// update stops with an error dialog. Any other reply lets the update proceed.
					String resServ=new ClienteSocket().ejecuta("ping", new C2KProperties().getPuerto());
					if(resServ.equals("ok")){
						JOptionPane.showMessageDialog(temp,
								"Primero debe cerrar las aplicaciones locales de Control2000, de lo contrario no podra actualizar.",
								"Mensaje:", JOptionPane.ERROR_MESSAGE);
					} else {
						//si no se pudo crear el archivo de prueba quiere decir que no puede escribir
						Archivos util = new Archivos();
						// In-place path: files are copied into the working directory, which passed
						// the write probe.
						if (pathDocuments.isEmpty()) {
							//aqui hace normal descargar
							String resp = "";
							// resp keeps the text of the first failure. It stays empty only while
							// every step has succeeded, and each later step runs only if it is
							// still empty.
							if (new File("\\\\203.0.113.31\\Desarrollo\\Usuarios\\UsuarioEjemplo\\LiberacionC2kTareas\\").exists()){
								try {
									util.copiaAll("\\\\203.0.113.31\\Desarrollo\\Usuarios\\UsuarioEjemplo\\LiberacionC2kTareas\\");
								} catch (Exception h) {
									resp = h.toString();
									new BitacoraPrincipal().logC2kTareas("Error en el boton Actualizar componente", "warning", h, pathDocuments);
								}
							} else {
								// When the share cannot be reached, the release is fetched through
								// TareaActualizaC2kTareas against "control2000" and copied from
								// the C2kTareasunzip folder. The returned version is shown even if
								// that copy fails.
								TareaActualizaC2kTareas algo = new TareaActualizaC2kTareas();
								algo.setWsdl("control2000");
								String version = algo.ejecuta(nc);
								try {
									util.copiaAll("C2kTareasunzip");
								} catch (Exception h) {
									resp = h.toString();
									new BitacoraPrincipal().logC2kTareas("Error en el boton Actualizar componente", "warning", h, pathDocuments);
								}
								label_Version.setText(version);
							}

							if (resp.isEmpty()) {
								// The rename is tried only when the copy succeeded. Its non-empty
								// return is treated as a failure message.
								resp = util.renameFileEnUso("C2kTareas.jar", "C2kTareas_temp.jar");
							}
							if (resp.isEmpty()) {
								JOptionPane.showMessageDialog(temp, "Usted ya tiene la version mas actual.",
										"Aviso desde el Servidor de Control 2000", JOptionPane.INFORMATION_MESSAGE);
								label_Fecha.setText("Cerrar y Volver abrir ventana.");
								label_Version.setText("Cerrar y abrir ventana para ver la Version.");
							} else {
								JOptionPane.showMessageDialog(temp,
										"No se pudo instalar de forma automatica, tendra que ser manual.", "Mensaje:",
										JOptionPane.ERROR_MESSAGE);
							}
							
							// Temporary artifacts are removed whether the install succeeded or
							// failed. Deletion errors are ignored.
							try {
								util.delete("C2kTareas_temp.jar");
								util.delete("C2kTareasunzip");
								util.delete("C2kTareas.zip");
							} catch (Exception e2) { }
						}else{
							//aqui se descarga en una carpeta dentro de Documentos
							String descargado = pathDocuments+"DescargadoC2K\\";
							// mkdir creates a single level, so the documents folder itself must
							// already exist.
							File carp = new File(descargado);
							if (!carp.exists()) {//si no existe la crea
								carp.mkdir();
							}
							// Set to true only after a copy into descargado completes without
							// throwing.
							boolean downloadOk = false;
							if (new File("\\\\203.0.113.31\\Desarrollo\\Usuarios\\UsuarioEjemplo\\LiberacionC2kTareas\\").exists()){
								try {
									util.copiaAll("\\\\203.0.113.31\\Desarrollo\\Usuarios\\UsuarioEjemplo\\LiberacionC2kTareas\\", descargado);
									downloadOk = true;
								} catch (Exception h) {
									JOptionPane.showMessageDialog(temp, "No se ha podido descargr la version del Servicio de Control 2000, detalle: "+h.getMessage(),
											"Mensaje:", JOptionPane.ERROR_MESSAGE);
									new BitacoraPrincipal().logC2kTareas("Error en el boton Actualizar componente", "warning", h, descargado);
								}
							} else {
								// The download is pointed at descargado through setPathDocuments,
								// then unpacked from descargado plus C2kTareasunzip into
								// descargado itself.
								TareaActualizaC2kTareas algo = new TareaActualizaC2kTareas();
								algo.setWsdl("centos46");
								algo.setPathDocuments(descargado);
								String version = algo.ejecuta(nc);
								try {
									util.copiaAll(descargado+"C2kTareasunzip", descargado);
									label_Version.setText(version);
									label_Fecha.setText("Cerrar y Volver abrir ventana para ver Fecha.");
									downloadOk = true;
								} catch (Exception h) {
									JOptionPane.showMessageDialog(temp, "No se ha podido descargr la version del Servicio de Control 2000, detalle: "+h.getMessage(),
											"Mensaje:", JOptionPane.ERROR_MESSAGE);
									new BitacoraPrincipal().logC2kTareas("Error en el boton Actualizar componente", "warning", h, descargado);
								}
							}

							if (downloadOk) {
								String nl = System.getProperty("line.separator");
								JOptionPane.showMessageDialog(temp,
										"El nuevo componente se ha descargado en sus Documentos dentro de la carpeta: DescargadoC2K "+ nl +
												"Ahora tendrá que remplazar todos los archivos que se encuentren dentro de la carpeta en la instalación del Sistema de Control 2000."+nl+
												"Al oprimir el botón aceptar se abrirá el directorio.",
										"Mensaje:", JOptionPane.INFORMATION_MESSAGE);
								// Opens the file explorer with the C2kTareas_lib entry in
								// descargado selected.
								new ProcessBuilder("explorer.exe", "/select,"+descargado+"C2kTareas_lib").start();
								// Pauses for 1.5 seconds on the event thread before the cleanup
								// and exit, so the window does not respond during that time.
								Thread.sleep(1500);
								try {
									util.delete(descargado+"C2kTareasunzip");
									util.delete(descargado+"C2kTareas.zip");
								} catch (Exception e2) { }
							}
							// The process exits after this path whether or not the download
							// succeeded, so the window is never shown again.
							System.exit(0);
						}
					}
				} catch (Exception h) {
					h.printStackTrace();
					// ExceptionControlada shows its own code and info text and is not logged here.
					// Any other exception shows its message and is logged.
					if (h instanceof ExceptionControlada) {
						ExceptionControlada c = (ExceptionControlada) h;
						JOptionPane.showMessageDialog(temp, c.getInfoError(), "Error " + c.getClvError() + ":",
								JOptionPane.ERROR_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(temp, h.getMessage(), "Error Desconocido:",
								JOptionPane.ERROR_MESSAGE);
						// pathDocuments is passed as the log location, so it is empty in the
						// in-place case.
						new BitacoraPrincipal().logC2kTareas("Error en el boton Actualziar componente", "warning", h, pathDocuments);
					}
				}

			}
		});
		btnActualizarComponente.setFont(new Font("Tahoma", Font.PLAIN, 14));
		btnActualizarComponente.setBounds(10, 245, 200, 31);
		contentPane.add(btnActualizarComponente);
		
		JLabel lblNc = new JLabel("Número de Control:");
		lblNc.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 14));
		lblNc.setBounds(10, 127, 155, 18);
		contentPane.add(lblNc);
		
		// Reads the control number from the singleton again instead of using nc. Both come from
		// the same getter.
		JLabel label_nc = new JLabel(DatosSingleton.getUnicaInstancia().getNumeroControl());
	
		label_nc.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 14));
		label_nc.setBounds(175, 127, 240, 18);
		contentPane.add(label_nc);
		
		JLabel lblJavaVersion = new JLabel("Java Version:");
		lblJavaVersion.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 14));
		lblJavaVersion.setBounds(10, 156, 155, 18);
		contentPane.add(lblJavaVersion);
		
		JLabel label_1 = new JLabel(DatosSingleton.getUnicaInstancia().getVersionJava());
		label_1.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 14));
		label_1.setBounds(175, 156, 240, 18);
		contentPane.add(label_1);
		
		JLabel lblFechaProducido = new JLabel("Fecha Producido:");
		lblFechaProducido.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 14));
		lblFechaProducido.setBounds(10, 185, 155, 18);
		contentPane.add(lblFechaProducido);
		
		
		label_Fecha.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 14));
		label_Fecha.setBounds(175, 185, 240, 18);
		contentPane.add(label_Fecha);
		// Only Aceptar is in the focus traversal order, so Tab never moves focus to the update
		// button.
		setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[] { btnAceptar }));
	}
}
