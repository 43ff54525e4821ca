<?xml version="1.0" encoding="UTF-8"?>
<!-- Cadena original de Retenciones e informacion de pagos 1.0 (reglas del Anexo 20). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:retenciones="http://www.sat.gob.mx/esquemas/retencionpago/1">
  <xsl:output method="text" encoding="UTF-8" indent="no"/>
  <xsl:include href="../co_comun/utilerias.xslt"/>

  <xsl:template match="/">|<xsl:apply-templates select="//retenciones:Retenciones"/>||</xsl:template>

  <xsl:template match="retenciones:Retenciones">
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Version"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@FolioInt"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumCert"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@FechaExp"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@CveRetenc"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@DescRetenc"/></xsl:call-template>
    <xsl:for-each select="retenciones:Emisor">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@RFCEmisor"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NomDenRazSocE"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CURPE"/></xsl:call-template>
    </xsl:for-each>
    <xsl:for-each select="retenciones:Receptor">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Nacionalidad"/></xsl:call-template>
      <xsl:for-each select="retenciones:Nacional">
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@RFCRecep"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NomDenRazSocR"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CURPR"/></xsl:call-template>
      </xsl:for-each>
      <xsl:for-each select="retenciones:Extranjero">
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumRegIdTrib"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NomDenRazSocR"/></xsl:call-template>
      </xsl:for-each>
    </xsl:for-each>
    <xsl:for-each select="retenciones:Periodo">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@MesIni"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@MesFin"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Ejerc"/></xsl:call-template>
    </xsl:for-each>
    <xsl:for-each select="retenciones:Totales">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@montoTotOperacion"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@montoTotGrav"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@montoTotExent"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@montoTotRet"/></xsl:call-template>
      <xsl:for-each select="retenciones:ImpRetenidos">
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@BaseRet"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Impuesto"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@montoRet"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoPagoRet"/></xsl:call-template>
      </xsl:for-each>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
