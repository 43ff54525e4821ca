/*
 * Stand-in del servidor Documentos Digitales (no se puede tener el real). Sirve en 127.0.0.1 el
 * servicio SOAP AdminCom en /AdminWeb/services/AdminCom, documento/literal en el espacio
 * http://docsdig.wsdl, tal como lo envia wsdl.docsdig.AdminComProxy. Guarda en memoria, por empresa,
 * los CFDI que recibe (XML, PDF, UUID y los campos que lee de ellos), la poliza ligada a cada uno y
 * las cuentas; cada operacion responde un RESPUESTA calculado de ese almacen. Sirve por GET los
 * archivos guardados (/AdminWeb/cfd/<empresa>/<uuid>.xml|.pdf) y la pagina inicio/AdminCFDI.xhtml.
 * Uso: ServidorDocsDig [puerto] (8095 si no se indica; 0 toma uno libre).
 */
package stubs.docsdig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServidorDocsDig {

    private static final String NS = "http://docsdig.wsdl";
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private final HttpServer server;
    private final Map<String, Empresa> empresas = new TreeMap<>();

    static class Cfdi {
        String empresa, uuid, rfcEmisor, rfcReceptor, fecha, serie, folio, total, poliza = "";
        byte[] xml, pdf;
        List<String[]> conceptos = new ArrayList<>();
    }

    static class Empresa {
        Map<String, Cfdi> cfdis = new LinkedHashMap<>();
        Map<String, String> cuentas = new LinkedHashMap<>();
    }

    /** Una operacion rechazada: su texto va en GENERAL/ERROR de la respuesta. */
    static class Rechazo extends Exception {
        Rechazo(String mensaje) {
            super(mensaje);
        }
    }

    public ServidorDocsDig(int puerto) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        server.createContext("/AdminWeb/", this::atiende);
        server.start();
    }

    public int getPuerto() {
        return server.getAddress().getPort();
    }

    public void detener() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ServidorDocsDig s = new ServidorDocsDig(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println("Documentos Digitales (stand-in): http://127.0.0.1:" + s.getPuerto() + "/AdminWeb/services/AdminCom");
    }

    private void atiende(HttpExchange ex) throws IOException {
        try {
            String ruta = ex.getRequestURI().getPath();
            if (ruta.equals("/AdminWeb/services/AdminCom") && "POST".equals(ex.getRequestMethod())) {
                soap(ex);
            } else if (ruta.equals("/AdminWeb/inicio/AdminCFDI.xhtml")) {
                pagina(ex);
            } else {
                archivo(ex, ruta);
            }
        } finally {
            ex.close();
        }
    }

    private void soap(HttpExchange ex) throws IOException {
        int codigo = 200;
        String salida;
        try {
            Document d = fabrica().newDocumentBuilder().parse(ex.getRequestBody());
            Element op = hijos(d.getElementsByTagNameNS(SOAP, "Body").item(0)).get(0);
            Map<String, List<String>> p = new HashMap<>();
            for (Element e : hijos(op)) {
                p.computeIfAbsent(e.getLocalName(), k -> new ArrayList<>())
                        .add("true".equals(e.getAttributeNS(XSI, "nil")) ? null : e.getTextContent());
            }
            String nombre = op.getLocalName();
            salida = "<" + nombre + "Response xmlns=\"" + NS + "\"><" + nombre + "Return>" + escapa(ejecuta(nombre, p))
                    + "</" + nombre + "Return></" + nombre + "Response>";
        } catch (Exception e) {
            codigo = 500;
            salida = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escapa(e.toString()) + "</faultstring></soapenv:Fault>";
        }
        responde(ex, codigo, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\""
                + SOAP + "\"><soapenv:Body>" + salida + "</soapenv:Body></soapenv:Envelope>");
    }

    private synchronized String ejecuta(String operacion, Map<String, List<String>> p) {
        String id = empresa(p);
        Empresa e = empresas.getOrDefault(id, new Empresa());
        try {
            switch (operacion) {
                case "cargaCFD":
                    return respuesta("", "", ruta(guarda(p, true), ".xml"), "");
                case "pideYCargaCFDs":
                    Cfdi nuevo = guarda(p, false);
                    return respuesta("", "", b64(linea(nuevo) + "\n"), importe(nuevo.total).toPlainString());
                case "polizaCFD":
                    List<String> ligar = lista(p, "UUID");
                    if (ligar.isEmpty()) {
                        throw new Rechazo("Sin UUID que ligar a la poliza.");
                    }
                    List<String> faltan = faltantes(e, ligar);
                    if (!faltan.isEmpty()) {
                        throw new Rechazo("No existen los CFDI: " + String.join(", ", faltan));
                    }
                    ligar.forEach(u -> e.cfdis.get(u.toUpperCase()).poliza = uno(p, "sPoliza"));
                    return respuesta("", "", ligar.size() + " CFDI ligados a la poliza " + uno(p, "sPoliza"), "");
                case "seleccionaCFDs":
                    return selecciona(e, uno(p, "usuario"), uno(p, "sistema"));
                case "consultaCFDs":
                    List<String> pedidos = lista(p, "UUID"), noHay = faltantes(e, pedidos);
                    pedidos.removeAll(noHay);
                    if (pedidos.isEmpty()) {
                        throw new Rechazo("No existe ninguno de los CFDI indicados.");
                    }
                    return respuesta("", noHay.isEmpty() ? "" : "No existen los CFDI: " + String.join(", ", noHay),
                            "?emp=" + URLEncoder.encode(id, StandardCharsets.UTF_8) + "&uuids=" + String.join(",", pedidos), "");
                case "pdfCFD":
                    Cfdi conPdf = busca(e, uno(p, "UUID"));
                    if (conPdf.pdf == null) {
                        throw new Rechazo("El CFDI " + conPdf.uuid + " no tiene PDF.");
                    }
                    return respuesta("", "", ruta(conPdf, ".pdf"), "");
                case "actualizaCtas":
                    return actualizaCtas(empresas.computeIfAbsent(id, k -> new Empresa()), lista(p, "nombre"), lista(p, "cuenta"));
                case "borrarPolizaCFD":
                    return borrarPoliza(e, lista(p, "UUID"), uno(p, "sPoliza"));
                case "listaEmpresas":
                    StringBuilder sb = new StringBuilder();
                    empresas.forEach((clave, em) -> sb.append(sb.length() > 0 ? "\n" : "").append(clave).append('|')
                            .append(em.cfdis.size()).append(" CFDI|").append(em.cuentas.size()).append(" cuentas"));
                    return respuesta("", "", sb.toString(), "");
                case "buscaCFDI":
                    return respuesta("", "", linea(busca(e, uno(p, "sUUID"))), "");
                default:
                    throw new IllegalArgumentException("Operacion desconocida: " + operacion);
            }
        } catch (Rechazo r) {
            return respuesta(r.getMessage(), "", "", "");
        }
    }

    /** Guarda el CFDI recibido; con referencia, el idEmpresa llega como emp-B64(ref|tipo)-B64(uuid). */
    private Cfdi guarda(Map<String, List<String>> p, boolean conReferencia) throws Rechazo {
        String[] partes = uno(p, "idEmpresa").replaceAll("\\s", "").split("-", -1);
        String poliza = null, uuidRef = null;
        if (conReferencia && partes.length >= 3) {
            poliza = new String(Base64.getDecoder().decode(partes[partes.length - 2]), StandardCharsets.UTF_8);
            uuidRef = new String(Base64.getDecoder().decode(partes[partes.length - 1]), StandardCharsets.UTF_8);
        }
        Cfdi c = lee(Base64.getDecoder().decode(uno(p, "xml")));
        if (Boolean.parseBoolean(uno(p, "bValida"))) {
            if (uuidRef != null && !uuidRef.equalsIgnoreCase(c.uuid)) {
                throw new Rechazo("El UUID de la referencia (" + uuidRef + ") no es el del CFDI (" + c.uuid + ").");
            }
            if (c.rfcEmisor.isEmpty() || c.rfcReceptor.isEmpty() || c.total.isEmpty()) {
                throw new Rechazo("El CFDI " + c.uuid + " no trae Emisor, Receptor o Total.");
            }
        }
        c.empresa = empresa(p);
        String pdf = uno(p, "pdf");
        c.pdf = pdf == null || pdf.isEmpty() ? null : Base64.getDecoder().decode(pdf);
        Empresa e = empresas.computeIfAbsent(c.empresa, k -> new Empresa());
        Cfdi previo = e.cfdis.get(c.uuid);
        if (previo != null) {
            c.poliza = previo.poliza;
            c.pdf = c.pdf == null ? previo.pdf : c.pdf;
        }
        c.poliza = poliza == null ? c.poliza : poliza;
        e.cfdis.put(c.uuid, c);
        return c;
    }

    private static Cfdi lee(byte[] xml) throws Rechazo {
        Document d;
        try {
            d = fabrica().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception ex) {
            throw new Rechazo("El XML no es legible: " + ex.getMessage());
        }
        Element raiz = d.getDocumentElement();
        Cfdi c = new Cfdi();
        c.xml = xml;
        c.uuid = atributo(elemento(d, "TimbreFiscalDigital"), "UUID").toUpperCase();
        if (c.uuid.isEmpty()) {
            throw new Rechazo("El CFDI no esta timbrado, no trae UUID.");
        }
        c.rfcEmisor = atributo(elemento(d, "Emisor"), "Rfc", "rfc");
        c.rfcReceptor = atributo(elemento(d, "Receptor"), "Rfc", "rfc");
        c.fecha = atributo(raiz, "Fecha", "fecha");
        c.serie = atributo(raiz, "Serie", "serie");
        c.folio = atributo(raiz, "Folio", "folio");
        c.total = atributo(raiz, "Total", "total");
        NodeList conceptos = d.getElementsByTagNameNS(raiz.getNamespaceURI(), "Concepto");
        for (int k = 0; k < conceptos.getLength(); k++) {
            Element con = (Element) conceptos.item(k);
            c.conceptos.add(new String[]{atributo(con, "Descripcion", "descripcion"), atributo(con, "Importe", "importe")});
        }
        return c;
    }

    /** CSV en Base64 de los CFDI de la empresa; los sistemas V2 filtran por serie[-folio] y dan una linea por concepto con su cuenta. */
    private String selecciona(Empresa e, String filtro, String sistema) throws Rechazo {
        if (!Arrays.asList("CF2", "CF2V2", "B2", "B2V2").contains(sistema)) {
            throw new Rechazo("Sistema desconocido: " + sistema);
        }
        boolean v2 = sistema.endsWith("V2");
        StringBuilder csv = new StringBuilder();
        BigDecimal saldo = BigDecimal.ZERO.setScale(2);
        for (Cfdi c : e.cfdis.values()) {
            if (v2 && !filtro.isEmpty() && !filtro.equals(c.serie) && !filtro.equals(c.serie + "-" + c.folio)) {
                continue;
            }
            saldo = saldo.add(importe(c.total));
            if (!v2) {
                csv.append(linea(c)).append('\n');
            } else {
                for (String[] con : c.conceptos) {
                    csv.append(String.join("|", c.uuid, c.serie, c.folio, con[0], con[1], e.cuentas.getOrDefault(con[0], ""))).append('\n');
                }
            }
        }
        return respuesta("", "", b64(csv.toString()), saldo.toPlainString());
    }

    private static String actualizaCtas(Empresa e, List<String> nombres, List<String> cuentas) throws Rechazo {
        if (nombres.size() != cuentas.size()) {
            throw new Rechazo("Llegaron " + nombres.size() + " nombres y " + cuentas.size() + " cuentas.");
        }
        int n = 0;
        for (int k = 0; k < nombres.size(); k++) {
            if (nombres.get(k) != null && cuentas.get(k) != null) {
                e.cuentas.put(nombres.get(k), cuentas.get(k));
                n++;
            }
        }
        if (n == 0) {
            throw new Rechazo("Sin cuentas que actualizar.");
        }
        return respuesta("", "", n + " cuentas actualizadas", "");
    }

    /** Desliga de la poliza (su parte ref, antes de "|") los CFDI indicados, o todos los suyos si no se indica ninguno. */
    private static String borrarPoliza(Empresa e, List<String> uuids, String ref) throws Rechazo {
        List<String> noLigados = new ArrayList<>();
        int n = 0;
        for (String u : uuids.isEmpty() ? new ArrayList<>(e.cfdis.keySet()) : uuids) {
            Cfdi c = e.cfdis.get(u.toUpperCase());
            if (c != null && (c.poliza.equals(ref) || c.poliza.startsWith(ref + "|"))) {
                c.poliza = "";
                n++;
            } else if (!uuids.isEmpty()) {
                noLigados.add(u);
            }
        }
        if (n == 0) {
            throw new Rechazo("Ningun CFDI ligado a la poliza " + ref + ".");
        }
        return respuesta("", noLigados.isEmpty() ? "" : "No estaban ligados a la poliza " + ref + ": " + String.join(", ", noLigados),
                n + " CFDI desligados de la poliza " + ref, "");
    }

    private void pagina(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String par : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = par.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        StringBuilder html = new StringBuilder("<html><body><table>");
        synchronized (this) {
            Empresa e = empresas.getOrDefault(q.getOrDefault("emp", ""), new Empresa());
            for (String u : q.getOrDefault("uuids", "").split(",")) {
                Cfdi c = e.cfdis.get(u.toUpperCase());
                if (c != null) {
                    html.append("<tr><td>").append(escapa(linea(c)).replace("|", "</td><td>")).append("</td></tr>");
                }
            }
        }
        responde(ex, 200, "text/html; charset=utf-8", html.append("</table></body></html>").toString());
    }

    private synchronized void archivo(HttpExchange ex, String ruta) throws IOException {
        String[] partes = ruta.split("/");
        Empresa e = partes.length == 5 && partes[2].equals("cfd") ? empresas.get(partes[3]) : null;
        Cfdi c = e == null ? null : e.cfdis.get(partes[4].replaceAll("\\.(xml|pdf)$", "").toUpperCase());
        byte[] b = c == null ? null : partes[4].endsWith(".xml") ? c.xml : partes[4].endsWith(".pdf") ? c.pdf : null;
        if (b == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", partes[4].endsWith(".xml") ? "text/xml" : "application/pdf");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
    }

    private static Cfdi busca(Empresa e, String uuid) throws Rechazo {
        Cfdi c = e.cfdis.get(String.valueOf(uuid).toUpperCase());
        if (c == null) {
            throw new Rechazo("No existe el CFDI " + uuid + ".");
        }
        return c;
    }

    private static List<String> faltantes(Empresa e, List<String> uuids) {
        List<String> faltan = new ArrayList<>();
        uuids.stream().filter(u -> !e.cfdis.containsKey(u.toUpperCase())).forEach(faltan::add);
        return faltan;
    }

    private static String linea(Cfdi c) {
        return String.join("|", c.uuid, c.rfcEmisor, c.rfcReceptor, c.fecha, c.serie, c.folio, c.total,
                c.poliza.contains("|") ? c.poliza : c.poliza + "|");
    }

    private static String ruta(Cfdi c, String extension) {
        return "cfd\\" + c.empresa + "\\" + c.uuid + extension;
    }

    private static BigDecimal importe(String total) {
        try {
            return new BigDecimal(total).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException ex) {
            return BigDecimal.ZERO.setScale(2);
        }
    }

    private static String b64(String texto) {
        return Base64.getEncoder().encodeToString(texto.getBytes(StandardCharsets.UTF_8));
    }

    private static String respuesta(String error, String alerta, String valor, String saldo) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><RESPUESTA><GENERAL>"
                + (error.isEmpty() ? "" : "<ERROR proceso=\"AdminCom\" numero=\"1\" ayuda=\"\">" + escapa(error) + "</ERROR>")
                + (alerta.isEmpty() ? "" : "<ALERTA>" + escapa(alerta) + "</ALERTA>")
                + "</GENERAL><DATA saldo=\"" + escapa(saldo) + "\">" + escapa(valor) + "</DATA></RESPUESTA>";
    }

    /** La empresa es lo que va antes del primer "-" (lo demas es la referencia de cargaCFD). */
    private static String empresa(Map<String, List<String>> p) {
        return uno(p, "idEmpresa").replaceAll("\\s", "").split("-", -1)[0];
    }

    private static String uno(Map<String, List<String>> p, String nombre) {
        List<String> v = p.get(nombre);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    /** Los valores de un arreglo, sin sus nulos salvo en nombre/cuenta, donde cuentan para emparejar. */
    private static List<String> lista(Map<String, List<String>> p, String nombre) {
        List<String> v = new ArrayList<>(p.getOrDefault(nombre, new ArrayList<>()));
        if (nombre.equals("UUID")) {
            v.removeIf(u -> u == null || u.isEmpty());
        }
        return v;
    }

    private static Element elemento(Document d, String nombre) {
        NodeList l = d.getElementsByTagNameNS("*", nombre);
        return l.getLength() > 0 ? (Element) l.item(0) : null;
    }

    private static String atributo(Element e, String... nombres) {
        for (String n : nombres) {
            if (e != null && e.hasAttribute(n)) {
                return e.getAttribute(n);
            }
        }
        return "";
    }

    private static List<Element> hijos(Node n) {
        List<Element> l = new ArrayList<>();
        for (Node h = n.getFirstChild(); h != null; h = h.getNextSibling()) {
            if (h instanceof Element) {
                l.add((Element) h);
            }
        }
        return l;
    }

    private static DocumentBuilderFactory fabrica() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf;
    }

    private static String escapa(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void responde(HttpExchange ex, int codigo, String tipo, String texto) throws IOException {
        byte[] b = texto.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, b.length);
        ex.getResponseBody().write(b);
    }
}
