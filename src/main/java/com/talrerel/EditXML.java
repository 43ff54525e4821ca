package com.talrerel;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.c2k.exceptiones.ExceptionPocoEsperada;

/**
 * Edicion de un XML en DOM (un CFDI y sus complementos y addendas). Los nodos se nombran con su
 * prefijo ("cfdi:Complemento"); los valores con patrones "Nodo.Atributo", donde un nodo sin ":"
 * recibe el prefijo del documento, unidos con "+" a texto fijo (p. ej. "Emisor.Rfc+_+Comprobante.Folio").
 */
public class EditXML {
    private static final String XMLNS = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
    private static final String XSI = XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI;
    private final Document doc;

    public EditXML(String xml) throws ExceptionPocoEsperada {
        doc = parse(xml);
    }

    private static Document parse(String xml) throws ExceptionPocoEsperada {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml.replaceFirst("^\uFEFF", ""))));
        } catch (Exception e) {
            throw new ExceptionPocoEsperada(0, "XML no valido: " + e.getMessage(), e);
        }
    }

    /** @return El prefijo del nodo raiz con sus dos puntos ("cfdi:"), o "". */
    public String obtenerPrefijo() {
        String prefijo = doc.getDocumentElement().getPrefix();
        return prefijo == null ? "" : prefijo + ":";
    }

    public Document getDoc() {
        return doc;
    }

    /**
     * @param identar Escribe el XML identado.
     * @return El documento en UTF-8 con su declaracion.
     */
    public String getStringOfDoc(boolean identar) throws ExceptionPocoEsperada {
        try {
            Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            if (identar) {
                t.setOutputProperty(OutputKeys.INDENT, "yes");
                t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            }
            doc.setXmlStandalone(true);
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            throw new ExceptionPocoEsperada(0, "No se pudo escribir el XML: " + e.getMessage(), e);
        }
    }

    /** Guarda el documento en path (UTF-8), creando su carpeta. */
    public void saveToFile(String path, boolean identar) throws ExceptionPocoEsperada {
        String xml = getStringOfDoc(identar);
        try {
            File archivo = new File(path).getAbsoluteFile();
            archivo.getParentFile().mkdirs();
            Files.write(archivo.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new ExceptionPocoEsperada(1039, path, e);
        }
    }

    /** Agrega una declaracion (xmlns:p="uri") al nodo raiz. */
    public void insertNameSpace(String declaracion) throws ExceptionPocoEsperada {
        insertNameSpace(declaracion, null);
    }

    /** Agrega una declaracion (xmlns:p="uri") al primer nodo con ese nombre. */
    public void insertNameSpace(String declaracion, String nodo) throws ExceptionPocoEsperada {
        if (declaracion == null || !declaracion.contains("=")) {
            return;
        }
        int igual = declaracion.indexOf('=');
        elemento(nodo).setAttributeNS(XMLNS, declaracion.substring(0, igual).trim(),
                declaracion.substring(igual + 1).trim().replaceAll("^[\"']|[\"']$", ""));
    }

    /** Quita la declaracion (xmlns:p="uri") del primer nodo con ese nombre. */
    public void removeNameSpace(String declaracion, String nodo) throws ExceptionPocoEsperada {
        elemento(nodo).removeAttribute(declaracion.substring(0, declaracion.indexOf('=')).trim());
    }

    /** Agrega un par "uri xsd" al xsi:schemaLocation del nodo raiz. */
    public void addSchemaLocation(String par) throws ExceptionPocoEsperada {
        addSchemaLocation(par, null);
    }

    /** Agrega un par "uri xsd" al xsi:schemaLocation del primer nodo con ese nombre. */
    public void addSchemaLocation(String par, String nodo) throws ExceptionPocoEsperada {
        if (par == null || par.trim().isEmpty()) {
            return;
        }
        Element e = elemento(nodo);
        String actual = e.getAttributeNS(XSI, "schemaLocation").trim();
        if (!(" " + actual + " ").contains(" " + par.trim() + " ")) {
            e.setAttributeNS(XSI, "xsi:schemaLocation", actual.isEmpty() ? par.trim() : actual + " " + par.trim());
        }
    }

    /** Agrega un complemento (texto XML) al nodo Complemento, que se crea si falta. */
    public void insertComplemento(String nodo, String complemento) throws ExceptionPocoEsperada {
        insertNodo(nodo, complemento);
    }

    /**
     * Agrega complementos concepto a los conceptos de las partidas (desde 1): en cada uno, al nodo
     * ComplementoConcepto, que se crea antes de Parte si falta. Si nodos trae un elemento por
     * partida, cada partida recibe el suyo en orden; si trae uno, todas reciben una copia.
     */
    public void insertComplementoPartidaV2(String nodoConceptos, String nodos, List<Integer> partidas, String prefijo) throws ExceptionPocoEsperada {
        Element conceptos = elemento(nodoConceptos);
        List<Element> lista = hijos(conceptos, prefijo + "Concepto");
        List<Element> fragmento = fragmento(nodos, conceptos);
        if (fragmento.isEmpty()) {
            throw new ExceptionPocoEsperada(0, "La plantilla del complemento concepto no genero nodos");
        }
        for (int k = 0; k < partidas.size(); k++) {
            if (partidas.get(k) < 1 || partidas.get(k) > lista.size()) {
                throw new ExceptionPocoEsperada(0, "No existe la partida " + partidas.get(k));
            }
            Element concepto = lista.get(partidas.get(k) - 1);
            List<Element> cc = hijos(concepto, prefijo + "ComplementoConcepto");
            Element destino;
            if (cc.isEmpty()) {
                destino = doc.createElementNS(concepto.getNamespaceURI(), prefijo + "ComplementoConcepto");
                List<Element> partes = hijos(concepto, prefijo + "Parte");
                concepto.insertBefore(destino, partes.isEmpty() ? null : partes.get(0));
            } else {
                destino = cc.get(0);
            }
            Element nodo = fragmento.get(Math.min(k, fragmento.size() - 1));
            destino.appendChild(k < fragmento.size() ? nodo : nodo.cloneNode(true));
        }
    }

    /** Agrega el texto XML al primer nodo con ese nombre, que se crea si falta. */
    public void insertNodo(String nodo, String xml) throws ExceptionPocoEsperada {
        Element padre = nodoOCrea(nodo);
        for (Element e : fragmento(xml, padre)) {
            padre.appendChild(e);
        }
    }

    /** Agrega el texto, como texto, al primer nodo con ese nombre, que se crea si falta. */
    public void insertNodoText(String nodo, String texto) throws ExceptionPocoEsperada {
        nodoOCrea(nodo).appendChild(doc.createTextNode(texto));
    }

    /** @return El nodo quitado, o null si no existe. */
    public Element removeNodo(String nodo) {
        Element e = (Element) doc.getElementsByTagName(nodo).item(0);
        if (e != null) {
            e.getParentNode().removeChild(e);
        }
        return e;
    }

    /** Agrega el nodo (de este u otro documento) al final del nodo raiz. */
    public void insertNodoSimple(Node nodo) {
        if (nodo != null) {
            doc.getDocumentElement().appendChild(nodo.getOwnerDocument() == doc ? nodo : doc.importNode(nodo, true));
        }
    }

    /** @return El valor de "Nodo.Atributo", o "" si no existe. */
    public String obtenerValorCFDI(String referencia, String prefijo) {
        String valor = valor(referencia, prefijo);
        return valor == null ? "" : valor;
    }

    /** @return El valor de "Nodo.Atributo", o null si no nombra un nodo del documento. */
    private String valor(String referencia, String prefijo) {
        int punto = referencia.lastIndexOf('.');
        if (punto < 0) {
            return null;
        }
        String nodo = referencia.substring(0, punto);
        Node n = doc.getElementsByTagName(nodo.contains(":") ? nodo : prefijo + nodo).item(0);
        return n == null ? null : ((Element) n).getAttribute(referencia.substring(punto + 1));
    }

    /**
     * @param patron Partes unidas con "+": "Nodo.Atributo" toma su valor, lo demas es texto fijo.
     * @return El nombre del archivo, con ".xml".
     */
    public String createNameCFDI(String patron, String prefijo) {
        StringBuilder nombre = new StringBuilder();
        for (String parte : patron.split("\\+")) {
            String valor = valor(parte, prefijo);
            nombre.append(valor == null ? parte : valor);
        }
        return nombre.append(".xml").toString();
    }

    /**
     * @param patron Carpetas separadas con "/" o "\", cada una con el patron de createNameCFDI.
     * @return Las carpetas, cada una precedida del separador y con uno al final, o "".
     */
    public String getCarpetas(String patron, String prefijo) {
        StringBuilder carpetas = new StringBuilder();
        for (String carpeta : patron.split("[/\\\\]")) {
            if (!carpeta.isEmpty()) {
                carpetas.append(File.separator).append(createNameCFDI(carpeta, prefijo).replaceFirst("\\.xml$", ""));
            }
        }
        return carpetas.length() == 0 ? "" : carpetas.append(File.separator).toString();
    }

    private Element elemento(String nodo) throws ExceptionPocoEsperada {
        if (nodo == null) {
            return doc.getDocumentElement();
        }
        Node n = doc.getElementsByTagName(nodo).item(0);
        if (n == null) {
            throw new ExceptionPocoEsperada(0, "No existe el nodo " + nodo);
        }
        return (Element) n;
    }

    /** El primer nodo con ese nombre; si falta, se crea en la raiz, antes de la Addenda. */
    private Element nodoOCrea(String nodo) {
        Node n = doc.getElementsByTagName(nodo).item(0);
        if (n != null) {
            return (Element) n;
        }
        Element raiz = doc.getDocumentElement();
        String prefijo = nodo.contains(":") ? nodo.substring(0, nodo.indexOf(':')) : null;
        Element nuevo = doc.createElementNS(raiz.lookupNamespaceURI(prefijo), nodo);
        String addenda = (prefijo == null ? "" : prefijo + ":") + "Addenda";
        List<Element> antes = nodo.equals(addenda) ? new ArrayList<>() : hijos(raiz, addenda);
        raiz.insertBefore(nuevo, antes.isEmpty() ? null : antes.get(0));
        return nuevo;
    }

    private static List<Element> hijos(Element padre, String nombre) {
        List<Element> lista = new ArrayList<>();
        for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(nombre)) {
                lista.add((Element) n);
            }
        }
        return lista;
    }

    /**
     * Lee el texto XML (sin su declaracion) con los namespaces que rigen en contexto, y devuelve
     * sus elementos ya importados en este documento.
     */
    private List<Element> fragmento(String xml, Element contexto) throws ExceptionPocoEsperada {
        Map<String, String> namespaces = new LinkedHashMap<>();
        for (Node n = contexto; n instanceof Element; n = n.getParentNode()) {
            NamedNodeMap atributos = n.getAttributes();
            for (int i = 0; i < atributos.getLength(); i++) {
                Attr a = (Attr) atributos.item(i);
                if (XMLNS.equals(a.getNamespaceURI())) {
                    namespaces.putIfAbsent(a.getName(), a.getValue());
                }
            }
        }
        StringBuilder envoltura = new StringBuilder("<c2kFragmento");
        namespaces.forEach((k, v) -> envoltura.append(' ').append(k).append("=\"").append(v.replace("&", "&amp;").replace("\"", "&quot;")).append('"'));
        envoltura.append('>').append(xml.trim().replaceFirst("^\uFEFF?<\\?xml[^>]*\\?>", "")).append("</c2kFragmento>");
        List<Element> lista = new ArrayList<>();
        for (Node n = parse(envoltura.toString()).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                lista.add((Element) doc.importNode(n, true));
            }
        }
        return lista;
    }
}
