package com.c2k.exceptiones;

import com.c2k.contextos.TablaExcepSingleton;
import com.c2k.interfaz.respuesta.ERROR;

/**
 * Arma el ERROR de una respuesta con el texto y la ayuda de la tabla de errores.
 */
public class ArmaMsjException {

    /**
     * @param numero Numero del error (TablaExcepSingleton).
     * @param detalle Detalle del caso; se agrega al texto de la tabla.
     * @param proceso Proceso que genero el error.
     * @return El ERROR: texto de la tabla y detalle, proceso, numero y ayuda.
     */
    public ERROR armaMsjError(int numero, String detalle, String proceso) {
        TablaExcepSingleton tabla = TablaExcepSingleton.getUnicaInstancia();
        String texto = tabla.getTexto(numero);
        String info = detalle == null ? "" : detalle;
        ERROR error = new ERROR();
        error.setNumero(numero);
        error.setProceso(proceso);
        error.setAyuda(tabla.getAyuda(numero));
        error.setValue(texto.isEmpty() ? info : info.isEmpty() ? texto : texto + " " + info);
        return error;
    }
}
