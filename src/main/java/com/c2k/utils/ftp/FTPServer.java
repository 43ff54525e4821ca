/*
 * Downloads files by extension from one folder of an FTP server with Apache Commons Net. download
 * gets a client from creaCliente, connects, logs in, calls the trasLogin hook, then lists and
 * retrieves; FTPSServer overrides those two hooks to change protocol without touching the flow.
 * tieneExtension is shared with SFTPServer.
 */
package com.c2k.utils.ftp;

import com.c2k.utils.exceptions.FTPServerException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An FTP server account: host, port, user and password.
 */
public class FTPServer {

    private final String host;
    private final int puerto;
    private final String usuario;
    private final String password;

    public FTPServer(String host, int puerto, String usuario, String password) {
        this.host = host;
        this.puerto = puerto;
        this.usuario = usuario;
        this.password = password;
    }

    /**
     * Overridden by FTPSServer to supply its own client; each download call gets a new one.
     */
    protected FTPClient creaCliente() {
        return new FTPClient();
    }

    /**
     * Runs right after the login; FTPS uses it to protect the data channel.
     */
    protected void trasLogin(FTPClient cliente) throws IOException {
    }

    /**
     * Connects, lists carpetaRemota and downloads into carpetaLocal (created if missing) the
     * files whose extension is one of extensiones (given without the dot), then disconnects.
     * pasivo selects passive mode for the data connections.
     */
    public File[] download(String carpetaRemota, String carpetaLocal, List<String> extensiones, boolean pasivo)
            throws FTPServerException {
        FTPClient cliente = creaCliente();
        List<File> bajados = new ArrayList<>();
        try {
            cliente.connect(host, puerto);
            // A connection can open yet carry a negative greeting reply; that case throws before
            // any login attempt.
            if (!FTPReply.isPositiveCompletion(cliente.getReplyCode())) {
                throw new FTPServerException("EL SERVIDOR " + host + ":" + puerto + " RECHAZO LA CONEXION: " + cliente.getReplyString());
            }
            if (!cliente.login(usuario, password)) {
                throw new FTPServerException("USUARIO O PASSWORD INCORRECTOS EN " + host + ":" + puerto);
            }
            // The hook runs after login and before the transfer settings, so the protocol commands
            // it sends precede any data channel.
            trasLogin(cliente);
            cliente.setFileType(FTP.BINARY_FILE_TYPE);
            // Commons Net resets the data connection mode on connect, so passive mode has to be
            // set here, after connecting.
            if (pasivo) {
                cliente.enterLocalPassiveMode();
            }
            new File(carpetaLocal).mkdirs();
            for (FTPFile remoto : cliente.listFiles(carpetaRemota)) {
                if (remoto.isFile() && tieneExtension(remoto.getName(), extensiones)) {
                    File local = new File(carpetaLocal, remoto.getName());
                    // The local file is created or truncated before the transfer; if retrieveFile
                    // reports failure, the exception leaves that file on disk and out of the
                    // returned array.
                    try (OutputStream out = new FileOutputStream(local)) {
                        if (!cliente.retrieveFile(carpetaRemota + "/" + remoto.getName(), out)) {
                            throw new FTPServerException("NO SE PUDO DESCARGAR " + remoto.getName() + ": " + cliente.getReplyString());
                        }
                    }
                    bajados.add(local);
                }
            }
            cliente.logout();
        } catch (IOException e) {
            // Only IOExceptions are wrapped here; the FTPServerExceptions thrown above pass
            // straight through, and in each case the finally block still disconnects.
            throw new FTPServerException("ERROR DE FTP CON " + host + ":" + puerto + ": " + e.getMessage(), e);
        } finally {
            try {
                cliente.disconnect();
            } catch (IOException e) {
                System.err.println("NO SE PUDO CERRAR LA CONEXION FTP: " + e.getMessage());
            }
        }
        return bajados.toArray(new File[0]);
    }

    /**
     * Case-sensitive suffix match after a dot: factura.xml matches ["xml"], factura.XML and
     * facturaxml don't, and an empty list matches nothing.
     */
    static boolean tieneExtension(String nombre, List<String> extensiones) {
        for (String extension : extensiones) {
            if (nombre.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }
}
