/*
 * Stand-in FTP, FTPS and SFTP servers for com.pribenex.core.Ejecuta, on 127.0.0.1: Apache FtpServer
 * for FTP and for FTPS (implicit TLS, with a self-signed key made by keytool), Apache MINA SSHD for
 * SFTP. Each serves one folder (read-only over FTP and FTPS) to the user pribenex with password pribenex.
 * Run: ServidoresFtp [folder [ftpPort ftpsPort sftpPort]] (defaults: servidor-ftp 2121 2990 2222).
 */
package stubs.ftp;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.UserFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

/**
 * main creates the served folder and fills the three ports from the arguments after the folder,
 * keeping the defaults for any not given. It then starts plain FTP, implicit-TLS FTPS and SFTP on
 * those ports, and blocks its own thread for good by joining itself. Each FTPS start gets a fresh
 * PKCS12 keystore from a keytool child process in a new temp folder, and the SFTP host key comes
 * from SimpleGeneratorHostKeyProvider.
 */
public class ServidoresFtp {

    public static final String USUARIO = "pribenex";
    public static final String PASSWORD = "pribenex";
    private static final String HOST = "127.0.0.1";

    /**
     * Starts an FTP server on puerto serving raiz; an FTPS one with implicit TLS when ssl is set.
     */
    public static FtpServer iniciaFtp(File raiz, int puerto, boolean ssl) throws Exception {
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(puerto);
        if (ssl) {
            SslConfigurationFactory tls = new SslConfigurationFactory();
            tls.setKeystoreFile(creaKeystore());
            tls.setKeystoreType("PKCS12");
            tls.setKeystorePassword(PASSWORD);
            listener.setSslConfiguration(tls.createSslConfiguration());
            listener.setImplicitSsl(true);
        }
        UserFactory usuario = new UserFactory();
        usuario.setName(USUARIO);
        usuario.setPassword(PASSWORD);
        usuario.setHomeDirectory(raiz.getAbsolutePath());
        FtpServerFactory fabrica = new FtpServerFactory();
        fabrica.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        fabrica.getUserManager().save(usuario.createUser());
        fabrica.addListener("default", listener.createListener());
        FtpServer servidor = fabrica.createServer();
        servidor.start();
        return servidor;
    }

    /**
     * Starts an SFTP server on puerto whose root is raiz.
     */
    public static SshServer iniciaSftp(File raiz, int puerto) throws IOException {
        SshServer servidor = SshServer.setUpDefaultServer();
        servidor.setHost(HOST);
        servidor.setPort(puerto);
        servidor.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        servidor.setPasswordAuthenticator((usuario, password, sesion) -> USUARIO.equals(usuario) && PASSWORD.equals(password));
        servidor.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        servidor.setFileSystemFactory(new VirtualFileSystemFactory(raiz.getAbsoluteFile().toPath()));
        servidor.start();
        return servidor;
    }

    private static File creaKeystore() throws Exception {
        File keystore = new File(Files.createTempDirectory("ftps").toFile(), "ftps.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ftps", "-keyalg", "RSA", "-dname", "CN=" + HOST, "-validity", "365", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool no pudo crear " + keystore);
        }
        return keystore;
    }

    public static void main(String[] args) throws Exception {
        File raiz = new File(args.length > 0 ? args[0] : "servidor-ftp");
        raiz.mkdirs();
        int[] puertos = {2121, 2990, 2222};
        for (int i = 0; i < 3 && args.length > i + 1; i++) {
            puertos[i] = Integer.parseInt(args[i + 1]);
        }
        iniciaFtp(raiz, puertos[0], false);
        iniciaFtp(raiz, puertos[1], true);
        iniciaSftp(raiz, puertos[2]);
        System.out.println("FTP " + HOST + ":" + puertos[0] + ", FTPS " + HOST + ":" + puertos[1] + ", SFTP " + HOST + ":" + puertos[2]
                + " sirviendo " + raiz.getAbsolutePath() + " a " + USUARIO + "/" + PASSWORD);
        Thread.currentThread().join();
    }
}
