/*
 * Defines shared constants: four default directory paths plus enums for operating system,
 * architecture and log date formats. Each path is resolved against the working directory when the
 * interface is first initialized and ends with the platform separator, so a process started in
 * /app gets "/app/logs/".
 */
package com.c2k.utils.util;

import java.io.File;

public interface Constantes {
    public static final String DEFAULT_DOWNLOAD_PATH = new File("downloaded").getAbsolutePath() + File.separatorChar;
    public static final String DEFAULT_CREATION_PATH = new File("created").getAbsolutePath() + File.separatorChar;
    public static final String DEFAULT_TEMPORAL_PATH = new File("c2kutiltemp").getAbsolutePath() + File.separatorChar;
    public static final String DEFAULT_LOGGING_PATH = new File("logs").getAbsolutePath() + File.separatorChar;
    
    public enum OS {
        WINDOWS,
        LINUX,
        MAC,
        UNDEFINED
    }
    public enum ARCH {
        X86,
        X64,
        UNDEFINED
    }
    public enum LOG_FORMATS {
        DD_MM_YYYY,
        DD_MM_YY,
        YYYY_MM_DD,
        YY_MM_DD,
        DD_MM_YYYY_HH_mm,
        DD_MM_YYYY_HH_mm_ss,
        YYYY_MM_DD_HH_mm,
        YYYY_MM_DD_HH_mm_ss,
        YY_MM_DD_HH_mm,
        YY_MM_DD_HH_mm_ss
    }
}
