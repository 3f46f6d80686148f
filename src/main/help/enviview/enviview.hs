<?xml version='1.0' encoding='ISO-8859-1' ?>
<!DOCTYPE helpset
  PUBLIC "-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 2.0//EN"
         "http://java.sun.com/products/javahelp/helpset_2_0.dtd">
<!-- The title is the name HelpManager looks for before the '$' of a help ID. -->
<helpset version="2.0">
  <title>enviview</title>
  <maps>
    <homeID>2__the_enviview_application_htm</homeID>
    <mapref location="enviview.jhm"/>
  </maps>
  <view mergetype="javax.help.UniteAppendMerge">
    <name>TOC</name>
    <label>Contents</label>
    <type>javax.help.TOCView</type>
    <data>enviview-toc.xml</data>
  </view>
</helpset>
