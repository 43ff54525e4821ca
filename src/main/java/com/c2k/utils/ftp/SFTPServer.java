/*
 * Downloads files by extension from one folder of an SFTP server using JSch, with the same filter
 * and return shape as FTPServer.download: a session, then an sftp channel, then a listing and one
 * get per matching file.
 */
package com.c2k.utils.ftp;

import com.c2k.utils.exceptions.FTPServerException;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An SFTP server account: host, port, user and password.
 */
public class SFTPServer {

    private final String host;
    private final int puerto;
    private final String usuario;
    private final String password;

    public SFTPServer(String host, int puerto, String usuario, String password) {
        this.host = host;
        this.puerto = puerto;
        this.usuario = usuario;
        this.password = password;
    }

    /**
     * Connects, lists carpetaRemota and downloads into carpetaLocal (created if missing) the
     * files whose extension is one of extensiones (given without the dot), then disconnects.
     */
    public File[] download(String carpetaRemota, String carpetaLocal, List<String> extensiones) throws FTPServerException {
        // Declared outside the try so the finally can close it; it stays null when getSession
        // itself fails.
        Session sesion = null;
        List<File> bajados = new ArrayList<>();
        try {
            sesion = new JSch().getSession(usuario, host, puerto);
            sesion.setPassword(password.getBytes(StandardCharsets.UTF_8));
            sesion.setConfig("StrictHostKeyChecking", "no");
            sesion.connect();
            ChannelSftp canal = (ChannelSftp) sesion.openChannel("sftp");
            canal.connect();
            new File(carpetaLocal).mkdirs();
            // JSch returns the listing as a raw Vector, hence the cast of each element to LsEntry.
            for (Object o : canal.ls(carpetaRemota)) {
                ChannelSftp.LsEntry remoto = (ChannelSftp.LsEntry) o;
                // isReg keeps regular files only, so folders and the . and .. entries are skipped.
                if (remoto.getAttrs().isReg() && FTPServer.tieneExtension(remoto.getFilename(), extensiones)) {
                    File local = new File(carpetaLocal, remoto.getFilename());
                    // get writes to the absolute local path, replacing any file already there.
                    canal.get(carpetaRemota + "/" + remoto.getFilename(), local.getAbsolutePath());
                    bajados.add(local);
                }
            }
            canal.disconnect();
        } catch (JSchException | SftpException e) {
            throw new FTPServerException("ERROR DE SFTP CON " + host + ":" + puerto + ": " + e.getMessage(), e);
        } finally {
            if (sesion != null) {
                sesion.disconnect();
            }
        }
        return bajados.toArray(new File[0]);
    }
}
