/*
 * Checks that a service can create and read a file in a given folder by building a test.txt path
 * inside it, recreating that file and reading it back. Each step is logged through the Bitacora
 * singleton. Failures reach the caller as IllegalArgumentException, whether from an IOException or
 * from the file being absent after creation.
 */
package com.talrerel;

import com.c2k.utils.log.Bitacora;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Validaciones
{
    public void verificaAccesoCarpetas(String path)
    {
        String realpath = "";
        // The trailing-separator check avoids a doubled separator: "/data" becomes "/data" +
        // separator + "test.txt", while "/data/" just gets "test.txt" appended; an empty path
        // throws here because charAt(-1) is out of range.
        if (path.charAt(path.length() - 1) != '/' && path.charAt(path.length() - 1) != '\\')
        {
            realpath = path + File.separator + "test.txt";
        }
        else
        {
            realpath = path + "test.txt";
        }
        // Both replacements run so that mixed input such as a/b\c ends up with only the platform
        // separator.
        realpath = realpath.replace("/", File.separator);
        realpath = realpath.replace("\\", File.separator);
        Bitacora.getUnicaInstancia().escribeLog("RUTA DE LA CARPETA QUE SE ESTA INTENTANDO PROCESAR: " + realpath);
        try
        {
            final File file = new File(realpath);//ARCHIVO DE TEST DE ACCESOS DEL SERVICE..
            if (!file.exists())
            {
                Bitacora.getUnicaInstancia().escribeLog("EL ARCHIVO NO EXISTE SE ESTA EMPEZANDO A ESCRIBIR...");
                if (file.createNewFile())
                {
                    Bitacora.getUnicaInstancia().escribeLog("EL ARCHIVO SE CREO CORRECTAMENTE...");
                }
                else
                {
                    Bitacora.getUnicaInstancia().escribeLog("OCURRIO UN ERROR AL ESCRIBIR EL ARCHIVO");
                }
            }
            else
            {
                Bitacora.getUnicaInstancia().escribeLog("EL ARCHIVO YA EXISTE COMENZANDO A BORRAR EL ARCHIVO...");
                // An existing file is deleted and recreated so each run exercises create
                // permission rather than relying on a leftover file.
                if (file.delete())
                {
                    Bitacora.getUnicaInstancia().escribeLog("EL ARCHIVO SE ELIMINO CORRECTAMENTE");
                }
                Bitacora.getUnicaInstancia().escribeLog("COMENZANDO A ESCRIBIR UN ARCHIVO NUEVO...");
                if (file.createNewFile())
                {
                    Bitacora.getUnicaInstancia().escribeLog("EL ARCHIVO SE CREO CORRECTAMENTE");
                }
            }
            
            Bitacora.getUnicaInstancia().escribeLog("LEYENDO EL ARCHIVO PARA HACER EL TESTEO DE LOS PERMISOS");
            final File lectura = new File(realpath);//ARCHIVO DE TEST DE ACCESOS DEL SERVICE..
            if (lectura.exists())
            {
                // The file was just created empty, so the loop usually prints nothing; opening it
                // is what checks read access.
                final FileReader fr = new FileReader(lectura);
                final BufferedReader bfr = new BufferedReader(fr);
                String sCurrentLine;
                while ((sCurrentLine = bfr.readLine()) != null)
                {
                    System.out.println(sCurrentLine);
                }
                bfr.close();
                Bitacora.getUnicaInstancia().escribeLog("SE LEYO EL ARCHIVO CORRECTAMENTE");
            }
            else
            {
                // This is thrown inside the try but is not an IOException, so it skips the catch
                // and reaches the caller unlogged.
                throw new IllegalArgumentException("NO HAY ACCESO AL ARCHIVO SE CREO PARA EL TESTEO");
            }
        }
        catch (IOException e)
        {
            Bitacora.getUnicaInstancia().escribeError("OCURRIO UN ERROR AL TESTEAR LA CARPETA DE ARCHIVOS:");
            Bitacora.getUnicaInstancia().escribeError(e.toString());
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
