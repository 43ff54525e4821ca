/*
 * Pulls tar archives from a remote server and turns the XML comprobantes inside them into CSV
 * files placed in an upload directory. The three testFunctionV32 overloads differ only in
 * connection type and small details, and they share one path: wipe an OS-chosen temp root,
 * download the tars, unpack each into its own xmls folder, and detect each XML's version with
 * Validaciones. Each XML is then parsed with the matching Autoarrendadora object, its rows are
 * written as CSV, and the csv folder's contents are moved to upload_dir. Only the FTP overload
 * groups CSVs by emitter RFC, using estaDentroDe to keep those folders under the csv root. Each
 * call returns a one-entry map from the tars that produced CSVs to those that failed.
 */
package com.pribenex.core;

import com.pribenex.bo.AutoarrendadoraV3;
import com.pribenex.bo.AutoarrendadoraV32;
import com.pribenex.bo.Validaciones;
import com.pribenex.serializacion.Comprobante;
import com.c2k.utils.exceptions.FTPServerException;
import com.c2k.utils.exceptions.FilesException;
import com.c2k.utils.files.CsvConverter;
import com.c2k.utils.files.FileHandlings;
import com.c2k.utils.files.Zip;
import com.c2k.utils.ftp.FTPSServer;
import com.c2k.utils.ftp.FTPServer;
import com.c2k.utils.ftp.SFTPServer;
import com.c2k.utils.system.Info;
import com.c2k.utils.util.Constantes;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Ejecuta {

    /**
     * Normalizes both paths to absolute form and compares them by name elements. With base
     * tmp/lote/csv/, the path tmp/lote/csv/../../x normalizes to tmp/x and gives false. An empty
     * ruta suffix resolves to the base itself and gives true.
     */
    private boolean estaDentroDe(String base, String ruta) {
        Path raiz = Paths.get(base).toAbsolutePath().normalize();
        Path destino = Paths.get(ruta).toAbsolutePath().normalize();
        return destino.startsWith(raiz);
    }

    /**
     * Uses the plain FTP connection and writes each XML's CSV under a subfolder named after its
     * emitter RFC.
     */
    public Map<List<File>, List<File>> testFunctionV32(String remote_dir, FTPServer conn,
            String upload_dir, boolean ssl) {
        List<File> tarsok = new ArrayList<>();
        List<File> tarserr = new ArrayList<>();
        // Holds a single entry keyed by the success list, with the failure list as its value. The
        // put sits in finally, so it also runs when an exception is rethrown, but callers only
        // receive the map on a normal return.
        Map<List<File>, List<File>> MAPA_FILES = new HashMap<>();

        try {
            String tmp = "";
            // Linux and Mac share one temp root, and every other OS uses the Windows constant. tmp
            // is later joined to the tar name by plain concatenation, so the folder layout depends
            // on that constant ending in a separator.
            Constantes.OS os = new Info().getOS();
            switch (os) {
                case LINUX:
                case MAC:
                    tmp = com.pribenex.util.Constantes.LINUX_TEMP_FILES_DIR;
                    break;
                default:
                    tmp = com.pribenex.util.Constantes.WIN_TEMP_FILES_DIR;
                    break;
            }
            FileHandlings fh = new FileHandlings();
            // Clears the entire temp root before downloading, so files left by an earlier run
            // cannot be mistaken for new tars or CSVs.
            fh.deleteFolder(new File(tmp));
            List<String> extensiones = new ArrayList<>();
            extensiones.add("tar");

            // Only files with the tar extension are fetched into tmp. A null or empty result skips
            // straight to the NO HAY ARCHIVOS message, and both counts are 0.
            File[] tars = conn.download(remote_dir, tmp, extensiones, true);
            AutoarrendadoraV32 bo32 = new AutoarrendadoraV32();
            AutoarrendadoraV3 bo33 = new AutoarrendadoraV3();

            // Reassigned for every XML further down, so a file whose version is unrecognized
            // leaves it empty and writes nothing, instead of reusing the previous file's rows.
            ArrayList<List<String>> registros = new ArrayList<>();
            if (tars != null && tars.length > 0) {
                for (File tar : tars) {
                    String tar_name = tar.getName();
                    // Strips only the last extension: "lote.v1.tar" gives "lote.v1", and a name
                    // with no dot is used whole.
                    String dirname = (tar_name.contains(".") ? tar_name.substring(0, tar_name.lastIndexOf(".")) : tar_name);
                    try {

                        // Each tar gets tmp/<dirname>/xmls/ and tmp/<dirname>/csv/. Both are
                        // emptied before unpacking, so a tar with the same name from an earlier
                        // pass cannot leave stale XMLs or CSVs behind.
                        String carpeta_xml = tmp + dirname + File.separatorChar + "xmls" + File.separatorChar;
                        String carpeta_csv = tmp + dirname + File.separatorChar + "csv" + File.separatorChar;
                        fh.deleteFolder(new File(carpeta_xml));
                        fh.deleteFolder(new File(carpeta_csv));
                        Zip z = new Zip();
                        z.descomprimirFile(tar, carpeta_xml);

                        File directory = new File(carpeta_xml);
                        // If the xmls folder does not exist after unpacking, the tar is added to
                        // neither the ok list nor the err list.
                        if (directory.exists()) {
                            File[] files = directory.listFiles();
                            if (files != null && files.length > 0) {
                                int pivote = 0;
                                for (File file : files) {
                                    String rfc_emisor = "";
                                    String cliente = "";
                                    pivote++;
                                    registros = new ArrayList<>();
                                    // The version string selects the parser. An empty result from
                                    // Validaciones falls to default and leaves registros empty.
                                    String comp_version = new Validaciones().getVersionComprobante(file);
                                    switch (comp_version) {
                                        case "3.2":
                                            // Version 3.2 goes through obtenerComprobanteV2 on the
                                            // 3.2 object and version 3.3 through
                                            // obtenerComprobanteV3. The emitter RFC is upper-cased
                                            // so folder names are consistent.
                                            Comprobante comp32 = bo32.obtenerComprobanteV2(file.getAbsolutePath());
                                            registros = bo32.ejecutaOperacion(comp32, file.getName());
                                            rfc_emisor = comp32.getEmisor().getRfc().toUpperCase();
                                            break;
                                        case "3.3":
                                            Comprobante comp33 = bo33.obtenerComprobanteV3(file.getAbsolutePath());

                                            registros = bo33.ejecutaOperacion(comp33, file.getName());
                                            rfc_emisor = comp33.getEmisor().getRfc().toUpperCase();
                                            break;
                                        default:
                                            break;
                                    }
                                    if (!registros.isEmpty()) {
                                        cliente = rfc_emisor;
                                        // The CSV target is built by string concatenation, e.g.
                                        // tmp/lote/csv/ABC123456XY1. The containment check rejects
                                        // an RFC such as "../../x" that would climb out of the csv
                                        // root. A rejected file is logged and gets no CSV, while
                                        // the rest of the tar continues.
                                        String full_carpeta_csv = carpeta_csv + cliente;
                                        if (!estaDentroDe(carpeta_csv, full_carpeta_csv)) {
                                            System.err.println("RFC EMISOR NO VALIDO PARA CARPETA ->" + rfc_emisor + "<- EN ARCHIVO " + file.getName());
                                            continue;
                                        }

                                        System.out.println("RFC EMISOR->" + rfc_emisor + "<-");
                                        System.out.println("CARPETA CSV: " + carpeta_csv);
                                        // The CSV is named after the XML file minus its last
                                        // extension, so "factura.xml" becomes "factura".
                                        new CsvConverter().escribeCSV(registros, full_carpeta_csv, file.getName().substring(0, file.getName().lastIndexOf(".")));
                                    }
                                }
                            } else {
                                System.err.println("NO HAY ARCHIVOS EN EL DIRECTORIO : " + directory.getAbsolutePath());
                            }

                            // A tar counts as ok whenever its csv folder exists after the loop,
                            // even if some XMLs produced no rows. Otherwise it is recorded as
                            // failed.
                            File csvroot = new File(carpeta_csv);
                            if (csvroot.exists()) {

                                // Moves the csv folder's contents, including any RFC subfolders,
                                // into upload_dir.
                                fh.moveAllFromTo(csvroot, new File(upload_dir));
                                tarsok.add(tar);
                            } else {
                                System.err.println("NO SE GENERARON LOS ARCHIVOS CSV DEL TAR ->" + tar.getName() + "<-");
                                tarserr.add(tar);
                            }

                        }
                    } catch (FilesException e) {
                        System.err.println(e.getMensaje());
                        System.err.println("OCURRIO UN ERROR AL PROCESAR EL ARCHIVO TAR ->" + tar.getName() + "<-");
                        tarserr.add(tar);
                    }

                }

                System.out.println("PROCESO COMPLETADO...");

            } else {
                System.err.println("NO HAY ARCHIVOS");
            }
            System.out.println("EL NUMERO DE ARCHIVOS OK ES: " + tarsok.size());
            System.out.println("EL NUMERO DE ARCHIVOS ERR ES: " + tarserr.size());

        } catch (FTPServerException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("OCURRIO UN ERROR AL EJECUTAR EL FTP DE AUTOARRENDADORA: " + e.getMessage());
        } catch (FilesException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("OCURRIO UN ERROR AL PROCESAR EL GUARDADO DE LOS ARCHIVOS: " + e.getMessage());
        } finally {
            MAPA_FILES.put(tarsok, tarserr);
        }

        return MAPA_FILES;

    }

    /**
     * Uses the FTPS connection with the same flow, except that CSVs are written flat into the csv
     * folder with no per-RFC subfolder or path check.
     */
    public Map<List<File>, List<File>> testFunctionV32(String remote_dir, FTPSServer conn,
            String upload_dir, boolean ssl) {
        List<File> tarsok = new ArrayList<>();
        List<File> tarserr = new ArrayList<>();
        Map<List<File>, List<File>> MAPA_FILES = new HashMap<>();

        try {
            String tmp = "";
            Constantes.OS os = new Info().getOS();
            switch (os) {
                case LINUX:
                case MAC:
                    tmp = com.pribenex.util.Constantes.LINUX_TEMP_FILES_DIR;
                    break;
                default:
                    tmp = com.pribenex.util.Constantes.WIN_TEMP_FILES_DIR;
                    break;
            }
            FileHandlings fh = new FileHandlings();
            fh.deleteFolder(new File(tmp));
            List<String> extensiones = new ArrayList<>();
            extensiones.add("tar");

            // Same download call and flag as the FTP overload, here on the FTPS connection.
            File[] tars = conn.download(remote_dir, tmp, extensiones, true);
            AutoarrendadoraV32 bo32 = new AutoarrendadoraV32();
            AutoarrendadoraV3 bo33 = new AutoarrendadoraV3();

            ArrayList<List<String>> registros = new ArrayList<>();
            if (tars != null && tars.length > 0) {
                for (File tar : tars) {
                    String tar_name = tar.getName();
                    String dirname = (tar_name.contains(".") ? tar_name.substring(0, tar_name.lastIndexOf(".")) : tar_name);
                    try {

                        String carpeta_xml = tmp + dirname + File.separatorChar + "xmls" + File.separatorChar;
                        String carpeta_csv = tmp + dirname + File.separatorChar + "csv" + File.separatorChar;
                        fh.deleteFolder(new File(carpeta_xml));
                        fh.deleteFolder(new File(carpeta_csv));
                        Zip z = new Zip();
                        z.descomprimirFile(tar, carpeta_xml);

                        File directory = new File(carpeta_xml);
                        if (directory.exists()) {
                            File[] files = directory.listFiles();
                            if (files != null && files.length > 0) {
                                int pivote = 0;
                                for (File file : files) {
                                    pivote++;
                                    // Reset for each XML so an unrecognized version writes nothing
                                    // rather than repeating earlier rows.
                                    registros = new ArrayList<>();

                                    String comp_version = new Validaciones().getVersionComprobante(file);
                                    switch (comp_version) {
                                        case "3.2":
                                            Comprobante comp32 = bo32.obtenerComprobanteV2(file.getAbsolutePath());
                                            registros = bo32.ejecutaOperacion(comp32, file.getName());

                                            break;
                                        case "3.3":
                                            Comprobante comp33 = bo33.obtenerComprobanteV3(file.getAbsolutePath());

                                            registros = bo33.ejecutaOperacion(comp33, file.getName());

                                            break;
                                        default:
                                            break;
                                    }
                                    if (!registros.isEmpty()) {

                                        // Every CSV from this tar lands directly in carpeta_csv,
                                        // named after its XML file without the last extension.
                                        new CsvConverter().escribeCSV(registros, carpeta_csv, file.getName().substring(0, file.getName().lastIndexOf(".")));
                                    }
                                }

                            } else {
                                System.err.println("NO HAY ARCHIVOS EN EL DIRECTORIO : " + directory.getAbsolutePath());
                            }

                            File csvroot = new File(carpeta_csv);
                            // As in the FTP overload, the ok or err verdict depends only on
                            // whether the csv folder exists.
                            if (csvroot.exists()) {

                                fh.moveAllFromTo(csvroot, new File(upload_dir));
                                tarsok.add(tar);
                            } else {
                                System.err.println("NO SE GENERARON LOS ARCHIVOS CSV DEL TAR ->" + tar.getName() + "<-");
                                tarserr.add(tar);
                            }

                        }
                    } catch (FilesException e) {
                        System.err.println(e.getMensaje());
                        System.err.println("OCURRIO UN ERROR AL PROCESAR EL ARCHIVO TAR ->" + tar.getName() + "<-");
                        tarserr.add(tar);
                    }

                }

                System.out.println("PROCESO COMPLETADO...");

            } else {
                System.err.println("NO HAY ARCHIVOS");
            }
            System.out.println("EL NUMERO DE ARCHIVOS OK ES: " + tarsok.size());
            System.out.println("EL NUMERO DE ARCHIVOS ERR ES: " + tarserr.size());

        } catch (Exception e) {
            System.err.println(e.toString());
            throw new IllegalArgumentException("OCURRIO UN ERROR AL EJECUTAR EL FTP DE AUTOARRENDADORA. " + e.getMessage());
        } finally {
            MAPA_FILES.put(tarsok, tarserr);
        }

        return MAPA_FILES;

    }

    /**
     * Uses the SFTP connection. The flow and flat CSV layout match the FTPS overload, but the
     * download call takes no boolean flag.
     */
    public Map<List<File>, List<File>> testFunctionV32(String remote_dir, SFTPServer conn,
            String upload_dir, boolean ssl) {
        List<File> tarsok = new ArrayList<>();
        List<File> tarserr = new ArrayList<>();
        Map<List<File>, List<File>> MAPA_FILES = new HashMap<>();

        try {
            String tmp = "";
            Constantes.OS os = new Info().getOS();
            switch (os) {
                case LINUX:
                case MAC:
                    tmp = com.pribenex.util.Constantes.LINUX_TEMP_FILES_DIR;
                    break;
                default:
                    tmp = com.pribenex.util.Constantes.WIN_TEMP_FILES_DIR;
                    break;
            }
            FileHandlings fh = new FileHandlings();
            fh.deleteFolder(new File(tmp));
            List<String> extensiones = new ArrayList<>();
            extensiones.add("tar");

            // Fetches only tar files from remote_dir into the freshly cleared tmp root.
            File[] tars = conn.download(remote_dir, tmp, extensiones);
            AutoarrendadoraV32 bo32 = new AutoarrendadoraV32();
            AutoarrendadoraV3 bo33 = new AutoarrendadoraV3();

            ArrayList<List<String>> registros = new ArrayList<>();

            if (tars != null && tars.length > 0) {
                for (File tar : tars) {
                    String tar_name = tar.getName();
                    String dirname = (tar_name.contains(".") ? tar_name.substring(0, tar_name.lastIndexOf(".")) : tar_name);
                    try {

                        String carpeta_xml = tmp + dirname + File.separatorChar + "xmls" + File.separatorChar;
                        String carpeta_csv = tmp + dirname + File.separatorChar + "csv" + File.separatorChar;
                        fh.deleteFolder(new File(carpeta_xml));
                        fh.deleteFolder(new File(carpeta_csv));
                        Zip z = new Zip();
                        z.descomprimirFile(tar, carpeta_xml);

                        File directory = new File(carpeta_xml);
                        if (directory.exists()) {
                            File[] files = directory.listFiles();
                            if (files != null && files.length > 0) {
                                int pivote = 0;
                                for (File file : files) {
                                    pivote++;
                                    // Cleared per XML so that a file with an unknown version
                                    // leaves nothing to write.
                                    registros = new ArrayList<>();

                                    String comp_version = new Validaciones().getVersionComprobante(file);
                                    switch (comp_version) {
                                        case "3.2":
                                            Comprobante comp32 = bo32.obtenerComprobanteV2(file.getAbsolutePath());
                                            registros = bo32.ejecutaOperacion(comp32, file.getName());

                                            break;
                                        case "3.3":
                                            Comprobante comp33 = bo33.obtenerComprobanteV3(file.getAbsolutePath());

                                            registros = bo33.ejecutaOperacion(comp33, file.getName());

                                            break;
                                        default:
                                            break;
                                    }
                                    if (!registros.isEmpty()) {

                                        // Writes flat into carpeta_csv, with no per-RFC subfolder
                                        // and no containment check.
                                        new CsvConverter().escribeCSV(registros, carpeta_csv, file.getName().substring(0, file.getName().lastIndexOf(".")));
                                    }
                                }

                            } else {
                                System.err.println("NO HAY ARCHIVOS EN EL DIRECTORIO : " + directory.getAbsolutePath());
                            }

                            File csvroot = new File(carpeta_csv);
                            // A tar is ok if its csv folder exists after its XMLs are handled, and
                            // failed otherwise.
                            if (csvroot.exists()) {

                                fh.moveAllFromTo(csvroot, new File(upload_dir));
                                tarsok.add(tar);
                            } else {
                                System.err.println("NO SE GENERARON LOS ARCHIVOS CSV DEL TAR ->" + tar.getName() + "<-");
                                tarserr.add(tar);
                            }

                        }
                    } catch (FilesException e) {
                        System.err.println(e.getMensaje());
                        System.err.println("OCURRIO UN ERROR AL PROCESAR EL ARCHIVO TAR ->" + tar.getName() + "<-");
                        tarserr.add(tar);
                    }

                }

                System.out.println("PROCESO COMPLETADO...");

            } else {
                System.err.println("NO HAY ARCHIVOS");
            }
            System.out.println("EL NUMERO DE ARCHIVOS OK ES: " + tarsok.size());
            System.out.println("EL NUMERO DE ARCHIVOS ERR ES: " + tarserr.size());

        } catch (Exception e) {
            System.err.println(e.toString());
            throw new IllegalArgumentException("OCURRIO UN ERROR AL EJECUTAR EL FTP DE AUTOARRENDADORA. " + e.getMessage());
        } finally {
            // Records both lists even on the exception path. The map only reaches callers when the
            // method returns normally.
            MAPA_FILES.put(tarsok, tarserr);
        }

        return MAPA_FILES;

    }
}
