/*
 * Call setWsdl and setPathDocuments before ejecuta. Both default to "", which makes the lookup key
 * "urlactualiza." and puts the files in the working directory. ejecuta reads the version text
 * first, then downloads the zip over any earlier copy, then unpacks it entry by entry. It returns
 * the version only after all three steps succeed.
 */
package com.c2k.principal;

import com.c2k.exceptiones.ExceptionControlada;
import com.talrerel.C2KProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Update of the component: asks the update service named by setWsdl (endpoint in the setting
 * "urlactualiza.<name>") for the newest version of a control number, downloads C2kTareas.zip and
 * unpacks it into C2kTareasunzip, both under pathDocuments (the working directory when empty).
 */
public class TareaActualizaC2kTareas {

	private String wsdl = "";
	private String pathDocuments = "";

	public void setWsdl(String wsdl) {
		this.wsdl = wsdl;
	}

	public void setPathDocuments(String pathDocuments) {
		this.pathDocuments = pathDocuments;
	}

	public String ejecuta(String numeroControl) throws ExceptionControlada {
		String url = new C2KProperties().getProperty("urlactualiza." + wsdl, "");
		if (url.isEmpty()) {
			throw new ExceptionControlada(1039, "No hay servicio de actualizacion configurado para: " + wsdl);
		}
		// The control number is URL-encoded, and the same query string goes to both the /version
		// and the /C2kTareas.zip requests.
		String consulta = "?numeroControl=" + URLEncoder.encode(numeroControl, StandardCharsets.UTF_8);
		try {
			String version;
			try (InputStream in = abre(url + "/version" + consulta)) {
				version = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			}
			// The file name is appended directly to pathDocuments, so a non-empty value must end
			// with a separator; for example, "docs/" gives docs/C2kTareas.zip.
			File zip = new File(pathDocuments + "C2kTareas.zip");
			try (InputStream in = abre(url + "/C2kTareas.zip" + consulta)) {
				Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			File destino = new File(pathDocuments + "C2kTareasunzip");
			try (ZipInputStream entrada = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
				// Entries are written relative to C2kTareasunzip and replace existing files;
				// parent folders are created first because a file entry may come before its
				// directory entry.
				for (ZipEntry e = entrada.getNextEntry(); e != null; e = entrada.getNextEntry()) {
					File archivo = new File(destino, e.getName());
					if (e.isDirectory()) {
						archivo.mkdirs();
					} else {
						archivo.getParentFile().mkdirs();
						Files.copy(entrada, archivo.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			return version;
		} catch (IOException e) {
			throw new ExceptionControlada(1039, "No se pudo descargar la actualizacion de " + url + ": " + e.getMessage());
		}
	}

	private InputStream abre(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(30000);
		// Only status 200 is accepted; any other code, such as 404, becomes an IOException that
		// carries the status.
		if (con.getResponseCode() != 200) {
			throw new IOException("HTTP " + con.getResponseCode());
		}
		return con.getInputStream();
	}
}
