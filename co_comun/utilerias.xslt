<?xml version="1.0" encoding="UTF-8"?>
<!-- Reglas comunes de la cadena original: "|" antes de cada dato y espacios normalizados; un dato
     opcional ausente no se escribe. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template name="Requerido">
    <xsl:param name="valor"/>|<xsl:value-of select="normalize-space($valor)"/>
  </xsl:template>

  <xsl:template name="Opcional">
    <xsl:param name="valor"/>
    <xsl:if test="$valor">|<xsl:value-of select="normalize-space($valor)"/></xsl:if>
  </xsl:template>
</xsl:stylesheet>
