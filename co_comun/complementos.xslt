<?xml version="1.0" encoding="UTF-8"?>
<!-- Cadena original de los complementos que llevan los documentos generados: Nomina 1.2
     (sin horas extra, incapacidades ni subcontratacion), Impuestos Locales 1.0 y, como
     complemento concepto, Instituciones Educativas 1.0. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:nomina12="http://www.sat.gob.mx/nomina12" xmlns:implocal="http://www.sat.gob.mx/implocal"
    xmlns:iedu="http://www.sat.gob.mx/iedu">
  <xsl:template match="nomina12:Nomina">
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Version"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoNomina"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@FechaPago"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@FechaInicialPago"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@FechaFinalPago"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumDiasPagados"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalPercepciones"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalDeducciones"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalOtrosPagos"/></xsl:call-template>
    <xsl:for-each select="nomina12:Emisor">
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Curp"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@RegistroPatronal"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@RfcPatronOrigen"/></xsl:call-template>
    </xsl:for-each>
    <xsl:for-each select="nomina12:Receptor">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Curp"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumSeguridadSocial"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@FechaInicioRelLaboral"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Antigüedad"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoContrato"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Sindicalizado"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipoJornada"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoRegimen"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumEmpleado"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Departamento"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Puesto"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@RiesgoPuesto"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@PeriodicidadPago"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Banco"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CuentaBancaria"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@SalarioBaseCotApor"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@SalarioDiarioIntegrado"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ClaveEntFed"/></xsl:call-template>
    </xsl:for-each>
    <xsl:for-each select="nomina12:Percepciones">
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalSueldos"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalSeparacionIndemnizacion"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalJubilacionPensionRetiro"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TotalGravado"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TotalExento"/></xsl:call-template>
      <xsl:for-each select="nomina12:Percepcion">
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoPercepcion"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Clave"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Concepto"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImporteGravado"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImporteExento"/></xsl:call-template>
      </xsl:for-each>
    </xsl:for-each>
    <xsl:for-each select="nomina12:Deducciones">
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalOtrasDeducciones"/></xsl:call-template>
      <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalImpuestosRetenidos"/></xsl:call-template>
      <xsl:for-each select="nomina12:Deduccion">
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoDeduccion"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Clave"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Concepto"/></xsl:call-template>
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Importe"/></xsl:call-template>
      </xsl:for-each>
    </xsl:for-each>
    <xsl:for-each select="nomina12:OtrosPagos/nomina12:OtroPago">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoOtroPago"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Clave"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Concepto"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Importe"/></xsl:call-template>
      <xsl:for-each select="nomina12:SubsidioAlEmpleo">
        <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@SubsidioCausado"/></xsl:call-template>
      </xsl:for-each>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="implocal:ImpuestosLocales">
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@version"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TotaldeRetenciones"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TotaldeTraslados"/></xsl:call-template>
    <xsl:for-each select="implocal:RetencionesLocales">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImpLocRetenido"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TasadeRetencion"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Importe"/></xsl:call-template>
    </xsl:for-each>
    <xsl:for-each select="implocal:TrasladosLocales">
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImpLocTrasladado"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TasadeTraslado"/></xsl:call-template>
      <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Importe"/></xsl:call-template>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="iedu:instEducativas">
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@version"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@nombreAlumno"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@CURP"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@nivelEducativo"/></xsl:call-template>
    <xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@autRVOE"/></xsl:call-template>
    <xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@rfcPago"/></xsl:call-template>
  </xsl:template>
</xsl:stylesheet>
