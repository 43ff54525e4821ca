package com.c2k.utils.system;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Lectura del registro de Windows por medio de la herramienta "reg query".
 */
public class WinRegistry {

    public static final int HKEY_CURRENT_USER = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    private WinRegistry() {
    }

    /**
     * @return el valor, o null si la llave o el valor no existen.
     */
    public static String readString(int hkey, String key, String valueName) throws IOException, InterruptedException {
        String raiz = hkey == HKEY_CURRENT_USER ? "HKCU" : "HKLM";
        Process p = new ProcessBuilder("reg", "query", raiz + "\\" + key, "/v", valueName).redirectErrorStream(true).start();
        String valor = null;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String linea;
            while ((linea = br.readLine()) != null) {
                // Formato de reg query: "    <nombre>    REG_SZ    <valor>"
                String[] partes = linea.trim().split("\\s{2,}|\\t", 3);
                if (partes.length == 3 && partes[0].equalsIgnoreCase(valueName) && partes[1].startsWith("REG_")) {
                    valor = partes[2];
                }
            }
        }
        return p.waitFor() == 0 ? valor : null;
    }
}
