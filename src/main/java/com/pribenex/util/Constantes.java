package com.pribenex.util;

/**
 * Temporary folders of com.pribenex.core.Ejecuta. Each is a folder of its own, since Ejecuta
 * deletes it whole at the start of every run, and ends in a separator.
 */
public interface Constantes {

    public static final String LINUX_TEMP_FILES_DIR = "/tmp/pribenex_tars/";
    public static final String WIN_TEMP_FILES_DIR = "C:\\Temp\\pribenex_tars\\";
}
