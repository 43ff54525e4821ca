<?xml version="1.0" encoding="UTF-8"?>
<!-- Parte comun de GeneraCFDI32/33 y GeneraCFDIRet10: copia los nodos del documento base al
     namespace $ns con el prefijo $prefijo, con sus atributos tal cual. Solo se copian los nodos
     nombrados en $nodos; los demas (Transformaciones, datos de complementos y de addendas, que
     leen las plantillas del diccionario) se omiten junto con su contenido. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="*" mode="copia">
    <xsl:if test="contains($nodos, concat(' ', local-name(), ' '))">
      <xsl:element name="{$prefijo}:{local-name()}" namespace="{$ns}">
        <xsl:copy-of select="@*"/>
        <xsl:apply-templates select="*" mode="copia"/>
      </xsl:element>
    </xsl:if>
  </xsl:template>

  <!-- Atributos del nodo raiz, sin los del sello, que se calculan al sellar. -->
  <xsl:template name="atributosRaiz">
    <xsl:param name="sello"/>
    <xsl:copy-of select="@*[not(contains($sello, concat(' ', name(), ' ')))]"/>
  </xsl:template>
</xsl:stylesheet>
