/*
 * Declares three compile-time boolean switches readable by any class referencing this interface.
 */
package com.talrerel;

public interface Constantes
{
    static final boolean usarLog = false;
    static final boolean esLinux = false;
    static final boolean logfile = true;
}
