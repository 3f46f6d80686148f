<?xml version='1.0' encoding='ISO-8859-1' ?>
<!DOCTYPE helpset
  PUBLIC "-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 2.0//EN"
         "http://java.sun.com/products/javahelp/helpset_2_0.dtd">
<!-- The master help set read from ${enviview.home}/help.jar. HelpManager finds the two
     sub-help-sets by their titles, "enviview" and "dataformats"; their TOCs merge into this one. -->
<helpset version="2.0">
  <title>EnviView Help</title>
  <maps>
    <homeID>help_index</homeID>
    <mapref location="helpfile.jhm"/>
  </maps>
  <view mergetype="javax.help.UniteAppendMerge">
    <name>TOC</name>
    <label>Contents</label>
    <type>javax.help.TOCView</type>
    <data>helpfile-toc.xml</data>
  </view>
  <subhelpset location="enviview/enviview.hs"/>
  <subhelpset location="dataformats/dataformats.hs"/>
</helpset>
