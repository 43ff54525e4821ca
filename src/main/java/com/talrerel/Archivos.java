package com.talrerel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.c2k.utils.log.Bitacora;

/**
 * Utilidades de archivos de C2kTareas.
 */
public class Archivos {
    /** Carpeta de trabajo de las copias de la llave y el certificado. */
    public static final String TEMPORALES = "temporalesC2K";
    private boolean imprimirTraza = false;

    public Archivos() {
    }

    /**
     * @param imprimirTraza Escribe en la bitacora cada copia.
     */
    public Archivos(boolean imprimirTraza) {
        this.imprimirTraza = imprimirTraza;
    }

    /**
     * Copia un archivo a temporalesC2K. La copia lleva en su nombre la huella de su contenido, asi
     * que no se sobrescribe una copia en uso y un archivo renovado en la misma ruta da otra copia.
     *
     * @param path Archivo a copiar.
     * @return La ruta de la copia, relativa a la carpeta de trabajo.
     * @throws ExceptionPocoEsperada Si el archivo no existe o no se puede copiar.
     */
    public String creaCopias(String path) throws ExceptionPocoEsperada {
        try {
            Path origen = Paths.get(path);
            StringBuilder huella = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(origen))) {
                huella.append(String.format("%02x", b));
            }
            String copia = TEMPORALES + File.separator + huella.substring(0, 16) + "_" + origen.getFileName();
            if (!new File(copia).exists()) {
                Files.createDirectories(Paths.get(TEMPORALES));
                Files.copy(origen, Paths.get(copia), StandardCopyOption.REPLACE_EXISTING);
            }
            if (imprimirTraza) {
                Bitacora.getUnicaInstancia().escribeLog("Archivos-> copia de " + path + " en " + copia);
            }
            return copia;
        } catch (Exception e) {
            throw new ExceptionPocoEsperada(1013, path, e);
        }
    }
}
