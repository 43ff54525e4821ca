/*
 * Tests Ejecuta.testFunctionV32, which takes the tar files from a folder on an FTP, FTPS or SFTP
 * server, reads the CFDI XMLs inside, and writes one CSV per XML into a local upload folder. The
 * three servers, started once, share the root folder raiz, so a tar written there can be reached
 * through every protocol. The call returns a one-entry map from the tars that were processed to
 * the tars that failed, which unica unpacks. Each test that adds tars uses its own source folder,
 * so results do not mix.
 */
package com.pribenex.core;

import com.c2k.utils.ftp.FTPSServer;
import com.c2k.utils.ftp.FTPServer;
import com.c2k.utils.ftp.SFTPServer;
import com.pribenex.util.Constantes;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.ftp.ServidoresFtp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class EjecutaTest {

    private static final String HOST = "127.0.0.1";
    private static final String USR = ServidoresFtp.USUARIO;
    private static final String PWD = ServidoresFtp.PASSWORD;

    @TempDir
    static Path dir;
    static File raiz;
    /**
     * Each port is taken from libre just before its server starts.
     */
    static int puertoFtp, puertoFtps, puertoSftp;
    static FtpServer ftp, ftps;
    static SshServer sftp;

    @BeforeAll
    static void inicia() throws Exception {
        // The servers expose raiz, so a server path such as /entrada matches raiz/entrada.
        raiz = dir.resolve("servidor").toFile();
        // lote.tar holds one 3.3 and one 2.0 sample and is shared by the three protocol tests.
        tar("entrada", "lote.tar", "cfdi33.xml", recurso("cfdi33.xml"), "cfd20.xml", recurso("cfd20.xml"));
        ftp = ServidoresFtp.iniciaFtp(raiz, puertoFtp = libre(), false);
        ftps = ServidoresFtp.iniciaFtp(raiz, puertoFtps = libre(), true);
        sftp = ServidoresFtp.iniciaSftp(raiz, puertoSftp = libre());
    }

    @AfterAll
    static void para() throws IOException {
        ftp.stop();
        ftps.stop();
        sftp.stop();
    }

    @Test
    void ftpEscribeUnCsvPorXmlEnLaCarpetaDelRfcEmisor() throws IOException {
        File subida = dir.resolve("subidaFtp").toFile();
        // Over FTP with false, the CSVs land in a folder named after the emitter RFC.
        Map.Entry<List<File>, List<File>> r = unica(new Ejecuta().testFunctionV32("/entrada", new FTPServer(HOST, puertoFtp, USR, PWD), subida.getPath(), false));
        assertEquals(List.of("lote.tar"), nombres(r.getKey()));
        assertEquals(List.of(), r.getValue());
        // Each CSV holds one CRLF-terminated row. The 2.0 row has an empty currency field and
        // quotes two comma-joined lists, each ending in a trailing comma.
        assertEquals("cfdi33.xml,3.3,A,101,2019-03-01T10:00:00,AAA010101AAA,Autoarrendadora Ejemplo,XAXX010101000,Publico en general,1000.00,,1160.00,MXN,04,\r\n",
                Files.readString(new File(subida, "AAA010101AAA/cfdi33.csv").toPath()));
        assertEquals("cfd20.xml,2.0,B,55,2011-06-15T12:30:00,AAA010101AAA,Autoarrendadora Ejemplo,BBB020202BB1,Cliente Ejemplo,1293.10,0.00,1500.00,,\"04,01,\",\"1111,\"\r\n",
                Files.readString(new File(subida, "AAA010101AAA/cfd20.csv").toPath()));
    }

    @Test
    void ftpsEscribeLosCsvSinCarpetaPorRfc() {
        File subida = dir.resolve("subidaFtps").toFile();
        Map.Entry<List<File>, List<File>> r = unica(new Ejecuta().testFunctionV32("/entrada", new FTPSServer(HOST, puertoFtps, USR, PWD), subida.getPath(), true));
        assertEquals(List.of("lote.tar"), nombres(r.getKey()));
        // Names are sorted, so the order of the directory listing does not matter.
        assertEquals(List.of("cfd20.csv", "cfdi33.csv"), nombres(Arrays.asList(subida.listFiles())));
    }

    @Test
    void sftpEscribeLosCsvSinCarpetaPorRfc() {
        File subida = dir.resolve("subidaSftp").toFile();
        Map.Entry<List<File>, List<File>> r = unica(new Ejecuta().testFunctionV32("/entrada", new SFTPServer(HOST, puertoSftp, USR, PWD), subida.getPath(), false));
        assertEquals(List.of("lote.tar"), nombres(r.getKey()));
        assertEquals(List.of("cfd20.csv", "cfdi33.csv"), nombres(Arrays.asList(subida.listFiles())));
    }

    @Test
    void unXmlRotoOUnaEntradaFueraDeLaCarpetaFallanSoloSuTar() throws IOException {
        tar("mixto", "a_bueno.tar", "cfdi33.xml", recurso("cfdi33.xml"));
        // A truncated XML and an entry named ../../fuga.xml each fail only their own tar, while
        // a_bueno.tar in the same folder still succeeds.
        tar("mixto", "b_roto.tar", "roto.xml", "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/3\" Version=\"3.3\"><cfdi:Emisor".getBytes(StandardCharsets.UTF_8));
        tar("mixto", "c_fuga.tar", "../../fuga.xml", recurso("cfdi33.xml"));
        Map.Entry<List<File>, List<File>> r = unica(new Ejecuta().testFunctionV32("/mixto", new SFTPServer(HOST, puertoSftp, USR, PWD), dir.resolve("subidaMixto").toString(), false));
        assertEquals(List.of("a_bueno.tar"), nombres(r.getKey()));
        assertEquals(List.of("b_roto.tar", "c_fuga.tar"), nombres(r.getValue()));
        // The traversing entry name must not have produced fuga.xml in the program's temp folder.
        assertFalse(new File(Constantes.LINUX_TEMP_FILES_DIR, "fuga.xml").exists());
    }

    @Test
    void ftpSaltaElXmlCuyoRfcEmisorSaleDeLaCarpetaCsv() throws IOException {
        // An emitter RFC of ../../fuera would place its CSV folder outside the upload folder. That
        // XML is skipped, while the good one in the same tar goes through, so the tar still counts
        // as processed.
        String fuera = new String(recurso("cfdi33.xml"), StandardCharsets.UTF_8).replace("Rfc=\"AAA010101AAA\"", "Rfc=\"../../fuera\"");
        tar("rfc", "rfc.tar", "cfdi33.xml", recurso("cfdi33.xml"), "fuera.xml", fuera.getBytes(StandardCharsets.UTF_8));
        File subida = dir.resolve("subidaRfc").toFile();
        Map.Entry<List<File>, List<File>> r = unica(new Ejecuta().testFunctionV32("/rfc", new FTPServer(HOST, puertoFtp, USR, PWD), subida.getPath(), false));
        assertEquals(List.of("rfc.tar"), nombres(r.getKey()));
        // Only the good RFC folder is created, and no FUERA appears in the temp folder.
        assertEquals(List.of("AAA010101AAA"), nombres(Arrays.asList(subida.listFiles())));
        assertFalse(new File(Constantes.LINUX_TEMP_FILES_DIR, "FUERA").exists());
    }

    @Test
    void lasTarjetasDeDebitoDanFormaDePago03() throws IOException {
        // Replaces the card entries of the 2.0 sample with two debit card types, so both payment
        // codes become 03 and the last four digits of each number are kept.
        String debito = new String(recurso("cfd20.xml"), StandardCharsets.UTF_8).replace("VISA 4111111111111111=1200.00,CA", "MCD 5555555555554444=1200.00,VISAD 4000000000000002");
        tar("debito", "debito.tar", "debito.xml", debito.getBytes(StandardCharsets.UTF_8));
        File subida = dir.resolve("subidaDebito").toFile();
        unica(new Ejecuta().testFunctionV32("/debito", new SFTPServer(HOST, puertoSftp, USR, PWD), subida.getPath(), false));
        assertEquals("debito.xml,2.0,B,55,2011-06-15T12:30:00,AAA010101AAA,Autoarrendadora Ejemplo,BBB020202BB1,Cliente Ejemplo,1293.10,0.00,1500.00,,\"03,03,\",\"4444,0002,\"\r\n",
                Files.readString(new File(subida, "debito.csv").toPath()));
    }

    @Test
    void sinTarsDevuelveDosListasVacias() {
        // An empty folder still yields one map entry, with two empty lists.
        new File(raiz, "vacio").mkdirs();
        Map.Entry<List<File>, List<File>> r = unica(new Ejecuta().testFunctionV32("/vacio", new FTPServer(HOST, puertoFtp, USR, PWD), dir.resolve("subidaVacio").toString(), false));
        assertEquals(List.of(), r.getKey());
        assertEquals(List.of(), r.getValue());
    }

    @Test
    void unaConexionRechazadaDaIllegalArgumentException() throws IOException {
        int cerrado = libre();
        // A port with no listener makes the connection fail, which the call surfaces as
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new Ejecuta().testFunctionV32("/entrada", new FTPServer(HOST, cerrado, USR, PWD), dir.toString(), false));
    }

    private static Map.Entry<List<File>, List<File>> unica(Map<List<File>, List<File>> mapa) {
        // Exactly one entry must be present before it is returned.
        assertEquals(1, mapa.size());
        return mapa.entrySet().iterator().next();
    }

    private static List<String> nombres(List<File> archivos) {
        return archivos.stream().map(File::getName).sorted().collect(Collectors.toList());
    }

    private static int libre() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static byte[] recurso(String nombre) throws IOException {
        // The sample XMLs are read from /pribenex on the test classpath.
        try (InputStream in = EjecutaTest.class.getResourceAsStream("/pribenex/" + nombre)) {
            return in.readAllBytes();
        }
    }

    /** Writes raiz/carpeta/nombre, a tar of (entry name, content) pairs. */
    private static void tar(String carpeta, String nombre, Object... entradas) throws IOException {
        // entradas alternates entry names and byte contents, so it must have an even length or
        // entradas[i + 1] fails.
        File archivo = new File(raiz, carpeta + "/" + nombre);
        archivo.getParentFile().mkdirs();
        try (OutputStream out = Files.newOutputStream(archivo.toPath()); TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
            for (int i = 0; i < entradas.length; i += 2) {
                byte[] datos = (byte[]) entradas[i + 1];
                // Passing true keeps the entry name as written, so ../../fuga.xml is stored
                // unchanged.
                TarArchiveEntry entrada = new TarArchiveEntry((String) entradas[i], true);
                // The size goes into the tar header, so it must be set before putArchiveEntry.
                entrada.setSize(datos.length);
                tar.putArchiveEntry(entrada);
                tar.write(datos);
                tar.closeArchiveEntry();
            }
        }
    }
}
