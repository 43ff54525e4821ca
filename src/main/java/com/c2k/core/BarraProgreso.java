package com.c2k.core;

import java.awt.BorderLayout;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Dialogo de avance de una tarea: la barra (avance), "Documento x de n" (docActual) y un boton
 * que cancela el SwingWorker que ejecuta la tarea. Las tareas mueven avance y docActual desde sus
 * hilos y consultan getSwingWorker().isCancelled().
 */
public class BarraProgreso extends JDialog {
    private static final long serialVersionUID = 1L;

    public volatile int avance = 0;
    public volatile int docActual = 0;
    private final SwingWorker<Void, Void> swingWorker;
    private final CountDownLatch termino = new CountDownLatch(1);
    private final Timer timer;

    /**
     * @param titulo Titulo del dialogo.
     * @param totalDocs Documentos de la tarea.
     * @param trabajo La tarea, que se ejecuta en el SwingWorker.
     */
    public BarraProgreso(String titulo, int totalDocs, Runnable trabajo) {
        setTitle(titulo);
        JProgressBar barra = new JProgressBar(0, 100);
        barra.setStringPainted(true);
        JLabel documento = new JLabel(" ");
        JButton cancelar = new JButton("Cancelar");
        getContentPane().add(documento, BorderLayout.NORTH);
        getContentPane().add(barra, BorderLayout.CENTER);
        getContentPane().add(cancelar, BorderLayout.SOUTH);
        setSize(360, 120);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        timer = new Timer(100, e -> {
            barra.setValue(Math.min(avance, 100));
            documento.setText("Documento " + Math.min(docActual + 1, totalDocs) + " de " + totalDocs);
        });
        swingWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                try {
                    trabajo.run();
                } finally {
                    termino.countDown();
                }
                return null;
            }
        };
        cancelar.addActionListener(e -> {
            cancelar.setEnabled(false);
            swingWorker.cancel(false);
        });
        timer.start();
    }

    public SwingWorker<?, ?> getSwingWorker() {
        return swingWorker;
    }

    /**
     * Muestra el dialogo, ejecuta la tarea y espera a que termine (tambien si se cancelo).
     */
    public void ejecuta() throws InterruptedException {
        setVisible(true);
        swingWorker.execute();
        termino.await();
        timer.stop();
        dispose();
    }
}
