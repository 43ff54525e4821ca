package com.c2k.contextos;

/**
 * Estado comun de los hilos de una tarea: cuantos documentos se procesan a la vez, el avance
 * acumulado de la barra y la bandera del primer hilo.
 */
public class AllTareasSingleton {
    private static AllTareasSingleton unicaInstancia = null;
    private int hilosVivos = 0;
    private float avance = 0f;
    private boolean primero = false;

    private AllTareasSingleton() {
    }

    public static synchronized AllTareasSingleton getUnicaInstancia() {
        if (unicaInstancia == null) {
            unicaInstancia = new AllTareasSingleton();
        }
        return unicaInstancia;
    }

    /** Reinicia el contador de hilos, el avance y la bandera del primero. */
    public synchronized void reiniciaContador() {
        hilosVivos = 0;
        avance = 0f;
        primero = false;
    }

    /**
     * @param valor Avance a registrar.
     * @param base true: el avance pasa a ser valor; false: valor se suma al avance.
     * @return El avance acumulado.
     */
    public synchronized float avances(float valor, boolean base) {
        avance = base ? valor : avance + valor;
        return avance;
    }

    /**
     * @param armar true arma la bandera; false la consulta y la baja.
     * @return true solo para la primera consulta despues de armarla.
     */
    public synchronized boolean soyElPrimero(boolean armar) {
        if (armar) {
            primero = true;
            return false;
        }
        boolean era = primero;
        primero = false;
        return era;
    }

    /** Los documentos que se procesan a la vez: uno por procesador. */
    public int getThreadsMax() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * @param mas true: empieza un hilo; false: termina un hilo; null: solo consulta.
     * @return true mientras quede algun hilo vivo.
     */
    public synchronized boolean verificadorMas(Boolean mas) {
        if (mas != null) {
            hilosVivos += mas ? 1 : -1;
        }
        return hilosVivos > 0;
    }
}
