package com.c2k.serilizacion;

import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.c2k.interfaz.INTERFAZ;
import com.c2k.interfaz.respuesta.RESPUESTA;
import com.c2k.transformaciones.Transformaciones;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Lectura y escritura de los XML de las tareas (interfaz, respuesta) con JAXB.
 */
public class SerializacionXmlTareas {

    private static final Map<Class<?>, JAXBContext> CONTEXTOS = new ConcurrentHashMap<>();

    private static JAXBContext contexto(Class<?> clase) throws JAXBException {
        JAXBContext c = CONTEXTOS.get(clase);
        if (c == null) {
            c = JAXBContext.newInstance(clase);
            CONTEXTOS.put(clase, c);
        }
        return c;
    }

    /**
     * Lee un objeto de un archivo (File) o de un texto XML (String).
     */
    private <T> T lee(Class<T> clase, Object fuente) throws ExceptionPocoEsperada {
        try {
            Object o = fuente instanceof File
                    ? contexto(clase).createUnmarshaller().unmarshal((File) fuente)
                    : contexto(clase).createUnmarshaller().unmarshal(new StringReader((String) fuente));
            return clase.cast(o);
        } catch (JAXBException | RuntimeException e) {
            throw new ExceptionPocoEsperada(-1, "No se pudo leer el XML de " + clase.getSimpleName(), e.getCause() != null ? e.getCause() : e);
        }
    }

    public INTERFAZ obtenerINTERFAZ(String filePath) throws ExceptionPocoEsperada {
        INTERFAZ interfaz = lee(INTERFAZ.class, new File(filePath));
        interfaz.setRuta(filePath);
        return interfaz;
    }

    /**
     * La respuesta leida trae siempre sus partes, aunque el XML no las incluya.
     */
    public RESPUESTA obtenerRESPUESTA(String xml) throws ExceptionPocoEsperada {
        return lee(RESPUESTA.class, xml).completa();
    }

    /**
     * Lee el bloque {@code <Transformaciones>} cortado de un CFDI base.
     */
    public Transformaciones obtenerTransformaciones(String xml) throws ExceptionPocoEsperada {
        return lee(Transformaciones.class, xml);
    }

    /**
     * Escribe un objeto JAXB como XML con su declaracion, identado o en una linea.
     */
    public String escribe(Object raiz, boolean identar) throws ExceptionPocoEsperada {
        try {
            Marshaller m = contexto(raiz.getClass()).createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, identar);
            m.setProperty(Marshaller.JAXB_FRAGMENT, true);
            StringWriter sw = new StringWriter();
            sw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
            m.marshal(raiz, sw);
            return sw.toString();
        } catch (JAXBException e) {
            throw new ExceptionPocoEsperada(-1, "No se pudo escribir el XML de " + raiz.getClass().getSimpleName(), e);
        }
    }
}
