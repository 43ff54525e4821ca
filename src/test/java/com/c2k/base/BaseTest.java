/*
 * JUnit 5 tests for helper classes. They run the GeneralTests and JuguetitosTest mains and check
 * what they print, and they test the folder check in Validaciones, both logging classes,
 * C2KProperties with and without its file, and the reversibility of ChuyCifrado. Some tests change
 * files relative to the working directory (stubs/reg.txt, ini.properties) or the shared Bitacora
 * singleton, and they put these back in finally blocks. They therefore expect to run from the
 * folder that holds those files.
 */
package com.c2k.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.c2k.encripta.ChuyCifrado;
import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.c2k.utils.log.Bitacora;
import com.c2k.utils.test.JuguetitosTest;
import com.c2k.utils.util.Constantes;
import com.c2k.utils.util.LogConfiguration;
import com.talrerel.C2KProperties;
import com.talrerel.Validaciones;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pruebas.GeneralTests;

class BaseTest {

    @TempDir
    Path tmp;

    /**
     * Captures what r prints: System.out is swapped for a UTF-8 buffer and restored in finally, so
     * a failing r does not leave the output redirected.
     */
    private static String salida(Runnable r) {
        PrintStream antes = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true, StandardCharsets.UTF_8));
        try {
            r.run();
        } finally {
            System.setOut(antes);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    @Test
    void generalTestsImprimeElSampleDescifrado() throws Exception {
        // The expected text comes from decrypting the same fixed value rather than being written
        // out, so the test checks that main prints 'PASS = ' followed by that result.
        String esperado = new ChuyCifrado().EDC2K2("MjI3fDIwMXwxNTF8ODR8MTYzfDE1MXwxNzB8MTA0fDEwMQ==", false);
        String s = salida(() -> {
            try {
                // main's checked exception cannot leave a Runnable, so it is rethrown as an
                // AssertionError, which fails the test.
                GeneralTests.main(null);
            } catch (ExceptionPocoEsperada e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("PASS = " + esperado, s.trim());
    }

    @Test
    void juguetitosLeeElRegistroDelStandIn() throws Exception {
        // The registry file is relative to the working directory; it is written and then deleted
        // to see both the found and the not-found output, and it is deleted again in finally.
        File reg = new File("stubs/reg.txt");
        try {
            // Fields are separated by '|'; the expected output is 'CT ->' followed by the third
            // field.
            Files.writeString(reg.toPath(), "HKLM\\Software\\Wow6432Node\\Control 2000|C2kTareas|C:\\C2k Tareas\n");
            assertEquals("CT ->C:\\C2k Tareas", salida(() -> JuguetitosTest.main(null)).trim());
            Files.delete(reg.toPath());
            assertEquals("NO REGISTRY", salida(() -> JuguetitosTest.main(null)).trim());
        } finally {
            reg.delete();
        }
    }

    @Test
    void verificaAccesoCarpetasCreaYLeeElArchivoOFalla() throws Exception {
        // Succeeds on a writable folder and leaves test.txt in it.
        new Validaciones().verificaAccesoCarpetas(tmp.toString());
        assertTrue(new File(tmp.toFile(), "test.txt").isFile());
        File archivo = Files.createFile(tmp.resolve("soyArchivo")).toFile();
        // A path below a regular file cannot be a folder, so the check must throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> new Validaciones().verificaAccesoCarpetas(archivo.getPath() + "/sub/"));
    }

    @Test
    void bitacoraLogEscribeElArchivoDelDia() throws Exception {
        com.c2k.bitacoraLog.Bitacora.escribeLog("mensaje de prueba", "c2k", "info", null, tmp.toString() + File.separator);
        // The daily file is named by the log name followed by the date as ddMMyyyy, with no
        // extension.
        File dia = new File(tmp.toFile(), "c2k" + new SimpleDateFormat("ddMMyyyy").format(new Date()));
        assertTrue(Files.readString(dia.toPath()).contains("mensaje de prueba"));
        // After writing, no handler may remain on the 'c2k' logger.
        assertEquals(0, java.util.logging.Logger.getLogger("c2k").getHandlers().length, "handler left on the logger");
        com.c2k.bitacoraLog.Prubas.main(null);
    }

    @Test
    void bitacoraUsaLosNombresDeLaConfiguracionYSuApagador() throws Exception {
        Bitacora b = Bitacora.getUnicaInstancia();
        try {
            // Arguments: timestamp format, folder, log file name, error file name, and whether
            // logging is on.
            b.setConfig(new LogConfiguration(Constantes.LOG_FORMATS.YYYY_MM_DD_HH_mm, tmp.toString(), "bit", "fallas", true));
            b.configure();
            b.escribeLog("linea de log");
            b.escribeError("linea de error");
            String fecha = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
            String log = Files.readString(tmp.resolve("bit_" + fecha + ".txt"));
            // The log must hold exactly one line: a yyyy-MM-dd HH:mm stamp, a space and the
            // message.
            assertTrue(log.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d linea de log\\R"), log);
            assertTrue(Files.readString(tmp.resolve("fallas_" + fecha + ".txt")).contains("linea de error"));
            Path apagado = tmp.resolve("apagado");
            b.setConfig(new LogConfiguration(Constantes.LOG_FORMATS.DD_MM_YYYY, apagado.toString(), "bit", "fallas", false));
            b.configure();
            b.escribeLog("no se escribe");
            // With logging off, nothing is written and the folder is not even created.
            assertFalse(Files.exists(apagado));
        } finally {
            // Puts a default configuration back on the shared singleton for later tests.
            b.setConfig(new LogConfiguration());
        }
    }

    @Test
    void c2kPropertiesLeeSusLlavesYSinArchivoDaLosValoresPorOmision() throws Exception {
        Path ini = new File("ini.properties").toPath();
        // The real file is read first, so it must exist; it is written back in finally.
        byte[] original = Files.readAllBytes(ini);
        try {
            Files.writeString(ini, "puerto=4100\nusarlog=false\nidentar=false\nremplazainterfaz=true\ncuentauser=abc\npassworduser=xyz\n");
            C2KProperties p = new C2KProperties();
            assertEquals(4100, p.getPuerto());
            assertFalse(p.isUsarlog());
            assertFalse(p.isIdentar());
            assertTrue(p.isRemplazainterfaz());
            assertEquals("abc", p.getCuentauser());
            assertEquals("xyz", p.getPassworduser());
            // Without the file, the defaults are port 4000, usarlog and identar on,
            // remplazainterfaz off and an empty account.
            Files.delete(ini);
            C2KProperties omision = new C2KProperties();
            assertEquals(4000, omision.getPuerto());
            assertTrue(omision.isUsarlog() && omision.isIdentar() && !omision.isRemplazainterfaz());
            assertEquals("", omision.getCuentauser());
        } finally {
            Files.write(ini, original);
        }
    }

    @Test
    void chuyCifradoEsReversibleYRechazaLoQueNoCifro() throws Exception {
        ChuyCifrado c = new ChuyCifrado();
        String secreto = "Contraseña 12345678a|b";
        String cifrado = c.EDC2K2(secreto, true);
        assertFalse(cifrado.contains(secreto));
        // The encrypted text is Base64 of decimal numbers separated by '|'.
        assertTrue(new String(java.util.Base64.getDecoder().decode(cifrado), StandardCharsets.UTF_8).matches("\\d+(\\|\\d+)*"));
        assertEquals(secreto, c.EDC2K2(cifrado, false));
        // Decryption must reject text that is not Base64, as well as Base64 values that it did not
        // produce.
        assertThrows(ExceptionPocoEsperada.class, () -> c.EDC2K2("texto plano", false));
        assertThrows(ExceptionPocoEsperada.class, () -> c.EDC2K2("YWJj", false));
        assertThrows(ExceptionPocoEsperada.class, () -> c.EDC2K2("MHwx", false));
    }
}
