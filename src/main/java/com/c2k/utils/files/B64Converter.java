package com.c2k.utils.files;

import com.c2k.utils.util.Constantes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Conversion de archivos a Base64 y de Base64 a archivos (en la carpeta de creados).
 */
public class B64Converter {

    public String encodeFile(File archivo) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(archivo.toPath()));
    }

    public File decodeandSavetoFile(String b64, String nombre) throws IOException {
        File destino = new File(Constantes.DEFAULT_CREATION_PATH, nombre);
        destino.getParentFile().mkdirs();
        Files.write(destino.toPath(), Base64.getMimeDecoder().decode(b64));
        return destino;
    }
}
