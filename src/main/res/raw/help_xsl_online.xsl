<?xml version="1.0" encoding="utf-8"?>
<!-- The help pages: every section of the master as a div (id and class kept, so the generated
     css hides the sections of disabled features), then the legal note. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/help">
    <html dir="{document('dir.xml')/dir}">
      <head><style><xsl:value-of select="document('online_css.xml')/css"/></style></head>
      <body>
        <xsl:apply-templates select="section"/>
        <div class="legal"><xsl:apply-templates select="document('help_legal.xml')/legal/node()"/></div>
      </body>
    </html>
  </xsl:template>
  <xsl:template match="section">
    <div id="{@id}" class="{@class}"><xsl:apply-templates/></div>
  </xsl:template>
  <xsl:template match="link">
    <xsl:copy-of select="document('help_url_factory.xml')/factory/url[@id = current()/@ref]/a"/>
  </xsl:template>
  <xsl:template match="*">
    <xsl:copy><xsl:copy-of select="@*"/><xsl:apply-templates/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
