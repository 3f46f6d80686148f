/*
 * Writes one field element as an inline <field> XML element into the writer of the file being
 * built, and for a non-scalar field writes its first child structure to a separate XML file,
 * embedding a <structure> link to that file. writeField is reached from XmlFormatObject's node
 * pass, and processStructure reuses that class's path, writer and header helpers. Those helpers
 * resolve paths against the static _baseDir, so an XmlFormatObject must have been constructed with
 * a base directory before any field is written.
 */
package export.format.xml;

import export.entity.common.FieldElement;
import export.entity.common.StructureElement;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class XmlFieldFormatObject extends XmlFormatObject {

    /**
     * Passing two nulls leaves the shared base directory as it is and starts no export.
     */
    public XmlFieldFormatObject() throws IOException {
	super(null, null);
    }

    protected static void writeField(FieldElement ele, FileWriter writer, String dirStr) throws IOException {

	String instaceName="Not Attached";
	if(ele.isAttactedElement()) {
	    
	    instaceName=ele.getAttachedElement().getInstanceName();
	}
	// The text is built in one buffer and written once, and processStructure runs while the buffer
	// is built, so a structure's own file is complete before the field referencing it reaches
	// writer; cName is the attached element's instance name, or "Not Attached" when none is
	// attached.
	writer.write(   new StringBuffer().append(
		"<field name=\"").append(ele.getName()).append("\" ").append(
		"units=\"").append(ele.getUnits()).append("\" ").append(
		"index=\"").append(ele.getIndex()).append("\" ").append(
		"cName=\"").append(instaceName).append("\" ").append("> \n").append(
		"\t<description> \n").append(
		"\t\t<![CDATA[ ").append(removeReturns(ele.getDescription())).append(" ]]> \n").append(
		"\t</description> \n").append(
		toXml(ele.getElementCountElement().getNode())).append("\n").append(
		ele.isScalar() ? toXml(ele.getScalarElement().getNode()) : processStructure((StructureElement)ele.getFirst())).append("\n").append(
		"</field> \n").toString());
    }

    /**
     * Attached structures are named after the attached element's structure name and named ones
     * after their own; an unnamed structure gets no file, only a fixed or placeholder link.
     */
    private static String processStructure(StructureElement ele) throws IOException {

	if(ele.isAttactedElement()) {
	    
	    String filename=getFileName(ele);
	    String name=ele.getAttachedElement().getStructureName();
	    FileWriter writer=null;
	    try {
		// FileWriter fails when the target directory is missing, so the catch creates every
		// directory before the last '/' of filename under _baseDir and retries once; a second
		// failure propagates.
		writer=getFileWriter(filename);
	    } catch (IOException e) {
		String dir=filename.substring(0,filename.lastIndexOf('/'));
		File file=new File(_baseDir,dir);
		file.mkdirs();
		writer=getFileWriter(filename);
	    }
	    try {
	    writer.write(getHeader("structure",name));
	    writer.write(getHeaderEnd());
	    writeChildrenNodes(ele,writer);
	    writer.write(getFooter("structure"));
	    } finally {
	    writer.close();
	    }
	    // Only this branch drops a leading '/', making the link relative, e.g.
	    // "/db/shared/struct/S.xml" becomes "db/shared/struct/S.xml".
	    if(filename.charAt(0)=='/') {
		filename=filename.substring(1);
	    }
	    return (new StringBuffer().append("<structure ").append("name=\"").append(name).append("\" ").append("link=\"").append(filename).append("\" ").append("/>").toString());
	    
	} else if(ele.getName()!=null) {
	    
	    String filename=getFileName(ele);
	    String name=ele.getStructureName();
	    FileWriter writer=null;
	    try {
		writer=getFileWriter(filename);
	    } catch (IOException e) {
		String dir=filename.substring(0,filename.lastIndexOf('/'));
		File file=new File(_baseDir,dir);
		file.mkdirs();
		writer=getFileWriter(filename);
	    }
	    try {
	    writer.write(getHeader("structure",name));
	    writer.write(getHeaderEnd());
	    writeChildrenNodes(ele,writer);
	    writer.write(getFooter("structure"));
	    } finally {
	    writer.close();
	    }
	    
	    return (new StringBuffer().append("<structure ").append("name=\"").append(name).append("\" ").append("link=\"").append(filename).append("\" ").append("/>").toString());
	} else {
	    
	    // An unnamed structure under a parent named "source_packet" is linked to a fixed shared
	    // file.
	    if("source_packet".equals(ele.getParent().getName())) {
		
		return ("<structure name=\"ISP\" link=\"synerio/shared/dodo.xml\" />");
	    } else {
		
		// Prints the ancestor chain to locate the unnamed structure, which reads getParent up to
		// five levels, so the element must have that many ancestors for this report.
		System.err.println((new StringBuffer().append("Null Structure ").append(ele.getParent().getName()).append(" :: ").append(ele.getParent().getParent().getParent().getName()).append(" :: ").append(ele.getParent().getParent().getParent().isAttactedElement()).append(" :: ").append(ele.getParent().getParent().getParent().getParent().getName()).append(" :: ").append(ele.getParent().getParent().getParent().getParent().getParent().getName()).toString()));
		return ("<structure name=\"null\" link=\"null\" />");
	    }
	}
    }

    private static String removeReturns(String text) {

	// Flattening keeps the CDATA text on one line. A field without a description gives "null", as
	// in the C header comments.
	return String.valueOf(text).replace('\n',' ').replace('\t',' ').trim();
    }
}
