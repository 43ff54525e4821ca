package com.c2k.utils.files;

import com.c2k.utils.exceptions.FilesException;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileHandlings {

    /**
     * Deletes the folder and everything in it; a folder that doesn't exist is left as it is.
     */
    public void deleteFolder(File carpeta) throws FilesException {
        try {
            FileUtils.deleteDirectory(carpeta);
        } catch (IOException e) {
            throw new FilesException("NO SE PUDO BORRAR LA CARPETA " + carpeta.getAbsolutePath(), e);
        }
    }

    /**
     * Moves every file and folder inside origen into destino, creating it. Folders are merged
     * with those of the same name already in destino, and files replace those of the same name.
     */
    public void moveAllFromTo(File origen, File destino) throws FilesException {
        File[] hijos = origen.listFiles();
        if (hijos == null) {
            throw new FilesException("NO SE PUEDE LEER LA CARPETA " + origen.getAbsolutePath());
        }
        try {
            Files.createDirectories(destino.toPath());
            for (File hijo : hijos) {
                File nuevo = new File(destino, hijo.getName());
                if (hijo.isDirectory()) {
                    moveAllFromTo(hijo, nuevo);
                } else {
                    Files.move(hijo.toPath(), nuevo.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new FilesException("NO SE PUDO MOVER " + origen.getAbsolutePath() + " A " + destino.getAbsolutePath(), e);
        }
    }
}
