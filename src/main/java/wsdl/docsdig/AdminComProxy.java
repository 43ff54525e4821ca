/*
 * Each public method passes its operation name and its parameters, as name/value pairs, to invoca.
 * invoca builds the envelope as a DOM, posts it to the endpoint over HttpURLConnection and returns
 * the text of the first <operation>Return element in the reply. The endpoint must be set, by
 * constructor or setEndpoint, before any call. It is the only state, and each call opens its own
 * connection.
 */
package wsdl.docsdig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Cliente SOAP del servicio AdminCom de Documentos Digitales, con la forma de un proxy generado
 * (constructores, setEndpoint y una llamada por operacion). Estilo documento/literal envuelto en el
 * espacio de nombres http://docsdig.wsdl: cada parametro es un elemento con su nombre, los arreglos
 * repiten el elemento, un valor nulo va con xsi:nil y los bytes en Base64. La respuesta es el
 * elemento &lt;operacion&gt;Return. Un fallo de red llega como RemoteException cuya causa es la
 * excepcion de red; un SOAP Fault, como RemoteException con su faultstring.
 */
public class AdminComProxy {

    /**
     * Namespace of the operation element and of every parameter element.
     */
    private static final String NS = "http://docsdig.wsdl";
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * Null until set; a call with a null endpoint fails in new URL and reaches the caller as a
     * RemoteException wrapping that error.
     */
    private String endpoint = null;

    public AdminComProxy() {
    }

    public AdminComProxy(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * bValida is boxed and sent as 'true' or 'false'; the byte arrays go as Base64 text.
     */
    public String cargaCFD(byte[] xml, byte[] pdf, boolean bValida, String idEmpresa) throws RemoteException {
        return invoca("cargaCFD", "xml", xml, "pdf", pdf, "bValida", bValida, "idEmpresa", idEmpresa);
    }

    /**
     * Each UUID becomes its own <UUID> element, in order; an empty array sends no element, and a
     * null array sends one element with xsi:nil.
     */
    public String polizaCFD(String[] UUID, String sPoliza, String idEmpresa) throws RemoteException {
        return invoca("polizaCFD", "UUID", UUID, "sPoliza", sPoliza, "idEmpresa", idEmpresa);
    }

    public String seleccionaCFDs(String usuario, String idEmpresa, String sistema) throws RemoteException {
        return invoca("seleccionaCFDs", "usuario", usuario, "idEmpresa", idEmpresa, "sistema", sistema);
    }

    public String pideYCargaCFDs(byte[] xml, byte[] pdf, boolean bValida, String idEmpresa) throws RemoteException {
        return invoca("pideYCargaCFDs", "xml", xml, "pdf", pdf, "bValida", bValida, "idEmpresa", idEmpresa);
    }

    public String consultaCFDs(String[] UUID, String idEmpresa) throws RemoteException {
        return invoca("consultaCFDs", "UUID", UUID, "idEmpresa", idEmpresa);
    }

    public String pdfCFD(String UUID, String idEmpresa) throws RemoteException {
        return invoca("pdfCFD", "UUID", UUID, "idEmpresa", idEmpresa);
    }

    public String actualizaCtas(String[] nombre, String[] cuenta, String idEmpresa) throws RemoteException {
        return invoca("actualizaCtas", "nombre", nombre, "cuenta", cuenta, "idEmpresa", idEmpresa);
    }

    public String borrarPolizaCFD(String[] UUID, String sPoliza, String idEmpresa) throws RemoteException {
        return invoca("borrarPolizaCFD", "UUID", UUID, "sPoliza", sPoliza, "idEmpresa", idEmpresa);
    }

    /**
     * With no parameters, the request carries an empty listaEmpresas element.
     */
    public String listaEmpresas() throws RemoteException {
        return invoca("listaEmpresas");
    }

    public String buscaCFDI(String usuario, String pass, String idEmpresa, String sUUID) throws RemoteException {
        return invoca("buscaCFDI", "usuario", usuario, "pass", pass, "idEmpresa", idEmpresa, "sUUID", sUUID);
    }

    /**
     * Envia la operacion con sus parametros (pares nombre, valor) y regresa el texto que responde.
     */
    private String invoca(String operacion, Object... parametros) throws RemoteException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().newDocument();
            Element envelope = doc.createElementNS(SOAP, "soapenv:Envelope");
            // Declared on the envelope so that each xsi:nil attribute below can use that prefix.
            envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", XSI);
            doc.appendChild(envelope);
            Element body = doc.createElementNS(SOAP, "soapenv:Body");
            envelope.appendChild(body);
            Element op = doc.createElementNS(NS, operacion);
            body.appendChild(op);
            // Parameters are read two at a time, name then value; an odd count makes p + 1 run
            // past the end of the array, and that exception is rethrown as a RemoteException.
            for (int p = 0; p < parametros.length; p += 2) {
                Object valor = parametros[p + 1];
                // Only String[] is spread into repeated elements; byte[] and every other value,
                // null included, counts as a single value.
                Object[] valores = valor instanceof String[] ? (String[]) valor : new Object[]{valor};
                for (Object v : valores) {
                    Element e = doc.createElementNS(NS, (String) parametros[p]);
                    if (v == null) {
                        e.setAttributeNS(XSI, "xsi:nil", "true");
                    } else {
                        e.setTextContent(v instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) v) : String.valueOf(v));
                    }
                    op.appendChild(e);
                }
            }
            HttpURLConnection con = (HttpURLConnection) new URL(endpoint).openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 requires the SOAPAction header; every operation sends it as an empty quoted
            // value.
            con.setRequestProperty("SOAPAction", "\"\"");
            try (OutputStream os = con.getOutputStream()) {
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(os));
            }
            int codigo = con.getResponseCode();
            // Codes of 400 and up read the error stream, where a SOAP Fault sent with status 500
            // arrives; HttpURLConnection can return null there, hence the check below.
            InputStream is = codigo < 400 ? con.getInputStream() : con.getErrorStream();
            if (is == null) {
                throw new RemoteException("HTTP " + codigo + " " + con.getResponseMessage());
            }
            // The body is buffered so that it can be parsed and, if it is not XML, quoted in the
            // exception.
            ByteArrayOutputStream contenido = new ByteArrayOutputStream();
            try (InputStream in = is) {
                in.transferTo(contenido);
            }
            Document resp;
            try {
                resp = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(contenido.toByteArray()));
            } catch (Exception e) {
                throw new RemoteException("HTTP " + codigo + ", respuesta no SOAP: " + contenido.toString("UTF-8"), e);
            }
            NodeList fault = resp.getElementsByTagNameNS(SOAP, "Fault");
            if (fault.getLength() > 0) {
                // faultstring is looked up without a namespace because SOAP 1.1 leaves it
                // unqualified; when it is absent, the message is just 'SOAP Fault'.
                NodeList texto = ((Element) fault.item(0)).getElementsByTagName("faultstring");
                throw new RemoteException(texto.getLength() > 0 ? texto.item(0).getTextContent() : "SOAP Fault");
            }
            // Any namespace matches, so the return element is found whether or not the service
            // qualifies it; only the text of the first match is returned.
            NodeList ret = resp.getElementsByTagNameNS("*", operacion + "Return");
            if (ret.getLength() == 0) {
                throw new RemoteException("HTTP " + codigo + ", la respuesta no trae " + operacion + "Return");
            }
            return ret.item(0).getTextContent();
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException(e.toString(), e);
        }
    }
}
