package com.c2k.firmar;

import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.c2k.utils.log.Bitacora;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Sellador con el CSD del emisor: la llave (.key DER PKCS#8 cifrada) y el certificado (.cer DER)
 * se pasan a PEM y a un PFX con CoreOpenSSL, lo que tambien comprueba que sean hermanos, y se
 * cargan como PKCS12.
 */
public class SellarSencillo {

    private final PrivateKey llavePrivada;
    private final X509Certificate certificado;
    private final String serialNumber;
    private final String certificadoB64;
    private final boolean imprimirTraza;
    private boolean clone = false;

    /**
     * @param archivoKey Ruta de la llave privada, relativa a la carpeta de trabajo.
     * @param archivoCer Ruta del certificado, relativa a la carpeta de trabajo.
     * @param password Contraseña de la llave, ya descifrada.
     * @param imprimirTraza Comunica si se imprime el error completo.
     */
    public SellarSencillo(String archivoKey, String archivoCer, String password, boolean imprimirTraza) throws ExceptionPocoEsperada {
        this.imprimirTraza = imprimirTraza;
        CoreOpenSSL cos = new CoreOpenSSL();
        String passPfx = Long.toHexString(new SecureRandom().nextLong());
        // Nombre que CoreOpenSSL da a la llave en PEM; openssl lo crea aun si la contraseña falla.
        String pemKey = archivoKey.replace('.', '_') + ".pem";
        String pemCer = "";
        String pfx = "";
        try {
            pemKey = cos.creaPemFromKey(archivoKey, password);
            pemCer = cos.creaPemFromCer(archivoCer);
            pfx = cos.creaPfxFromPems(pemCer, pemKey, passPfx);
            KeyStore almacen = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(pfx)) {
                almacen.load(in, passPfx.toCharArray());
            }
            String alias = almacen.aliases().nextElement();
            llavePrivada = (PrivateKey) almacen.getKey(alias, passPfx.toCharArray());
            certificado = (X509Certificate) almacen.getCertificate(alias);
        } catch (Exception e) {
            if (imprimirTraza) {
                e.printStackTrace();
            }
            Bitacora.getUnicaInstancia().escribeError("SellarSencillo-> " + e.getMessage());
            throw new ExceptionPocoEsperada(0, e.getMessage(), e);
        } finally {
            // La llave en PEM va sin contraseña: no se deja en disco.
            for (String temporal : new String[]{pemKey, pemCer, pfx}) {
                if (!temporal.isEmpty()) {
                    new File(temporal).delete();
                }
            }
        }
        // SAT guarda el numero de certificado como los digitos ASCII del serial.
        serialNumber = new String(certificado.getSerialNumber().toByteArray(), StandardCharsets.US_ASCII);
        certificadoB64 = Base64.getEncoder().encodeToString(certificadoEncoded());
        Bitacora.getUnicaInstancia().escribeLog("SellarSencillo-> certificado " + serialNumber + " cargado.");
    }

    private SellarSencillo(SellarSencillo original) {
        llavePrivada = original.llavePrivada;
        certificado = original.certificado;
        serialNumber = original.serialNumber;
        certificadoB64 = original.certificadoB64;
        imprimirTraza = original.imprimirTraza;
        clone = true;
    }

    private byte[] certificadoEncoded() throws ExceptionPocoEsperada {
        try {
            return certificado.getEncoded();
        } catch (Exception e) {
            throw new ExceptionPocoEsperada(0, "No se pudo leer el certificado: " + e.getMessage(), e);
        }
    }

    /**
     * Copia que comparte la llave y el certificado, para usarse en otro hilo.
     */
    public SellarSencillo clonarDatos() {
        return new SellarSencillo(this);
    }

    public boolean isClone() {
        return clone;
    }

    /**
     * @return Numero de certificado (NoCertificado) de 20 digitos.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @return Certificado DER en base 64, en una sola linea.
     */
    public String getCertificadoB64() {
        return certificadoB64;
    }

    /**
     * @return RFC del titular, el primero del x500UniqueIdentifier del sujeto ("RFC / RFC representante").
     */
    public String getRfc() throws ExceptionPocoEsperada {
        try {
            String sujeto = certificado.getSubjectX500Principal().getName(X500Principal.RFC2253, Map.of("2.5.4.45", "UID"));
            for (Rdn rdn : new LdapName(sujeto).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("UID")) {
                    return rdn.getValue().toString().split("/")[0].trim();
                }
            }
        } catch (Exception e) {
            throw new ExceptionPocoEsperada(0, "No se pudo leer el RFC del certificado: " + e.getMessage(), e);
        }
        throw new ExceptionPocoEsperada(0, "El certificado no contiene el RFC del titular (x500UniqueIdentifier).");
    }

    /**
     * Sella la cadena original.
     *
     * @param cadenaOriginal Cadena a sellar, en UTF-8.
     * @param typeDigest "SHA1" (SHA1withRSA) o "SHA2" (SHA256withRSA).
     * @return Sello en base 64.
     */
    public String selloCase(String cadenaOriginal, String typeDigest) throws ExceptionPocoEsperada {
        String algoritmo;
        switch (typeDigest) {
            case "SHA1":
                algoritmo = "SHA1withRSA";
                break;
            case "SHA2":
                algoritmo = "SHA256withRSA";
                break;
            default:
                throw new ExceptionPocoEsperada(0, "Tipo de digestion no soportado: " + typeDigest);
        }
        try {
            Signature firma = Signature.getInstance(algoritmo);
            firma.initSign(llavePrivada);
            firma.update(cadenaOriginal.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(firma.sign());
        } catch (Exception e) {
            if (imprimirTraza) {
                e.printStackTrace();
            }
            throw new ExceptionPocoEsperada(0, "Error al sellar la cadena original: " + e.getMessage(), e);
        }
    }

    PrivateKey getLlavePrivada() {
        return llavePrivada;
    }

    X509Certificate getCertificado() {
        return certificado;
    }
}
