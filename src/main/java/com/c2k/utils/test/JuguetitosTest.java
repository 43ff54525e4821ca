/*
 * Bundles small manual experiments, and main calls only winRegistryTest. The experiments read a
 * registry string, query a Windows service state with sc, grant service permissions through
 * cmd.exe, recreate and read a file on a network share, round-trip an XML file through base64 and
 * print its DOM tree, and echo file contents and the system architecture. Most methods catch their
 * own exceptions and report them with printStackTrace. darPermisosUsuario instead rethrows when
 * the tool output lacks its success markers. The only shared state is servicestatus, which
 * getServiceStatusTest writes.
 */
package com.c2k.utils.test;

import com.c2k.utils.files.B64Converter;
import com.c2k.utils.files.XMLParser;
import com.c2k.utils.system.WinRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JuguetitosTest {
    
    /**
     * Holds the last result of getServiceStatusTest. It starts empty, so if the sc call fails
     * before the first assignment, the final print shows an empty status.
     */
    private static String servicestatus = "";
    
    public static void main(String[] args) {
        winRegistryTest();
    }
    
    /**
     * Prints a file's text twice: once as read, and once after re-decoding its bytes as UTF-8. A
     * missing file prints nothing.
     */
    private static void getCorrectString(File archivo) {
        FileReader freader = null;
        BufferedReader breader = null;
        try {
            if (archivo.exists()) {
                freader = new FileReader(archivo);
                breader = new BufferedReader(freader);
                String line;
                String file_content = "";
                // readLine strips line terminators and nothing adds them back, so "ab\ncd" is
                // printed as "abcd".
                while ((line = breader.readLine()) != null) {
                    file_content += line;
                }
                System.out.println("FILE CONTENT ->" + file_content + "<-");
                // getBytes uses the platform default charset while the decode uses UTF-8, so both
                // prints match only for ASCII text or when the default charset is UTF-8.
                byte[] arr = file_content.getBytes();
                String newString = new String(arr, "UTF-8");
                System.out.println("NEW CONTENT ->" + newString + "<-");
            }
        } catch (IOException io) {
            System.err.println("OCURRIO UN ERROR AL OBTENER EL CONTENIDO DEL ARCHIVO " + archivo.getName() + ":");
            io.printStackTrace();
        } finally {
            // Each reader is null-checked because the file may not exist or opening may have
            // thrown before it was assigned.
            try {
                if (freader != null) freader.close();
                if (breader != null) breader.close();
            } catch (IOException io) {
                System.err.println("OCURRIO UN ERROR AL CERRAR LOS READER:");
                io.printStackTrace();
            }
        }
    }
    
    /**
     * Encodes an XML file with B64Converter, decodes the result back into a named file, parses
     * that file with XMLParser and prints the tree. A failure at any step is printed and skips the
     * remaining steps.
     */
    private static void b64() {
        try {
             B64Converter converter = new B64Converter();
             String file = converter.encodeFile(new File("C:\\Users\\usuario.ejemplo\\Desktop\\InterfazPublicar.xml"));
             System.out.println("ARCHIVO B64 ->" + file + "<-");
             System.out.println("REGRESANDO AL ARCHIVO ORIGINAL...");
             File arch = converter.decodeandSavetoFile(file, "InterfazPublicar.xml");
             XMLParser parser = new XMLParser();
             Document doc = parser.XMLFiletoDOM(arch);
             printXML(doc.getChildNodes());
             System.out.println("PROCESO COMPLETADO...");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Walks the node list depth first. Nodes with children print their name with a "P" marker and
     * recurse, while childless nodes print their name, value and attributes.
     */
    private static void printXML(NodeList dom) {
        for (int i = 0; i < dom.getLength(); i++) {
            Node nodo = dom.item(i);
            // An element with no children, such as an empty tag, lands here and has its attributes
            // printed. Elements that do have children never print theirs.
            if (!nodo.hasChildNodes()) {
                System.out.println("NODO ->" + nodo.getNodeName() + "<-");
                System.out.println("VALOR ->" + nodo.getNodeValue() + "<-");
                // The null check is needed because the DOM returns null attributes for non-element
                // nodes such as text. Likewise, getNodeValue is null for elements.
                for (int j = 0; nodo.getAttributes() != null && j < nodo.getAttributes().getLength(); j++) {
                    System.out.println("ATT ->" + nodo.getAttributes().item(j));
                }
            } else {
                System.out.println("NODO P->" + nodo.getNodeName() + "<-");
                printXML(nodo.getChildNodes());
            }
        }
    }

    private static void systemarchTest() {
        try {
            // A missing os.arch property makes toLowerCase throw, which the catch reports.
            System.out.println("ARQUITECTURA DEL SISTEMA ->" + System.getProperty("os.arch").toLowerCase() + "<-");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Recreates a file on a network share as an empty file, then reads it back line by line.
     */
    private static void metodoGenerico() {
        String archivo = "\\\\203.0.113.10\\Desarrollo\\Usuarios\\UsuarioEjemplo\\test.txt";
        try {
            File file = new File(archivo);
            if (!file.exists()) {
                System.out.println("EL ARCHIVO NO EXISTE SE ESTA EMPEZANDO A ESCRIBIR...");
                if (file.createNewFile()) {
                    System.out.println("EL ARCHIVO SE CREO CORRECTAMENTE...");
                } else {
                    System.err.println("OCURRIO UN ERROR AL ESCRIBIR EL ARCHIVO");
                }
            } else {
                System.out.println("EL ARCHIVO YA EXISTE COMENZANDO A BORRAR EL ARCHIVO...");
                // If delete fails, createNewFile below returns false and the old file stays. The
                // read step then prints its previous content instead of nothing.
                if (file.delete()) {
                    System.out.println("EL ARCHIVO SE ELIMINO CORRECTAMENTE");
                }
                System.out.println("COMENZANDO A ESCRIBIR UN ARCHIVO NUEVO...");
                if (file.createNewFile()) {
                    System.out.println("EL ARCHIVO SE CREO CORRECTAMENTE");
                }
            }
            
            File lectura = new File(archivo);
            // If creation failed in the first branch, the file is still absent and the error
            // branch runs.
            if (lectura.exists()) {
                FileReader fr = new FileReader(lectura);
                BufferedReader bfr = new BufferedReader(fr);
                String sCurrentLine;
                while ((sCurrentLine = bfr.readLine()) != null) {
                    System.out.println(sCurrentLine);
                }
                bfr.close();
                System.out.println("SE LEYO EL ARCHIVO CORRECTAMENTE");
            } else {
                System.err.println("NO SE PUDO LEER EL ARCHIVO");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs cmd.exe to change into the resource kit tools directory and call subinacl to grant a
     * user rights on a service, then checks the collected output.
     */
    private static void darPermisosUsuario() {
            String [] config = {
                "cmd.exe", "/c", "cd C:\\Program Files (x86)\\Windows Resource Kits\\Tools && subinacl /service C2KTareas grant=[usuario.ejemplo]=TOP"
            };
            String cadena = "";
            try {
                Process p = Runtime.getRuntime().exec(config);
                InputStream in = p.getInputStream();
                // nextLine drops line breaks, so the output lines are joined into one string
                // before the marker check.
                Scanner scan = new Scanner(in);
                while (scan.hasNext()) {
                    cadena += scan.nextLine();
                }
                scan.close();
                System.out.println("CADENA PERMISOS USUARIO ->" + cadena + "<-");
                // Success requires both the "Done" and "Modified" counters with their exact
                // spacing. If either is missing, the whole output becomes the exception message.
                if (!cadena.contains("Done:        1") || !cadena.contains("Modified        1")) {
                    throw new IllegalArgumentException(cadena);
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                if (e instanceof IllegalArgumentException) throw (IllegalArgumentException) e;
            }
    }
    
    private static void testRemoteDirAccess() {
        try {
            String s = "\\\\203.0.113.10\\Desarrollo\\Usuarios\\UsuarioEjemplo\\cfdig";
        } catch (Exception e) {
            System.err.println("OCURRIO UN ERROR AL ACCEDER AL DIRECTORIO EN RED:");
            e.printStackTrace();
        }
    }

    /**
     * Runs "sc query" for the service, joins the output tokens, and maps a RUNNING state to
     * "Activo" and anything else to "Inactivo".
     */
    private static void getServiceStatusTest() {
        try {
            String output = "";
            String command = "sc query C2kTareas";
            Process p = Runtime.getRuntime().exec(command);
            InputStream in = p.getInputStream();
            Scanner sc = new Scanner(in);
            while (sc.hasNext()) {
                // next() returns whitespace-separated tokens that are joined with no spaces, so
                // "STATE : RUNNING" becomes "STATE:RUNNING". The contains check still finds the
                // whole word.
                output += sc.next();
            }
            sc.close();
            System.out.println("ESTATUS ->" + output + "<-");
            // Output without the word, including an error message printed by sc, yields
            // "Inactivo".
            if (output.contains("RUNNING") || output.contains("running")) {
                servicestatus = "Activo";
            } else {
                servicestatus = "Inactivo";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("ESTATUS FINAL ->" + servicestatus + "<-");
    }
    
    private static void winRegistryTest() {
        try {
            // The constant is turned into its decimal string and parsed back with Integer.valueOf,
            // which gives the same number for the readString call.
            String HKEY_LOCAL_MACHINE = WinRegistry.HKEY_LOCAL_MACHINE + "";
            String value = WinRegistry.readString( 
            Integer.valueOf(HKEY_LOCAL_MACHINE), 
                                "Software\\Wow6432Node\\Control 2000",
                                "C2kTareas");          
            // A null result and an empty result are treated alike and print "NO REGISTRY".
            if (value != null && !value.isEmpty()) {
                System.out.println("CT ->" + value);    
            } else {
                System.out.println("NO REGISTRY");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
