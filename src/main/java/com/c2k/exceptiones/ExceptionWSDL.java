/*
 * Checked exception for web-service failures. Its two public constructors funnel into one private
 * one, which keeps a key, a message, a cause and the service's response text. Callers set the
 * mutable congelar flag after construction.
 */
package com.c2k.exceptiones;

/**
 * Error al comunicarse con un servicio web. Puede traer la respuesta del servicio (el timbre)
 * y si el documento debe congelarse porque el timbrado pudo haberse realizado.
 */
public class ExceptionWSDL extends Exception {

    private static final long serialVersionUID = 1L;
    private final int clvError;
    private final String infoError;
    private final Throwable trows;
    private final String timbre;
    private boolean congelar = false;

    /**
     * Used when the service answered: the key is fixed at 0 and the response is kept as the
     * timbre.
     */
    public ExceptionWSDL(String infoError, Throwable trows, String xmlRespuesta) {
        this(0, infoError, trows, xmlRespuesta);
    }

    public ExceptionWSDL(int clvError, String infoError, Throwable trows) {
        this(clvError, infoError, trows, "");
    }

    private ExceptionWSDL(int clvError, String infoError, Throwable trows, String timbre) {
        super(infoError, trows);
        this.clvError = clvError;
        this.infoError = infoError;
        // getTrows never returns null, because a missing cause is replaced by a new Exception
        // carrying the info text, or "null" if that text is null too. getCause still returns the
        // original null.
        this.trows = trows != null ? trows : new Exception(String.valueOf(infoError));
        this.timbre = timbre == null ? "" : timbre;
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

    public String getTimbre() {
        return timbre;
    }

    public boolean isCongelar() {
        return congelar;
    }

    public void setCongelar(boolean congelar) {
        this.congelar = congelar;
    }
}
