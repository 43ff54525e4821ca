package com.c2k.utils.exceptions;

/**
 * Failure while talking to an FTP, FTPS or SFTP server.
 */
public class FTPServerException extends Exception {

    public FTPServerException(String mensaje) {
        super(mensaje);
    }

    public FTPServerException(String mensaje, Throwable causa) {
        super(mensaje, causa);
    }
}
