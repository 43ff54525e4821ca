<?xml version="1.0" encoding="UTF-8"?>
<!-- Complemento concepto Instituciones Educativas 1.0: un nodo por cada InstEducativas del CFDI base, en el orden de las partidas. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:iedu="http://www.sat.gob.mx/iedu">
    <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>
    <xsl:template match="/">
        <xsl:for-each select="//InstEducativas">
            <iedu:instEducativas version="1.0" nombreAlumno="{@nombreAlumno}" CURP="{@CURP}" nivelEducativo="{@nivelEducativo}" autRVOE="{@autRVOE}">
                <xsl:if test="@rfcPago != ''">
                    <xsl:attribute name="rfcPago"><xsl:value-of select="@rfcPago"/></xsl:attribute>
                </xsl:if>
            </iedu:instEducativas>
        </xsl:for-each>
    </xsl:template>
</xsl:stylesheet>
