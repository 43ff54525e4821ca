package com.talrerel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.stream.Stream;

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

    /** Copies the files and folders inside origen into the working directory, replacing. */
    public void copiaAll(String origen) throws IOException {
        copiaAll(origen, ".");
    }

    /** Copies the files and folders inside origen into destino, replacing. */
    public void copiaAll(String origen, String destino) throws IOException {
        Path raiz = Paths.get(origen);
        try (Stream<Path> rutas = Files.walk(raiz)) {
            for (Path ruta : (Iterable<Path>) rutas::iterator) {
                Path copia = Paths.get(destino).resolve(raiz.relativize(ruta).toString());
                if (Files.isDirectory(ruta)) {
                    Files.createDirectories(copia);
                } else {
                    Files.copy(ruta, copia, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Checks that the file enUso can take its place: renames it to temp and back. Returns "" when
     * both renames succeed, else the error text.
     */
    public String renameFileEnUso(String enUso, String temp) {
        try {
            Files.move(Paths.get(enUso), Paths.get(temp), StandardCopyOption.REPLACE_EXISTING);
            Files.move(Paths.get(temp), Paths.get(enUso));
            return "";
        } catch (IOException e) {
            return e.toString();
        }
    }

    /** Deletes a file, or a folder with all it holds; nothing when it does not exist. */
    public void delete(String ruta) throws IOException {
        if (!Files.exists(Paths.get(ruta))) {
            return;
        }
        try (Stream<Path> rutas = Files.walk(Paths.get(ruta))) {
            for (Path p : (Iterable<Path>) rutas.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}
