<?xml version="1.0" encoding="UTF-8"?>
<!-- Addenda Pedido 1.0 (sin namespace) desde el nodo Pedido del CFDI base. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8"/>
    <xsl:template match="/">
        <xsl:for-each select="(//Pedido)[1]">
            <Pedido>
                <Numero><xsl:value-of select="@numero"/></Numero>
                <Proveedor><xsl:value-of select="@proveedor"/></Proveedor>
            </Pedido>
        </xsl:for-each>
    </xsl:template>
</xsl:stylesheet>
