/*
 * Checked exception for unexpected failures that carries an integer key, a message and an optional
 * cause. The cause is both kept in trows and handed to Exception, so getCause and getTrows return
 * the same object.
 */
package com.c2k.exceptiones;

/**
 * Error no esperado: clave, informacion y la excepcion que lo causo (puede ser null).
 */
public class ExceptionPocoEsperada extends Exception {

    private static final long serialVersionUID = 1L;
    private final int clvError;
    private final String infoError;
    private final Throwable trows;

    public ExceptionPocoEsperada(int clvError, String infoError) {
        this(clvError, infoError, null);
    }

    public ExceptionPocoEsperada(int clvError, String infoError, Throwable trows) {
        super(infoError, trows);
        this.clvError = clvError;
        this.infoError = infoError;
        this.trows = trows;
    }

    public int getClvError() {
        return clvError;
    }

    public String getInfoError() {
        return infoError;
    }

    public Throwable getTrows() {
        return trows;
    }

    @Override
    public String toString() {
        // Appends the cause after " -> " only when there is one; for example, key 0, message "x"
        // and no cause give "ExceptionPocoEsperada [0] x".
        return "ExceptionPocoEsperada [" + clvError + "] " + infoError + (trows == null ? "" : " -> " + trows);
    }
}
