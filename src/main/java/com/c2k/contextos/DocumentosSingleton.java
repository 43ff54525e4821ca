/*
 * Holds one shared registry of document definitions and preloaded XSLT transformers for CFDI 3.2,
 * CFDI 3.3 and retentions. getUnicaInstancia builds it on the first call, registering three
 * DocDatosCO entries and the 3.2 and 3.3 TransformaPreCargadas objects, and then returns that same
 * object. The calcula methods delegate to the transformer for their version, and obtenerSellador
 * caches one SellarSencillo per integer key.
 */
package com.c2k.contextos;

import com.c2k.data.DocDatosCO;
import com.c2k.diccionario.trans.DiccionarioTrans;
import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.c2k.firmar.SellarSencillo;
import com.c2k.plantillas.PlantillasTransformaciones;
import com.c2k.plantillas.TransformaPreCargadas;
import com.c2k.utils.log.Bitacora;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clase utilitaria que tiene como responsabilidades cargar la información de las transfomaciones.<br/> 
 * Singleton Almacena por cada consulta si existe un sellador (SellarSencillo), ya que por cada consulta debera de representar un cliente distinto de existir esta el
 * Map evitara tener una tabla de ese tipo por tipo de transformaciones
 */
public class DocumentosSingleton {
	/**
	 * Set only by getUnicaInstancia and never reset, so if the constructor throws, it stays null
	 * and the next call tries again.
	 */
	private static DocumentosSingleton unicaInstancia = null;
	private List<DocDatosCO> listaData;
	private TransformaPreCargadas transPreCargadasV32 = null;
	private TransformaPreCargadas transPreCargadasV33 = null;
	private Map<Integer,SellarSencillo> mapa=new HashMap<>();
	private TransformaPreCargadas transPreVisualizaV32 = null;
	private TransformaPreCargadas transPreVisualizaV33 = null;
	
	
	    
		private DocumentosSingleton() throws ExceptionPocoEsperada {
		super();
		listaData=new ArrayList<DocDatosCO>();
			
	
		
			
		
		DocDatosCO cfdi32= new DocDatosCO( "cfdi32", "SHA1", "Comprobante", "sello", 
				"certificado", "noCertificado","cadenaoriginal_3_2.xslt",
				"http://www.sat.gob.mx/sitio_internet/cfd/3/cadenaoriginal_3_2/cadenaoriginal_3_2.xslt",
				"co_cfdi32","C2kTareas_lib"+File.separator+"GeneraCFDI32.xsl","Emisor.rfc","Receptor.rfc",
				"Comprobante.total");	
		
		listaData.add(cfdi32);
		
		DocDatosCO retencionesV10= new DocDatosCO("RetencionesV10","SHA1","Retenciones" ,"Sello",
				"Cert" ,"NumCert" ,"retenciones.xslt",
				"http://www.sat.gob.mx/esquemas/retencionpago/1/retenciones.xslt" ,"co_retenciones",
				"C2kTareas_lib"+File.separator+"GeneraCFDIRet10.xsl" ,"Emisor.RFCEmisor" ,
				"Nacional.RFCRecep|Extranjero.NomDenRazSocR",
				"Totales.montoTotOperacion");
		    listaData.add(retencionesV10);
		DocDatosCO Cfdi33 = new DocDatosCO ("cfdi33","SHA2","Comprobante","Sello",
				"Certificado","NoCertificado","cadenaoriginal_3_3.xslt",
				"http://www.sat.gob.mx/sitio_internet/cfd/3/cadenaoriginal_3_3/cadenaoriginal_3_3.xslt"
				,"co_cfdi33","C2kTareas_lib"+File.separator+"GeneraCFDI33.xsl","Emisor.Rfc","Receptor.Rfc",
				"Comprobante.Total");
		
	    
	    listaData.add(Cfdi33);
	    
	    PlantillasTransformaciones trans=new PlantillasTransformaciones();
	    // Only the 3.3 definition is passed to existeEsquemaCadOrg here, before its transformer is
	    // built.
	    trans.existeEsquemaCadOrg(Cfdi33.getcO_carpeta(), Cfdi33.getcO_nombre(), Cfdi33.getcO_url());
	    
		// Both preloaded transformers take their main stylesheet and original-string folder and
		// name from the matching DocDatosCO, plus a TFD folder and stylesheet, and differ in the
		// final flag.
		transPreCargadasV32= new TransformaPreCargadas(cfdi32.getTransformacion(),cfdi32.getcO_carpeta(),cfdi32.getcO_nombre(),
							"co_tfd10","cadenaoriginal_TFD_1_0.xslt",true);						
		transPreCargadasV33= new TransformaPreCargadas(Cfdi33.getTransformacion(),Cfdi33.getcO_carpeta(),Cfdi33.getcO_nombre(),
							"co_tfd11","cadenaoriginal_TFD_1_1.xslt",false);
		
		
		
	}

	/**
	 * Synchronized so concurrent first calls create only one instance; an ExceptionPocoEsperada
	 * from the constructor propagates to the caller.
	 */
	public static synchronized DocumentosSingleton getUnicaInstancia() throws ExceptionPocoEsperada {
		if (unicaInstancia == null) {
			
			unicaInstancia = new DocumentosSingleton();
			
		}
		return unicaInstancia;
	}
	/**
	 * If the key is cached, returns clonarDatos of the stored sealer and ignores valor. Otherwise
	 * it stores a non-null valor and returns null, so the first caller for a key keeps its own
	 * object and only later callers get copies. A null valor on a missing key caches nothing.
	 */
	public synchronized SellarSencillo obtenerSellador(Integer index,SellarSencillo valor) {
		if (mapa.containsKey(index))
			return mapa.get(index).clonarDatos();
			else {
			if (valor!=null) {
			mapa.put(index, valor);
				
			}
			
			return null;
		}
		
	}
	

	
	
	/**
	 * Looks up the definition with indexOf on a probe built from the type alone, so matching
	 * depends on DocDatosCO equality. When nothing matches, indexOf gives -1 and get throws
	 * IndexOutOfBoundsException. Each lookup also logs the requested type.
	 */
	public DocDatosCO getDocumento(String tipo) { 
		Bitacora.getUnicaInstancia().escribeLog("TIPO DE DOCUMENTO ->"+tipo+"<-");
		return listaData.get(listaData.indexOf(new DocDatosCO(tipo)));
		
}
	
public String calculaCfdi32 (String xml) throws ExceptionPocoEsperada {
	return transPreCargadasV32.transformaCfdi32(xml);
	}
	public String calculaCO_32 (String preCFDI) throws ExceptionPocoEsperada {
	return transPreCargadasV32.transCadOrig(preCFDI);
	
	}
	
	public String calculaComNom (String preCFDI) throws ExceptionPocoEsperada {
		
		return transPreCargadasV32.transformaComNomina(preCFDI);
		
	}
	
	public DiccionarioTrans.Complementos.Complemento getDicComNomina() {
		return transPreCargadasV32.getDicComNomina();
		}
	public String calculaCO_tfd_10 (String xml) throws ExceptionPocoEsperada {
	return transPreCargadasV32.transformaCOtfd(xml);
	
	}
	/**
	 * The 3.3 methods call the same TransformaPreCargadas methods as the 3.2 ones, but on the
	 * instance built from the cfdi33 definition.
	 */
	public String calculaCfdi33 (String xml) throws ExceptionPocoEsperada {
	return transPreCargadasV33.transformaCfdi32(xml); 
	}
	public String calculaCO_33 (String preCFDI) throws ExceptionPocoEsperada {
	return transPreCargadasV33.transCadOrig(preCFDI);
	
	}
	public String calculaCO_tfd_11 (String xml) throws ExceptionPocoEsperada {
	return transPreCargadasV33.transformaCOtfd(xml);
	
	}
	/**
	 * The lazy creation passes only the preview stylesheet path, with empty folder and name
	 * arguments and a false flag.
	 */
	public String previsualizaCfdi32(String xml) throws ExceptionPocoEsperada {
		if (transPreVisualizaV32==null)
			transPreVisualizaV32=new TransformaPreCargadas("C2kTareas_lib"+File.separator+"Previsualizar"+File.separator+
					"Presentacion170620.xsl","","","","",false); 	
		return transPreVisualizaV32.transformaCfdi32(xml);
	}
	
	public String previsualizaCfdi33(String xml) throws ExceptionPocoEsperada {
		if (transPreVisualizaV33==null)
			transPreVisualizaV33=new TransformaPreCargadas("C2kTareas_lib"+File.separator+"Previsualizar"+File.separator+
					"PresentacionCFDI33.xsl","","","","",false); 	
		return transPreVisualizaV33.transformaCfdi32(xml);
	}
	
	
	
	
}
