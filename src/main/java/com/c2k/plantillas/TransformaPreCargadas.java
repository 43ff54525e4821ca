package com.c2k.plantillas;

import com.c2k.diccionario.trans.DiccionarioTrans;
import com.c2k.exceptiones.ExceptionPocoEsperada;

import java.io.File;

/**
 * Plantillas de un tipo de documento compiladas al crearse: la de generacion (o de
 * presentacion), la de cadena original y la de cadena original del timbre; las rutas vacias se
 * omiten. Con nomina tambien la del complemento Nomina 1.2.
 */
public class TransformaPreCargadas {

    private static final String PLANTILLA_NOMINA = "C2kTareas_lib" + File.separator + "Complementos" + File.separator + "Nomina12.xsl";

    private final String generaXsl;
    private final String coCarpeta;
    private final String coNombre;
    private final String tfdCarpeta;
    private final String tfdNombre;
    private DiccionarioTrans.Complementos.Complemento dicComNomina = null;
    private final PlantillasTransformaciones trans = new PlantillasTransformaciones();

    public TransformaPreCargadas(String generaXsl, String coCarpeta, String coNombre, String tfdCarpeta, String tfdNombre, boolean nomina) throws ExceptionPocoEsperada {
        this.generaXsl = generaXsl;
        this.coCarpeta = coCarpeta;
        this.coNombre = coNombre;
        this.tfdCarpeta = tfdCarpeta;
        this.tfdNombre = tfdNombre;
        PlantillasTransformaciones.compila(generaXsl, false);
        // Las de cadena original pueden faltar aun (se descargan); se compilan al usarse.
        for (String xslt : new String[]{coCarpeta + File.separator + coNombre, tfdCarpeta + File.separator + tfdNombre}) {
            if (new File(xslt).isFile()) {
                PlantillasTransformaciones.compila(xslt, false);
            }
        }
        if (nomina) {
            PlantillasTransformaciones.compila(PLANTILLA_NOMINA, false);
            dicComNomina = new DiccionarioTrans.Complementos.Complemento("Nomina", "1.2");
            dicComNomina.setPlantilla(PLANTILLA_NOMINA);
            dicComNomina.setNamespace("xmlns:nomina12=\"http://www.sat.gob.mx/nomina12\"");
            dicComNomina.setSchemaLocation("http://www.sat.gob.mx/nomina12 http://www.sat.gob.mx/sitio_internet/cfd/nomina/nomina12.xsd");
        }
    }

    /**
     * Aplica la plantilla de generacion (o de presentacion) al documento.
     */
    public String transformaCfdi32(String xml) throws ExceptionPocoEsperada {
        return trans.transformaXml(xml, generaXsl);
    }

    public String transCadOrig(String preCFDI) throws ExceptionPocoEsperada {
        return trans.transCadOrig(preCFDI, coCarpeta, coNombre);
    }

    /**
     * Cadena original del TimbreFiscalDigital.
     */
    public String transformaCOtfd(String tfd) throws ExceptionPocoEsperada {
        return trans.transCadOrig(tfd, tfdCarpeta, tfdNombre);
    }

    /**
     * Complemento nomina12:Nomina calculado desde el CFDI base.
     */
    public String transformaComNomina(String cfdiBase) throws ExceptionPocoEsperada {
        return trans.transformaXml(cfdiBase, PLANTILLA_NOMINA);
    }

    public DiccionarioTrans.Complementos.Complemento getDicComNomina() {
        return dicComNomina;
    }
}
