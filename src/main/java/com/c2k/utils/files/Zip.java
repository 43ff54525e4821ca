/*
 * Extracts a tar archive with Apache Commons Compress, streaming each entry straight to disk under
 * a normalized absolute root.
 */
package com.c2k.utils.files;

import com.c2k.utils.exceptions.FilesException;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class Zip {

    /**
     * Unpacks the tar archivo into carpetaDestino (created if missing), keeping the entries'
     * paths. An entry whose path would land outside carpetaDestino stops the unpacking.
     */
    public void descomprimirFile(File archivo, String carpetaDestino) throws FilesException {
        // Normalizing the absolute root gives the prefix that every resolved entry path is
        // compared with.
        Path raiz = new File(carpetaDestino).toPath().toAbsolutePath().normalize();
        try (InputStream in = new BufferedInputStream(Files.newInputStream(archivo.toPath()));
                TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
            Files.createDirectories(raiz);
            TarArchiveEntry entrada;
            while ((entrada = tar.getNextEntry()) != null) {
                // For root /out, an entry named a/../b.xml normalizes to /out/b.xml and passes,
                // while ../x.xml becomes /x.xml, fails startsWith and throws; files written before
                // it stay on disk.
                Path destino = raiz.resolve(entrada.getName()).normalize();
                if (!destino.startsWith(raiz)) {
                    throw new FilesException("LA ENTRADA " + entrada.getName() + " DE " + archivo.getName() + " SALE DE LA CARPETA DESTINO");
                }
                if (entrada.isDirectory()) {
                    Files.createDirectories(destino);
                } else {
                    Files.createDirectories(destino.getParent());
                    // The tar stream only yields the current entry's bytes here, so copying from
                    // it writes just this file; an existing file is replaced.
                    Files.copy(tar, destino, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new FilesException("NO SE PUDO DESCOMPRIMIR " + archivo.getAbsolutePath(), e);
        }
    }
}
