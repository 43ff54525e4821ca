package com.c2k.exceptiones;

/**
 * Alerta que no detiene el proceso (por ejemplo, un documento que no cumple su esquema).
 */
public class ExceptionAlerta extends Exception {

    private static final long serialVersionUID = 1L;
    private final String infoError;

    public ExceptionAlerta(String infoError) {
        super(infoError);
        this.infoError = infoError;
    }

    public String getInfoError() {
        return infoError;
    }
}
