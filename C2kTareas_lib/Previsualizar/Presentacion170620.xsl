<?xml version="1.0" encoding="UTF-8"?>
<!-- Representacion HTML de un CFDI 3.2 para previsualizar. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:cfdi="http://www.sat.gob.mx/cfd/3" xmlns:tfd="http://www.sat.gob.mx/TimbreFiscalDigital" exclude-result-prefixes="cfdi tfd">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/cfdi:Comprobante">
    <html>
      <head><title>CFDI <xsl:value-of select="@serie"/>-<xsl:value-of select="@folio"/></title></head>
      <body>
        <h2>CFDI 3.2 <xsl:value-of select="@serie"/>-<xsl:value-of select="@folio"/> (<xsl:value-of select="@tipoDeComprobante"/>)</h2>
        <p>Fecha: <xsl:value-of select="@fecha"/> | Lugar de expedicion: <xsl:value-of select="@LugarExpedicion"/>
          | Forma de pago: <xsl:value-of select="@formaDePago"/> | Metodo de pago: <xsl:value-of select="@metodoDePago"/></p>
        <p>Emisor: <xsl:value-of select="cfdi:Emisor/@nombre"/> (<xsl:value-of select="cfdi:Emisor/@rfc"/>), regimen <xsl:value-of select="cfdi:Emisor/cfdi:RegimenFiscal/@Regimen"/></p>
        <p>Receptor: <xsl:value-of select="cfdi:Receptor/@nombre"/> (<xsl:value-of select="cfdi:Receptor/@rfc"/>)</p>
        <table border="1">
          <tr><th>Cantidad</th><th>Unidad</th><th>Descripcion</th><th>Valor unitario</th><th>Importe</th></tr>
          <xsl:for-each select="cfdi:Conceptos/cfdi:Concepto">
            <tr><td><xsl:value-of select="@cantidad"/></td><td><xsl:value-of select="@unidad"/></td><td><xsl:value-of select="@descripcion"/></td>
              <td><xsl:value-of select="@valorUnitario"/></td><td><xsl:value-of select="@importe"/></td></tr>
          </xsl:for-each>
        </table>
        <p>Subtotal: <xsl:value-of select="@subTotal"/> | Impuestos trasladados: <xsl:value-of select="cfdi:Impuestos/@totalImpuestosTrasladados"/>
          | Impuestos retenidos: <xsl:value-of select="cfdi:Impuestos/@totalImpuestosRetenidos"/> | Total: <xsl:value-of select="@total"/> <xsl:value-of select="@Moneda"/></p>
        <p>Certificado: <xsl:value-of select="@noCertificado"/></p>
        <p>Sello: <xsl:value-of select="@sello"/></p>
        <xsl:for-each select="cfdi:Complemento/tfd:TimbreFiscalDigital">
          <p>Folio fiscal: <xsl:value-of select="@UUID"/> | Timbrado: <xsl:value-of select="@FechaTimbrado"/> | Certificado SAT: <xsl:value-of select="@noCertificadoSAT"/></p>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
