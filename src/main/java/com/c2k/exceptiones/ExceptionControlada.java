/*
 * Checked exception for expected failures that keeps an integer key and the user message. The
 * message is also passed to Exception, so getMessage returns the same text as getInfoError.
 */
package com.c2k.exceptiones;

/**
 * Error previsto (validaciones): clave e informacion para el usuario.
 */
public class ExceptionControlada extends Exception {

    private static final long serialVersionUID = 1L;
    private final int clvError;
    private final String infoError;

    public ExceptionControlada(int clvError, String infoError) {
        super(infoError);
        this.clvError = clvError;
        this.infoError = infoError;
    }

    public int getClvError() {
        return clvError;
    }

    public String getInfoError() {
        return infoError;
    }
}
