/*
 * Keeps in one place the paths and password of the test CSD, a SellarSencillo built from them, the
 * certificate parsed with the JDK's X.509 factory and a namespace-aware parser for XML strings.
 * sellador calls preparaOpenSSL first, so every test that seals through it has openssl in place.
 */
package com.c2k.firmar;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * CSD de prueba (src/test/resources/csd, contraseña 12345678a) y el openssl de esta maquina donde
 * CoreOpenSSL lo busca: Utilerias32\openssl.exe en la carpeta de trabajo.
 */
public final class CsdPrueba {
    public static final String KEY = "src/test/resources/csd/AAA010101AAA.key";
    public static final String CER = "src/test/resources/csd/AAA010101AAA.cer";
    public static final String PASSWORD = "12345678a";

    private CsdPrueba() {
    }

    public static void preparaOpenSSL() throws IOException {
        // The backslash is part of the name. Outside Windows this is a single file named
        // "Utilerias32\openssl.exe" in the working directory.
        Path openssl = Paths.get("Utilerias32\\openssl.exe");
        // The link is only made when nothing executable is there. A leftover entry is deleted
        // first, because createSymbolicLink fails if the path exists.
        if (!Files.isExecutable(openssl)) {
            Files.deleteIfExists(openssl);
            // An absolute target keeps the link valid wherever it is read from.
            Files.createSymbolicLink(openssl, Paths.get("stubs/bin/openssl.exe").toAbsolutePath());
        }
    }

    public static SellarSencillo sellador() throws Exception {
        preparaOpenSSL();
        return new SellarSencillo(KEY, CER, PASSWORD, false);
    }

    public static X509Certificate certificado() throws Exception {
        try (InputStream in = new FileInputStream(CER)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    public static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
