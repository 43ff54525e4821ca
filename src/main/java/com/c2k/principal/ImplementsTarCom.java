package com.c2k.principal;

import com.c2k.interfaz.respuesta.RESPUESTA;
import com.c2k.serilizacion.SerializacionXmlTareas;
import com.talrerel.C2KProperties;

/**
 * Base de las tareas: validar la interfaz, ejecutarla y construir la respuesta.
 */
public abstract class ImplementsTarCom {

    public abstract void validaInterfaz() throws com.c2k.exceptiones.ExceptionControlada;

    public abstract void ejecutaInterfaz();

    public abstract String construyeIni();

    /**
     * Solo las tareas que pueden compartir documentos con otra lo usan.
     */
    public void setTareaUnica(boolean tareaUnica) {
    }

    /**
     * La respuesta como XML (identado segun la opcion identar de ini.properties).
     */
    protected String construyeIni(RESPUESTA respuesta) {
        try {
            return new SerializacionXmlTareas().escribe(respuesta, new C2KProperties().isIdentar());
        } catch (com.c2k.exceptiones.ExceptionPocoEsperada e) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                    + "<RESPUESTA>\n"
                    + "    <GENERAL>\n"
                    + "        <ERROR proceso=\"Construye respuesta\" numero=\"-1\" ayuda=\"\">" + e.getInfoError() + "</ERROR>\n"
                    + "    </GENERAL>\n"
                    + "</RESPUESTA>\n";
        }
    }
}
