/*
 * Sends one request line to the C2K Tareas socket server on localhost and the given port, and
 * returns its whole reply, retrying the connection up to five times; any exception is turned into
 * a RESPUESTA error XML instead of being thrown.
 */
package com.c2k.core;

import com.c2k.bitacoraLog.BitacoraPrincipal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;

public class ClienteSocket {

	//PROPIEDADES.
	private Socket cliente = null;
	private Exception er=null;

	public String ejecuta(String interfaz,int puerto) {
		PrintWriter pw = null;
		BufferedReader br = null;
		try {
			BitacoraPrincipal.logC2kTareas(this + " -- ClienteSocket-> Entrando al cliente para solicitar peticion al servidor.", "info", null);

			//declare una variable de inicio con 0, se coloca en el while en o voy a querer intentar por 5 veces realizar la conexion.
			int i = 0;
			// Each failed attempt keeps its exception in er and waits 3000 ms, the last one
			// included, so five failed connections cost about 15 seconds before giving up.
			while (i < 5) {
				try {
					cliente = new Socket("localhost", puerto);
				} catch (Exception h) {
					er=h;
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					i++;
					continue;
				}
				break;
			}
			if (cliente!=null) {
				pw = new PrintWriter(cliente.getOutputStream(), true);
				pw.println(interfaz);
				
				BitacoraPrincipal.logC2kTareas(this + " -- ClienteSocket-> Enviando desde el cliente la solicitud al servidor.", "info", null);
				
				// The reply is read until the server closes the connection; lines are joined with
				// no separator, so a multi-line RESPUESTA comes back as one line.
				br = new BufferedReader(new InputStreamReader(cliente.getInputStream()));
	
				String thisLine = "";
				String resp = "";
				while ((thisLine = br.readLine()) != null) {
					resp += thisLine;
				}
				return resp;
			}
			// Reached only when all five attempts failed; rethrowing the last connection error
			// lets the catch below choose the error number.
			throw er;
		}catch (Exception e) {
			// A refused connection gives error 1100; any other exception, while connecting or
			// during the exchange, gives 1101.
			if (e instanceof ConnectException) {
				return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + 
						"<RESPUESTA>\n" + 
						"    <GENERAL>\n" + 
						"        <ERROR proceso=\"Despachador de Tareas\" numero=\"1100\" ayuda=\"\">"+
						"No se ha logrado conectar con la aplicación C2K Tareas, reintente la operación o puede forzar el cerrado en el icono Ct que se encuentra en la barra de inicio, después cierre el sistema y vuelva a entrar. "+
						"Ha ocurrido un error: "+e.getMessage()+"</ERROR>\n" + 
						"    </GENERAL>\n" + 
						"</RESPUESTA>\n";
			} else {
				return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + 
						"<RESPUESTA>\n" + 
						"    <GENERAL>\n" + 
						"        <ERROR proceso=\"Despachador de Tareas\" numero=\"1101\" ayuda=\"\">"+
						"Ha ocurrido una excepcion en la conexion con el C2K Tareas, reintente la operación o puede forzar el cerrado en el icono Ct que se encuentra en la barra de inicio, después cierre el sistema y vuelva a entrar. "+
						"Ha ocurrido un error: "+e.getMessage()+"</ERROR>\n" + 
						"    </GENERAL>\n" + 
						"</RESPUESTA>\n";
			}
			
		}finally {
			//cierro todo en el finally
			if (cliente != null) {
				if (!cliente.isClosed()) {
					try {
						cliente.close();
					} catch (IOException e) {
						//No hago nada
					}
				}
				if (pw != null) {
					pw.close();
				}
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						//Nada
					}
				}
			}
		}
	}

}
