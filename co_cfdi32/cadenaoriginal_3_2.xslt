<?xml version="1.0" encoding="UTF-8"?>
<!-- Cadena original del CFDI 3.2 (reglas del Anexo 20: cada dato precedido de "|", espacios
     normalizados, opcionales ausentes omitidos, inicio y fin con "||"), con los complementos de
     co_comun/complementos.xslt. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:cfdi="http://www.sat.gob.mx/cfd/3">
  <xsl:output method="text" encoding="UTF-8" indent="no"/>
  <xsl:include href="../co_comun/utilerias.xslt"/>
  <xsl:include href="../co_comun/complementos.xslt"/>

  <xsl:template match="/">|<xsl:apply-templates select="//cfdi:Comprobante"/>||</xsl:template>

  <xsl:template match="cfdi:Comprobante">
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@version"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@fecha"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@tipoDeComprobante"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@formaDePago"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@condicionesDePago"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@subTotal"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@descuento"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipoCambio"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Moneda"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@total"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@metodoDePago"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@LugarExpedicion"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumCtaPago"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@FolioFiscalOrig"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@SerieFolioFiscalOrig"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@FechaFolioFiscalOrig"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@MontoFolioFiscalOrig"/></xsl:call-template>
    <xsl:for-each select="cfdi:Emisor">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@rfc"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@nombre"/></xsl:call-template>
      <xsl:for-each select="cfdi:DomicilioFiscal">
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@calle"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@noExterior"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@noInterior"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@colonia"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@localidad"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@referencia"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@municipio"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@estado"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@pais"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@codigoPostal"/></xsl:call-template>
      </xsl:for-each>
      <xsl:for-each select="cfdi:ExpedidoEn">
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@calle"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@noExterior"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@noInterior"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@colonia"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@localidad"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@referencia"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@municipio"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@estado"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@pais"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@codigoPostal"/></xsl:call-template>
      </xsl:for-each>
      <xsl:for-each select="cfdi:RegimenFiscal">
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Regimen"/></xsl:call-template>
      </xsl:for-each>
    </xsl:for-each>
    <xsl:for-each select="cfdi:Receptor">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@rfc"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@nombre"/></xsl:call-template>
      <xsl:for-each select="cfdi:Domicilio">
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@calle"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@noExterior"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@noInterior"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@colonia"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@localidad"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@referencia"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@municipio"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@estado"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@pais"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@codigoPostal"/></xsl:call-template>
      </xsl:for-each>
    </xsl:for-each>
    <xsl:apply-templates select="cfdi:Conceptos/cfdi:Concepto"/>
    <xsl:for-each select="cfdi:Impuestos">
      <xsl:for-each select="cfdi:Retenciones/cfdi:Retencion">
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@impuesto"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@importe"/></xsl:call-template>
      </xsl:for-each>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@totalImpuestosRetenidos"/></xsl:call-template>
      <xsl:for-each select="cfdi:Traslados/cfdi:Traslado">
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@impuesto"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@tasa"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@importe"/></xsl:call-template>
      </xsl:for-each>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@totalImpuestosTrasladados"/></xsl:call-template>
    </xsl:for-each>
    <xsl:apply-templates select="cfdi:Complemento/*"/>
  </xsl:template>

  <xsl:template match="cfdi:Concepto">
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@cantidad"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@unidad"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@noIdentificacion"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@descripcion"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@valorUnitario"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@importe"/></xsl:call-template>
    <xsl:for-each select="cfdi:InformacionAduanera">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@numero"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@fecha"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@aduana"/></xsl:call-template>
    </xsl:for-each>
    <xsl:for-each select="cfdi:CuentaPredial">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@numero"/></xsl:call-template>
    </xsl:for-each>
    <xsl:apply-templates select="cfdi:ComplementoConcepto/*"/>
    <xsl:for-each select="cfdi:Parte">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@cantidad"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@unidad"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@noIdentificacion"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@descripcion"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@valorUnitario"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@importe"/></xsl:call-template>
      <xsl:for-each select="cfdi:InformacionAduanera">
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@numero"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@fecha"/></xsl:call-template>
        <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@aduana"/></xsl:call-template>
      </xsl:for-each>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
