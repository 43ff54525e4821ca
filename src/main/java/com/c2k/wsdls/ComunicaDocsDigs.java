/*
 * Calls a remote SOAP service through the AdminComProxy client, with one public method per remote
 * operation, each returning the service's reply string. Every operation first rebuilds the
 * endpoint from ip and puerto, points the shared proxy at it, calls the operation and logs the
 * reply through Bitacora. On a RemoteException it makes one second attempt; if that also fails,
 * procesaExcepcionWSDL turns the cause into an ExceptionWSDL with a numeric code, and other
 * failures become code 2005. setIp and setPuerto must run before any operation, and because each
 * call rewrites the proxy's endpoint, concurrent calls on one instance overwrite each other's
 * target.
 */
package com.c2k.wsdls;

import com.c2k.contextos.DiccionarioSingleton;
import com.c2k.exceptiones.ExceptionWSDL;
import com.c2k.utils.log.Bitacora;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import wsdl.docsdig.AdminComProxy;

/**
 * Creating an instance changes JVM-wide system properties in the constructor, so it affects every
 * later SSL connection in the process, not only the ones made here.
 */
public class ComunicaDocsDigs {
	
	/**
	 * One proxy is shared by every operation of this instance; each method repoints it with
	 * setEndpoint before calling, and listaEmpresas replaces it with a new proxy that later calls
	 * then reuse.
	 */
	private AdminComProxy wsdlJava = new AdminComProxy();
	/**
	 * The initial value is overwritten at the start of every operation, so only ip and puerto
	 * decide the first attempt's target.
	 */
	private String endPointHttp = "http://localhost:8080/AdminWeb/services/AdminCom";
	/**
	 * Static, so it is shared by all instances; it is the target of the second attempt when the
	 * first failure was not caused by SSL, and no shown code reassigns it.
	 */
	private static String endPointCfdiSSL = "http://localhost:8080/AdminWeb/services/AdminCom";
	/**
	 * Host part of the endpoint; it is concatenated as is, so a null value ends up in the address
	 * as the text null.
	 */
	private String ip;
	/**
	 * Port kept as a string and placed after the colon; with ip srv and puerto 8080 the authority
	 * becomes srv:8080.
	 */
	private String puerto;
	
	public ComunicaDocsDigs (){
		try {
			// The trust store path is relative, so it resolves against the process working
			// directory; the property is global and is set again on each construction, including
			// copies made by copiarDatos.
			System.setProperty("javax.net.ssl.trustStore", "C2kTareas_lib" + File.separator + "cacerts.jks");
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			// Proxy properties are only set when the dictionary flag is on; when it is off, values
			// set earlier in the JVM are left in place, not cleared.
			if (DiccionarioSingleton.getUnicaInstancia().isUseProxy()) {
				// Each value is read through the singleton at call time, so a later change in the
				// dictionary only takes effect on the next construction.
				System.setProperty("http.proxyHost", DiccionarioSingleton.getUnicaInstancia().getIp());
				System.setProperty("http.proxyPort", DiccionarioSingleton.getUnicaInstancia().getPuerto());
			}
		}
		catch(Exception e) {
			// Failures here are swallowed after logging; the instance is still built and simply
			// keeps whatever properties were set before the error.
			e.printStackTrace();
			Bitacora.getUnicaInstancia().escribeError(e.toString());
		}
	}

	/**
	 * Sends the XML and PDF bytes with bValida and idEmpresa to the cargaCFD operation and returns
	 * the reply. On success the reply comes back directly. On a non SSL failure whose second
	 * attempt succeeds, the second reply is returned. In every other case an ExceptionWSDL is
	 * thrown.
	 */
	public String cargaCFD(byte [] xml, byte [] pdf, boolean bValida, String idEmpresa, boolean imprimirTraza)
	        throws ExceptionWSDL{
		String xmlRespuesta = "";
		String msjError1 = "";
		// Rebuilt on every call so a change made through setIp or setPuerto after construction
		// takes effect immediately.
		endPointHttp = "http://"+ip+":"+puerto+"/AdminWeb/services/AdminCom";
		try {
			
			wsdlJava.setEndpoint(endPointHttp);
			xmlRespuesta = wsdlJava.cargaCFD(xml, pdf, bValida, idEmpresa);
			// The reply is logged whole between arrow markers, which makes empty or whitespace
			// replies visible in the log.
			Bitacora.getUnicaInstancia().escribeLog("respuesta de cargaCFD ->" + xmlRespuesta + "<-");
			
		}
		catch(RemoteException e){
			// The nested try separates the second attempt's failures from the first, so that only
			// the second attempt's cause is classified while the first one's message is kept as
			// text.
			try {
				if (imprimirTraza) {
					// Stack traces print only on request; the Bitacora calls log regardless of
					// imprimirTraza.
					e.printStackTrace();
				}
				// Control characters are stripped so the message stays on one line; the trailing
				// text is a prefix that procesaExcepcionWSDL completes. For example, if the first
				// failure says refused and the second is a ConnectException saying timeout, the
				// result reads Error en el 1er intento: refused Y en el 2do intento: Error en la
				// Conexion de Internet timeout.
				msjError1 = "Error en el 1er intento: " + e.getMessage().replaceAll("[\n\r\t]", "") + " Y en el 2do intento: ";
				// SSLHandshakeException is a subclass of SSLException, so the second test alone
				// already matches both; only the direct cause is examined, not deeper causes.
				if(e.getCause() instanceof SSLHandshakeException || e.getCause() instanceof SSLException){ 
					wsdlJava.setEndpoint(endPointHttp);
					xmlRespuesta = wsdlJava.cargaCFD(xml, pdf, bValida, idEmpresa);
					// When the repeated call succeeds, the reply travels inside the thrown
					// ExceptionWSDL as its third argument, so callers on this path get the
					// response from the exception and not from the return value.
					throw new ExceptionWSDL("Se ha tenido que conectar a Documentos Digitales con http y no https, debido a:" + e.getMessage(),e,xmlRespuesta);
				}
				else{
					// Non SSL failures are retried against the static endpoint; a successful reply
					// here is returned normally but logged at error level.
					wsdlJava.setEndpoint(endPointCfdiSSL);
					xmlRespuesta = wsdlJava.cargaCFD(xml, pdf, bValida, idEmpresa);
					Bitacora.getUnicaInstancia().escribeError("Error en cargaCFD Nivel 1 ->" + xmlRespuesta + "<-");
				}
			}catch(RemoteException a){
				Bitacora.getUnicaInstancia().escribeError("Error en cargaCFD Nivel 2 ->" + a.toString() + "<-");
				// procesaExcepcionWSDL always throws, so control never continues past this call.
				procesaExcepcionWSDL(a,msjError1);
				
			}catch (Exception a){
				Bitacora.getUnicaInstancia().escribeError("Error en cargaCFD Nivel 3 ->" + a.toString() + "<-");
				// The ExceptionWSDL thrown by the SSL branch lands here because it is inside the
				// inner try; rethrowing it unchanged keeps its message and the reply it carries
				// from being rewrapped as code 2005.
				if(a instanceof ExceptionWSDL)
					throw (ExceptionWSDL)a;
				// The byte arrays are reported only as null or valorBytes, which keeps raw
				// document content out of the message; the cause is unwrapped one level when
				// present.
				throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.cargaCFD(xml=" + (xml==null?"null":"valorBytes") + ", pdf=" + (pdf==null?"null":"valorBytes") + ", bValida=" + bValida + ", idEmpresa=" + idEmpresa + ", imprimirTraza=" + imprimirTraza + ")",
										a.getCause() == null ? a : a.getCause());
			}
		}
		catch (Exception e){
			Bitacora.getUnicaInstancia().escribeError("Error en cargaCFD Nivel 4 ->" + e.toString() + "<-");
			throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.cargaCFD(xml=" + (xml==null?"null":"valorBytes") + ", pdf=" + (pdf==null?"null":"valorBytes") + ", bValida=" + bValida + ", idEmpresa=" + idEmpresa + ", imprimirTraza=" + imprimirTraza + ")",
									e.getCause() == null ? e : e.getCause());
		}
		return xmlRespuesta;
	}
	
	/**
	 * Sends the UUID array, sPoliza and idEmpresa to the polizaCFD operation with the same
	 * two-attempt handling as cargaCFD and returns the reply string.
	 */
	public String polizaCFD(String [] UUID, String sPoliza, String idEmpresa, boolean imprimirTraza)
	        throws ExceptionWSDL{
		String xmlRespuesta = "";
		String msjError1 = "";
		// Rebuilt per call like the other operations; nothing here checks that UUID is non-null or
		// non-empty, so what happens with those values depends on the proxy and service.
		endPointHttp = "http://"+ip+":"+puerto+"/AdminWeb/services/AdminCom";
		try {
			
			wsdlJava.setEndpoint(endPointHttp);
			xmlRespuesta =wsdlJava.polizaCFD(UUID, sPoliza, idEmpresa);
			Bitacora.getUnicaInstancia().escribeLog("respuesta de polizaCFD ->" + xmlRespuesta + "<-");
			
		}
		catch(RemoteException e){
			try{
				if (imprimirTraza) {
					e.printStackTrace();
				}
				msjError1 = "Error en el 1er intento: " + e.getMessage().replaceAll("[\n\r\t]", "") + " Y en el 2do intento: ";
				// As in cargaCFD, a success on the repeated SSL path is reported by throwing
				// ExceptionWSDL, and the inner catch passes it through unchanged.
				if(e.getCause() instanceof SSLHandshakeException || e.getCause() instanceof SSLException){
					wsdlJava.setEndpoint(endPointHttp);
					xmlRespuesta = wsdlJava.polizaCFD(UUID, sPoliza, idEmpresa);
					throw new ExceptionWSDL("Se ha tenido que conectar a Documentos Digitales con http y no https, debido a:" + e.getMessage(),e,xmlRespuesta);
				}
				else{
					wsdlJava.setEndpoint(endPointCfdiSSL);
					xmlRespuesta = wsdlJava.polizaCFD(UUID, sPoliza, idEmpresa);
					Bitacora.getUnicaInstancia().escribeError("Error en polizaCFD Nivel 1 ->" + xmlRespuesta + "<-");
				}
			}catch(RemoteException a){
				Bitacora.getUnicaInstancia().escribeError("Error en polizaCFD Nivel 2 ->" + a.toString() + "<-");
				procesaExcepcionWSDL(a,msjError1);
				
			}catch (Exception a){
				Bitacora.getUnicaInstancia().escribeError("Error en polizaCFD Nivel 3 ->" + a.toString() + "<-");
				if(a instanceof ExceptionWSDL)
					throw (ExceptionWSDL)a;
				// The string built for code 2005 mirrors the arguments, so identical text appears
				// whether the failure came from the second attempt or from the first call.
				throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.polizaCFD(UUID=" + UUID + ", sPoliza=" + sPoliza + ", idEmpresa=" + idEmpresa + ", imprimirTraza=" + imprimirTraza + ")",
										a.getCause() == null ? a : a.getCause());
			}
		}
		catch (Exception e){
			Bitacora.getUnicaInstancia().escribeError("Error en polizaCFD Nivel 4 ->" + e.toString() + "<-");
			throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.polizaCFD(UUID=" + UUID + ", sPoliza=" + sPoliza + ", idEmpresa=" + idEmpresa + ", imprimirTraza=" + imprimirTraza + ")",
									e.getCause() == null ? e : e.getCause());
			
		}
		return xmlRespuesta;
	}
	
	/**
	 * Asks the seleccionaCFDs operation for documents on behalf of usuario, idEmpresa and sistema
	 * and returns the reply string; the request is logged only after the call returns, so failed
	 * calls leave just the error entries.
	 */
	public String seleccionaCFDs(String usuario, String idEmpresa, String sistema, boolean imprimirTraza)
	        throws ExceptionWSDL{
		String xmlRespuesta = "";
		String msjError1 = "";
		endPointHttp = "http://"+ip+":"+puerto+"/AdminWeb/services/AdminCom";
		try {
			
			wsdlJava.setEndpoint(endPointHttp);
			xmlRespuesta =wsdlJava.seleccionaCFDs(usuario, idEmpresa, sistema);
			// This descriptive line is written only on success, before the reply itself.
			Bitacora.getUnicaInstancia().escribeLog("El usuario " + usuario + " esta haciendo una peticion para entregar comprobantes de la empresa " + idEmpresa + " del sistema " + sistema);
			Bitacora.getUnicaInstancia().escribeLog("respuesta de seleccionaCFDs ->" + xmlRespuesta + "<-");
			
		}
		catch(RemoteException e){
			try{
				if (imprimirTraza) {
					e.printStackTrace();
				}
				msjError1 = "Error en el 1er intento: " + e.getMessage().replaceAll("[\n\r\t]", "") + " Y en el 2do intento: ";
				if(e.getCause() instanceof SSLHandshakeException || e.getCause() instanceof SSLException){ 
					wsdlJava.setEndpoint(endPointHttp);
					xmlRespuesta = wsdlJava.seleccionaCFDs(usuario, idEmpresa, sistema);
					throw new ExceptionWSDL("Se ha tenido que conectar a Documentos Digitales con http y no https, debido a:" + e.getMessage(),e,xmlRespuesta);
				}
				else{
					wsdlJava.setEndpoint(endPointCfdiSSL);
					xmlRespuesta = wsdlJava.seleccionaCFDs(usuario, idEmpresa, sistema);
					Bitacora.getUnicaInstancia().escribeError("Error en seleccionaCFDs Nivel 1 ->" + xmlRespuesta + "<-");
				}
			}
			catch(RemoteException a){
				Bitacora.getUnicaInstancia().escribeError("Error en seleccionaCFDs Nivel 2 ->" + a.toString() + "<-");
				procesaExcepcionWSDL(a,msjError1);
				
			}
			catch (Exception a){
				Bitacora.getUnicaInstancia().escribeError("Error en seleccionaCFDs Nivel 3 ->" + a.toString() + "<-");
				if(a instanceof ExceptionWSDL)
					throw (ExceptionWSDL)a;
				// Unlike the call, this message omits sistema, so it cannot be read from a 2005
				// error on this path.
				throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.seleccionaCFDs(usuario=" + usuario + ", idEmpresa=" + idEmpresa + ", imprimirTraza=" + imprimirTraza + ")",
										a.getCause() == null ? a : a.getCause());
			}
		}
		catch (Exception e){
			Bitacora.getUnicaInstancia().escribeError("Error en seleccionaCFDs Nivel 4 ->" + e.toString() + "<-");
			throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.seleccionaCFDs(usuario=" + usuario + ", idEmpresa=" + idEmpresa + ", imprimirTraza=" + imprimirTraza + ")",
									e.getCause() == null ? e : e.getCause());
		}
		return xmlRespuesta;
	}
	
	/**
	 * Sends XML and PDF bytes to the pideYCargaCFDs operation with the same arguments as cargaCFD
	 * and returns the reply string.
	 */
	public String pideYCargaCFDs(byte [] xml, byte [] pdf, boolean bValida, String idEmpresa, boolean imprimirTraza)
	        throws ExceptionWSDL{
		String xmlRespuesta = "";
		String msjError1 = "";
		endPointHttp = "http://"+ip+":"+puerto+"/AdminWeb/services/AdminCom";
		try {
			
			wsdlJava.setEndpoint(endPointHttp);
			xmlRespuesta = wsdlJava.pideYCargaCFDs(xml, pdf, bValida, idEmpresa);
			Bitacora.getUnicaInstancia().escribeLog("respuesta de pideYCargaCFDs ->" + xmlRespuesta + "<-");
			
		}
		catch(RemoteException e){
			// From here on every method logs the first failure immediately, so its level numbers
			// run one higher than in the three methods above and reach Nivel 5 in the outer catch.
			Bitacora.getUnicaInstancia().escribeError("Error en pideYCargaCFDs Nivel 1 ->" + e.toString() + "<-");
			try{
				if (imprimirTraza) {
					e.printStackTrace();
				}
				msjError1 = "Error en el 1er intento: " + e.getMessage().replaceAll("[\n\r\t]", "") + " Y en el 2do intento: ";
				
				if(e.getCause() instanceof SSLHandshakeException || e.getCause() instanceof SSLException){
					wsdlJava.setEndpoint(endPointHttp);
					// The repeated call reuses the same endpoint as the first attempt, since
					// endPointHttp still holds the value built at the start of this method.
					xmlRespuesta = wsdlJava.pideYCargaCFDs(xml, pdf, bValida, idEmpresa);
					throw new ExceptionWSDL("Se ha tenido que conectar a Documentos Digitales con http y no https, debido a:" + e.getMessage(),e,xmlRespuesta);
				}
				else{
					wsdlJava.setEndpoint(endPointCfdiSSL);
					xmlRespuesta = wsdlJava.pideYCargaCFDs(xml, pdf, bValida, idEmpresa);
					Bitacora.getUnicaInstancia().escribeError("Error en pideYCargaCFDs Nivel 2 ->" + xmlRespuesta + "<-");
				}
			}catch(RemoteException a){
				Bitacora.getUnicaInstancia().escribeError("Error en pideYCargaCFDs Nivel 3 ->" + a.toString() + "<-");
				procesaExcepcionWSDL(a,msjError1);
				
			}catch (Exception a){
				Bitacora.getUnicaInstancia().escribeError("Error en pideYCargaCFDs Nivel 4 ->" + a.toString() + "<-");
				if(a instanceof ExceptionWSDL)
					throw (ExceptionWSDL)a;
				// Byte arguments are masked the same way as in cargaCFD, so a message never
				// includes document content.
				throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.pideYCargaCFDs(xml=" + (xml==null?"null":"valorBytes") + ", pdf=" + (pdf==null?"null":"valorBytes") + ", bValida=" + bValida + ", idEmpresa=" + idEmpresa + ", imprimirTraza=" + imprimirTraza + ")",
										a.getCause() == null ? a : a.getCause());
			}
		}
		catch (Exception e){
			Bitacora.getUnicaInstancia().escribeError("Error en pideYCargaCFDs Nivel 5 ->" + e.toString() + "<-");
			throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.pideYCargaCFDs(xml=" + (xml==null?"null":"valorBytes") + ", pdf=" + (pdf==null?"null":"valorBytes") + ", bValida=" + bValida + ", idEmpresa=" + idEmpresa + ", imprimirTraza=" + imprimirTraza + ")",
									e.getCause() == null ? e : e.getCause());
		}
		return xmlRespuesta;
	}
	
	/**
	 * Queries the consultaCFDs operation with the UUID array and idEmpresa and returns the reply
	 * string, with the shared two-attempt error handling.
	 */
	public String consultaCFDs(String [] UUID, String idEmpresa, boolean imprimirTraza)
	        throws ExceptionWSDL{
		String xmlRespuesta = "";
		String msjError1 = "";
		endPointHttp = "http://"+ip+":"+puerto+"/AdminWeb/services/AdminCom";
		try {
			wsdlJava.setEndpoint(endPointHttp);
			xmlRespuesta =wsdlJava.consultaCFDs(UUID, idEmpresa);
			Bitacora.getUnicaInstancia().escribeLog("respuesta de consultaCFDs ->" + xmlRespuesta + "<-");
		}
		catch(RemoteException e){
			Bitacora.getUnicaInstancia().escribeError("Error en consultaCFDs Nivel 1 ->" + e.toString() + "<-");
			try{
				if (imprimirTraza) {
					e.printStackTrace();
				}
				msjError1 = "Error en el 1er intento: " + e.getMessage().replaceAll("[\n\r\t]", "") + " Y en el 2do intento: ";
				if(e.getCause() instanceof SSLHandshakeException || e.getCause() instanceof SSLException){ 
					wsdlJava.setEndpoint(endPointHttp);
					xmlRespuesta = wsdlJava.consultaCFDs(UUID, idEmpresa);
					throw new ExceptionWSDL("Se ha tenido que conectar a Documentos Digitales con http y no https, debido a:" + e.getMessage(),e,xmlRespuesta);
				}
				else{
					wsdlJava.setEndpoint(endPointCfdiSSL);
					xmlRespuesta = wsdlJava.consultaCFDs(UUID, idEmpresa);
					// A reply from the static endpoint still counts as success for the caller; the
					// error-level log entry is the only record that the first attempt failed.
					Bitacora.getUnicaInstancia().escribeError("Error en consultaCFDs Nivel 2 ->" + xmlRespuesta + "<-");
				}
			}catch(RemoteException a){
				Bitacora.getUnicaInstancia().escribeError("Error en consultaCFDs Nivel 3 ->" + a.toString() + "<-");
				procesaExcepcionWSDL(a,msjError1);
				
			}catch (Exception a){
				Bitacora.getUnicaInstancia().escribeError("Error en consultaCFDs Nivel 4 ->" + a.toString() + "<-");
				if(a instanceof ExceptionWSDL)
					throw (ExceptionWSDL)a;
				throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.consultaCFDs(UUID=" + UUID + ", idEmpresa=" + idEmpresa + ", imprimirTraza=" + imprimirTraza + ")",
										a.getCause() == null ? a : a.getCause());
			}
		}
		catch (Exception e){
			Bitacora.getUnicaInstancia().escribeError("Error en consultaCFDs Nivel 5 ->" + e.toString() + "<-");
			throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.consultaCFDs(UUID=" + UUID + ", idEmpresa=" + idEmpresa + ", imprimirTraza=" + imprimirTraza + ")",
									e.getCause() == null ? e : e.getCause());
		}
		return xmlRespuesta;
	}
	
	/**
	 * Requests the pdfCFD operation for a single UUID and returns its reply as a string; any
	 * decoding of the content is left to the caller.
	 */
	public String pdfCFD(String UUID, String idEmpresa, boolean imprimirTraza)
	        throws ExceptionWSDL{
		String xmlRespuesta = "";
		String msjError1 = "";
		endPointHttp = "http://"+ip+":"+puerto+"/AdminWeb/services/AdminCom";
		try {
			wsdlJava.setEndpoint(endPointHttp);
			xmlRespuesta = wsdlJava.pdfCFD(UUID, idEmpresa);
			Bitacora.getUnicaInstancia().escribeLog("respuesta de pdfCFD ->" + xmlRespuesta + "<-");
			
		}
		catch(RemoteException e){
			Bitacora.getUnicaInstancia().escribeError("Error en pdfCFD Nivel 1 ->" + e.toString() + "<-");
			try{
				if (imprimirTraza) {
					e.printStackTrace();
				}
				msjError1 = "Error en el 1er intento: " + e.getMessage().replaceAll("[\n\r\t]", "") + " Y en el 2do intento: ";
				// Only SSL-caused failures take the branch that ends in an exception even when the
				// repeated call succeeds; every other cause follows the else path.
				if(e.getCause() instanceof SSLHandshakeException || e.getCause() instanceof SSLException){
					wsdlJava.setEndpoint(endPointHttp);
					xmlRespuesta = wsdlJava.pdfCFD(UUID, idEmpresa);
					throw new ExceptionWSDL("Se ha tenido que conectar a Documentos Digitales con http y no https, debido a:" + e.getMessage(),e,xmlRespuesta);
				}
				else{
					wsdlJava.setEndpoint(endPointCfdiSSL);
					xmlRespuesta = wsdlJava.pdfCFD(UUID, idEmpresa);
					Bitacora.getUnicaInstancia().escribeError("Error en pdfCFD Nivel 2 ->" + xmlRespuesta + "<-");
				}
			}catch(RemoteException a){
				Bitacora.getUnicaInstancia().escribeError("Error en pdfCFD Nivel 3 ->" + a.toString() + "<-");
				procesaExcepcionWSDL(a,msjError1);
				
			}catch (Exception a){
				Bitacora.getUnicaInstancia().escribeError("Error en pdfCFD Nivel 4 ->" + a.toString() + "<-");
				if(a instanceof ExceptionWSDL)
					throw (ExceptionWSDL)a;
				throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.pdfCFD(UUID=" + UUID + ", idEmpresa=" + idEmpresa + ", imprimirTraza=" + imprimirTraza + ")",
										a.getCause() == null ? a : a.getCause());
			}
		}
		catch (Exception e){
			Bitacora.getUnicaInstancia().escribeError("Error en pdfCFD Nivel 5 ->" + e.toString() + "<-");
			throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.pdfCFD(UUID=" + UUID + ", idEmpresa=" + idEmpresa + ", imprimirTraza=" + imprimirTraza + ")",
									e.getCause() == null ? e : e.getCause());
		}
		return xmlRespuesta;
	}
	
	/**
	 * Passes the parallel nombre and cuenta arrays with idEmpresa to the actualizaCtas operation
	 * and returns the reply; this code does not compare the lengths of the two arrays.
	 */
	public String actualizaCtas(String [] nombre, String [] cuenta, String idEmpresa, boolean imprimirTraza)
	        throws ExceptionWSDL{
		String xmlRespuesta = "";
		String msjError1 = "";
		endPointHttp = "http://"+ip+":"+puerto+"/AdminWeb/services/AdminCom";
		try {
			wsdlJava.setEndpoint(endPointHttp);
			xmlRespuesta =wsdlJava.actualizaCtas(nombre, cuenta, idEmpresa);
			Bitacora.getUnicaInstancia().escribeLog("respuesta de actualizaCtas ->" + xmlRespuesta + "<-");
		}
		catch(RemoteException e){
			Bitacora.getUnicaInstancia().escribeError("Error en actualizaCtas Nivel 1 ->" + e.toString() + "<-");
			try{
				if (imprimirTraza) {
					e.printStackTrace();
				}
				msjError1 = "Error en el 1er intento: " + e.getMessage().replaceAll("[\n\r\t]", "") + " Y en el 2do intento: ";
				if(e.getCause() instanceof SSLHandshakeException || e.getCause() instanceof SSLException){ 
					wsdlJava.setEndpoint(endPointHttp);
					xmlRespuesta = wsdlJava.actualizaCtas(nombre, cuenta, idEmpresa);
					throw new ExceptionWSDL("Se ha tenido que conectar a Documentos Digitales con http y no https, debido a:" + e.getMessage(),e,xmlRespuesta); 
				}
				else{
					wsdlJava.setEndpoint(endPointCfdiSSL);
					xmlRespuesta = wsdlJava.actualizaCtas(nombre, cuenta, idEmpresa);
					Bitacora.getUnicaInstancia().escribeError("Error en actualizaCtas Nivel 2 ->" + xmlRespuesta + "<-");
				}
			}catch(RemoteException a){
				Bitacora.getUnicaInstancia().escribeError("Error en actualizaCtas Nivel 3 ->" + a.toString() + "<-");
				procesaExcepcionWSDL(a,msjError1);
				
			}catch (Exception a){
				Bitacora.getUnicaInstancia().escribeError("Error en actualizaCtas Nivel 4 ->" + a.toString() + "<-");
				if(a instanceof ExceptionWSDL)
					throw (ExceptionWSDL)a;
				// Both arrays are concatenated directly into the message.
				throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.actualizaCtas(nombre=" + nombre + ", cuenta=" + cuenta + ", idEmpresa=" + idEmpresa + ", imprimirTraza=" + imprimirTraza + ")",
										a.getCause() == null ? a : a.getCause());
			}
		}
		catch (Exception e){
			Bitacora.getUnicaInstancia().escribeError("Error en actualizaCtas Nivel 5 ->" + e.toString() + "<-");
			throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.actualizaCtas(nombre=" + nombre + ", cuenta=" + cuenta + ", idEmpresa=" + idEmpresa + ", imprimirTraza=" + imprimirTraza + ")",
									e.getCause() == null ? e : e.getCause());
		}
		return xmlRespuesta;
	}
	
	/**
	 * Sends the UUID array, sPoliza and idEmpresa to the borrarPolizaCFD operation, with the same
	 * arguments as polizaCFD, and returns the reply string.
	 */
	public String borrarPolizaCFD(String [] UUID, String sPoliza, String idEmpresa, boolean imprimirTraza)
	        throws ExceptionWSDL{
		String xmlRespuesta = "";
		String msjError1 = "";
		endPointHttp = "http://"+ip+":"+puerto+"/AdminWeb/services/AdminCom";
		try {
			wsdlJava.setEndpoint(endPointHttp);
			xmlRespuesta =wsdlJava.borrarPolizaCFD(UUID, sPoliza, idEmpresa);
			Bitacora.getUnicaInstancia().escribeLog("respuesta de borrarPolizaCFD ->" + xmlRespuesta + "<-");	
		}
		catch(RemoteException e){
			Bitacora.getUnicaInstancia().escribeError("Error en borrarPolizaCFD Nivel 1 ->" + e.toString() + "<-");
			try{
				if (imprimirTraza) {
					e.printStackTrace();
				}
				msjError1 = "Error en el 1er intento: " + e.getMessage().replaceAll("[\n\r\t]", "") + " Y en el 2do intento: ";
				if(e.getCause() instanceof SSLHandshakeException || e.getCause() instanceof SSLException){ 
					wsdlJava.setEndpoint(endPointHttp);
					xmlRespuesta = wsdlJava.borrarPolizaCFD(UUID, sPoliza, idEmpresa);
					// The response from the repeated call is kept inside the exception, so a
					// caller that only reads return values loses it on this path.
					throw new ExceptionWSDL("Se ha tenido que conectar a Documentos Digitales con http y no https, debido a:" + e.getMessage(),e,xmlRespuesta); 
				}
				else{
					wsdlJava.setEndpoint(endPointCfdiSSL);
					xmlRespuesta = wsdlJava.borrarPolizaCFD(UUID, sPoliza, idEmpresa);
					Bitacora.getUnicaInstancia().escribeError("Error en borrarPolizaCFD Nivel 2 ->" + xmlRespuesta + "<-");
				}
			}catch(RemoteException a){
				Bitacora.getUnicaInstancia().escribeError("Error en borrarPolizaCFD Nivel 3 ->" + a.toString() + "<-");
				procesaExcepcionWSDL(a,msjError1);
				
			}catch (Exception a){
				Bitacora.getUnicaInstancia().escribeError("Error en borrarPolizaCFD Nivel 4 ->" + a.toString() + "<-");
				if(a instanceof ExceptionWSDL)
					throw (ExceptionWSDL)a;
				throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.borrarPolizaCFD(UUID=" + UUID + ", sPoliza=" + sPoliza + ", idEmpresa=" + idEmpresa + ", imprimirTraza=" + imprimirTraza + ")",
										a.getCause() == null ? a : a.getCause());
			}
		}
		catch (Exception e){
			Bitacora.getUnicaInstancia().escribeError("Error en borrarPolizaCFD Nivel 5 ->" + e.toString() + "<-");
			throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.borrarPolizaCFD(UUID=" + UUID + ", sPoliza=" + sPoliza + ", idEmpresa=" + idEmpresa + ", imprimirTraza=" + imprimirTraza + ")",
									e.getCause() == null ? e : e.getCause());
		}
		return xmlRespuesta;
	}
	
	/**
	 * Takes no service arguments and returns the listaEmpresas reply; it is the only operation
	 * that builds a fresh proxy for the first attempt.
	 */
	public String listaEmpresas(boolean imprimirTraza)
	        throws ExceptionWSDL{
		String xmlRespuesta = "";
		String msjError1 = "";
		endPointHttp = "http://"+ip+":"+puerto+"/AdminWeb/services/AdminCom";
		try {
			// Replacing the field here means the new proxy, not the one made at construction,
			// serves every later call on this instance.
			wsdlJava = new AdminComProxy(endPointHttp);
			xmlRespuesta =wsdlJava.listaEmpresas();
			Bitacora.getUnicaInstancia().escribeLog("respuesta listaEmpresas ->" + xmlRespuesta + "<-");
		}
		catch(RemoteException e){
			Bitacora.getUnicaInstancia().escribeError("Error en listaEmpresas Nivel 1 ->" + e.toString() + "<-");
			try{
				if (imprimirTraza) {
					e.printStackTrace();
				}
				msjError1 = "Error en el 1er intento: " + e.getMessage().replaceAll("[\n\r\t]", "") + " Y en el 2do intento: ";
				if(e.getCause() instanceof SSLHandshakeException || e.getCause() instanceof SSLException){ 
					wsdlJava.setEndpoint(endPointHttp);
					xmlRespuesta = wsdlJava.listaEmpresas();
					throw new ExceptionWSDL("Se ha tenido que conectar a Documentos Digitales con http y no https, debido a:" + e.getMessage(),e,xmlRespuesta); 
				}
				else{
					// The retry reuses the proxy created above, repointed to the static endpoint,
					// rather than building another one.
					wsdlJava.setEndpoint(endPointCfdiSSL);
					xmlRespuesta = wsdlJava.listaEmpresas();
					Bitacora.getUnicaInstancia().escribeError("Error en listaEmpresas Nivel 2 ->" + xmlRespuesta + "<-");
				}
			}catch(RemoteException a){
				Bitacora.getUnicaInstancia().escribeError("Error en listaEmpresas Nivel 3 ->" + a.toString() + "<-");
				procesaExcepcionWSDL(a,msjError1);
				
			}catch (Exception a){
				Bitacora.getUnicaInstancia().escribeError("Error en listaEmpresas Nivel 4 ->" + a.toString() + "<-");
				if(a instanceof ExceptionWSDL)
					throw (ExceptionWSDL)a;
				throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.listaEmpresas(imprimirTraza=" + imprimirTraza + ")",
										a.getCause() == null ? a : a.getCause());
			}
		}
		catch (Exception e){
			Bitacora.getUnicaInstancia().escribeError("Error en listaEmpresas Nivel 5 ->" + e.toString() + "<-");
			throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.listaEmpresas(imprimirTraza=" + imprimirTraza + ")",
									e.getCause() == null ? e : e.getCause());
		}
		return xmlRespuesta;
	}
	
	/**
	 * Forwards usuario, pass, idEmpresa and sUUID to the buscaCFDI operation and returns the
	 * reply, with the shared two-attempt handling.
	 */
	public String buscaCFDI(String usuario,String pass, String idEmpresa ,String sUUID, boolean imprimirTraza)
	        throws ExceptionWSDL{
		String xmlRespuesta = "";
		String msjError1 = "";
		endPointHttp = "http://"+ip+":"+puerto+"/AdminWeb/services/AdminCom";
		try {
			wsdlJava.setEndpoint(endPointHttp);
			// Only the reply is logged on success; the credentials passed to the call are not
			// written here.
			xmlRespuesta = wsdlJava.buscaCFDI(usuario, pass, idEmpresa, sUUID);
			Bitacora.getUnicaInstancia().escribeLog("respuesta de buscaCFDI ->" + xmlRespuesta + "<-");
			
		}
		catch(RemoteException e){
			Bitacora.getUnicaInstancia().escribeError("Error en buscaCFDI Nivel 1 ->" + e.toString() + "<-");
			try{
				if (imprimirTraza) {
					e.printStackTrace();
				}
				msjError1 = "Error en el 1er intento: " + e.getMessage().replaceAll("[\n\r\t]", "") + " Y en el 2do intento: ";
				if(e.getCause() instanceof SSLHandshakeException || e.getCause() instanceof SSLException){ 
					wsdlJava.setEndpoint(endPointHttp);
					xmlRespuesta = wsdlJava.buscaCFDI(usuario, pass, idEmpresa, sUUID);
					throw new ExceptionWSDL("Se ha tenido que conectar a Documentos Digitales con http y no https, debido a:" + e.getMessage(),e,xmlRespuesta); 
				}
				else{
					wsdlJava.setEndpoint(endPointCfdiSSL);
					xmlRespuesta = wsdlJava.buscaCFDI(usuario, pass, idEmpresa, sUUID);
					Bitacora.getUnicaInstancia().escribeError("Error en buscaCFDI Nivel 2 ->" + xmlRespuesta + "<-");
				}
			}catch(RemoteException a){
				Bitacora.getUnicaInstancia().escribeError("Error en buscaCFDI Nivel 3 ->" + a.toString() + "<-");
				procesaExcepcionWSDL(a,msjError1);
				
			}catch (Exception a){
				Bitacora.getUnicaInstancia().escribeError("Error en buscaCFDI Nivel 4 ->" + a.toString() + "<-");
				if(a instanceof ExceptionWSDL)
					throw (ExceptionWSDL)a;
				// The password never appears in the text: it shows as **** when present and as an
				// empty string when null.
				throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.buscaCFDI(sUUID=" + sUUID + ", usuario=" + usuario + ", pass=" + (pass==null?"":"****") + ", idEmpresa=" + idEmpresa + ", imprimirTraza=" + imprimirTraza + ")",
										a.getCause() == null ? a : a.getCause());
			}
		}
		catch (Exception e){
			Bitacora.getUnicaInstancia().escribeError("Error en buscaCFDI Nivel 5 ->" + e.toString() + "<-");
			throw new ExceptionWSDL(2005, "Exception en ComunicaDocsDigs.buscaCFDI(sUUID=" + sUUID + ", usuario=" + usuario + ", pass=" + (pass==null?"":"****") + ", idEmpresa=" + idEmpresa + ", imprimirTraza=" + imprimirTraza + ")",
									e.getCause() == null ? e : e.getCause());
		}
		return xmlRespuesta;
	}
	
	/**
	 * Metodo para procesar las excepciones que puedan provenir de la invocacion del servicio
	 */
	private void procesaExcepcionWSDL(RemoteException a, String msjError1) throws ExceptionWSDL {
		// Logs both the second failure and the accumulated prefix before choosing a code, so the
		// log keeps the full text even when the thrown message is truncated by its consumer.
		Bitacora.getUnicaInstancia().escribeError("procesaExcepcionWSDL EXCEPTION ->" + a.toString() + "<- MENSAJE ->" + msjError1 + "<-");
		// ConnectException is a subclass of SocketException, so it must be tested first; otherwise
		// a refused connection would be reported with code 2002 instead of 2001.
		if(a.getCause() instanceof ConnectException){
			throw new ExceptionWSDL(2001,msjError1+"Error en la Conexion de Internet "+((ConnectException)a.getCause()).getMessage(),
				(ConnectException)a.getCause());
		}
		// Reached for socket failures other than a refused connection, which have already been
		// handled above.
		if(a.getCause() instanceof SocketException){
			throw new ExceptionWSDL(2002,msjError1+"Problemas en la red local "+((SocketException)a.getCause()).getMessage(),
				(SocketException)a.getCause());
		}
		// UnknownHostException is not a SocketException, so this test still runs for it after the
		// two above.
		if(a.getCause() instanceof UnknownHostException){
			throw new ExceptionWSDL(2006,msjError1+"Host Desconocido "+((UnknownHostException)a.getCause()).getMessage(),
				(UnknownHostException)a.getCause());
		}
		// SocketTimeoutException derives from InterruptedIOException rather than SocketException,
		// which is why it is tested separately and last among the specific causes.
		if(a.getCause() instanceof SocketTimeoutException){
			throw new ExceptionWSDL(2003,msjError1+"Tiempo de Espera Excedido "+((SocketTimeoutException)a.getCause()).getMessage(),
				(SocketTimeoutException)a.getCause());
		}
		// Any other cause, including a missing one, ends with code 2004; when there is no cause,
		// the RemoteException's own message and the exception itself are used.
		throw new ExceptionWSDL(2004, msjError1+"Remote Exception "+(a.getCause()==null?a.getMessage():a.getCause().getMessage()), (a.getCause()==null?a:a.getCause()));
	}

	/**
	 * Returns a new instance with the same ip and puerto; it runs the constructor again, so the
	 * system properties are reapplied, and it gets its own proxy while sharing the static
	 * endpoint.
	 */
	public ComunicaDocsDigs copiarDatos(){
		ComunicaDocsDigs copia = new ComunicaDocsDigs();
		copia.setIp(ip);
		copia.setPuerto(puerto);
		return copia;
	}

	public String getIp() {
		return ip;
	}

	/**
	 * Takes effect on the next operation call, since the endpoint is rebuilt from this value each
	 * time.
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPuerto() {
		return puerto;
	}

	/**
	 * Like setIp, this is read only when an operation builds its endpoint; no format or range
	 * check is done.
	 */
	public void setPuerto(String puerto) {
		this.puerto = puerto;
	}

}
