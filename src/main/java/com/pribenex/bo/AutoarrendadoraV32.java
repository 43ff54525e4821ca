/*
 * Rewrites the older XML on the fly so that the binding inherited from AutoarrendadoraV3 can read
 * it. obtenerComprobanteV2 wraps a namespace-aware SAX reader in a filter that moves every cfd/2
 * element into the cfd/3 namespace and capitalizes its unqualified attribute names. It then hands
 * that stream to the inherited lee, which binds it and rejects a result without an Emisor RFC or a
 * Receptor. When ejecutaOperacion later builds the row, it calls the two overrides here, which
 * read the payment fields from metodoDePago.
 */
package com.pribenex.bo;

import com.c2k.utils.exceptions.FilesException;
import com.pribenex.serializacion.Comprobante;
import com.pribenex.util.Utilerias;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import java.io.File;

/**
 * Reads the older comprobante (version="2.0", namespace http://www.sat.gob.mx/cfd/2, lower-case
 * attributes) into the same Comprobante as CFDI 3.3, and takes the forma de pago codes and account
 * digits from its free-text metodoDePago.
 */
public class AutoarrendadoraV32 extends AutoarrendadoraV3 {

    private static final String CFD2 = "http://www.sat.gob.mx/cfd/2";
    private static final String CFD3 = "http://www.sat.gob.mx/cfd/3";
    private final Utilerias utilerias = new Utilerias();

    public Comprobante obtenerComprobanteV2(String ruta) throws FilesException {
        try {
            SAXParserFactory fabrica = SAXParserFactory.newInstance();
            fabrica.setNamespaceAware(true);
            XMLFilterImpl filtro = new XMLFilterImpl(fabrica.newSAXParser().getXMLReader()) {
                @Override
                public void startElement(String uri, String local, String qName, Attributes atts) throws SAXException {
                    // Elements in any other namespace, such as complements, pass through
                    // untouched.
                    if (!CFD2.equals(uri)) {
                        super.startElement(uri, local, qName, atts);
                        return;
                    }
                    // rfc -> Rfc, subTotal -> SubTotal, metodoDePago -> MetodoDePago, ...
                    AttributesImpl renombrados = new AttributesImpl();
                    for (int i = 0; i < atts.getLength(); i++) {
                        if (atts.getURI(i).isEmpty()) {
                            // Only unqualified attributes are renamed, for example "subTotal" to
                            // "SubTotal", to match Comprobante's @XmlAttribute names; namespaced
                            // ones like xsi:schemaLocation keep their names in the else branch.
                            String nombre = mayuscula(atts.getLocalName(i)).intern();
                            renombrados.addAttribute("", nombre, nombre, atts.getType(i), atts.getValue(i));
                        } else {
                            renombrados.addAttribute(atts.getURI(i), atts.getLocalName(i), atts.getQName(i), atts.getType(i), atts.getValue(i));
                        }
                    }
                    // Only the namespace changes; the local and qualified names stay, since
                    // element names such as Emisor already match.
                    super.startElement(CFD3, local, qName, renombrados);
                }

                @Override
                public void endElement(String uri, String local, String qName) throws SAXException {
                    // End events need the same namespace as their start events, or the binder
                    // would see unbalanced elements.
                    super.endElement(CFD2.equals(uri) ? CFD3 : uri, local, qName);
                }
            };
            // The file is parsed only inside lee's unmarshal, so a malformed file fails there; the
            // catch below covers building the parser.
            return lee(new SAXSource(filtro, new InputSource(new File(ruta).toURI().toString())), ruta);
        } catch (ParserConfigurationException | SAXException e) {
            throw new FilesException("NO SE PUDO LEER EL XML " + ruta, e);
        }
    }

    private static String mayuscula(String nombre) {
        // An empty name is returned as is, which avoids charAt(0) failing on it.
        return nombre.isEmpty() ? nombre : Character.toUpperCase(nombre.charAt(0)) + nombre.substring(1);
    }

    @Override
    protected String formaPago(Comprobante comp) {
        // Replaces the base version, which returns the FormaPago attribute, with codes derived
        // from the free text.
        return utilerias.calcularFormaPago(comp.getMetodoDePago());
    }

    @Override
    protected String cuentaPago(Comprobante comp) {
        // Replaces the base version, which always returns "".
        return utilerias.calcularCuentaPago(comp.getMetodoDePago());
    }
}
