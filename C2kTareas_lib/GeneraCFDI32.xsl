<?xml version="1.0" encoding="UTF-8"?>
<!-- Documento base (el CFDI 3.2 sin namespace: raiz Comprobante) a cfdi:Comprobante 3.2 sin sellar. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:cfdi="http://www.sat.gob.mx/cfd/3" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
  <xsl:output method="xml" encoding="UTF-8" indent="no"/>
  <xsl:include href="GeneraComun.xsl"/>
  <xsl:variable name="ns">http://www.sat.gob.mx/cfd/3</xsl:variable>
  <xsl:variable name="prefijo">cfdi</xsl:variable>
  <xsl:variable name="nodos"> Emisor DomicilioFiscal ExpedidoEn RegimenFiscal Receptor Domicilio Conceptos Concepto InformacionAduanera CuentaPredial Parte Impuestos Retenciones Retencion Traslados Traslado </xsl:variable>

  <xsl:template match="/Comprobante">
    <cfdi:Comprobante xsi:schemaLocation="http://www.sat.gob.mx/cfd/3 http://www.sat.gob.mx/sitio_internet/cfd/3/cfdv32.xsd">
      <xsl:call-template name="atributosRaiz"><xsl:with-param name="sello"> sello certificado noCertificado </xsl:with-param></xsl:call-template>
      <xsl:attribute name="version">3.2</xsl:attribute>
      <xsl:apply-templates select="*" mode="copia"/>
    </cfdi:Comprobante>
  </xsl:template>
</xsl:stylesheet>
