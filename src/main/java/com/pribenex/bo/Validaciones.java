/*
 * Provides standalone string and file checks: an RFC pattern test, number parsing that falls back
 * to zero, and detection of a comprobante's version by scanning the raw text of an XML file.
 */
package com.pribenex.bo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validaciones {

    /**
     * Requires the whole string to match: three or four characters from A–Z, & or Ñ, then six
     * digits, then three uppercase letters or digits; "ABC123456XY1" passes, while lowercase or
     * extra trailing characters fail.
     */
    public boolean RFCValido(String cadena) {
        String spattern = "([A-Z&Ñ]{3,4})(\\d{6})([A-Z0-9]{3})";
        Pattern pattern = Pattern.compile(spattern);
        Matcher matcher = pattern.matcher(cadena);
        return matcher.matches();
    }

    /**
     * Any parse failure, including null or empty input, is logged to stderr and yields 0, so "0"
     * and "abc" both return 0.
     */
    public double validarDoble(String valor) {
        double d = 0;

        try {
            d = Double.parseDouble(valor);

        } catch (Exception e) {
            System.err.println("EL VALOR " + valor + " NO PUEDE SER CONVERTIDO A CANTIDAD.");
        }
        return d;
    }

    /**
     * Joins all lines with no separator and looks for case-sensitive markers: lowercase
     * version="2.0" is tested first, then capitalized Version="3.3". No marker, or any read error,
     * yields an empty string.
     */
    public String getVersionComprobante(File archivo) {
        try (BufferedReader br = new BufferedReader(new FileReader(archivo))) {
            String XML = "";
            String line;
            while ((line = br.readLine()) != null) {
                XML += line;
            }
            // un XML con version="2.0" se trata como comprobante 3.2
            if (XML.contains("version=\"2.0\"")) {
                return "3.2";
            } else if (XML.contains("Version=\"3.3\"")) {
                return "3.3";
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Same contract as validarDoble: unparseable or null input is logged and returns 0.
     */
    public float validarFlotante(String valor) {
        float d = 0;

        try {
            d = Float.parseFloat(valor);

        } catch (Exception e) {
            System.err.println("EL VALOR " + valor + " NO PUEDE SER CONVERTIDO A CANTIDAD.");
        }
        return d;
    }

}
