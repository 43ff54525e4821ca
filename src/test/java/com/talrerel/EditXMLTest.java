/*
 * Exercises EditXML on one small CFDI fixture and checks the error builder of ArmaMsjException.
 * Each test builds its own EditXML from the CFDI string, so edits made in one test never reach
 * another. Results are read back with getStringOfDoc(false) and compared as plain text. The cases
 * cover file-name and folder patterns, complements placed on concepts by a 1-based index, a
 * complement inserted ahead of the Addenda, the Addenda moved to a second document, and error
 * texts looked up by code.
 */
package com.talrerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.c2k.exceptiones.ArmaMsjException;
import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.c2k.interfaz.respuesta.ERROR;

/** Reglas de EditXML en las que descansan los nombres, complementos concepto y el paso de la Addenda al timbrar. */
class EditXMLTest {
    /**
     * Serie is empty so the name pattern shows what an empty attribute yields. The first Concepto
     * has a Parte child so the tests can check where complements land. The Addenda lets the tests
     * check ordering and moving.
     */
    static final String CFDI = "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/3\" Folio=\"7\" Serie=\"\"><cfdi:Emisor Rfc=\"AAA010101AAA\"/>"
            + "<cfdi:Conceptos><cfdi:Concepto Importe=\"1\"><cfdi:Parte Cantidad=\"1\"/></cfdi:Concepto><cfdi:Concepto Importe=\"2\"/></cfdi:Conceptos>"
            + "<cfdi:Addenda><Pedido/></cfdi:Addenda></cfdi:Comprobante>";
    static final String IEDU = "<iedu:instEducativas xmlns:iedu=\"http://www.sat.gob.mx/iedu\" nombreAlumno=\"%s\"/>";

    @Test
    void nombresYCarpetasDesdePatrones() throws Exception {
        EditXML edit = new EditXML(CFDI);
        // Pattern pieces split on "+". Node paths are read under the cfdi: prefix, other pieces
        // stay as literal text, and ".xml" is added at the end. Here AAA010101AAA + _ + 7 + - +
        // (empty Serie) gives AAA010101AAA_7-.xml.
        assertEquals("AAA010101AAA_7-.xml", edit.createNameCFDI("Emisor.Rfc+_+Comprobante.Folio+-+Comprobante.Serie", "cfdi:"));
        // A pattern with no "+" and no matching node is kept literally, and ".xml" is still
        // appended even though the pattern already contains a dot.
        assertEquals("fijo.v2.xml", edit.createNameCFDI("fijo.v2", "cfdi:"));
        // Each "/" starts a new folder, and the result begins and ends with File.separator.
        // "F+Comprobante.Folio" joins the literal F with 7 to give F7.
        assertEquals(File.separator + "AAA010101AAA" + File.separator + "F7" + File.separator, edit.getCarpetas("Emisor.Rfc/F+Comprobante.Folio", "cfdi:"));
        assertEquals("7", edit.obtenerValorCFDI("cfdi:Comprobante.Folio", ""));
        // A node that is not in the document yields an empty string rather than an exception.
        assertEquals("", edit.obtenerValorCFDI("tfd:TimbreFiscalDigital.UUID", "cfdi:"));
    }

    @Test
    void complementoConceptoPorPartidaAntesDeParte() throws Exception {
        EditXML edit = new EditXML(CFDI);
        // For each complement in order, the list gives the 1-based concept that receives it. So A
        // goes to concept 2 and B goes to concept 1.
        edit.insertComplementoPartidaV2("cfdi:Conceptos", String.format(IEDU, "A") + String.format(IEDU, "B"), List.of(2, 1), "cfdi:");
        String xml = edit.getStringOfDoc(false);
        // ComplementoConcepto must land before the existing Parte child, not after it.
        assertTrue(xml.contains("<cfdi:Concepto Importe=\"1\"><cfdi:ComplementoConcepto><iedu:instEducativas xmlns:iedu=\"http://www.sat.gob.mx/iedu\" "
                + "nombreAlumno=\"B\"/></cfdi:ComplementoConcepto><cfdi:Parte"), xml);
        assertTrue(xml.contains("<cfdi:Concepto Importe=\"2\"><cfdi:ComplementoConcepto><iedu:instEducativas xmlns:iedu=\"http://www.sat.gob.mx/iedu\" nombreAlumno=\"A\"/>"), xml);
        EditXML uno = new EditXML(CFDI);
        uno.insertComplementoPartidaV2("cfdi:Conceptos", String.format(IEDU, "C"), List.of(1, 2), "cfdi:");
        // A single complement with indexes 1 and 2 is copied into both concepts. split returns one
        // piece more than there are matches, hence the minus one.
        assertEquals(2, uno.getStringOfDoc(false).split("nombreAlumno=\"C\"").length - 1);
        // Index 3 points past the two concepts, so the call must throw.
        assertThrows(ExceptionPocoEsperada.class, () -> new EditXML(CFDI).insertComplementoPartidaV2("cfdi:Conceptos", String.format(IEDU, "D"), List.of(3), "cfdi:"));
    }

    @Test
    void complementoVaAntesDeLaAddendaQueSePasaAOtroDocumento() throws Exception {
        EditXML edit = new EditXML(CFDI);
        edit.insertNameSpace("xmlns:implocal=\"http://www.sat.gob.mx/implocal\"");
        edit.insertComplemento("cfdi:Complemento", "<?xml version=\"1.0\"?><implocal:ImpuestosLocales version=\"1.0\"/>");
        // The fragment's leading XML declaration is not copied, and the new Complemento sits
        // before the Addenda.
        assertTrue(edit.getStringOfDoc(false).contains("<cfdi:Complemento><implocal:ImpuestosLocales version=\"1.0\"/></cfdi:Complemento><cfdi:Addenda>"));
        EditXML otro = new EditXML(CFDI.replace("<cfdi:Addenda><Pedido/></cfdi:Addenda>", ""));
        // removeNodo hands back the detached Addenda, and insertNodoSimple appends it as the last
        // child of the other document's root.
        otro.insertNodoSimple(edit.removeNodo("cfdi:Addenda"));
        assertTrue(otro.getStringOfDoc(false).endsWith("<cfdi:Addenda><Pedido/></cfdi:Addenda></cfdi:Comprobante>"));
        assertTrue(!edit.getStringOfDoc(false).contains("Addenda"));
    }

    @Test
    void elErrorLlevaTextoYAyudaDeLaTablaYElDetalle() {
        // The value is the table text for 1013, then a space, then the detail. The third argument
        // comes back unchanged as the process.
        ERROR e = new ArmaMsjException().armaMsjError(1013, "/x/base.xml", "TareaGenerar ExceptionControlada");
        assertEquals("No existe el archivo. /x/base.xml", e.getValue());
        assertTrue(e.getAyuda().startsWith("Verifique la ruta"));
        assertEquals("TareaGenerar ExceptionControlada", e.getProceso());
        // With an empty detail, no trailing space follows the table text.
        assertEquals("Falta el usuario de timbrado.", new ArmaMsjException().armaMsjError(1032, "", "p").getValue());
        // Code 0 has no table text, so the detail itself becomes the value.
        assertEquals("libre", new ArmaMsjException().armaMsjError(0, "libre", "p").getValue());
    }
}
