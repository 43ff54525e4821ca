/*
 * Stand-in del servicio de timbrado (PAC) al que llama com.c2k.wsdls.TimbradoC2K: sirve la operacion
 * SOAP timbrarConC2k en loopback. Revisa usuario y password contra su propia lista, decodifica el
 * preCFDI, exige que su Sello verifique con su certificado y que no se haya timbrado antes, y arma un TimbreFiscalDigital
 * (1.1 para CFDI33, 1.0 para los demas) con UUID nuevo, la fecha actual, SelloCFD del Sello del
 * documento, su propio numero de certificado y SelloSAT firmado con su propia llave de prueba sobre
 * la cadena original del timbre (hojas co_tfd10/co_tfd11). Para sector primario regresa el CFDI
 * completo ya timbrado.
 * Uso: ServidorTimbrado [puerto] (8091 por omision).
 */
package stubs.timbrado;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;

/**
 * Each HTTP request is parsed for the timbrarConC2k element, and its usuario, password, preCfdi
 * and version children go to timbra, with a missing child read as an empty string. The result, or
 * an ErrorTimbrado number and message, is wrapped and XML-escaped inside a SOAP envelope, while
 * any other exception becomes a 500 SOAP fault. The RSA signing key made in the constructor and
 * the map of seals already stamped live only in memory, so both reset on restart. Stylesheets are
 * opened by relative path, so the working directory must hold the co_* folders.
 */
public class ServidorTimbrado {

	/** Cuentas que acepta: usuario -> password. */
	public static final Map<String, String> USUARIOS = Map.of("pruebas", "Timbra2026");
	static final String NO_CERTIFICADO_SAT = "99001000000000000001";
	private static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NS_TIMBRADO = "http://wsdls.c2k.com";
	private static final String NS_TFD = "http://www.sat.gob.mx/TimbreFiscalDigital";
	private static final String NS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private final HttpServer server;
	private final ExecutorService hilos = Executors.newCachedThreadPool();
	private final KeyPair llave;
	/** Sello del comprobante -> UUID con que se timbro. */
	private final Map<String, String> timbrados = new ConcurrentHashMap<>();

	public ServidorTimbrado(int puerto) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		llave = kpg.generateKeyPair();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		server.createContext("/", this::atiende);
		server.setExecutor(hilos);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		ServidorTimbrado s = new ServidorTimbrado(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		System.out.println("Servicio de timbrado (stand-in) en http://127.0.0.1:" + s.getPuerto() + "/");
	}

	public int getPuerto() {
		return server.getAddress().getPort();
	}

	public void detener() {
		server.stop(0);
		hilos.shutdownNow();
	}

	private void atiende(HttpExchange ex) {
		int estado = 200;
		String cuerpo;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Element op = (Element) dbf.newDocumentBuilder().parse(ex.getRequestBody())
					.getElementsByTagNameNS(NS_TIMBRADO, "timbrarConC2k").item(0);
			String respuesta;
			try {
				respuesta = "<TimbreB64>" + timbra(valor(op, "usuario"), valor(op, "password"), valor(op, "preCfdi"),
						valor(op, "version")) + "</TimbreB64>";
			} catch (ErrorTimbrado e) {
				respuesta = "<Error numero=\"" + e.numero + "\" mensaje=\"" + e.getMessage() + "\"/>";
			}
			cuerpo = "<tim:timbrarConC2kResponse xmlns:tim=\"" + NS_TIMBRADO + "\"><timbrarConC2kReturn>"
					+ escapa("<RespuestaTimbrarCfdi>" + respuesta + "</RespuestaTimbrarCfdi>")
					+ "</timbrarConC2kReturn></tim:timbrarConC2kResponse>";
		} catch (Exception e) {
			estado = 500;
			cuerpo = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escapa(e.toString())
					+ "</faultstring></soapenv:Fault>";
		}
		byte[] salida = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + NS_SOAP
				+ "\"><soapenv:Body>" + cuerpo + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		try (OutputStream out = ex.getResponseBody()) {
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(estado, salida.length);
			out.write(salida);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Regresa el timbre (o el CFDI timbrado de sector primario) en Base64. */
	String timbra(String usuario, String password, String preCfdi, String version) throws Exception {
		if (!password.equals(USUARIOS.get(usuario))) {
			throw new ErrorTimbrado(3, "Usuario o password incorrectos para " + usuario);
		}
		String xml;
		try {
			xml = new String(Base64.getMimeDecoder().decode(preCfdi), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new ErrorTimbrado(30, "El preCFDI no viene en Base64");
		}
		boolean primario = version.contains("PSECFDI");
		if (primario) {
			if (!xml.startsWith("<SECTORPRIMARIO><CFDI>") || !xml.contains("</CFDI><SIG>")) {
				throw new ErrorTimbrado(33, "Falta el CFDI o la autorizacion SIG de sector primario");
			}
			xml = xml.substring("<SECTORPRIMARIO><CFDI>".length(), xml.indexOf("</CFDI><SIG>"));
		}
		Element comprobante;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			comprobante = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
					.getDocumentElement();
		} catch (Exception e) {
			throw new ErrorTimbrado(31, "El comprobante no es un XML valido");
		}
		String sello = comprobante.hasAttribute("Sello") ? comprobante.getAttribute("Sello") : comprobante.getAttribute("sello");
		verificaSello(xml, comprobante, sello);
		sello = escapa(sello);
		String uuid = UUID.randomUUID().toString().toUpperCase();
		String previo = timbrados.putIfAbsent(sello, uuid);
		if (previo != null) {
			throw new ErrorTimbrado(85, "El comprobante ya fue timbrado con UUID " + previo);
		}
		String fecha = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
		boolean v11 = version.equals("CFDI33") || primario;
		String atributos = v11
				? "xsi:schemaLocation=\"" + NS_TFD + " http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd\" Version=\"1.1\" UUID=\""
						+ uuid + "\" FechaTimbrado=\"" + fecha + "\" RfcProvCertif=\"AAA010101AAA\" SelloCFD=\"" + sello
						+ "\" NoCertificadoSAT=\"" + NO_CERTIFICADO_SAT + "\""
				: "xsi:schemaLocation=\"" + NS_TFD + " http://www.sat.gob.mx/sitio_internet/TimbreFiscalDigital/TimbreFiscalDigital.xsd\" version=\"1.0\" UUID=\""
						+ uuid + "\" FechaTimbrado=\"" + fecha + "\" selloCFD=\"" + sello + "\" noCertificadoSAT=\""
						+ NO_CERTIFICADO_SAT + "\"";
		String cadena = cadenaOriginal("<tfd:TimbreFiscalDigital xmlns:tfd=\"" + NS_TFD + "\" xmlns:xsi=\"" + NS_XSI + "\" "
				+ atributos + " />", v11);
		Signature firma = Signature.getInstance(v11 ? "SHA256withRSA" : "SHA1withRSA");
		firma.initSign(llave.getPrivate());
		firma.update(cadena.getBytes(StandardCharsets.UTF_8));
		String tfd = "<tfd:TimbreFiscalDigital xmlns:tfd=\"" + NS_TFD + "\" " + (primario ? "" : "xmlns:xsi=\"" + NS_XSI + "\" ")
				+ atributos + (v11 ? " SelloSAT=\"" : " selloSAT=\"") + Base64.getEncoder().encodeToString(firma.sign())
				+ "\" />";
		if (primario) {
			String p = comprobante.getPrefix() == null ? "" : comprobante.getPrefix() + ":";
			if (xml.contains("</" + p + "Complemento>")) {
				xml = xml.replace("</" + p + "Complemento>", tfd + "</" + p + "Complemento>");
			} else {
				int k = xml.indexOf("<" + p + "Addenda");
				k = k < 0 ? xml.lastIndexOf("</" + p + comprobante.getLocalName()) : k;
				xml = xml.substring(0, k) + "<" + p + "Complemento>" + tfd + "</" + p + "Complemento>" + xml.substring(k);
			}
			tfd = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml;
		}
		return Base64.getEncoder().encodeToString(tfd.getBytes(StandardCharsets.UTF_8));
	}

	/** El Sello debe verificar con el certificado del comprobante sobre su cadena original. */
	private static void verificaSello(String xml, Element comprobante, String sello) throws Exception {
		boolean retenciones = comprobante.getLocalName().equals("Retenciones");
		boolean v33 = comprobante.getAttribute("Version").equals("3.3");
		String certificado = retenciones ? comprobante.getAttribute("Cert")
				: comprobante.getAttribute(v33 ? "Certificado" : "certificado");
		try {
			Signature firma = Signature.getInstance(v33 ? "SHA256withRSA" : "SHA1withRSA");
			firma.initVerify(CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificado))));
			firma.update(transforma(retenciones ? "co_retenciones/retenciones.xslt"
					: v33 ? "co_cfdi33/cadenaoriginal_3_3.xslt" : "co_cfdi32/cadenaoriginal_3_2.xslt", xml)
							.getBytes(StandardCharsets.UTF_8));
			if (firma.verify(Base64.getDecoder().decode(sello))) {
				return;
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// certificado o sello ilegibles: el sello no es valido.
		}
		throw new ErrorTimbrado(40, "El sello del comprobante no corresponde a su certificado y cadena original");
	}

	private static String cadenaOriginal(String tfd, boolean v11) throws Exception {
		return transforma(v11 ? "co_tfd11/cadenaoriginal_TFD_1_1.xslt" : "co_tfd10/cadenaoriginal_TFD_1_0.xslt", tfd);
	}

	private static String transforma(String xslt, String xml) throws Exception {
		StringWriter cadena = new StringWriter();
		TransformerFactory.newInstance().newTransformer(new StreamSource(new File(xslt)))
				.transform(new StreamSource(new StringReader(xml)), new StreamResult(cadena));
		return cadena.toString();
	}

	private static String valor(Element op, String nombre) {
		return op.getElementsByTagName(nombre).getLength() == 0 ? "" : op.getElementsByTagName(nombre).item(0).getTextContent();
	}

	private static String escapa(String valor) {
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Error que el servicio contesta con su numero y mensaje. */
	static class ErrorTimbrado extends Exception {
		final int numero;

		ErrorTimbrado(int numero, String mensaje) {
			super(mensaje);
			this.numero = numero;
		}
	}
}
