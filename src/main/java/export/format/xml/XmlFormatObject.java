/*
 * Exports a tree of DefaultElement entities as a set of linked XML files under one base directory.
 * The constructor records the base directory in a static field shared with XmlFieldFormatObject,
 * then starts from the database element. Children go through two passes: processElementNode writes
 * inline XML (links, versions, sections, fields) into the open parent writer, while
 * processElementStructure opens a separate file for each instrument, product and record, fills it
 * with another node pass and continues downward. getFileName derives each file's path from the
 * element's path ancestors and creates directories along the way, so links and files are placed by
 * the same rule.
 */
package export.format.xml;

import export.entity.DefaultElement;
import export.entity.common.DatabaseElement;
import export.entity.common.FieldElement;
import export.entity.common.InstrumentElement;
import export.entity.common.ProductElement;
import export.entity.common.RecordElement;
import export.entity.common.SectionElement;
import export.entity.common.StructureElement;
import export.entity.common.VersionElement;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlFormatObject {

    public static final String DATABASE_ID="formatDataBase";

    public static final String XML_ID="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    
    /**
     * Static, so every instance and the subclass share it; all file paths resolve against it, and
     * getFileName needs it set first.
     */
    protected static String _baseDir;

    /**
     * A null baseDir keeps the earlier value, and a null element skips the export; the subclass
     * relies on both.
     */
    public XmlFormatObject(DatabaseElement ele, String baseDir) throws IOException {

	if(baseDir!=null) _baseDir=baseDir;
	if(ele!=null) processElementNode(ele, null);
    }

    /**
     * First matching instanceof wins; structures produce nothing here because fields write them,
     * and unlisted types recurse through writeElement.
     */
    private static void processElementNode(DefaultElement ele, FileWriter writer) throws IOException {

	if (ele instanceof DatabaseElement) {
	    
	    writeDataBase((DatabaseElement)ele, writer);
	} else if (ele instanceof InstrumentElement) {
	    
	    writeInstrumentNode((InstrumentElement)ele,writer);
	} else if(ele instanceof VersionElement) {
	    
	    writeVersion((VersionElement)ele, writer);
	} else if (ele instanceof ProductElement) {
	    
	    writeProductNode((ProductElement)ele,writer);
	} else if (ele instanceof RecordElement) {
	    
	    writeRecordNode((RecordElement)ele,writer);
	} else if (ele instanceof SectionElement) {
	    
	    writeSection((SectionElement)ele, writer);
	} else if (ele instanceof FieldElement) {
	    
	    XmlFieldFormatObject.writeField((FieldElement)ele,writer,null);
	} else if (ele instanceof StructureElement) {
	    
	} else {
	    
	    writeElement(ele, writer);
	}
    }
    
    /**
     * Only instruments, products and records get files here; unlisted types pass the structure
     * pass on to their children.
     */
    private static void processElementStructure(DefaultElement ele, FileWriter writer) throws IOException {

	if (ele instanceof DatabaseElement) {
	    
	} else if (ele instanceof InstrumentElement) {
	    
	    writeInstrumentStruct((InstrumentElement)ele,writer);
	} else if(ele instanceof VersionElement) {
	    
	    
	} else if (ele instanceof ProductElement) {
	    
	    writeProduct((ProductElement)ele,writer);
	} else if (ele instanceof RecordElement) {
	    
	    writeRecordStructure((RecordElement)ele,writer);
	} else if (ele instanceof SectionElement) {
	    
	} else if (ele instanceof FieldElement) {
	    
	} else if (ele instanceof StructureElement) {
	    
	} else {
	    
	    writeChildrenStructures(ele, writer);
	}
    }
    
    /**
     * All children's inline nodes are written before any child opens its own file.
     */
    private static void writeElement(DefaultElement ele, FileWriter writer) throws IOException {

	String name=ele.getName();
	Node node=null;
	String desc=ele.getDescription();
	Iterator it=ele.iterator();
	while (it.hasNext()) {
	    processElementNode((DefaultElement)it.next(), writer);
	}
	it=ele.iterator();
	while (it.hasNext()) {
	    processElementStructure((DefaultElement)it.next(), writer);
	}
    }

    private static final void writeChildrenStructures(DefaultElement ele, FileWriter writer) throws IOException {

	Iterator it=ele.iterator();
	while(it.hasNext()) {

	    processElementStructure((DefaultElement)it.next(),writer);
	}
    }

    protected static final void writeChildrenNodes(DefaultElement ele, FileWriter writer) throws IOException {

	Iterator it=ele.iterator();
	while(it.hasNext()) {

	    processElementNode((DefaultElement)it.next(),writer);
	}
    }
    
    /**
     * The link uses getFileName, the same path writeInstrumentStruct later writes to, so link and
     * file match.
     */
    private static void writeInstrumentNode(InstrumentElement ele, FileWriter writer) throws IOException {

	writer.write((new StringBuffer().append("<linkToInstrument name=\"").append(ele.getName()).append("\" link=\"").append(getFileName(ele)).append("\" /> \n").toString()));
    }

    /**
     * The parameter is replaced by the instrument's own file; the parent's writer is left
     * untouched.
     */
    private static void writeInstrumentStruct(InstrumentElement ele, FileWriter writer) throws IOException {

	writer=getFileWriter(getFileName(ele));
	try {
	writer.write(getHeader("instrument",ele.getName()));
	writer.write(getHeaderEnd());
	writeChildrenNodes(ele,writer);
	writer.write(getFooter("instrument"));
	} finally {
	writer.close();
	}
    }

    /**
     * The writer passed in is replaced by the database file. After it closes, the structure pass
     * receives that writer, but each structure handler shown opens its own file instead of writing
     * to it.
     */
    private static void writeDataBase(DatabaseElement ele, FileWriter writer) throws IOException {

 	writer=getFileWriter(getFileName(ele));
	try {
	writer.write(getHeader(DATABASE_ID,ele.getName()));
	// getHeader leaves the start tag open, so extra attributes go before getHeaderEnd.
	writer.write(" version=\"107.0\" ");
	writer.write(getHeaderEnd());
	writeChildrenNodes(ele,writer);
	writer.write(getFooter(DATABASE_ID));
	} finally {
	writer.close();
	}
	writeChildrenStructures(ele,writer);
    }

    /**
     * Inline links are written first. Product files are opened after the closing tag, while the
     * enclosing file is still open.
     */
    private static void writeVersion(VersionElement ele, FileWriter writer) throws IOException {

	writer.write((new StringBuffer().append("<version ").append("issue=\"").append(ele.getIssue()).append("\" ").append("ver=\"").append(ele.getVersion()).append("\" >\n").toString()));
	writeChildrenNodes(ele,writer);
	writer.write("</version> \n");
	writeChildrenStructures(ele,writer);
    }

    private static void writeProductNode(ProductElement ele, FileWriter writer) throws IOException {
	
	// Copies the product's link node verbatim, so the link attribute matches the path writeProduct
	// uses.
	writer.write((new StringBuffer().append(toXml(ele.getLinkNode())).append(" \n").toString()));
    }

    private static void writeProduct(ProductElement ele, FileWriter writer) throws IOException {

	Node node=ele.getLinkNode();
	NamedNodeMap attribMap=node.getAttributes();
	String link=attribMap.getNamedItem("link").getNodeValue();
	try {
	    writer=getFileWriter(link);
	} catch (IOException e) {
	    // The link must contain a '/', since substring(0, -1) throws otherwise.
	    String dir=link.substring(0,link.lastIndexOf('/'));
	    File file=new File(_baseDir,dir);
	    file.mkdirs();
	    writer=getFileWriter(link);
	}
	try {
	writer.write(getHeader("product",ele.getName()));
	writer.write(getHeaderEnd());
	// Unlike field descriptions, this text is not flattened.
	writer.write(
	    (new StringBuffer().append(
		"<description> \n\t <![CDATA[ ").append(ele.getDescription()).append(" ]]> \n").append(
		"</description> \n ").toString()));
	writeChildrenNodes(ele,writer);
	writer.write(getFooter("product"));
	} finally {
	writer.close();
	}
	writeChildrenStructures(ele,writer);
    }

    private static void writeRecordStructure(RecordElement ele, FileWriter writer) throws IOException {

	Node node=ele.getLinkNode();
	NamedNodeMap attribMap=node.getAttributes();
	String link=attribMap.getNamedItem("link").getNodeValue();
	try {
	    writer=getFileWriter(link);
	} catch (IOException e) {
	    String dir=link.substring(0,link.lastIndexOf('/'));
	    File file=new File(_baseDir,dir);
	    file.mkdirs();
	    writer=getFileWriter(link);
	}
	try {
	writer.write(getHeader("record",ele.getStructureName()));
	writer.write(new StringBuffer().append("isMultiple=\"").append(ele.isMultiple()).append("\" ").toString());
	writer.write(getHeaderEnd());
	
	// A record named "SPH" with an attached element takes its inline content from the attached
	// element's children.
	if(ele.getName().equals("SPH")&&ele.isAttactedElement()) {
	    
	    writeChildrenNodes(ele.getAttachedElement(),writer);
	} else {
	    
	    writeChildrenNodes(ele,writer);
	}
	writer.write(getFooter("record"));
	} finally {
	writer.close();
	}
	writeChildrenStructures(ele,writer);
    }

    private static void writeRecordNode(RecordElement ele, FileWriter writer) throws IOException {
	
	// cName is the attached instance name, or "None" when nothing is attached.
	String name=ele.isAttactedElement()?ele.getAttachedElement().getInstanceName():"None";
	writer.write(new StringBuffer().append(getRecordLink(ele.getLinkNode(), name)).append("\n").toString());
    }

    private static void writeSection(SectionElement ele, FileWriter writer) throws IOException {

	writer.write(
	    (new StringBuffer().append(
		"<section ").append("name=\"").append(ele.getName()).append("\" >\n").toString()));
	writeChildrenNodes(ele,writer);
	writer.write("</section> \n");
    }

    private static void writeStructure(StructureElement ele, FileWriter writer) throws IOException {

	writer.write(ele.getName());
    }

    /**
     * Returns an unfinished start tag carrying the name attribute; callers may append attributes
     * and must then write getHeaderEnd.
     */
    protected static final String getHeader(String type,String name) {

	return(new StringBuffer().append(
	    "<").append(type).append(" ").append(
	    "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' \n ").append(
	    "xsi:noNamespaceSchemaLocation='file:/home/jdoe/src/xml/schema/synerio.xsd' \n").append(
	    "name=\"").append(name).append("\" ").toString());
    }

    protected static final String getHeaderEnd() {

	return(new StringBuffer().append(
	    "> \n").toString());
    }
    
    /**
     * No trailing newline is added after the closing tag.
     */
    protected static final String getFooter(String name) {

	return(new StringBuffer().append(
	    "</").append(name).append(">").toString());
    }

    /**
     * The node as XML text, without the XML declaration.
     */
    protected static final String toXml(Node node) throws IOException {

	try {
	    javax.xml.transform.Transformer t=javax.xml.transform.TransformerFactory.newInstance().newTransformer();
	    // The declaration is dropped because the output is embedded inside a larger document.
	    t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION,"yes");
	    java.io.StringWriter out=new java.io.StringWriter();
	    t.transform(new javax.xml.transform.dom.DOMSource(node),new javax.xml.transform.stream.StreamResult(out));
	    return out.toString();
	} catch (javax.xml.transform.TransformerException e) {
	    // Converting keeps every caller on IOException alone.
	    throw new IOException(e.toString());
	}
    }

    protected static final FileWriter getFileWriter(String filename) throws IOException {

	// Throws an IOException when the parent directory is missing, which callers catch to create
	// it.
	return(new FileWriter(new File(_baseDir,filename)));
    }

    /**
     * Counts ancestors; a root gives 0.
     */
    private static int getRank(DefaultElement ele) {

	DefaultElement dfEle=ele;
	int i=0;
	while((dfEle=dfEle.getParent())!=null) { i++; }
	return(i);
    }

    /**
     * Requires _baseDir to be set. Path ancestors are collected root first, each adds its
     * structure name to the link, and missing directories are created. Example: record R under
     * product P, version V and database D gives "/D/P/R.xml". A structure S lower down drops the
     * last segment and gives "/D" + getStructureDirStr + "S.xml", for instance
     * "/D/shared/struct/S.xml". The database itself gives "D/D.xml".
     */
    protected static final String getFileName(DefaultElement ele) throws IOException {

	String name=new String(_baseDir);
	String link=new String();

	DefaultElement dfEle=ele;
	int num=getRank(ele);
	DefaultElement[] eles=new DefaultElement[num];
	while((dfEle=dfEle.getParent())!=null) {
	    
	    eles[--num]=dfEle;
	}
	for(int i=0;i<eles.length;i++) {
	    
	    if(isPathElement(eles[i])) { 

		String strName=eles[i].getStructureName();
		File file=new File(name,strName);
		if(!file.exists()) file.mkdir();
		name=file.getAbsolutePath();
		link=new StringBuffer().append(link).append("/").append(strName).toString();
	    }
	}
	if(ele instanceof StructureElement) {
	    
	    link=link.substring(0,link.lastIndexOf('/'));
	    if(ele.isAttactedElement()) {
		
		link=new StringBuffer().append(link).append(getStructureDirStr((StructureElement)ele)).append(ele.getAttachedElement().getStructureName()).append(".xml").toString();
	    } else {
		
		link=new StringBuffer().append(link).append(getStructureDirStr((StructureElement)ele)).append(ele.getStructureName()).append(".xml").toString();
	    }
	} else if (ele instanceof DatabaseElement) {
	    
	    File file=new File(name,ele.getStructureName());
	    if(!file.exists()) file.mkdir();
	    link=new StringBuffer().append(link).append(ele.getStructureName()).append("/").append(ele.getStructureName()).append(".xml").toString();
	} else {
	    
	    link=new StringBuffer().append(link).append("/").append(ele.getStructureName()).append(".xml").toString();
	}
	return link;
    }

    /**
     * The node needs name, link and class attributes, or getNamedItem returns null and the read
     * throws. The last "description" child wins; with none, the CDATA holds "null".
     */
    private static final String getRecordLink(Node node, String cName) {

	NamedNodeMap attribMap=node.getAttributes();
	String name=attribMap.getNamedItem("name").getNodeValue();
	String link=attribMap.getNamedItem("link").getNodeValue();
	String classStr=attribMap.getNamedItem("class").getNodeValue();
	String description=null;
	NodeList nodes=node.getChildNodes();
	for(int i=0;i<nodes.getLength();i++) {
	    
	    if("description".equals(nodes.item(i).getNodeName())) {
		
		description=DefaultElement.getNodeValue(nodes.item(i));
	    }
	}
	return(new StringBuffer().append(
	    "<linkToRecord ").append(
	    "name=\"").append(name).append("\" ").append(
	    "link=\"").append(link).append("\" ").append(
	    "class=\"").append(classStr).append("\" ").append(
	    " cName=\"").append(cName).append("\" ").append("> \n").append(
	    "<description> \n").append(
	    "\t<![CDATA[").append(description).append("]]> \n").append(
	    "</description> \n").append(
	    "</linkToRecord> \n ").toString());
    }

    /**
     * These types each add a directory level; versions, records and fields do not.
     */
    private static final boolean isPathElement(DefaultElement ele) {

	return(ele instanceof DatabaseElement ||
	       ele instanceof InstrumentElement ||
	       ele instanceof ProductElement ||
	       ele instanceof StructureElement);
    }

    // Chooses the shared structure directory from the version name and the product and record link names.
    protected static final String getStructureDirStr(StructureElement ele) {
	
	// The structure needs version, product and record ancestors, since each is dereferenced.
	VersionElement vEle=getVersion(ele);
	ProductElement pEle=getProduct(ele);
	RecordElement  rEle=getRecord(ele);
	String vals;
	String rlink;
	String link;
	if("A2".equals(vEle.getName())) {
	    
	    return("/shared/struct/");
	}
	Node node=rEle.getLinkNode();
	if(node==null)  return("/shared/struct/");
	NamedNodeMap attribMap=node.getAttributes();
	rlink=attribMap.getNamedItem("link").getNodeValue();
	// Keeps the file's base name, e.g. "recs/REC_V3.xml" gives "REC_V3".
	rlink=rlink.substring(rlink.lastIndexOf('/')+1, rlink.lastIndexOf('.'));

	node=pEle.getLinkNode();
	if(node==null)  return("/shared/struct/");
	attribMap=node.getAttributes();
	link=attribMap.getNamedItem("link").getNodeValue();
	link=link.substring(link.lastIndexOf('/')+1, link.lastIndexOf('.'));
	System.out.println((new StringBuffer().append("The Str is ").append(link).toString()));
	// Only product base names over 11 characters can select a specific shared directory.
	if(link.length()>11) {

	    if(link.endsWith(vEle.getName())) {

		// Example: version "V3", product "PRODUCT_NAME_V3" and record "REC_V3" give
		// "/sharedV3/struct/".
		if(rlink.indexOf(vEle.getName())!=-1) {

		    return ((new StringBuffer().append("/shared").append(vEle.getName()).append("/struct/").toString()));
		} else {

		    return("/shared/struct/");
		}
	    } else {

		// Otherwise the last two characters of the product name are used, e.g. "PRODUCT_NAMEXY"
		// gives "XY".
		vals=link.substring(link.length()-2);
	    }
	    if(rlink.indexOf(vals)!=-1) {
		
		return ((new StringBuffer().append("/shared").append(vals).append("/struct/").toString()));
	    } else {
		
		return("/shared/struct/");
	    }
	} else {
	    
	    return("/shared/struct/");
	}
    }
    /**
     * Returns the nearest product at or above ele, or null at the root; getRecord and getVersion
     * follow the same walk.
     */
    private static final ProductElement getProduct(DefaultElement ele) {

	DefaultElement aEle=ele;
	while(aEle!=null) {

	    if(aEle instanceof ProductElement) return((ProductElement)aEle);
	    aEle=aEle.getParent();
	}
	return(null);
    }

    private static final RecordElement getRecord(DefaultElement ele) {

	DefaultElement aEle=ele;
	while(aEle!=null) {

	    if(aEle instanceof RecordElement) return((RecordElement)aEle);
	    aEle=aEle.getParent();
	}
	return(null);
    }

    private static final VersionElement getVersion(DefaultElement ele) {

	DefaultElement aEle=ele;
	while(aEle!=null) {

	    if(aEle instanceof VersionElement) return((VersionElement)aEle);
	    aEle=aEle.getParent();
	}
	return(null);
    }
}
