package com.c2k.contextos;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.c2k.utils.log.Bitacora;

/**
 * Tabla de los numeros de error de C2kTareas con su texto y su ayuda (TablaExcepciones.properties,
 * dentro del jar). Un numero fuera de la tabla (-1, 0) no tiene texto ni ayuda.
 */
public class TablaExcepSingleton {
    private static TablaExcepSingleton unicaInstancia = null;
    private final Properties tabla = new Properties();

    private TablaExcepSingleton() {
        try (InputStream in = TablaExcepSingleton.class.getResourceAsStream("TablaExcepciones.properties")) {
            tabla.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            Bitacora.getUnicaInstancia().escribeError("No se pudo leer la tabla de errores: " + e);
        }
    }

    public static synchronized TablaExcepSingleton getUnicaInstancia() {
        if (unicaInstancia == null) {
            unicaInstancia = new TablaExcepSingleton();
        }
        return unicaInstancia;
    }

    /** @return El texto del error, o "" si no esta en la tabla. */
    public String getTexto(int numero) {
        return parte(numero, 0);
    }

    /** @return La ayuda del error, o "" si no esta en la tabla. */
    public String getAyuda(int numero) {
        return parte(numero, 1);
    }

    private String parte(int numero, int i) {
        String[] partes = tabla.getProperty(String.valueOf(numero), "").split("\\|", 2);
        return partes.length > i ? partes[i] : "";
    }
}
