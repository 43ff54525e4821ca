/*
 * Stamps a pre-CFDI by posting a hand-built SOAP envelope with HttpURLConnection and returning the
 * XML text carried in timbrarConC2kResponse. Callers fill the fields through the setters, then
 * call timbrarConC2k, which picks the endpoint, calls invoca and turns any failure into an
 * ExceptionWSDL through procesaExcepcion. The constructor sets JVM-wide system properties, so each
 * new instance affects other connections in the process that rely on them.
 */
package com.c2k.wsdls;

import com.c2k.contextos.DiccionarioSingleton;
import com.c2k.exceptiones.ExceptionWSDL;
import com.c2k.utils.log.Bitacora;
import com.talrerel.C2KProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Cliente SOAP 1.1 sobre HTTP de la operacion timbrarConC2k del servicio de timbrado. La URL sale de
 * ini.properties: timbrado.&lt;servidor&gt; y timbrado.&lt;servidor&gt;.pruebas, con servidor c2k
 * (null), control2000, centos46 o localhost.
 */
public class TimbradoC2K {

	private static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NS_TIMBRADO = "http://wsdls.c2k.com";
	private String usuario = "";
	private String password = "";
	private String clvC2K = "";
	private String preCfdi = "";
	private String version = "";

	/**
	 * The trust store path is relative to the working directory; an exception while reading the
	 * proxy settings is only logged and construction continues.
	 */
	public TimbradoC2K() {
		try {
			System.setProperty("javax.net.ssl.trustStore", "C2kTareas_lib" + File.separator + "cacerts.jks");
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			if (DiccionarioSingleton.getUnicaInstancia().isUseProxy()) {
				System.setProperty("http.proxyHost", DiccionarioSingleton.getUnicaInstancia().getIp());
				System.setProperty("http.proxyPort", DiccionarioSingleton.getUnicaInstancia().getPuerto());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Bitacora.getUnicaInstancia().escribeError(e.toString());
		}
	}

	/**
	 * Regresa el XML RespuestaTimbrarCfdi. Si hubo que timbrar por http y no https, la respuesta
	 * llega con un aviso en ExceptionWSDL.getTimbre().
	 */
	public String timbrarConC2k(boolean pruebas, String servidor, boolean imprimirTraza) throws ExceptionWSDL {
		// Key example: servidor null and pruebas true read timbrado.c2k.pruebas; an absent key
		// gives "", and new URL("") then fails with a MalformedURLException, mapped to code 2004.
		String endPoint = new C2KProperties().getProperty(new StringBuilder("timbrado.")
				.append(servidor == null ? "c2k" : servidor).append(pruebas ? ".pruebas" : "").toString(), "");
		// A one-element array lets invoca report that the body was sent even when it then throws;
		// both attempts share it, so a send in the first stays recorded.
		boolean[] enviado = { false };
		try {
			return invoca(endPoint, enviado);
		} catch (SSLException e) {
			if (imprimirTraza) {
				e.printStackTrace();
			}
			String xmlRespuesta;
			try {
				xmlRespuesta = invoca(endPoint.replaceFirst("^https:", "http:"), enviado);
			} catch (Exception a) {
				throw procesaExcepcion(a, enviado[0],
						"Error en el 1er intento: " + e.getMessage() + " Y en el 2do intento: ");
			}
			// Even a successful retry ends in an exception, which carries the response XML so the
			// caller can still use it alongside the warning.
			throw new ExceptionWSDL("Se ha tenido que conectar al servicio de timbrado con http y no https, debido a:"
					+ e.getMessage(), e, xmlRespuesta);
		} catch (Exception e) {
			if (imprimirTraza) {
				e.printStackTrace();
			}
			throw procesaExcepcion(e, enviado[0], "");
		}
	}

	private String invoca(String endPoint, boolean[] enviado) throws Exception {
		Bitacora.getUnicaInstancia().escribeLog("TIMBRADO -> " + endPoint);
		String sobre = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"")
				.append(NS_SOAP).append("\" xmlns:tim=\"").append(NS_TIMBRADO)
				.append("\"><soapenv:Body><tim:timbrarConC2k><usuario>").append(escapa(usuario))
				.append("</usuario><password>").append(escapa(password)).append("</password><clvC2K>")
				.append(escapa(clvC2K)).append("</clvC2K><preCfdi>").append(escapa(preCfdi))
				.append("</preCfdi><version>").append(escapa(version))
				.append("</version></tim:timbrarConC2k></soapenv:Body></soapenv:Envelope>").toString();
		HttpURLConnection con = (HttpURLConnection) new URL(endPoint).openConnection();
		// 30 s to connect and 120 s per read; a read that runs out surfaces as
		// SocketTimeoutException, code 2003.
		con.setConnectTimeout(30000);
		con.setReadTimeout(120000);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		con.setRequestProperty("SOAPAction", "\"\"");
		try (OutputStream out = con.getOutputStream()) {
			out.write(sobre.getBytes(StandardCharsets.UTF_8));
		}
		// Set only after the body is fully written, so from here on the server may have stamped
		// the document even if no answer arrives.
		enviado[0] = true;
		int estado = con.getResponseCode();
		byte[] cuerpo;
		// Status 400 and above read the error stream, since SOAP 1.1 faults come with status 500;
		// a missing stream becomes an empty body, which then fails to parse.
		try (InputStream in = estado >= 400 ? con.getErrorStream() : con.getInputStream()) {
			cuerpo = in == null ? new byte[0] : in.readAllBytes();
		}
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(cuerpo));
		} catch (Exception e) {
			throw new IOException("Respuesta HTTP " + estado + " no es SOAP: " + new String(cuerpo, StandardCharsets.UTF_8), e);
		}
		NodeList fault = doc.getElementsByTagNameNS(NS_SOAP, "Fault");
		if (fault.getLength() > 0) {
			// faultstring is unqualified in SOAP 1.1, so it is looked up by local name; without it
			// the whole Fault text is used.
			NodeList texto = ((Element) fault.item(0)).getElementsByTagName("faultstring");
			throw new IOException("SOAP Fault: "
					+ (texto.getLength() > 0 ? texto.item(0).getTextContent() : fault.item(0).getTextContent()));
		}
		NodeList resp = doc.getElementsByTagNameNS(NS_TIMBRADO, "timbrarConC2kResponse");
		if (resp.getLength() == 0) {
			throw new IOException("Respuesta HTTP " + estado + " sin timbrarConC2kResponse");
		}
		// getTextContent joins all text under the response element, so the escaped XML string
		// returned by the service comes back as plain XML.
		String xmlRespuesta = resp.item(0).getTextContent();
		Bitacora.getUnicaInstancia().escribeLog("respuesta de timbrarConC2k ->" + xmlRespuesta + "<-");
		return xmlRespuesta;
	}

	/**
	 * Mismos codigos que ComunicaDocsDigs. Si la peticion ya se habia enviado y no hubo respuesta, el
	 * documento pudo quedar timbrado: se congela.
	 */
	private ExceptionWSDL procesaExcepcion(Exception a, boolean enviado, String msjError1) {
		Bitacora.getUnicaInstancia().escribeError("procesaExcepcion TIMBRADO ->" + a.toString() + "<- MENSAJE ->" + msjError1 + "<-");
		ExceptionWSDL e;
		// Order matters: ConnectException is a SocketException and must be tested first;
		// SocketTimeoutException and UnknownHostException are plain IOExceptions, so each needs
		// its own branch before the generic 2004.
		if (a instanceof ConnectException) {
			e = new ExceptionWSDL(2001, msjError1 + "Error en la Conexion de Internet " + a.getMessage(), a);
		} else if (a instanceof SocketException) {
			e = new ExceptionWSDL(2002, msjError1 + "Problemas en la red local " + a.getMessage(), a);
		} else if (a instanceof UnknownHostException) {
			e = new ExceptionWSDL(2006, msjError1 + "Host Desconocido " + a.getMessage(), a);
		} else if (a instanceof SocketTimeoutException) {
			e = new ExceptionWSDL(2003, msjError1 + "Tiempo de Espera Excedido " + a.getMessage(), a);
		} else if (a instanceof IOException) {
			e = new ExceptionWSDL(2004, msjError1 + "Remote Exception " + a.getMessage(), a);
		} else {
			e = new ExceptionWSDL(2005, msjError1 + "Exception en TimbradoC2K.timbrarConC2k: " + a, a);
		}
		// Example: a read timeout after sending freezes the document (2003, congelar true); a
		// refused connection before sending gives 2001 without freezing.
		e.setCongelar(enviado && (a instanceof SocketTimeoutException || a instanceof SocketException));
		return e;
	}

	private static String escapa(String valor) {
		// & is replaced first so the entities added next aren't escaped twice: a<b&c becomes
		// a&lt;b&amp;c.
		return valor == null ? "" : valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Copia con usuario y password para usarse en otro hilo.
	 */
	public TimbradoC2K copiarDatos() {
		// The new instance reruns the constructor, resetting the system properties, and leaves
		// clvC2K, preCfdi and version empty for the other thread to set.
		TimbradoC2K copia = new TimbradoC2K();
		copia.setUsuario(usuario);
		copia.setPassword(password);
		return copia;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setClvC2K(String clvC2K) {
		this.clvC2K = clvC2K;
	}

	public void setPreCfdi(String preCfdi) {
		this.preCfdi = preCfdi;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
