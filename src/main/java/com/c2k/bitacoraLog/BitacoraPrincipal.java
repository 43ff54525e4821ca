package com.c2k.bitacoraLog;

/**
 * Implementacion que no escribe en la bitacora; siempre devuelve true.
 */
public class BitacoraPrincipal {
    /**
     * Both overloads ignore their arguments, write nothing and always return true.
     */
    public boolean logC2kTareas(String mensaje,String nivel,Throwable g, String path) {
        return true;
    }
    
    public static boolean logC2kTareas(String mensaje,String nivel,Throwable g) {
        return true;
    }
}
