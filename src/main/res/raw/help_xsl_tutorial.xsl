<?xml version="1.0" encoding="utf-8"?>
<!-- Tutorial page: the module document's section whose id is the feature id, as a whole HTML
     page styled by the given css. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/contextual-help">
    <html dir="{document('dir.xml')/dir}">
      <head><style><xsl:value-of select="css"/></style></head>
      <body><xsl:apply-templates select="document(module-path)//section[@id = current()/feature-id]/node()"/></body>
    </html>
  </xsl:template>
  <xsl:template match="link">
    <xsl:copy-of select="document('help_url_factory.xml')/factory/url[@id = current()/@ref]/a"/>
  </xsl:template>
  <xsl:template match="*">
    <xsl:copy><xsl:copy-of select="@*"/><xsl:apply-templates/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
