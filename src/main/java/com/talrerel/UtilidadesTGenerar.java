/*
 * Adds to an EditXML document the parts a generated CFDI takes from the <Transformaciones> block
 * of its base text: complements and concept complements, certificate number, certificate, seal and
 * output path, and addendas. Each part is looked up by name and version in the dictionary held by
 * DiccionarioSingleton. That entry gives the template to run on the base text and the namespace
 * and schema location to declare. procesoComplementos reads the block and records in
 * contieneAddendas whether addendas follow, so it must run before isContieneAddendas is asked;
 * procesaAddendas later reads the block again. A failure inside a part is rethrown as
 * ExceptionPocoEsperada with the same code and a message prefix naming the step.
 */
package com.talrerel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.c2k.contextos.DiccionarioSingleton;
import com.c2k.contextos.DocumentosSingleton;
import com.c2k.data.DataDocumento;
import com.c2k.data.DataGenerar;
import com.c2k.data.DocDatosCO;
import com.c2k.diccionario.trans.DiccionarioTrans;
import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.c2k.firmar.SellarSencillo;
import com.c2k.plantillas.PlantillasTransformaciones;
import com.c2k.serilizacion.SerializacionXmlTareas;
import com.c2k.transformaciones.Transformaciones;
import com.c2k.utils.log.Bitacora;

/**
 * Los pasos de TareaGenerar para un documento que se procesa en su propio hilo: complementos,
 * certificado y sello, y addendas, con el editor, el prefijo y el sellador del hilo.
 */
public class UtilidadesTGenerar {
    /**
     * The xsi declaration exactly as it appears in serialized text; it is removed both by a plain
     * string replace and through EditXML.removeNameSpace, so for the replace its spacing and
     * quotes must match the text character for character.
     */
    private static final String XSI = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
    /**
     * Set by each procesoComplementos call from the block that call read; false until the first
     * call.
     */
    private boolean contieneAddendas = false;

    /** @return Si el ultimo bloque Transformaciones leido pide addendas. */
    public boolean isContieneAddendas() {
        return contieneAddendas;
    }

    /**
     * Cuts from the first <Transformaciones> up to and including the first </Transformaciones> (19
     * is that closing tag's length) and deserializes it; the base text must contain both tags,
     * otherwise indexOf gives -1 and substring throws StringIndexOutOfBoundsException, which is
     * not an ExceptionPocoEsperada.
     */
    private static Transformaciones transformaciones(String cfdibase) throws ExceptionPocoEsperada {
        return new SerializacionXmlTareas().obtenerTransformaciones(cfdibase.substring(cfdibase.indexOf("<Transformaciones>"),
                cfdibase.indexOf("</Transformaciones>") + 19));
    }

    /**
     * Dictionary template paths are written with backslashes; each one becomes the platform
     * separator, so 'a\b.xsl' stays as is on Windows and becomes 'a/b.xsl' elsewhere.
     */
    private static String ruta(DiccionarioTrans.Entrada entrada) {
        return entrada.getPlantilla().replace("\\", File.separator);
    }

    /**
     * Agrega al documento los complementos y complementos concepto del bloque Transformaciones
     * del CFDI base, calculados desde el CFDI base con las plantillas del diccionario.
     *
     * @return true si el bloque trae complementos o complementos concepto.
     */
    public boolean procesoComplementos(String cfdibase, PlantillasTransformaciones trans, EditXML edit, String prefijo,
            boolean imprimirTraza, boolean contieneAddendas) throws ExceptionPocoEsperada {
        // Becomes true once either list in the block is non-null, even when that list holds no
        // entries.
        boolean contieneComplementos = false;
        Transformaciones xmlTrans = transformaciones(cfdibase);
        DiccionarioTrans diccionario = DiccionarioSingleton.getUnicaInstancia().getDiccionarioTrans();

        if (xmlTrans.getComplementos() != null) {
            List<DiccionarioTrans.Complementos.Complemento> listComple = diccionario.getComplementos().getComplemento();
            for (Transformaciones.Complementos.Complemento element : xmlTrans.getComplementos().getComplemento()) {
                // Nomina 1.2 takes both its dictionary entry and its content from
                // DocumentosSingleton instead of the dictionary list and a template; any other
                // name or version goes the template route.
                boolean esNomina = element.getNombre().equals("Nomina") && element.getVersion().equals("1.2");
                DiccionarioTrans.Complementos.Complemento dicCom;
                try {
                    // indexOf relies on the equals of the dictionary entry built from name and
                    // version; a miss gives -1, get(-1) throws IndexOutOfBoundsException, and the
                    // catch turns that, like any other failure of the lookup, into code 1042.
                    dicCom = esNomina ? DocumentosSingleton.getUnicaInstancia().getDicComNomina()
                            : listComple.get(listComple.indexOf(new DiccionarioTrans.Complementos.Complemento(element.getNombre(), element.getVersion())));
                } catch (Exception e) {
                    Bitacora.getUnicaInstancia().escribeError("No se encontro el Complemento especificado en el diccionario, favor de actualizar el C2kTareas.jar");
                    throw new ExceptionPocoEsperada(1042, "No se encontro el Complemento especificado en el diccionario, favor de actualizar el C2kTareas.jar", e);
                }
                try {
                    // Each complement is transformed from the whole base text, not from the
                    // document already being edited.
                    String comple = esNomina ? DocumentosSingleton.getUnicaInstancia().calculaComNom(cfdibase) : trans.transformaXml(cfdibase, ruta(dicCom));
                    edit.insertNameSpace(dicCom.getNamespace());
                    // Line breaks are stripped from the complement before it is inserted; the
                    // namespace is declared first and the schema location added after.
                    edit.insertComplemento(prefijo + "Complemento", comple.replaceAll("[\n\r]", ""));
                    edit.addSchemaLocation(dicCom.getSchemaLocation());
                } catch (ExceptionPocoEsperada e) {
                    if (imprimirTraza) {
                        e.printStackTrace();
                    }
                    // Keeps the code and cause list of the failure and only prefixes the message,
                    // so callers still see the transform's own code.
                    throw new ExceptionPocoEsperada(e.getClvError(), "Error al Procesar Complemento. " + e.getInfoError(), e.getTrows());
                }
            }
            contieneComplementos = true;
        }

        if (xmlTrans.getComplementosConcepto() != null) {
            List<DiccionarioTrans.ComplementosConcepto.ComplementoConcepto> listComCon = diccionario.getComplementosConcepto().getComplementoConcepto();
            DiccionarioTrans.ComplementosConcepto.ComplementoConcepto dicComCon = null;
            String nodos = "";
            // One partida number per concept complement, in block order; after the loop they go
            // with the node text to insertComplementoPartidaV2 in a single call.
            List<Integer> listaPartidas = new ArrayList<>();
            for (Transformaciones.ComplementosConcepto.ComplementoConcepto element : xmlTrans.getComplementosConcepto().getComplementoConcepto()) {
                try {
                    // Same lookup as for complements, but a miss maps to code 1043 and is not
                    // written to the log.
                    dicComCon = listComCon.get(listComCon.indexOf(new DiccionarioTrans.ComplementosConcepto.ComplementoConcepto(element.getNombre(), element.getVersion())));
                } catch (Exception e) {
                    throw new ExceptionPocoEsperada(1043, "No se encontro el Complemento Concepto especificado en el diccionario, favor de actualizar el ZIP de C2kTareas", e);
                }
                try {
                    String comple = trans.transformaXml(cfdibase, ruta(dicComCon));
                    nodos = nodos.isEmpty() ? comple : nodos;
                    listaPartidas.add(element.getPartida());
                } catch (ExceptionPocoEsperada e) {
                    throw new ExceptionPocoEsperada(e.getClvError(), "Error al Procesar Complemento Concepto. " + e.getInfoError(), e.getTrows());
                }
            }
            edit.insertComplementoPartidaV2(prefijo + "Conceptos", nodos, listaPartidas, prefijo);
            // The namespace and schema location come from the dictionary entry of the last concept
            // complement looked up.
            edit.insertNameSpace(dicComCon.getNamespace());
            edit.addSchemaLocation(dicComCon.getSchemaLocation());
            contieneComplementos = true;
        }

        // Recorded here so that isContieneAddendas can tell, before procesaAddendas runs, whether
        // the block has the addendas that procesaAddendas requires.
        this.contieneAddendas = xmlTrans.getAddendas() != null;
        return contieneComplementos;
    }

    /**
     * Agrega las addendas del bloque Transformaciones, calculadas desde el CFDI base, despues del
     * sello.
     */
    public void procesaAddendas(DataDocumento a, PlantillasTransformaciones trans, EditXML edit, String prefijo, boolean tareaUnica)
            throws ExceptionPocoEsperada {
        // The block is read again from the base text; getAddendas must not be null here, which the
        // flag from procesoComplementos tells beforehand.
        Transformaciones xmlTrans = transformaciones(a.getCfdibase());
        // Outside a single-task run, the document as it stands before any addenda is saved on a,
        // so both versions are available afterwards.
        if (!tareaUnica) {
            a.setPreCFDIsinAdendas(edit.getStringOfDoc(false));
        }
        List<DiccionarioTrans.Addendas.Addenda> listAdde = DiccionarioSingleton.getUnicaInstancia().getDiccionarioTrans().getAddendas().getAddenda();
        for (Transformaciones.Addendas.Addenda element : xmlTrans.getAddendas().getAddenda()) {
            DiccionarioTrans.Addendas.Addenda dic;
            try {
                // A miss gives -1, and the thrown exception is logged and becomes code 1044.
                dic = listAdde.get(listAdde.indexOf(new DiccionarioTrans.Addendas.Addenda(element.getNombre(), element.getVersion())));
            } catch (Exception e) {
                Bitacora.getUnicaInstancia().escribeError("No se encontro la Addenda especificada en el diccionario, favor de actualizar el ZIP de C2kTareas");
                throw new ExceptionPocoEsperada(1044, "No se encontro la Addenda especificada en el diccionario, favor de actualizar el ZIP de C2kTareas", e);
            }
            // The two suffix tests overlap: a template ending '(x-2.0).xsl' matches both, so it
            // runs through the XSLT 2.0 transform, has each '[C2K]' turned into a newline and
            // keeps its line breaks; '(x2.0).xsl' uses the 2.0 transform but loses its line
            // breaks; any other name uses transformaXml.
            boolean conSaltos = dic.getPlantilla().endsWith("-2.0).xsl");
            String addenda;
            if (dic.getPlantilla().endsWith("2.0).xsl")) {
                addenda = trans.transformaXml20(a.getCfdibase(), ruta(dic));
                if (conSaltos) {
                    addenda = addenda.replace("[C2K]", "\n");
                }
            } else {
                addenda = trans.transformaXml(a.getCfdibase(), ruta(dic));
            }
            // A result containing '<html' is skipped, and nothing is inserted for that addenda.
            if (addenda.contains("<html")) {
                continue;
            }
            try {
                // With flag 1, every occurrence of the namespace declaration text is removed from
                // the result, which also changes what the contains checks below find.
                if (dic.getEliminaNamespace() == 1) {
                    addenda = addenda.replace(dic.getNamespace(), "");
                }
                String addnda = conSaltos ? addenda : addenda.replaceAll("[\n\r]", "");
                // Skips an addenda with nothing after its first '>': a result that is only '<a/>',
                // or only an XML declaration, leaves an empty remainder.
                if (addnda.substring(addnda.indexOf(">") + 1).isEmpty()) {
                    continue;
                }
                // A missing xsi setting becomes -1, which matches neither 1 nor 2 below.
                int xsi = dic.getEliminarXsi() != null ? dic.getEliminarXsi() : -1;
                // Posicion chooses where the declarations go: 1 puts them in edit without naming a
                // node, 2 puts them inside the addenda text before insertion, 3 puts them on the
                // inserted Addenda node, 4 inserts through insertNodoText with no declarations,
                // and any other value inserts the text unchanged.
                switch (dic.getPosicion()) {
                    case 1:
                        edit.insertNameSpace(dic.getNamespace());
                        edit.addSchemaLocation(dic.getSchemaLocation());
                        // xsi value 2 removes the xsi declaration from the Comprobante element
                        // before the addenda goes in.
                        if (xsi == 2) {
                            edit.removeNameSpace(XSI, prefijo + "Comprobante");
                        }
                        edit.insertNodo(prefijo + "Addenda", addnda);
                        break;
                    case 2:
                        // The addenda is reparsed only when its namespace is missing from it or a
                        // schema location has to be added; an empty namespace together with an
                        // empty schema location skips the block and inserts the text as is.
                        if ((!dic.getNamespace().isEmpty() && !addnda.contains(dic.getNamespace())) || !dic.getSchemaLocation().isEmpty()) {
                            EditXML adde = new EditXML(addnda);
                            if (!addnda.contains(dic.getNamespace())) {
                                adde.insertNameSpace(dic.getNamespace());
                            }
                            adde.addSchemaLocation(dic.getSchemaLocation());
                            addnda = adde.getStringOfDoc(false);
                            // Value 1 declares one more fixed namespace and serializes again;
                            // value 2 removes the xsi declaration from the text.
                            if (xsi == 1) {
                                adde.insertNameSpace("xmlns:c2k=\"http://www.control2000.com.mx\"");
                                addnda = adde.getStringOfDoc(false);
                            } else if (xsi == 2) {
                                addnda = addnda.replace(XSI, "");
                            }
                            // Strips line breaks again after reserializing, unless the template
                            // keeps them.
                            addnda = conSaltos ? addnda : addnda.replaceAll("[\n\r]", "");
                        }
                        edit.insertNodo(prefijo + "Addenda", addnda);
                        break;
                    case 3:
                        edit.insertNodo(prefijo + "Addenda", addnda);
                        // The node is inserted first here so that the declarations below can
                        // target the Addenda element itself.
                        if (!dic.getNamespace().isEmpty() && !addnda.contains(dic.getNamespace())) {
                            edit.insertNameSpace(dic.getNamespace(), prefijo + "Addenda");
                        }
                        edit.addSchemaLocation(dic.getSchemaLocation(), prefijo + "Addenda");
                        if (xsi == 1) {
                            edit.insertNameSpace("xmlns:c2k=\"http://www.control2000.com.mx\"", prefijo + "Addenda");
                        } else if (xsi == 2) {
                            edit.removeNameSpace(XSI, prefijo + "Addenda");
                        }
                        break;
                    case 4:
                        edit.insertNodoText(prefijo + "Addenda", addnda);
                        break;
                    default:
                        edit.insertNodo(prefijo + "Addenda", addnda);
                        break;
                }
            } catch (ExceptionPocoEsperada e) {
                // Keeps the code and causes and prefixes the message; failures of the lookup and
                // of the transforms above happen outside this try and pass through unprefixed.
                throw new ExceptionPocoEsperada(e.getClvError(), "Error al Procesar Addenda. " + e.getInfoError(), e.getTrows());
            }
        }
    }

    /**
     * Escribe numero de certificado y certificado (corto) o ademas el sello, la ruta del archivo
     * y valida el RFC del emisor contra el del certificado (1027).
     */
    public void setDataAndNameXML(DataDocumento a, String sello, String noCert, String cert, boolean corto, EditXML edit, String prefijo,
            DataGenerar tarea, SellarSencillo sellar) throws ExceptionPocoEsperada {
        // datos names the parent node and the attribute names to write; an attribute whose name is
        // null or empty is not written.
        DocDatosCO datos = a.getDatos();
        // Takes the first element whose tag is the prefix followed by the parent node name.
        Element padre = (Element) edit.getDoc().getElementsByTagName(prefijo + datos.getNodoPadre()).item(0);
        if (datos.getNoCert() != null && !datos.getNoCert().isEmpty()) {
            padre.setAttribute(datos.getNoCert(), noCert);
        }
        if (datos.getCert() != null && !datos.getCert().isEmpty()) {
            padre.setAttribute(datos.getCert(), cert);
        }
        // A short call writes only the certificate number and certificate; the seal, the output
        // path and the RFC check need the full call.
        if (corto) {
            return;
        }
        if (datos.getSello() != null && !datos.getSello().isEmpty()) {
            padre.setAttribute(datos.getSello(), sello);
        }
        // The pre-CFDI goes in the folder of the base file; for example, base /d/in/b.txt and a
        // created name N.xml give /d/in/N.xml.
        a.setPathPreCFDI(new File(a.getPathCFDIbase()).getAbsoluteFile().getParentFile().getAbsolutePath() + File.separator
                + edit.createNameCFDI(a.getNombrePre(), prefijo));
        // The check is skipped when no RFC path is configured or when the document has no value
        // there; otherwise the certificate's RFC and the document's value are compared ignoring
        // case, so 'aaa' and 'AAA' pass, and a mismatch is logged and thrown as 1027.
        if (!tarea.getRfcEmisor().isEmpty()) {
            String valor = edit.obtenerValorCFDI(tarea.getRfcEmisor(), prefijo);
            if (!valor.isEmpty() && !sellar.getRfc().toUpperCase().equals(valor.toUpperCase())) {
                Bitacora.getUnicaInstancia().escribeError("CSD=" + sellar.getRfc().toUpperCase() + " XML=" + valor.toUpperCase());
                throw new ExceptionPocoEsperada(1027, "CSD=" + sellar.getRfc().toUpperCase() + ", XML=" + valor.toUpperCase());
            }
        }
    }
}
