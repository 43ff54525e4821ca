package com.c2k.utils.ftp;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.IOException;

/**
 * An FTPS server account (implicit TLS, as on port 990); the data channel is protected too.
 */
public class FTPSServer extends FTPServer {

    public FTPSServer(String host, int puerto, String usuario, String password) {
        super(host, puerto, usuario, password);
    }

    @Override
    protected FTPClient creaCliente() {
        return new FTPSClient(true);
    }

    @Override
    protected void trasLogin(FTPClient cliente) throws IOException {
        ((FTPSClient) cliente).execPBSZ(0);
        ((FTPSClient) cliente).execPROT("P");
    }
}
