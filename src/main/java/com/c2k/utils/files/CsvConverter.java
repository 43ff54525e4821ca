/*
 * Writes a list of rows as a CSV file with Apache Commons CSV's default format, one record per
 * inner list.
 */
package com.c2k.utils.files;

import com.c2k.utils.exceptions.FilesException;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class CsvConverter {

    /**
     * Writes the rows to carpeta/nombre.csv in UTF-8, creating carpeta. Cells that hold commas,
     * quotes or line breaks are quoted.
     */
    public void escribeCSV(List<? extends List<String>> filas, String carpeta, String nombre) throws FilesException {
        File csv = new File(carpeta, nombre + ".csv");
        try {
            Files.createDirectories(csv.getParentFile().toPath());
            // The writer truncates an existing file of that name, and closing the printer flushes
            // and closes it; an empty filas list leaves an empty file.
            try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(csv.toPath(), StandardCharsets.UTF_8), CSVFormat.DEFAULT)) {
                printer.printRecords(filas);
            }
        } catch (IOException e) {
            throw new FilesException("NO SE PUDO ESCRIBIR " + csv.getAbsolutePath(), e);
        }
    }
}
