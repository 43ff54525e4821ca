/*
 * Holds logging settings: a log directory, base names for the normal and error logs, an on/off
 * flag and two date formats. Values come from the no-argument defaults, from the full constructor,
 * or from configureFromPropertiesFile. The properties file overrides the directory, names and flag
 * but leaves both formats unchanged. configureFormat turns a Constantes.LOG_FORMATS value into a
 * SimpleDateFormat pattern.
 */
package com.c2k.utils.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class LogConfiguration {
    
    private String logs_dir;
    private String log_name;
    private String err_name;
    private boolean usar_log;
    private SimpleDateFormat formatotxt;
    private SimpleDateFormat formatofile;
    
    /**
     * Values accepted as true for UsarLog. The match is exact and case-sensitive, so "Yes" or "1"
     * leave logging off.
     */
    private final Set<String> confirmaciones = new HashSet<>(Arrays.asList(
        "si",
        "s",
        "true",
        "t",
        "yes",
        "y"
    ));
    
    /**
     * Defaults are timestamps as dd-MM-yyyy HH:mm:ss, the Constantes logging path, the names "log"
     * and "err", and logging on.
     */
    public LogConfiguration() {
        this.formatotxt = new SimpleDateFormat(configureFormat(Constantes.LOG_FORMATS.DD_MM_YYYY_HH_mm_ss));
        this.formatofile = new SimpleDateFormat(configureFormat(Constantes.LOG_FORMATS.DD_MM_YYYY));
        this.logs_dir = Constantes.DEFAULT_LOGGING_PATH;
        this.log_name = "log";
        this.err_name = "err";
        this.usar_log = true;
    }
    
    /**
     * Only the first format is chosen by the caller; the second is always dd-MM-yyyy.
     */
    public LogConfiguration(Constantes.LOG_FORMATS formato, 
                            String logs_dir,
                            String log_name,
                            String err_name, 
                            boolean usarlog) {
        this.formatotxt = new SimpleDateFormat(configureFormat(formato));
        this.formatofile = new SimpleDateFormat(configureFormat(Constantes.LOG_FORMATS.DD_MM_YYYY));
        this.logs_dir = logs_dir;
        this.log_name = log_name;
        this.err_name = err_name;
        this.usar_log = usarlog;
    }
    
    /**
     * Every enum constant has a case here. A null format makes the switch throw
     * NullPointerException, and the empty default is reached only by a constant without a case.
     */
    private String configureFormat(Constantes.LOG_FORMATS format) {
        String f = "";
        switch (format) {
            case DD_MM_YYYY:
                f = "dd-MM-yyyy";
                break;
            case DD_MM_YY:
                f = "dd-MM-yy";
                break;
            case YYYY_MM_DD:
                f = "yyyy-MM-dd";
                break;
            case YY_MM_DD:
                f = "yy-MM-dd";
                break;
            case DD_MM_YYYY_HH_mm:
                f = "dd-MM-yyyy HH:mm";
                break;
            case DD_MM_YYYY_HH_mm_ss:
                f = "dd-MM-yyyy HH:mm:ss";
                break;
            case YYYY_MM_DD_HH_mm:
                f = "yyyy-MM-dd HH:mm";
                break;
            case YYYY_MM_DD_HH_mm_ss:
                f = "yyyy-MM-dd HH:mm:ss";
                break;
            case YY_MM_DD_HH_mm:
                f = "yy-MM-dd HH:mm";
                break;
            case YY_MM_DD_HH_mm_ss:
                f = "yy-MM-dd HH:mm:ss";
                break;
            default:
                break;
        }
        return f;
    }

    public void configureFromPropertiesFile(File properties) throws IllegalArgumentException, IOException {
        // This check runs before loading, so a missing file throws without changing any field. A
        // read error in load also propagates as IOException before any field changes.
        if (properties == null || !properties.exists()) {
            throw new IllegalArgumentException("El archivo de propiedades no se puede cargar porque no existe o no es accesible");
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(properties)) {
            p.load(in);
        }
        // Each absent key falls back to the same default the no-argument constructor uses.
        this.logs_dir = p.getProperty("LogsDir") != null ? 
                        p.getProperty("LogsDir") : 
                        Constantes.DEFAULT_LOGGING_PATH;
        
        this.log_name = p.getProperty("LogName") != null ?
                        p.getProperty("LogName") :
                        "log";
        
        this.err_name = p.getProperty("ErrName") != null ?
                        p.getProperty("ErrName") :
                        "err";
        
        // Unlike the constructor default, an absent UsarLog key turns logging off.
        this.usar_log = p.getProperty("UsarLog") != null && 
                        confirmaciones.contains(p.getProperty("UsarLog"));
    }

    public void setLogs_dir(String logs_dir) {
        this.logs_dir = logs_dir;
    }
    
    /**
     * The getter rewrites the field itself, so later reads also see the shortened path. Only one
     * separator is removed, so "logs//" becomes "logs/".
     */
    public String getLogs_dir() {
        // Drop the trailing separator
        if (this.logs_dir.endsWith(File.separator)) {
            this.logs_dir = this.logs_dir.substring(0, this.logs_dir.length() - File.separator.length());
        }
        return logs_dir;
    }

    public void setLog_name(String log_name) {
        this.log_name = log_name;
    }
    
    public String getLog_name() {
        return log_name;
    }
    
    public void setErr_name(String err_name) {
        this.err_name = err_name;
    }

    public String getErr_name() {
        return err_name;
    }

    public void setFormatotxt(SimpleDateFormat formatotxt) {
        this.formatotxt = formatotxt;
    }

    public SimpleDateFormat getFormatotxt() {
        return formatotxt;
    }

    public void setFormatofile(SimpleDateFormat formatofile) {
        this.formatofile = formatofile;
    }

    public SimpleDateFormat getFormatofile() {
        return formatofile;
    }

    public void setUsar_log(boolean usar_log) {
        this.usar_log = usar_log;
    }

    public boolean getUsar_log() {
        return usar_log;
    }
}
