<?xml version="1.0" encoding="UTF-8"?>
<!-- Cadena original del CFDI 3.3 (reglas del Anexo 20: cada dato precedido de "|", espacios
     normalizados, opcionales ausentes omitidos, inicio y fin con "||"), con los complementos
     nomina12 e implocal y el complemento concepto iedu. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:cfdi="http://www.sat.gob.mx/cfd/3" xmlns:nomina12="http://www.sat.gob.mx/nomina12"
    xmlns:implocal="http://www.sat.gob.mx/implocal" xmlns:iedu="http://www.sat.gob.mx/iedu">
  <xsl:output method="text" encoding="UTF-8" indent="no"/>
  <xsl:include href="../co_comun/utilerias.xslt"/>
  <xsl:include href="../co_comun/complementos.xslt"/>

  <xsl:template match="/">|<xsl:apply-templates select="/cfdi:Comprobante"/>||</xsl:template>

  <xsl:template match="cfdi:Comprobante">
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Version"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Serie"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Folio"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Fecha"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@FormaPago"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NoCertificado"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CondicionesDePago"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@SubTotal"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Descuento"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Moneda"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipoCambio"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Total"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoDeComprobante"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@MetodoPago"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@LugarExpedicion"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Confirmacion"/></xsl:call-template>
    <xsl:for-each select="cfdi:CfdiRelacionados">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoRelacion"/></xsl:call-template>
      <xsl:for-each select="cfdi:CfdiRelacionado">
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@UUID"/></xsl:call-template>
      </xsl:for-each>
    </xsl:for-each>
    <xsl:for-each select="cfdi:Emisor">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Rfc"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Nombre"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@RegimenFiscal"/></xsl:call-template>
    </xsl:for-each>
    <xsl:for-each select="cfdi:Receptor">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Rfc"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Nombre"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@ResidenciaFiscal"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumRegIdTrib"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@UsoCFDI"/></xsl:call-template>
    </xsl:for-each>
    <xsl:apply-templates select="cfdi:Conceptos/cfdi:Concepto"/>
    <xsl:for-each select="cfdi:Impuestos">
      <xsl:for-each select="cfdi:Retenciones/cfdi:Retencion">
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Impuesto"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Importe"/></xsl:call-template>
      </xsl:for-each>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalImpuestosRetenidos"/></xsl:call-template>
      <xsl:for-each select="cfdi:Traslados/cfdi:Traslado">
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Impuesto"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoFactor"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TasaOCuota"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Importe"/></xsl:call-template>
      </xsl:for-each>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalImpuestosTrasladados"/></xsl:call-template>
    </xsl:for-each>
    <xsl:apply-templates select="cfdi:Complemento/*"/>
  </xsl:template>

  <xsl:template match="cfdi:Concepto">
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ClaveProdServ"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NoIdentificacion"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Cantidad"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ClaveUnidad"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Unidad"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Descripcion"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ValorUnitario"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Importe"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Descuento"/></xsl:call-template>
    <xsl:for-each select="cfdi:Impuestos/cfdi:Traslados/cfdi:Traslado">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Base"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Impuesto"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoFactor"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TasaOCuota"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Importe"/></xsl:call-template>
    </xsl:for-each>
    <xsl:for-each select="cfdi:Impuestos/cfdi:Retenciones/cfdi:Retencion">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Base"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Impuesto"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoFactor"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TasaOCuota"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Importe"/></xsl:call-template>
    </xsl:for-each>
    <xsl:for-each select="cfdi:InformacionAduanera">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumeroPedimento"/></xsl:call-template>
    </xsl:for-each>
    <xsl:for-each select="cfdi:CuentaPredial">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Numero"/></xsl:call-template>
    </xsl:for-each>
    <xsl:apply-templates select="cfdi:ComplementoConcepto/*"/>
    <xsl:for-each select="cfdi:Parte">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ClaveProdServ"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NoIdentificacion"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Cantidad"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Unidad"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Descripcion"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@ValorUnitario"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Importe"/></xsl:call-template>
      <xsl:for-each select="cfdi:InformacionAduanera">
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumeroPedimento"/></xsl:call-template>
      </xsl:for-each>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
