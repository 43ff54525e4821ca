/*
 * Runs one local TCP control server on the loopback interface and keeps the process alive while
 * other systems are attached to it. The constructor reads the port, binds it, sets up the tray
 * icon and touches the context singletons; if the bind fails, it sends "agregar" to the port's
 * holder and exits. run() then accepts one connection at a time, reads one text line and acts on
 * its content: agregar and cerrar change a shared count of attached systems, cerrar2 forces
 * shutdown, and test hands out a free port served by a new Peticion thread. When the loop flag
 * turns false, the server socket closes and the JVM exits.
 */
package com.c2k.core;

import com.c2k.barraTareas.IconoBarraTareas;
import com.c2k.contextos.AllTareasSingleton;
import com.c2k.contextos.AllWebServices;
import com.c2k.contextos.DatosSingleton;
import com.c2k.contextos.DiccionarioSingleton;
import com.c2k.contextos.DocumentosSingleton;
import com.c2k.contextos.TablaExcepSingleton;
import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.c2k.utils.log.Bitacora;
import com.talrerel.C2KProperties;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Properties;

import javax.swing.ImageIcon;

public class ServidorSocketMultiHilo extends Thread {

	private ServerSocket servidor;
	private Socket socketServicio = null;
	/**
	 * Loop flag for run. It is cleared by a failed bind, by cerrar reaching zero (outside
	 * autorun), or by cerrar2. Once it is false, the server socket is closed after the current
	 * request and the process exits.
	 */
	private boolean bandera = true;
	private String solicitud = "";
	private boolean imprimirTraza;	
	/**
	 * Stays 4000 if reading the port property throws, because that catch only logs.
	 */
	private int port = 4000;
	/**
	 * Count of attached systems. It becomes 1 through the constructor's own increment, goes up by
	 * one per agregar and down by one per cerrar.
	 */
	private int contadorSistemas = 0;
	String c2kversion = "";
	String c2kNumeroControl = "";
	Properties propiedades;
	/**
	 * When true, cerrar reaching zero still replies "1|" but does not stop the loop.
	 */
	boolean autorun = false;
	private C2KProperties c2kp = new C2KProperties();
	private static IconoBarraTareas icoEscritorio;
	/**
	 * Set to false when tray setup throws; run then skips cambiaStatus, which needs icoEscritorio.
	 */
	private boolean HayIcono = true;
	
	public ServidorSocketMultiHilo(boolean imprimirTraza,boolean autorun) {
		
		try {
			this.autorun = autorun;
			propiedades = c2kp.getProp();		
			c2kversion = DatosSingleton.getUnicaInstancia().getVersionC2KTareas();
			c2kNumeroControl = DatosSingleton.getUnicaInstancia().getNumeroControl();
		
			
			port = c2kp.getPuerto();
			Bitacora.getUnicaInstancia().escribeLog("Me invocaron estoy apunto de levantar el servidor en el puerto->"+port+" soy->"+this);
		}
		catch(Exception e) {
			Bitacora.getUnicaInstancia().escribeLog("Hubo excepcion en el properties del puerto soy->"+this+" el error->"+e.toString());
		}
		
		
				
		try {
			// Backlog of 50 pending connections, bound only to loopback so that only local
			// processes can connect.
			servidor = new ServerSocket (port, 50, InetAddress.getLoopbackAddress());
			Bitacora.getUnicaInstancia().escribeLog("Si logre obtener el puerto->"+port+" soy->"+this);
		}
		catch(Exception e) {
			bandera = false;
			Bitacora.getUnicaInstancia().escribeLog("NO logre obtener el puerto->"+port+" soy->"+this+" traza->"+e.toString());
			// The port is already held, so this process tells the holder through ClienteSocket to
			// count one more attached system, then exits instead of running a second server.
			new ClienteSocket().ejecuta("agregar", port);
			Bitacora.getUnicaInstancia().escribeLog("ya intente agregar sumar uno al contador del c2ktareas que si tiene el puerto, ahora ejecutare: System.exit(0); soy->"+this);
			System.exit(0);
			return;
		}
		
		
		
		
		try {
			
			this.imprimirTraza = imprimirTraza;
			icoEscritorio = new IconoBarraTareas();
			// The popup stays disabled during configuration and is re-enabled only after the exit
			// listener is attached.
			icoEscritorio.popup.setEnabled(false);
			this.cambiaStatus(false, "C2KtareasTbc.png", "C2KTareas (CT) \nVersión:"+c2kversion+" NC:"+c2kNumeroControl+"\nConfigurando...........");
			icoEscritorio.popup.salir.addActionListener(new ActionListener() {
	            @Override
	            public void actionPerformed(ActionEvent e) {
	            	System.exit(0);
	            }
	        });
			
			icoEscritorio.popup.setEnabled(true);
		}
		catch(Exception e) {
			// After any tray failure the server still runs, just without status updates. The error
			// is written to a text file in the user's home folder and to Bitacora.
			HayIcono = false;
			try {
				String PersonalFolder = System.getProperty("user.home");
				FileWriter w = new FileWriter(new File(PersonalFolder + "\\" + "TrayIconServidorC2kTareas.txt"));
				BufferedWriter bw = new BufferedWriter(w);
				PrintWriter wr = new PrintWriter(bw);
				wr.write("Error en Servidor a las " + new Date() + "->" + e.getMessage());
				wr.close();
				bw.close();
				
				
				Bitacora.getUnicaInstancia().escribeError("OCURRIO UN ERROR AL ESCRIBIR LA BITACORA DE ERROR NATIVA: ");
				Bitacora.getUnicaInstancia().escribeError(e.getMessage());
				
			}
			catch (Exception ex) {
				Bitacora.getUnicaInstancia().escribeError(e.getMessage());
			}			
		}
		
		try {
			// Counts this process as the first attached system, so a single cerrar with no earlier
			// agregar brings the count to 0.
			contadorSistemas++;			
			// Touches each context singleton before any request is served. An
			// ExceptionPocoEsperada from any of them is written to a file in the home folder, and
			// construction continues.
			TablaExcepSingleton.getUnicaInstancia();
			DocumentosSingleton.getUnicaInstancia();
			DiccionarioSingleton.getUnicaInstancia();
			AllWebServices.getUnicaInstancia();
			AllTareasSingleton.getUnicaInstancia();
			System.out.println("constructor ServidorSocket");
			Bitacora.getUnicaInstancia().escribeLog("Entrando al constructor del ServidorSocket");
		}
		catch(ExceptionPocoEsperada e) {
			try {
				String PersonalFolder = System.getProperty("user.home");
				FileWriter w = new FileWriter(new File(PersonalFolder + "\\" + "ConstructorServidorC2kTareas.txt"));
				BufferedWriter bw = new BufferedWriter(w);
				PrintWriter wr = new PrintWriter(bw);
				wr.write("Error en Servidor a las " + new Date() + "->" + e.getClvError() + "->" + e.getInfoError());
				wr.close();
				bw.close();
				
				
				Bitacora.getUnicaInstancia().escribeError("OCURRIO UN ERROR AL LEVANTAR EL SERVIDOR SOCKET DEL C2KTAREAS:");
				Bitacora.getUnicaInstancia().escribeError(e.toString());
				
			}
			catch (Exception ex) { }			
		}
		
	}
	
	public void run() {
		
		try {
			PrintWriter Pw = null;
			BufferedReader Br = null;
	
			//verifico si es Windows Server
			boolean TerminalServ = false;
			try {
				String os = System.getProperty("os.name").toLowerCase();
				if(os == null) { os = ""; }
				
				// On OS names matching these, a cerrar that brings the count to zero never takes
				// the shutdown branch, so the server keeps running.
				if(os.contains("2003") || os.contains("2008") || os.contains("2012") || os.contains("2016") || os.contains("server")) {
					TerminalServ = true;
				}
			}
			catch(Exception e) {
				Bitacora.getUnicaInstancia().escribeError(e.toString());
			}
			
				
			while(bandera) {
				try {
					System.out.println("Puerto "+port+"->Esperando Conexion");
					Bitacora.getUnicaInstancia().escribeLog("Puerto "+port+"->Esperando Conexion");
					if(HayIcono) {
						this.cambiaStatus(true, "C2KtareasT.png", "C2KTareas (CT) \nVersión:"+c2kversion+" NC:"+c2kNumeroControl+"\nActivo");
					}
								
					// Blocks until a local client connects. Requests are handled one at a time on
					// this thread; only test moves its work to a Peticion thread.
					socketServicio = servidor.accept();
					
					if(HayIcono) {
						this.cambiaStatus(true, "C2KtareasT.png", "C2KTareas (CT) \nVersión:"+c2kversion+" NC:"+c2kNumeroControl+"\nProcesando...");
					}
					Br = new BufferedReader(new InputStreamReader(socketServicio.getInputStream()));
					// Only the first line is read. If a connection closes without sending a line,
					// readLine returns null, trim throws, and the request ends in the catch below.
					solicitud = Br.readLine().trim();
					System.out.println("Puerto "+port+"->Procesando->"+solicitud);
					Bitacora.getUnicaInstancia().escribeLog("Puerto "+port+"->Procesando->"+solicitud);
					
					// Dispatch uses contains, so order matters: a line holding both ping and
					// cerrar is treated as ping, and cerrar2 is excluded here so it reaches its
					// own branch.
					if(solicitud.contains("ping")) {
						Pw = new PrintWriter(socketServicio.getOutputStream(), true);
						Pw.println("ok"); Pw.close();
					}
					else if(solicitud.contains("cerrar") && !solicitud.contains("cerrar2")) {
						// Example: the count starts at 1 and one agregar makes it 2. The first
						// cerrar makes it 1 and sends no reply; the second makes it 0, replies
						// "1|", and ends the loop unless autorun or a server OS applies.
						contadorSistemas--;
						if(contadorSistemas == 0 && !TerminalServ) {
							if(!autorun) {
								bandera = false;
							}
							
							Pw = new PrintWriter(socketServicio.getOutputStream(), true);
							Pw.println("1|"); Pw.close();
						} 
					}
					else if(solicitud.contains("cerrar2")) {							
						bandera = false;
							
						Pw = new PrintWriter(socketServicio.getOutputStream(), true);
						Pw.println("1|"); Pw.close();
							
					}
					else if(solicitud.contains("agregar")) {
						contadorSistemas++;	
					}
	
					else if(solicitud.contains("test")) {
						System.out.println("Puerto "+port+"->Solicitando puerto ");
						Bitacora.getUnicaInstancia().escribeLog("Puerto "+port+"->Solicitando puerto ");
							
						// Gets a free port from ManagerConexion, passing the control port. The
						// client receives "1|<port>", and then postConstructor and start run in
						// that order.
						int puerto = ManagerConexion.getSingletonObject().setGetPuertoLibre(0, port);
							
						Peticion hilo = new Peticion(puerto,imprimirTraza);
						Pw = new PrintWriter(socketServicio.getOutputStream(), true);
							
						Pw.println("1|"+puerto);
						Pw.close();
						System.out.println("Puerto "+port+"->Devolviendo puerto->"+puerto);
						Bitacora.getUnicaInstancia().escribeLog("Puerto "+port+"->Devolviendo puerto->"+puerto);
		    			
						hilo.postConstructor();
						hilo.start();		    		
					}	            	
		            	
					Br.close();
		            
						
					// Closing the server socket here lets the while loop end and reach
					// System.exit.
					if(!bandera) {
	        			servidor.close();
	        		}
		            
					Pw = null;
					Br = null;
		       	} 
				catch (Exception e) {
					try {
						String PersonalFolder = System.getProperty("user.home");
			            // Each failure overwrites the same file, so it keeps only the latest
			            // error.
			            FileWriter w = new FileWriter(new File(PersonalFolder + "\\" + "ServidorC2kTareas.txt"));
			            BufferedWriter bw = new BufferedWriter(w);
			            PrintWriter wr = new PrintWriter(bw);
			            wr.write("Error en Servidor a las " + new Date() + "->" + e.getMessage());
			            wr.close();
			            bw.close();
			            
			            
			            Bitacora.getUnicaInstancia().escribeError(e.getMessage());
			            
					}
					catch (Exception ex) { }
					e.printStackTrace();
		        } 
				finally {
					if (Pw != null) {
						Pw.close();
					}						
					// The client socket is closed after every request, handled or failed, so each
					// connection carries a single exchange.
					if (socketServicio != null) {
						socketServicio.close();
					}
					
					System.gc();
					Runtime.getRuntime().gc();
		        }
			}
	
			// Reached only once bandera is false.
			System.exit(0);	
		}
		catch(Exception e) {
			e.printStackTrace();
			Bitacora.getUnicaInstancia().escribeLog("NO logre obtener el puerto->"+port+" soy->"+this+" traza->"+e.toString());
			
			// A BindException gets the same hand-off as in the constructor: register with the port
			// holder and exit.
			if (e instanceof BindException) {
				new ClienteSocket().ejecuta("agregar", port);
				Bitacora.getUnicaInstancia().escribeLog("ya infique agregar ahora ejecutare: System.exit(0); soy->"+this);
				System.exit(0);
				return;
			}
			
			try {
				String PersonalFolder = System.getProperty("user.home");
	            FileWriter w = new FileWriter(new File(PersonalFolder + "\\" + "ConstructorServidorC2kTareas.txt"));
	            BufferedWriter bw = new BufferedWriter(w);
	            PrintWriter wr = new PrintWriter(bw);
	            wr.write("Error en Servidor a las " + new Date() + "->" + e.getMessage());
	            wr.close();
	            bw.close();
			}
			catch (Exception ex) { }
			
			System.exit(0);
			return;
		}
			
			

	}
	
	/**
	 * Enables or disables the exit menu item, loads the icon image from the C2kTareas_lib folder
	 * relative to the working directory, and sets the tooltip. It needs icoEscritorio to be set,
	 * which is why run guards its calls with HayIcono.
	 */
	private void cambiaStatus(boolean popupSalir, String imagen, String mensaje) {
		icoEscritorio.popup.salir.setEnabled(popupSalir); 		
		icoEscritorio.trayIcon.setImage(new ImageIcon("C2kTareas_lib"+File.separator+imagen).getImage()); 
		icoEscritorio.trayIcon.setToolTip(mensaje);		
		
	}
}
