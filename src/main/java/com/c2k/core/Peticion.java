/*
 * A thread that serves exactly one request on its port. run opens a ServerSocket and accepts one
 * connection. It reads one line naming an interface XML, with an optional "|response file" part,
 * and processes it through Tareas. The result goes back to the client and into response files, and
 * then everything is closed and the port is reported free to ManagerConexion. postConstructor
 * starts a watchdog thread that, while vivo stays true, compares the GMT time with the hora/min
 * recorded by resetHora. Once more than timeLife minutes have passed, it sends "cerrar" to the
 * port to release the blocked accept. vivo is shared by both threads.
 */
package com.c2k.core;

import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.c2k.interfaz.INTERFAZ;
import com.c2k.serilizacion.SerializacionXmlTareas;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Peticion extends Thread {

    private ServerSocket servidor = null;
    private Socket socketServicio = null;
    private PrintWriter Pw = null;
    private BufferedReader Br = null;
    private String solicitud = "";
    private int hora = 0;
    private int min = 0;
    /**
     * Measured in whole minutes, using the minute fields only. The check in postConstructor
     * requires the difference to exceed this value.
     */
    private final int timeLife = 1;//máximo de minutos de espera tolerados
    /**
     * It is volatile because the watchdog thread reads it and both threads write it.
     */
    volatile boolean vivo = true;
    /**
     * Used for the socket writer and for both response files.
     */
    String CHARSET = "UTF-8";
    private int puerto = 0;
    private SerializacionXmlTareas serXml = null;
    private INTERFAZ tarea = null;
    private Tareas core = null;

    /**
     * Only stores the port and builds helpers; the socket is opened later in run. imprimirTraza is
     * passed on to Tareas.
     */
    public Peticion(int puerto, boolean imprimirTraza) {
        this.puerto = puerto;
        this.serXml = new SerializacionXmlTareas();
        core = new Tareas(imprimirTraza);
    }

    /**
     * The timeout exists only if this method is called. The watchdog wakes every 30 seconds, so
     * the close can arrive up to half a minute after the limit.
     */
    public void postConstructor() {
        Thread hiloEspiador = new Thread() {
            public void run() {
                try {
                    while (vivo) {
                        sleep(30000); //30 segundos
                        if (vivo) {
                            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                            int minuto = cal.get(Calendar.MINUTE);
                            int Hora = cal.get(Calendar.HOUR_OF_DAY);

                            if (Hora != hora) {  //si la hora actual es otra (la siguiente, también de 23 a 0), los minutos se cuentan desde la hora anterior
                                // Across an hour change, elapsed minutes are (60 - min) + minuto.
                                // For example, a start at 10:58 checked at 11:01 gives 2 + 1 = 3,
                                // which exceeds 1.
                                if ((((min - 60) * -1) + minuto) > timeLife) {
                                    // vivo is cleared first so the loop ends after this pass, even
                                    // if sending "cerrar" fails.
                                    vivo = false;

                                    try {
                                        // run's accept receives this connection. The readLine plus
                                        // trim yields "cerrar", so run returns and its finally
                                        // frees the port.
                                        Socket tempo = new Socket("localhost", puerto);
                                        PrintWriter PwTemp = new PrintWriter(tempo.getOutputStream(), true);

                                        PwTemp.println("cerrar" + "\r\n");

                                        System.out.println("Cierre de puerto. tiempo excedido " + puerto);
                                        tempo.close();
                                    } catch (Exception g) {
                                        g.printStackTrace();
                                        System.out.println("error al cerrar el puerto " + puerto);
                                    }

                                }

                            } else {//mientras no sobrepase su hora de vida

                                // Within the same hour, elapsed is minuto - min. A start at 10:20
                                // gives 1 at 10:21, which keeps waiting, and 2 at 10:22, which
                                // closes.
                                if ((minuto - min) > timeLife) {
                                    vivo = false;

                                    try {
                                        Socket tempo = new Socket("localhost", puerto);
                                        PrintWriter PwTemp = new PrintWriter(tempo.getOutputStream(), true);

                                        PwTemp.println("cerrar" + "\r\n");

                                        System.out.println("Cierre de puerto. tiempo excedido " + puerto);
                                        tempo.close();
                                    } catch (Exception g) {
                                        g.printStackTrace();
                                        System.out.println("error al cerrar el puerto " + puerto);
                                    }
                                }

                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        hiloEspiador.start();
    }

    @Override
    public void run() {

        try {

            // Records the start of the wait before the socket is opened, so the watchdog measures
            // from here.
            resetHora();

            // Creamos nuestro objeto servidor socket
            servidor = new ServerSocket(puerto);

            try {

                System.out.println("Puerto " + puerto + " ->Esperando peticion en puerto " + puerto);

                // El servidor espera peticiones en el puerto
                this.socketServicio = servidor.accept();

                try {
                    System.out.println("Puerto " + puerto + " ->Llegó petición");

                    // A real connection arrived, so the watchdog is told to stop without sending
                    // "cerrar".
                    this.vivo = false;

                    /*SOLO UTF-8*/
                    Pw = new PrintWriter(new OutputStreamWriter(socketServicio.getOutputStream(), CHARSET), true);
                    Br = new BufferedReader(new InputStreamReader(socketServicio.getInputStream()));

                    // readLine returns null if the client closes without sending a line. The call
                    // on that null throws and is reported through the generic error response.
                    solicitud = Br.readLine().trim();

                    // This request comes from the watchdog or from a client's close command.
                    // Returning still runs the finally below, which releases the port and the
                    // sockets.
                    if (solicitud.equals("cerrar")) {
                        System.out.println("Puerto " + puerto + " Solicitaron Cerrar");

                        return;
                    }

                    String nombre_archivo_interfazrespuesta = "";

                    System.out.println("solicitud->" + solicitud + "<-");

                    //SE AGREGA LA OPCION DE PASAR EL NOMBRE DEL ARCHIVO XML DE RESPUESTA | InterfazRespuesta.xml ó cualquiera de programación writer.
                    if (solicitud.contains("|") || solicitud.contains("\\|")) {
                        // The split is on a literal pipe, and only the first two fields are used.
                        // A request ending in a bare pipe leaves one field, so separado[1] throws
                        // and is reported as an unexpected exception.
                        String[] separado = solicitud.split("\\|");

                        solicitud = separado[0];

                        nombre_archivo_interfazrespuesta = separado[1];
                    }

                    // A missing interface file raises error code 1060, which becomes the numero of
                    // the XML error sent back.
                    if (new File(solicitud).exists() == false) {

                        //OBTENER RUTA DE EJECUCION
                        throw new ExceptionPocoEsperada(1060, solicitud, new Exception("El C2kTareas con ruta de ejecucion: " + new File("C2kTareas.jar").getAbsolutePath() + " No encontro el archivo con ruta: " + solicitud));
                    }

                    if (!nombre_archivo_interfazrespuesta.isEmpty()) {
                        // The response path is checked before parsing or processing. A rejected
                        // path therefore returns error 1039 without running the task.
                        respuestaEnCarpetaDeInterfaz(solicitud, nombre_archivo_interfazrespuesta);
                    }

                    tarea = serXml.obtenerINTERFAZ(solicitud);

                    // en versiones de Windows Server no se trata como terminal
                    boolean noTerminalServ = true;

                    // For example, "windows server 2019" contains "server", so noTerminalServ
                    // becomes false, while "windows 10" keeps it true.
                    String os = System.getProperty("os.name").toLowerCase();
                    if (os == null) {
                        os = "";
                    }
                    if (os.contains("2003")
                            || os.contains("2008")
                            || os.contains("2012")
                            || os.contains("2016")
                            || os.contains("server")) {

                        noTerminalServ = false;
                    }

                    String algo = core.procesaTarea(tarea, true, noTerminalServ);

                    // One file per port, in the working directory, overwritten on each request
                    // because append is false.
                    FileWriter escribir = new FileWriter(new File("InterfazRespuestaC2kTareas_puerto_" + puerto + ".txt"), Charset.forName(CHARSET), false);

                    //Ahora escribimos la cadena de caracteres en el fichero
                    escribir.write(algo);
                    escribir.flush();
                    escribir.close();

                    // si la solicitud indica un archivo de respuesta, tambien se escribe la respuesta en el
                    if (!nombre_archivo_interfazrespuesta.isEmpty()) {

                        FileWriter escribir1 = new FileWriter(new File(nombre_archivo_interfazrespuesta), Charset.forName(CHARSET), false);

                        //Ahora escribimos la cadena de caracteres en el fichero
                        escribir1.write(algo);
                        escribir1.flush();
                        escribir1.close();

                    }

                    // Escribimos la respuesta
                    Pw.println(algo);
                    // The client is answered only after both files are written. A failed file
                    // write therefore sends an error response instead of the result.
                    Pw.flush();
                } catch (Exception x) {

                    if (x instanceof ExceptionPocoEsperada) {
                        ExceptionPocoEsperada p = (ExceptionPocoEsperada) x;

                        // Here numero is the exception's own code, and the detail prefers the
                        // wrapped cause's message when there is one.
                        Pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                                + "<RESPUESTA>\n"
                                + "    <GENERAL>\n"
                                + "        <ERROR proceso=\"Servidor Socket\" numero=\"" + p.getClvError() + "\" ayuda=\"\">Ha ocurrido una Excepcion Poco Esperada: " + escapa(p.getInfoError() + ", detalle: " + (p.getTrows() == null ? p.getMessage() : p.getTrows().getMessage())) + "</ERROR>\n"
                                + "    </GENERAL>\n"
                                + "</RESPUESTA>\n");

                        // Returning here skips the error file in the home folder; the finally
                        // still runs.
                        return;
                    }

                    Pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                            + "<RESPUESTA>\n"
                            + "    <GENERAL>\n"
                            + "        <ERROR proceso=\"Servidor Socket\" numero=\"0\" ayuda=\"\">Ha ocurrido una Excepcion Inesperada, detalle: " + escapa(x.getMessage()) + "</ERROR>\n"
                            + "    </GENERAL>\n"
                            + "</RESPUESTA>\n");

                    // se deja el detalle del error en la carpeta personal del usuario
                    try {
                        // The message and stack trace overwrite one file in the user's home
                        // folder. Any failure while writing it is swallowed so the client's error
                        // response stands.
                        String PersonalFolder = System.getProperty("user.home");

                        FileWriter w = new FileWriter(new File(PersonalFolder + "\\ServidorC2kTareasWhile.txt"));
                        BufferedWriter bw = new BufferedWriter(w);
                        PrintWriter wr = new PrintWriter(bw);
                        wr.write("Error en Servidor a las " + new Date() + "->" + x.getMessage());
                        x.printStackTrace(wr);
                        wr.close();
                        bw.close();
                    } catch (Exception e) {
                    }

                } finally {

                    // Runs on every exit, including "cerrar" and errors. The port is marked free
                    // in ManagerConexion, then the streams and both sockets are closed, so this
                    // object serves no further requests.
                    ManagerConexion.getSingletonObject().setGetPuertoLibre(puerto, 0);

                    if (Br != null) {
                        Br.close();
                    }
                    if (Pw != null) {
                        Pw.close();
                    }
                    if (socketServicio != null) {
                        socketServicio.close();

                    }
                    if (servidor != null) {
                        servidor.close();
                    }
                    System.gc();
                    Runtime.getRuntime().gc();

                    System.out.println("Puerto " + puerto + " ->Ya entrego Respuesta y Terminó solicitud.");
                }
            } catch (Exception e) {
                // Catches failures from accept and from the closes in the finally block.
                e.printStackTrace();
                System.out.println("Puerto " + puerto + " ->Ocurrio un error en el transcurso de la peticion >" + solicitud);
            }

        } catch (Exception o) {
            // A failure to bind the ServerSocket lands here, before the inner try is entered.
            o.printStackTrace();
            System.out.println("Puerto " + puerto + " ->com.c2k.servidor.Peticion.run(), " + o.toString());
        }
    }

    /** El archivo de respuesta solo se escribe dentro de la carpeta de la interfaz; si no, error 1039. */
    static void respuestaEnCarpetaDeInterfaz(String interfaz, String respuesta) throws IOException, ExceptionPocoEsperada {
        // Canonical paths resolve ".." and links before comparing. Path.startsWith compares whole
        // name elements, so C:\tx\out.xml does not count as inside C:\t. With interface
        // C:\t\in.xml, the response C:\t\sub\out.xml passes, while C:\t\..\out.xml resolves to
        // C:\out.xml and raises 1039.
        File carpetaInterfaz = new File(interfaz).getCanonicalFile().getParentFile();
        if (!new File(respuesta).getCanonicalFile().toPath().startsWith(carpetaInterfaz.toPath())) {
            throw new ExceptionPocoEsperada(1039, respuesta, new Exception("El archivo de respuesta debe quedar en la carpeta de la interfaz: " + carpetaInterfaz));
        }
    }

    /** Escapa el texto de un error para ponerlo dentro de la RESPUESTA XML. */
    static String escapa(String texto) {
        // String.valueOf turns null into "null". The ampersand is replaced first so the entities
        // added for < and > are not escaped again. For example, "a<b & c" becomes "a&lt;b &amp;
        // c".
        return String.valueOf(texto).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Stores the current GMT hour and minute as the start of the window the watchdog measures
     * against.
     */
    public void resetHora() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        setHora(cal.get(Calendar.HOUR_OF_DAY));
        setMin(cal.get(Calendar.MINUTE));
    }

    public synchronized int getHora() {
        return hora;
    }

    public synchronized void setHora(int hora) {
        this.hora = hora;
    }

    public synchronized int getMin() {
        return min;
    }

    public synchronized void setMin(int min) {
        this.min = min;
    }
}
