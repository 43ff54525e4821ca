/*
 * Holds one shared Tareas engine for the process and sends every task through it one at a time.
 * The instance is created on the first getUnicaInstancia call, which also touches the context
 * singletons. run turns any processing exception into an XML RESPUESTA error instead of throwing.
 */
package com.c2k.core;

import com.c2k.contextos.AllTareasSingleton;
import com.c2k.contextos.AllWebServices;
import com.c2k.contextos.DiccionarioSingleton;
import com.c2k.contextos.DocumentosSingleton;
import com.c2k.contextos.TablaExcepSingleton;
import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.c2k.interfaz.INTERFAZ;

public class SingletonTareas {
	private static SingletonTareas unicaInstancia = null;
	
	private Tareas core = null;
	
	private SingletonTareas() throws ExceptionPocoEsperada {
		this.core = new Tareas(true);
		
		TablaExcepSingleton.getUnicaInstancia();
		DocumentosSingleton.getUnicaInstancia();
		DiccionarioSingleton.getUnicaInstancia();
		AllWebServices.getUnicaInstancia();
		AllTareasSingleton.getUnicaInstancia();
		
		System.out.println("constructor SingletonTareas");		
	}
	
	/**
	 * Synchronized so concurrent first calls build only one instance. If the constructor throws,
	 * unicaInstancia stays null and the next call tries again.
	 */
	public static synchronized SingletonTareas getUnicaInstancia() throws ExceptionPocoEsperada {
		if(unicaInstancia == null){
			unicaInstancia = new SingletonTareas();
		}
		return unicaInstancia;
	}
	
	/**
	 * Locks on the instance, so tasks from different threads run one after another through the
	 * single Tareas. On failure the message goes through Peticion.escapa before it is placed in an
	 * ERROR element with numero 0.
	 */
	public synchronized String run(INTERFAZ tarea) {
		try {
			return core.procesaTarea(tarea, false, true);
		}
		catch(Exception e) {
			e.printStackTrace();
			
			String resultItem = "";
			resultItem +="<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";			
			resultItem +="<RESPUESTA>\n";
			resultItem += "    <GENERAL>\n";		
			resultItem += "        <ERROR proceso=\"Singleton Tareas\" numero=\"0\" ayuda=\"\">Ha ocurrido un error al ejecutar el procesamiento de la tarea, detalle: "+Peticion.escapa(e.getMessage())+"</ERROR>\n";		
			resultItem += "    </GENERAL>\n";
			resultItem += "</RESPUESTA>\n";
			return resultItem;
		}
	}
}
