package com.c2k.utils.exceptions;

/**
 * Failure while reading, writing, unpacking or moving local files.
 */
public class FilesException extends Exception {

    public FilesException(String mensaje) {
        super(mensaje);
    }

    public FilesException(String mensaje, Throwable causa) {
        super(mensaje, causa);
    }

    /**
     * The message, followed by the cause when there is one.
     */
    public String getMensaje() {
        return getCause() == null ? getMessage() : getMessage() + ": " + getCause();
    }
}
