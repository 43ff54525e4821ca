package com.pribenex.bo;

import com.c2k.utils.exceptions.FilesException;
import com.pribenex.serializacion.Comprobante;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Reads the car-rental company's CFDI 3.3 and turns each into one CSV row: file, version, serie,
 * folio, fecha, issuer RFC and name, receiver RFC and name, subtotal, descuento, total, moneda,
 * forma de pago and account digits.
 */
public class AutoarrendadoraV3 {

    private final Validaciones validaciones = new Validaciones();

    public Comprobante obtenerComprobanteV3(String ruta) throws FilesException {
        return lee(new StreamSource(new File(ruta)), ruta);
    }

    /**
     * Binds the XML; one that doesn't bind, or lacks the Emisor RFC or the Receptor, is a bad XML.
     */
    protected Comprobante lee(Source fuente, String ruta) throws FilesException {
        Comprobante comp;
        try {
            comp = (Comprobante) JAXBContext.newInstance(Comprobante.class).createUnmarshaller().unmarshal(fuente);
        } catch (JAXBException e) {
            throw new FilesException("EL XML " + ruta + " NO ES UN COMPROBANTE VALIDO", e);
        }
        if (comp.getEmisor() == null || comp.getEmisor().getRfc() == null || comp.getReceptor() == null) {
            throw new FilesException("EL XML " + ruta + " NO TIENE EMISOR CON RFC O RECEPTOR");
        }
        return comp;
    }

    public ArrayList<List<String>> ejecutaOperacion(Comprobante comp, String nombreXml) {
        ArrayList<List<String>> filas = new ArrayList<>();
        filas.add(Arrays.asList(nombreXml, comp.getVersion(), comp.getSerie(), comp.getFolio(), comp.getFecha(),
                rfc(comp.getEmisor()), comp.getEmisor().getNombre(), rfc(comp.getReceptor()), comp.getReceptor().getNombre(),
                importe(comp.getSubTotal()), importe(comp.getDescuento()), importe(comp.getTotal()), comp.getMoneda(),
                formaPago(comp), cuentaPago(comp)));
        return filas;
    }

    protected String formaPago(Comprobante comp) {
        return comp.getFormaPago();
    }

    protected String cuentaPago(Comprobante comp) {
        return "";
    }

    /**
     * The upper-cased RFC, or "" when it isn't a valid RFC.
     */
    private String rfc(Comprobante.Contribuyente contribuyente) {
        String rfc = contribuyente.getRfc() == null ? "" : contribuyente.getRfc().toUpperCase();
        return validaciones.RFCValido(rfc) ? rfc : "";
    }

    private String importe(String valor) {
        return valor == null ? "" : String.format(Locale.ROOT, "%.2f", validaciones.validarDoble(valor));
    }
}
