/*
 * Parses an XML file into a namespace-aware DOM Document.
 */
package com.c2k.utils.files;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Lectura de un archivo XML como DOM.
 */
public class XMLParser {

    public Document XMLFiletoDOM(File archivo) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps prefixed elements reachable through the getElementsByTagNameNS
        // family of lookups.
        dbf.setNamespaceAware(true);
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // With this Xerces feature, a file that contains any DOCTYPE declaration fails with a
        // SAXException instead of being parsed.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(archivo);
    }
}
