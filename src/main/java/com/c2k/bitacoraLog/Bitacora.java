package com.c2k.bitacoraLog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Esta clase permite escribir en un archivo las cadenas que se pasen en un archivo log
 */
public class Bitacora {
	/**
	 * Only static use is intended.
	 */
	private Bitacora() {
		
	}
    static Logger logger = Logger.getLogger("c2k");
    static FileHandler fh;
    /**
     * Este metodo permite escribir la cadena que se pasa en el parametro a
     * un archivo creado con el formato dia/mes/año
     * @param cadena : cadena a escribir en el log
     * @param archivo: nombre del archivo a crear
     */
    public static void escribeLog(String cadena,String archivo,String nivel, Throwable thrown, String path) throws SecurityException, IOException {
        // archivo donde se almacenara el log
        fh = new FileHandler(path+archivo+(new SimpleDateFormat("ddMMyyyy")).format(new Date()).toString(), true);
            // Each call opens a new handler that appends to path + archivo + ddMMyyyy, so each day
            // gets its own file. path is prepended as is, so it must carry its own separator.
            logger.addHandler(fh);
            //hace que todos los niveles se almacenen en el log (ALL)
            logger.setLevel(Level.ALL);
             
            //se define el formato en el que se escribira el archivo log
            //en este caso es texto, si se cambia por XMLFormatter se creara en log en formato xml
            fh.setFormatter(new SimpleFormatter());
             
            // Only these exact lowercase names write an entry. Any other value logs nothing, and a
            // null nivel throws NullPointerException.
            switch (nivel) {
            case "config": logger.log(Level.CONFIG,cadena,thrown);break;
            case "fine": logger.log(Level.FINE,cadena,thrown);break;
            case "info": logger.log(Level.INFO,cadena,thrown);break;
            case "severe": logger.log(Level.SEVERE,cadena,thrown);break;
            case "warning": logger.log(Level.WARNING,cadena,thrown);break;
            case "all": logger.log(Level.ALL,cadena,thrown);break;            	
            }
            // Flushed and closed on every call so the day's file is released after each entry.
            fh.flush();
            fh.close();
            logger.removeHandler(fh);
    }
}
