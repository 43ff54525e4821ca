<?xml version="1.0" encoding="UTF-8"?>
<!-- Documento base (el CFDI 3.3 sin namespace: raiz Comprobante) a cfdi:Comprobante 3.3 sin sellar. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:cfdi="http://www.sat.gob.mx/cfd/3" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
  <xsl:output method="xml" encoding="UTF-8" indent="no"/>
  <xsl:include href="GeneraComun.xsl"/>
  <xsl:variable name="ns">http://www.sat.gob.mx/cfd/3</xsl:variable>
  <xsl:variable name="prefijo">cfdi</xsl:variable>
  <xsl:variable name="nodos"> CfdiRelacionados CfdiRelacionado Emisor Receptor Conceptos Concepto Impuestos Traslados Traslado Retenciones Retencion InformacionAduanera CuentaPredial Parte </xsl:variable>

  <xsl:template match="/Comprobante">
    <cfdi:Comprobante xsi:schemaLocation="http://www.sat.gob.mx/cfd/3 http://www.sat.gob.mx/sitio_internet/cfd/3/cfdv33.xsd">
      <xsl:call-template name="atributosRaiz"><xsl:with-param name="sello"> Sello Certificado NoCertificado </xsl:with-param></xsl:call-template>
      <xsl:attribute name="Version">3.3</xsl:attribute>
      <xsl:apply-templates select="*" mode="copia"/>
    </cfdi:Comprobante>
  </xsl:template>
</xsl:stylesheet>
