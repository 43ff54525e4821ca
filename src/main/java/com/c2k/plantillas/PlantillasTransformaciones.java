package com.c2k.plantillas;

import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.c2k.utils.log.Bitacora;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Aplica plantillas XSLT: las de version 1.0 con el procesador del JDK y las de version 2.0 con
 * Saxon-HE. Las plantillas compiladas se guardan por ruta y se comparten entre hilos.
 */
public class PlantillasTransformaciones {

    private static final Map<String, Templates> COMPILADAS = new ConcurrentHashMap<>();
    private static final Pattern VERSION_20 = Pattern.compile("<xsl:(stylesheet|transform)[^>]*\\sversion=\"2\\.0\"");
    private static final Pattern INCLUDES = Pattern.compile("href=\"(https?://[^\"]+)\"");

    public PlantillasTransformaciones() {
    }

    /**
     * Verifica que exista la plantilla de cadena original carpeta/nombre; si no existe la descarga
     * de url, junto con las plantillas que incluye, que quedan en la misma carpeta.
     */
    public boolean existeEsquemaCadOrg(String carpeta, String nombre, String url) throws ExceptionPocoEsperada {
        File xslt = new File(carpeta, nombre);
        if (xslt.exists()) {
            return true;
        }
        Bitacora.getUnicaInstancia().escribeLog("PlantillasTransformaciones-> Descargando " + url + " en " + carpeta);
        try {
            new File(carpeta).mkdirs();
            Matcher m = INCLUDES.matcher(descarga(url));
            StringBuffer local = new StringBuffer();
            while (m.find()) {
                String incluida = m.group(1).substring(m.group(1).lastIndexOf('/') + 1);
                File archivo = new File(carpeta, incluida);
                if (!archivo.exists()) {
                    Files.writeString(archivo.toPath(), descarga(m.group(1)), StandardCharsets.UTF_8);
                }
                m.appendReplacement(local, Matcher.quoteReplacement("href=\"" + incluida + "\""));
            }
            m.appendTail(local);
            // La principal se escribe al final: si existe, sus incluidas ya estan.
            Files.writeString(xslt.toPath(), local.toString(), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            Bitacora.getUnicaInstancia().escribeError("No se pudo descargar " + url + ": " + e);
            throw new ExceptionPocoEsperada(0, "No se pudo descargar la plantilla " + url + " en la carpeta " + carpeta, e);
        }
    }

    private String descarga(String url) throws IOException {
        URLConnection con = new URL(url).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Compila una plantilla, o la toma de las ya compiladas. Con xslt20, o si la plantilla se
     * declara version 2.0, usa Saxon-HE; si no, el procesador del JDK.
     */
    static Templates compila(String xslPath, boolean xslt20) throws ExceptionPocoEsperada {
        Templates t = COMPILADAS.get(xslt20 + xslPath);
        if (t != null) {
            return t;
        }
        try {
            File xsl = new File(xslPath);
            boolean usarSaxon = xslt20 || VERSION_20.matcher(Files.readString(xsl.toPath(), StandardCharsets.UTF_8)).find();
            TransformerFactory fabrica = usarSaxon ? new net.sf.saxon.TransformerFactoryImpl() : TransformerFactory.newDefaultInstance();
            t = fabrica.newTemplates(new StreamSource(xsl));
        } catch (Exception e) {
            Bitacora.getUnicaInstancia().escribeError("No se pudo compilar la plantilla " + xslPath + ": " + e);
            throw new ExceptionPocoEsperada(0, "No se pudo cargar la plantilla " + xslPath + ": " + e.getMessage(), e);
        }
        COMPILADAS.put(xslt20 + xslPath, t);
        return t;
    }

    static String aplica(Templates plantilla, String xml, String nombre) throws ExceptionPocoEsperada {
        try {
            StringWriter salida = new StringWriter();
            plantilla.newTransformer().transform(new StreamSource(new StringReader(xml)), new StreamResult(salida));
            return salida.toString();
        } catch (Exception e) {
            Bitacora.getUnicaInstancia().escribeError("Error al aplicar la plantilla " + nombre + ": " + e);
            throw new ExceptionPocoEsperada(0, "Error al aplicar la plantilla " + nombre + ": " + e.getMessage(), e);
        }
    }

    /**
     * Transformacion XSLT 1.0.
     */
    public String transformaXml(String xml, String xslPath) throws ExceptionPocoEsperada {
        return aplica(compila(xslPath, false), xml, xslPath);
    }

    /**
     * Transformacion XSLT 2.0.
     */
    public String transformaXml20(String xml, String xslPath) throws ExceptionPocoEsperada {
        return aplica(compila(xslPath, true), xml, xslPath);
    }

    /**
     * Cadena original del documento con la plantilla carpeta/nombre; "" mientras la plantilla no
     * exista.
     */
    public String transCadOrig(String xml, String carpeta, String nombre) throws ExceptionPocoEsperada {
        String xslPath = carpeta + File.separator + nombre;
        if (!new File(xslPath).isFile()) {
            Bitacora.getUnicaInstancia().escribeError("No existe la plantilla de cadena original " + xslPath);
            return "";
        }
        return transformaXml(xml, xslPath);
    }
}
