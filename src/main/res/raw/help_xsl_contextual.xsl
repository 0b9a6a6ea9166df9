<?xml version="1.0" encoding="utf-8"?>
<!-- Contextual help: the children of the module document's section whose id is the feature id,
     as an HTML fragment. A link element becomes the URL factory's anchor of the same id. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" omit-xml-declaration="yes"/>
  <xsl:template match="/contextual-help">
    <xsl:apply-templates select="document(module-path)//section[@id = current()/feature-id]/node()"/>
  </xsl:template>
  <xsl:template match="link">
    <xsl:copy-of select="document('help_url_factory.xml')/factory/url[@id = current()/@ref]/a"/>
  </xsl:template>
  <xsl:template match="*">
    <xsl:copy><xsl:copy-of select="@*"/><xsl:apply-templates/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
