package com.c2k.contextos;

/**
 * Datos del programa en ejecucion: version, numero de control, fecha de la version y version de
 * Java.
 */
public class DatosSingleton {

    private static final DatosSingleton unicaInstancia = new DatosSingleton();
    private final String versionC2KTareas = "4.0.0";
    private final String numeroControl = "C2KT-400";
    private final String fechaC2KTareas = "2026-12-17";
    private final String versionJava = System.getProperty("java.version");

    private DatosSingleton() {
    }

    public static DatosSingleton getUnicaInstancia() {
        return unicaInstancia;
    }

    public String getVersionC2KTareas() {
        return versionC2KTareas;
    }

    public String getNumeroControl() {
        return numeroControl;
    }

    public String getFechaC2KTareas() {
        return fechaC2KTareas;
    }

    public String getVersionJava() {
        return versionJava;
    }
}
