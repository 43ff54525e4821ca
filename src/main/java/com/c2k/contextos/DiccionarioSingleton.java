/*
 * Loads once per process the complement and addenda dictionary from the DiccionarioTrans.xml
 * resource beside its class, and the proxy settings from C2KProperties; the getters only return
 * what the constructor read.
 */
package com.c2k.contextos;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;

import com.c2k.diccionario.trans.DiccionarioTrans;
import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.talrerel.C2KProperties;

/**
 * Diccionario de complementos y addendas (DiccionarioTrans.xml, dentro del jar) y datos del proxy
 * (ini.properties: usarproxy, ipproxy, puertoproxy).
 */
public class DiccionarioSingleton {
    private static DiccionarioSingleton unicaInstancia = null;
    private final DiccionarioTrans diccionarioTrans;
    private final boolean useProxy;
    private final String ip;
    private final String puerto;

    /**
     * Any failure loading the dictionary, a missing resource included, is rethrown as
     * ExceptionPocoEsperada with code 0 before the proxy settings are read.
     */
    private DiccionarioSingleton() throws ExceptionPocoEsperada {
        try (InputStream in = DiccionarioTrans.class.getResourceAsStream("DiccionarioTrans.xml")) {
            diccionarioTrans = (DiccionarioTrans) JAXBContext.newInstance(DiccionarioTrans.class).createUnmarshaller().unmarshal(in);
        } catch (Exception e) {
            throw new ExceptionPocoEsperada(0, "No se pudo leer el diccionario de complementos: " + e, e);
        }
        C2KProperties prop = new C2KProperties();
        // Only "true", in any letter case, turns the proxy on; a missing key gives false, and a
        // missing ip or port gives an empty string.
        useProxy = Boolean.parseBoolean(prop.getProperty("usarproxy", "false"));
        ip = prop.getProperty("ipproxy", "");
        puerto = prop.getProperty("puertoproxy", "");
    }

    public static synchronized DiccionarioSingleton getUnicaInstancia() throws ExceptionPocoEsperada {
        // Assigned only after the constructor succeeds, so a failed load leaves it null and the
        // next call tries again.
        if (unicaInstancia == null) {
            unicaInstancia = new DiccionarioSingleton();
        }
        return unicaInstancia;
    }

    public DiccionarioTrans getDiccionarioTrans() {
        return diccionarioTrans;
    }

    public boolean isUseProxy() {
        return useProxy;
    }

    public String getIp() {
        return ip;
    }

    public String getPuerto() {
        return puerto;
    }
}
