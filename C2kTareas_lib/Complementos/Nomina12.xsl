<?xml version="1.0" encoding="UTF-8"?>
<!-- Complemento Nomina 1.2 desde el documento base: su nodo Nomina (sin namespace, con los nodos y
     atributos del complemento) pasa a nomina12:Nomina. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:nomina12="http://www.sat.gob.mx/nomina12">
  <xsl:output method="xml" encoding="UTF-8" indent="no" omit-xml-declaration="yes"/>

  <xsl:template match="/">
    <xsl:apply-templates select="(//Nomina)[1]"/>
  </xsl:template>

  <xsl:template match="*">
    <xsl:element name="nomina12:{local-name()}" namespace="http://www.sat.gob.mx/nomina12">
      <xsl:copy-of select="@*"/>
      <xsl:apply-templates select="*"/>
    </xsl:element>
  </xsl:template>
</xsl:stylesheet>
