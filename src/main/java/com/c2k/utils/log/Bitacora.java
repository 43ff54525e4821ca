package com.c2k.utils.log;

import com.c2k.utils.util.LogConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Bitacora unica del programa: escribe los mensajes en el archivo del dia de la carpeta de logs
 * (errores en su propio archivo), con los nombres y formatos de LogConfiguration.
 */
public class Bitacora {

    private static final Bitacora unicaInstancia = new Bitacora();
    private LogConfiguration config = new LogConfiguration();

    private Bitacora() {
    }

    public static Bitacora getUnicaInstancia() {
        return unicaInstancia;
    }

    public synchronized void setConfig(LogConfiguration config) {
        this.config = config;
    }

    /**
     * Crea la carpeta de logs cuando la bitacora esta activa.
     */
    public synchronized void configure() throws IOException {
        File dir = new File(config.getLogs_dir());
        if (config.getUsar_log() && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("No se pudo crear la carpeta de logs: " + dir.getAbsolutePath());
        }
    }

    public void escribeLog(String mensaje) {
        escribe(config.getLog_name(), mensaje);
    }

    public void escribeError(String mensaje) {
        escribe(config.getErr_name(), mensaje);
    }

    /**
     * Nombre del archivo del dia: nombre + "_" + fecha con el formato de archivo + ".txt".
     */
    public synchronized File archivoDelDia(String nombre) {
        return new File(config.getLogs_dir(), nombre + "_" + config.getFormatofile().format(new Date()) + ".txt");
    }

    private synchronized void escribe(String nombre, String mensaje) {
        if (!config.getUsar_log()) {
            return;
        }
        File archivo = archivoDelDia(nombre);
        archivo.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(archivo, true), StandardCharsets.UTF_8)) {
            w.write(config.getFormatotxt().format(new Date()) + " " + mensaje + System.lineSeparator());
        } catch (IOException e) {
            System.err.println("No se pudo escribir la bitacora " + archivo + ": " + e.getMessage());
        }
    }
}
