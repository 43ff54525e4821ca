<?xml version="1.0" encoding="UTF-8"?>
<!-- Complemento Impuestos Locales 1.0 desde el nodo ImpuestosLocales del CFDI base. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:implocal="http://www.sat.gob.mx/implocal">
    <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>
    <xsl:template match="/">
        <xsl:for-each select="(//ImpuestosLocales)[1]">
            <implocal:ImpuestosLocales version="1.0" TotaldeRetenciones="{@TotaldeRetenciones}" TotaldeTraslados="{@TotaldeTraslados}">
                <xsl:for-each select="RetencionesLocales">
                    <implocal:RetencionesLocales ImpLocRetenido="{@ImpLocRetenido}" TasadeRetencion="{@TasadeRetencion}" Importe="{@Importe}"/>
                </xsl:for-each>
                <xsl:for-each select="TrasladosLocales">
                    <implocal:TrasladosLocales ImpLocTrasladado="{@ImpLocTrasladado}" TasadeTraslado="{@TasadeTraslado}" Importe="{@Importe}"/>
                </xsl:for-each>
            </implocal:ImpuestosLocales>
        </xsl:for-each>
    </xsl:template>
</xsl:stylesheet>
