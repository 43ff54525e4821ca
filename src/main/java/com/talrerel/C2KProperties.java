package com.talrerel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Configuracion del programa en ini.properties (carpeta de trabajo). Sin archivo, o sin una
 * llave, se usan los valores por omision. Una propiedad de sistema con la misma llave tiene
 * prioridad sobre el archivo.
 */
public class C2KProperties {

    private static final String INI = "ini.properties";
    private final Properties prop = new Properties();

    public C2KProperties() {
        File ini = getIniFile();
        if (ini.isFile()) {
            try (InputStream in = new FileInputStream(ini)) {
                prop.load(in);
            } catch (IOException | IllegalArgumentException e) {
                prop.clear();
            }
        }
    }

    public Properties getProp() {
        return prop;
    }

    public String getProperty(String llave, String omision) {
        return System.getProperty(llave, prop.getProperty(llave, omision)).trim();
    }

    public File getIniFile() {
        return new File(INI);
    }

    public int getPuerto() {
        try {
            return Integer.parseInt(getProperty("puerto", "4000"));
        } catch (NumberFormatException e) {
            return 4000;
        }
    }

    public boolean isUsarlog() {
        return Boolean.parseBoolean(getProperty("usarlog", "true"));
    }

    public boolean isIdentar() {
        return Boolean.parseBoolean(getProperty("identar", "true"));
    }

    public boolean isRemplazainterfaz() {
        return Boolean.parseBoolean(getProperty("remplazainterfaz", "false"));
    }

    /** Cuenta del servicio, cifrada con ChuyCifrado. */
    public String getCuentauser() {
        return getProperty("cuentauser", "");
    }

    /** Contrasena de la cuenta del servicio, cifrada con ChuyCifrado. */
    public String getPassworduser() {
        return getProperty("passworduser", "");
    }
}
