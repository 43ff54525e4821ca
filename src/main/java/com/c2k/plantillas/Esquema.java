package com.c2k.plantillas;

import com.c2k.exceptiones.ExceptionAlerta;
import com.c2k.utils.log.Bitacora;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Valida un documento contra todos los esquemas de su xsi:schemaLocation (CFDI y complementos),
 * tomados de la carpeta local de esquemas por el nombre del archivo XSD.
 */
public class Esquema {

    public Esquema() {
    }

    /**
     * @param doc Documento a validar.
     * @param carpetaXsd Carpeta con los XSD.
     * @param pathArchivo Archivo guardado del documento; se valida este cuando existe.
     * @param imprimirTraza Comunica si se imprime el error completo.
     * @return "" si el documento cumple sus esquemas; si no, los errores encontrados.
     * @throws ExceptionAlerta Si no se pudo validar (un esquema que falta o no se puede leer).
     */
    public String validaAllEsquemas(Document doc, String carpetaXsd, String pathArchivo, boolean imprimirTraza) throws ExceptionAlerta {
        String ubicaciones = doc.getDocumentElement().getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "schemaLocation");
        if (ubicaciones.isEmpty()) {
            ubicaciones = doc.getDocumentElement().getAttribute("xsi:schemaLocation");
        }
        String[] pares = ubicaciones.trim().split("\\s+");
        List<Source> xsds = new ArrayList<>();
        for (int i = 1; i < pares.length; i += 2) {
            File xsd = new File(carpetaXsd, pares[i].substring(pares[i].lastIndexOf('/') + 1));
            if (!xsd.isFile()) {
                throw new ExceptionAlerta("No se encontro el esquema " + xsd.getPath() + " para validar el documento " + pathArchivo);
            }
            xsds.add(new StreamSource(xsd));
        }
        if (xsds.isEmpty()) {
            throw new ExceptionAlerta("El documento " + pathArchivo + " no indica sus esquemas en xsi:schemaLocation");
        }

        Validator validador;
        try {
            validador = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsds.toArray(new Source[0])).newValidator();
        } catch (Exception e) {
            if (imprimirTraza) {
                e.printStackTrace();
            }
            throw new ExceptionAlerta("No se pudieron leer los esquemas " + ubicaciones + ": " + e.getMessage());
        }
        List<String> errores = new ArrayList<>();
        validador.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
            }

            public void error(SAXParseException e) {
                errores.add(e.getMessage());
            }

            public void fatalError(SAXParseException e) {
                errores.add(e.getMessage());
            }
        });
        try {
            File archivo = new File(pathArchivo);
            validador.validate(archivo.isFile() ? new StreamSource(archivo) : new DOMSource(doc));
        } catch (Exception e) {
            if (errores.isEmpty()) {
                errores.add(e.getMessage());
            }
        }
        if (!errores.isEmpty()) {
            Bitacora.getUnicaInstancia().escribeError("Esquema-> " + pathArchivo + ": " + errores);
            return "El documento no cumple con sus esquemas: " + String.join(" | ", errores);
        }
        return "";
    }
}
