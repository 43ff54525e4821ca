/*
 * Classifies the running JVM's os.name and os.arch by lowercase substring tests, falling back to
 * UNDEFINED, also when a property is absent.
 */
package com.c2k.utils.system;

import com.c2k.utils.util.Constantes;

/**
 * Sistema operativo y arquitectura de la maquina virtual en ejecucion.
 */
public class Info {

    public Constantes.OS getOS() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            return Constantes.OS.WINDOWS;
        } else if (os.contains("linux") || os.contains("nix") || os.contains("nux")) {
            return Constantes.OS.LINUX;
        } else if (os.contains("mac")) {
            return Constantes.OS.MAC;
        }
        return Constantes.OS.UNDEFINED;
    }

    public Constantes.ARCH getArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase();
        // The 64 test comes first, so x86_64 gives X64 although it also contains 86; i386 gives
        // X86.
        if (arch.contains("64")) {
            return Constantes.ARCH.X64;
        } else if (arch.contains("86")) {
            return Constantes.ARCH.X86;
        }
        return Constantes.ARCH.UNDEFINED;
    }
}
