/*
 * Turns a comma-separated payment description into payment-method codes, and into the last four
 * characters of each account, handling input with more than two parts separately. Both methods
 * return empty text for null or empty input and put a comma after every value they emit.
 */
package com.pribenex.util;

import java.util.Arrays;

public class Utilerias {
        
    /**
     * Each part is tested by substring in a fixed order and the first match wins; a part that
     * matches nothing adds no code. For example, "VISA x,CA" gives "04,01,", while "VISAD x" skips
     * the card branch and gives "03,".
     */
    public String calcularFormaPago(String formapago) {

        String fpago = "";
        
        if (formapago == null || formapago.isEmpty()) {
            return fpago;
        }

        String[] arrayformapago = formapago.split(",");

        // Three or more parts yield the single code 99 without examining any of them.
        if (arrayformapago.length > 2) {
            fpago = "99";
            return fpago;
        }
        
        for (String fdp : arrayformapago) {
            if (fdp == null || fdp.isEmpty()) {
                continue;
            }

            if (fdp.contains("at")) {
                fpago += "NA,";
            } else if (fdp.contains("REIMB")) {
                // los reembolsos no aportan forma de pago
            } else if (fdp.contains("AMX") | fdp.contains("DISC") | (fdp.contains("MC") & !fdp.contains("MCD")) | (fdp.contains("VISA") & !fdp.contains("VISAD")) | fdp.contains("DC")) {
                fpago += "04,";
            } else if (fdp.contains("CA") | fdp.contains("DLLS")) {
                fpago += "01,";
            } else if (fdp.contains("TR")) {
                fpago += "03,";
            } else if (fdp.contains("MCD") | fdp.contains("VISAD")) {
                fpago += "03,";
            } else if (fdp.contains("CXC") | fdp.contains("TC") | fdp.contains("AUTO EUROPE") | fdp.contains("AUTO ESCAPE")
                    | fdp.contains("BSP AUTO") | fdp.contains("TRAVELJIGSAW LTD") | fdp.contains("MICRONNEXUS GMBH")
                    | fdp.contains("CAR TRAWLER") | fdp.contains("DESPEGAR") | fdp.contains("EXPEDIA EU") | fdp.contains("SIXT HQ TOURS")
                    | fdp.contains("PREPAGO SIXT HQ") | fdp.contains("SIXTPP")) {

                fpago += "99,";
            }
        }

        return fpago;
    }
    
     public String calcularCuentaPago(String formapago) {
        
        String cuentapago = "";
        
        if (formapago == null || formapago.isEmpty()) {
            return cuentapago;
        }
        
        String[] arrayformapago = formapago.split(",");

        if (arrayformapago.length > 2) {
            return cuentapago;
        }
        
        // These names are compared against whole parts, not substrings, so a part is skipped only
        // when it is exactly equal to one of them.
        String[] exclusiones = {"at", "REIMB", "AMX", "DISC", "MC", "VISA", "DC", "CA", "DLLS" ,"TR", 
            "MCD", "VISAD", "CXC", "TC", "AUTO EUROPE", "BSP AUTO", "TRAVELJIGSAW LTD", "MICRONNEXUS GMBH", "CAR TRAWLER", 
            "DESPEGAR", "EXPEDIA EU", "SIXT HQ TOURS", "PREPAGO SIXT HQ", "SIXTPP"};

        for (String fdp : arrayformapago) {

            if (fdp == null || fdp.isEmpty()) {
                continue;
            }
            if (Arrays.asList(exclusiones).contains(fdp)) {
                continue;
            }
            String[] partesIgual = fdp.split("=");
            // Only parts that split on equals into exactly two pieces are used; the text before
            // the equals sign is then split on single spaces.
            if (partesIgual.length == 2) {
                String campo = partesIgual[0];
                String[] partesEspacio = campo.split(" ");

                // With three or more tokens, the last token becomes the account and the tokens
                // before the second-to-last are rejoined as the name. For "AB CD 123456=x", the
                // account is "123456".
                if (partesEspacio.length > 2) {
                    String valor1 = partesEspacio[partesEspacio.length - 1];
                    String valor2 = "";
                    for (int i = 0; i < partesEspacio.length - 2; i++) {
                        valor2 = valor2 + partesEspacio[i] + " ";
                    }
                    valor2 = valor2.substring(0, valor2.length() - 1);
                    partesEspacio[0] = valor2;
                    partesEspacio[1] = valor1;
                }

                // Accounts longer than four characters contribute their last four, so "123456"
                // adds "3456,"; shorter accounts add nothing.
                if (partesEspacio.length > 1 && partesEspacio[1].length() > 4) {
                    cuentapago += partesEspacio[1].substring(partesEspacio[1].length() - 4) + ",";
                }
            }
        }
        
        return cuentapago;
    }    
}
