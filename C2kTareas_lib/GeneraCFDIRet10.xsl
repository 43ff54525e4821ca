<?xml version="1.0" encoding="UTF-8"?>
<!-- Documento base (las Retenciones 1.0 sin namespace: raiz Retenciones) a retenciones:Retenciones sin sellar. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:retenciones="http://www.sat.gob.mx/esquemas/retencionpago/1" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
  <xsl:output method="xml" encoding="UTF-8" indent="no"/>
  <xsl:include href="GeneraComun.xsl"/>
  <xsl:variable name="ns">http://www.sat.gob.mx/esquemas/retencionpago/1</xsl:variable>
  <xsl:variable name="prefijo">retenciones</xsl:variable>
  <xsl:variable name="nodos"> Emisor Receptor Nacional Extranjero Periodo Totales ImpRetenidos </xsl:variable>

  <xsl:template match="/Retenciones">
    <retenciones:Retenciones xsi:schemaLocation="http://www.sat.gob.mx/esquemas/retencionpago/1 http://www.sat.gob.mx/esquemas/retencionpago/1/retencionpagov1.xsd">
      <xsl:call-template name="atributosRaiz"><xsl:with-param name="sello"> Sello Cert NumCert </xsl:with-param></xsl:call-template>
      <xsl:attribute name="Version">1.0</xsl:attribute>
      <xsl:apply-templates select="*" mode="copia"/>
    </retenciones:Retenciones>
  </xsl:template>
</xsl:stylesheet>
