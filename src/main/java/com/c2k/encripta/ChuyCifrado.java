package com.c2k.encripta;

import com.c2k.exceptiones.ExceptionPocoEsperada;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Cifrado reversible de las contrasenas que se guardan en las interfaces y en ini.properties:
 * cada caracter se desplaza por la llave, los codigos se unen con '|' y el resultado va en
 * Base64.
 */
public class ChuyCifrado {

    private static final String LLAVE = "C2k";

    /**
     * @param texto  texto a cifrar, o texto cifrado
     * @param cifrar true cifra, false descifra
     */
    public String EDC2K2(String texto, boolean cifrar) throws ExceptionPocoEsperada {
        if (texto == null) {
            throw new ExceptionPocoEsperada(-1, "No hay texto para cifrar o descifrar");
        }
        return cifrar ? cifra(texto) : descifra(texto);
    }

    private static int desplazamiento(int i) {
        return LLAVE.charAt(i % LLAVE.length()) % 32 + 1;
    }

    private String cifra(String texto) {
        StringBuilder codigos = new StringBuilder();
        for (int i = 0; i < texto.length(); i++) {
            if (i > 0) {
                codigos.append('|');
            }
            codigos.append(texto.charAt(i) + desplazamiento(i));
        }
        return Base64.getEncoder().encodeToString(codigos.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String descifra(String texto) throws ExceptionPocoEsperada {
        if (texto.isEmpty()) {
            return "";
        }
        try {
            String[] codigos = new String(Base64.getDecoder().decode(texto.trim()), StandardCharsets.UTF_8).split("\\|", -1);
            StringBuilder claro = new StringBuilder();
            for (int i = 0; i < codigos.length; i++) {
                int c = Integer.parseInt(codigos[i]) - desplazamiento(i);
                if (c <= 0 || c > Character.MAX_VALUE) {
                    throw new IllegalArgumentException("codigo fuera de rango: " + codigos[i]);
                }
                claro.append((char) c);
            }
            return claro.toString();
        } catch (IllegalArgumentException e) {
            throw new ExceptionPocoEsperada(-1, "El texto no fue cifrado por C2kTareas", e);
        }
    }
}
