/*
 * Sets up logging, then picks a run mode from the command-line arguments. The second argument
 * chooses the mode: a socket server, a socket client, a proxy test, a window, one-off interface
 * processing or printing the version. The first argument carries the interface XML path or a
 * command word. With only one argument, that interface is processed directly. With no arguments, a
 * window opens, unless the working directory lies inside one particular workspace folder; there,
 * the newest file under InterfazC2kTareas is processed instead. getLastModified keeps the newest
 * timestamp across its recursive calls in the static lastModifiedDate.
 */
package com.c2k.core;

import com.c2k.contextos.DatosSingleton;
import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.c2k.gui.ServiceControl;
import com.c2k.interfaz.INTERFAZ;
import com.c2k.serilizacion.SerializacionXmlTareas;
import com.c2k.utils.log.Bitacora;
import com.c2k.utils.util.Constantes;
import com.c2k.utils.util.LogConfiguration;
import com.talrerel.C2KProperties;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;

import pruebas.PruebasProxy;

public class Ejecucion {

    /**
     * Only getLastModified reads and writes this value, and nothing here resets it. Zero means no
     * file has been seen yet. A later call in the same JVM therefore compares against the newest
     * time found by earlier calls.
     */
    public static long lastModifiedDate;  // Variable para obtener la fecha de modificacion de los archivos en el repositorio

    public static void main(String[] args)
    {

        // Any exception from logging setup or from any mode ends in one of the two catches below,
        // which print an XML RESPUESTA on standard output instead of failing.
        try
        {
            //LECTURA DE ARCHIVO PROPERTIES
            LogConfiguration conf = new LogConfiguration(Constantes.LOG_FORMATS.DD_MM_YYYY_HH_mm_ss, "C2KLogs",
                    "c2k_log",
                    "c2k_err",
                    new C2KProperties().isUsarlog());
            // The configuration is built from C2KProperties and set before configure() is called.
            // This makes every branch below able to log through Bitacora.
            Bitacora.getUnicaInstancia().setConfig(conf);
            Bitacora.getUnicaInstancia().configure();
            //FIN DE LA LECTURA DEL ARCHIVO PROPERTIES
            if (args.length >= 1) // si hay argumentos de entrada
            {
                // The mode is matched on args[1] as an exact string. An unrecognised value matches
                // no branch, so main ends after the logging setup without doing anything.
                if (args.length >= 2) {// si hay 2 o más argumentos de entrada
                    if (args[1].equals("1")) {// se inicia en modo Servidor

                        // sin traza en pantalla
                        try {
                            // Exceptions from starting the server are only printed here, so they
                            // never reach the outer XML error output.
                            new ServidorSocket(false).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (args[1].equals("2")) {// se inicia en modo Servidor

                        // con traza en pantalla
                        try {
                            new ServidorSocket(true).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (args[1].equals("3")) {// se trata como cliente
                        // args[0] is sent as the request to the fixed port 4000, and the reply is
                        // printed as is.
                        String respuesta = new ClienteSocket().ejecuta(args[0], 4000);
                        System.out.println(respuesta);

                    } else if (args[1].equals("4")) {// se realizan pruebas de proxy

                        try {

                            new PruebasProxy().ejecutaPrueba();
                        } catch (IOException e) {

                            e.printStackTrace();
                        }

                    } else if (args[1].equals("5")) {// se procesa la interfaz indicada en el primer argumento

                        try {
                            Bitacora.getUnicaInstancia().escribeLog("EJECUCION ---  >>> EJECUTANDO OBTENER INTERFAZ...");
                            // args[0] must be the path of an interface XML file. It is parsed,
                            // logged and processed without trace, and the resulting response text
                            // is printed.
                            INTERFAZ tarea = new SerializacionXmlTareas().obtenerINTERFAZ(args[0]);
                            Bitacora.getUnicaInstancia().escribeLog("EJECUCION - INTERFAZ ---  >>> " + tarea.toString());
                            String respuesta = new Tareas(false).procesaTarea(tarea, false, false);
                            System.out.println(respuesta);

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    } else if (args[1].equals("6")) {// se inicia el servidor multihilo sin traza

                        try {
                            Bitacora.getUnicaInstancia().escribeLog("EJECUCION ---  >>> INICIANDO EL SERVIDOR SOCKET MULTIHILO SIN TRAZA...");
                            // The second constructor flag is false here and in mode 7, and true
                            // only in mode 10.
                            new ServidorSocketMultiHilo(false, false).start();
                            Bitacora.getUnicaInstancia().escribeLog("EJECUCION ---  >>> SERVIDOR SOCKET MULTIHILO SIN TRAZA...OK");
                        } catch (Exception e) {
                            e.printStackTrace();

                            Bitacora.getUnicaInstancia().escribeError(e.toString());
                        }
                    } else if (args[1].equals("7")) {// se inicia el servidor multihilo con traza

                        try {
                            Bitacora.getUnicaInstancia().escribeLog("EJECUCION ---  >>> INICIANDO EL SERVIDOR SOCKET CON TRAZA MULTIHILO...");

                            new ServidorSocketMultiHilo(true, false).start();

                            Bitacora.getUnicaInstancia().escribeLog("EJECUCION ---  >>> SERVIDOR SOCKET CON TRAZA MULTIHILO...OK");

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    } else if (args[1].equals("8")) {// se trata como cliente Nuevo

                        try {

                            // The port comes from the properties file. "cerrar" as args[0] only
                            // sends the close command. Any other value first sends "test"; a reply
                            // of the form "1|<port>" names the port to which the real request then
                            // goes.
                            int port = new C2KProperties().getPuerto();

                            if (args[0].equals("cerrar")) {
                                new ClienteSocket().ejecuta("cerrar", port);

                            } else {
                                String respuesta = new ClienteSocket().ejecuta("test", port);
                                System.out.println("RESPUESTA >>> " + respuesta);
                                if (respuesta.startsWith("1|")) {
                                    // The optional args[2] is appended after a pipe, and Peticion
                                    // splits the two parts into the interface path and the
                                    // response file. For example, args
                                    // {"C:\\t\\in.xml","8","C:\\t\\out.xml"} with a test reply
                                    // "1|5002" sends "C:\\t\\in.xml|C:\\t\\out.xml" to port 5002.
                                    // A non-numeric port throws, and the catch below prints it.
                                    String tp = new ClienteSocket().ejecuta(args[0] + (args.length > 2 ? "|" + args[2] : ""), new Integer(respuesta.replace("1|", "")));
                                    System.out.println(tp);
                                } else {

                                    Bitacora.getUnicaInstancia().escribeError("EJECUCION ---  >>> RESPUESTA DEL ARGUMENTO '8': " + respuesta);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    } else if (args[1].equals("9")) {

                        // The window is built and shown on the Swing event thread, not on the main
                        // thread.
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                try {

                                    C2kTareasVersion frame = new C2kTareasVersion();
                                    frame.setVisible(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else if (args[1].equals("10")) {// se inicia el servidor de autoarranque

                        try {
                            Bitacora.getUnicaInstancia().escribeLog("EJECUCION ---  >>> INICIANDO EL SERVIDOR AUTOARRANQUE...");
                            new ServidorSocketMultiHilo(false, true).start();
                            Bitacora.getUnicaInstancia().escribeLog("EJECUCION ---  >>> SERVIDOR AUTOARRANQUE...OK");
                        } catch (Exception e) {
                            e.printStackTrace();

                            Bitacora.getUnicaInstancia().escribeError(e.toString());
                        }
                    } else if (args[1].equals("11")) {

                        // Control passes to ServiceControl.main with null arguments.
                        ServiceControl.main(null);

                    } else if (args[1].equals("versionJAR"))
                    {
                        // Prints version, control number and date separated by pipes, and logs the
                        // same text.
                        String version = DatosSingleton.getUnicaInstancia().getVersionC2KTareas();
                        String nc = DatosSingleton.getUnicaInstancia().getNumeroControl();
                        String fecha = DatosSingleton.getUnicaInstancia().getFechaC2KTareas();
                        Bitacora.getUnicaInstancia().escribeLog("SE LLAMO LA CONFIGURACIÓN DEL PANEL C2K ->" + version + "|" + nc + "|" + fecha + "<-");
                        System.out.println(version + "|" + nc + "|" + fecha);
                    }

                } else {// con un solo argumento se procesa la interfaz indicada
                    // With a single argument, the interface is processed without trace, and its
                    // response is not printed.
                    INTERFAZ tarea = new SerializacionXmlTareas().obtenerINTERFAZ(args[0]);
                    new Tareas(false).procesaTarea(tarea, false, false);
                }
            } else {// sin argumentos se abre la ventana, salvo en el workspace de desarrollo
                // A relative File resolves against the working directory, so this tests where the
                // process was started from. The file itself does not need to exist.
                if (!new File("mava.txt").getAbsolutePath().contains("C:\\Users\\usuario.ejemplo\\Documents\\Workspaces\\Workspace Ejemplo\\Eclipse\\Workspace C2K Tareas"))
                {

                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            try {

                                C2kTareasVersion frame = new C2kTareasVersion();
                                frame.setVisible(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    //hacer prueba desde la raiz del workspace
                    String nombre = getLastModified("InterfazC2kTareas").getAbsolutePath();

                    // An empty or missing InterfazC2kTareas folder makes getLastModified return
                    // null. getAbsolutePath then throws, and the generic catch reports it.
                    INTERFAZ tarea = new SerializacionXmlTareas().obtenerINTERFAZ(nombre);

                    // Unlike the other direct runs, this one processes the task with trace
                    // enabled.
                    String respuesta = new Tareas(true).procesaTarea(tarea, false, false);
                    System.out.println(respuesta);
                }
            }
        } catch (ExceptionPocoEsperada p) {
            // getTrows holds the wrapped cause. When it is null, the exception itself supplies the
            // message.
            Throwable causa = p.getTrows() == null ? p : p.getTrows();
            causa.printStackTrace();
            String mensajeError = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                    + "<RESPUESTA>\n"
                    + "    <GENERAL>\n"
                    + "        <ERROR proceso=\"Despachador de Tareas\" numero=\"0\" ayuda=\"\">No se encuentra el archivo: InterfazC2kTareas.xml, detalle: " + causa.getMessage() + "</ERROR>\n"
                    + "    </GENERAL>\n"
                    + "</RESPUESTA>\n";
            System.out.println(mensajeError);

        } catch (Exception e) {
            // Every other exception is reported in the same RESPUESTA layout, with numero 0 and
            // the exception message as the detail.
            String mensajeError = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                    + "<RESPUESTA>\n"
                    + "    <GENERAL>\n"
                    + "        <ERROR proceso=\"Despachador de Tareas\" numero=\"0\" ayuda=\"\">No se pudo generar la configuración de C2KLogs, detalle: " + e.getMessage() + "</ERROR>\n"
                    + "    </GENERAL>\n"
                    + "</RESPUESTA>\n";
            System.out.println(mensajeError);

        }

    }

    /**
     * Walks the tree depth-first and returns the most recently modified file, or null when nothing
     * is found. Ties go to the file visited later, because the comparison uses >=. For example,
     * with a(100) in the root and a folder d holding b(200) and c(150): a sets 100, b raises the
     * date to 200, c is skipped, d returns b, and b is the result.
     */
    public static File getLastModified(String directoryFilePath) {
        File lastFile = null;
        File directory = new File(directoryFilePath);
        File[] files = directory.listFiles();

        // listFiles returns null when the path is not a directory or cannot be read. This and an
        // empty folder both give null.
        if (files == null || files.length == 0) {
            return lastFile;
        }

        for (File filesInFolder : files) {
            if (filesInFolder.isDirectory()) {
                // A subfolder returns non-null only if it set a new maximum, so taking its result
                // keeps the overall newest file.
                File encontrado = getLastModified(filesInFolder.getAbsolutePath());
                if (encontrado != null) {
                    lastFile = encontrado;
                }
            } else if (lastModifiedDate == 0) { //como es inicilmente, preasigna el primer valor (sin comprobar ultimo)
                lastModifiedDate = filesInFolder.lastModified();
                lastFile = filesInFolder;
            } else if (filesInFolder.lastModified() >= lastModifiedDate) { //cuando encuentra uno más reciente (archivo a ejecutar)
                lastModifiedDate = filesInFolder.lastModified();
                lastFile = filesInFolder;
            }

        }
        return lastFile;
    }

}
