<?xml version="1.0" encoding="UTF-8"?>
<!-- Representacion HTML de un CFDI 3.3 para previsualizar. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:cfdi="http://www.sat.gob.mx/cfd/3" xmlns:tfd="http://www.sat.gob.mx/TimbreFiscalDigital" exclude-result-prefixes="cfdi tfd">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/cfdi:Comprobante">
    <html>
      <head><title>CFDI <xsl:value-of select="@Serie"/>-<xsl:value-of select="@Folio"/></title></head>
      <body>
        <h2>CFDI 3.3 <xsl:value-of select="@Serie"/>-<xsl:value-of select="@Folio"/> (<xsl:value-of select="@TipoDeComprobante"/>)</h2>
        <p>Fecha: <xsl:value-of select="@Fecha"/> | Lugar de expedicion: <xsl:value-of select="@LugarExpedicion"/>
          | Forma de pago: <xsl:value-of select="@FormaPago"/> | Metodo de pago: <xsl:value-of select="@MetodoPago"/></p>
        <p>Emisor: <xsl:value-of select="cfdi:Emisor/@Nombre"/> (<xsl:value-of select="cfdi:Emisor/@Rfc"/>), regimen <xsl:value-of select="cfdi:Emisor/@RegimenFiscal"/></p>
        <p>Receptor: <xsl:value-of select="cfdi:Receptor/@Nombre"/> (<xsl:value-of select="cfdi:Receptor/@Rfc"/>), uso <xsl:value-of select="cfdi:Receptor/@UsoCFDI"/></p>
        <table border="1">
          <tr><th>Clave</th><th>Cantidad</th><th>Unidad</th><th>Descripcion</th><th>Valor unitario</th><th>Importe</th></tr>
          <xsl:for-each select="cfdi:Conceptos/cfdi:Concepto">
            <tr><td><xsl:value-of select="@ClaveProdServ"/></td><td><xsl:value-of select="@Cantidad"/></td><td><xsl:value-of select="@ClaveUnidad"/></td>
              <td><xsl:value-of select="@Descripcion"/></td><td><xsl:value-of select="@ValorUnitario"/></td><td><xsl:value-of select="@Importe"/></td></tr>
          </xsl:for-each>
        </table>
        <p>Subtotal: <xsl:value-of select="@SubTotal"/> | Impuestos trasladados: <xsl:value-of select="cfdi:Impuestos/@TotalImpuestosTrasladados"/>
          | Impuestos retenidos: <xsl:value-of select="cfdi:Impuestos/@TotalImpuestosRetenidos"/> | Total: <xsl:value-of select="@Total"/> <xsl:value-of select="@Moneda"/></p>
        <p>Certificado: <xsl:value-of select="@NoCertificado"/></p>
        <p>Sello: <xsl:value-of select="@Sello"/></p>
        <xsl:for-each select="cfdi:Complemento/tfd:TimbreFiscalDigital">
          <p>Folio fiscal: <xsl:value-of select="@UUID"/> | Timbrado: <xsl:value-of select="@FechaTimbrado"/> | Certificado SAT: <xsl:value-of select="@NoCertificadoSAT"/></p>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
