/*
 * Generates XIN and XFM XML format descriptions from a tree of database elements, writing one
 * directory per instrument and per product under a base directory. The constructor resolves the
 * product elements and hands each to writeProduct. writeProduct picks the target directory and
 * writes an .xfm file, holding the file-name pattern and format header, and an .xin file. The .xin
 * writer emits shared type definitions, one XInclude and one separate class file per record, and
 * then the sequence of record instances. Records whose name contains sph or SPH get a header block
 * of MPH, SPH and data set descriptors in place of a plain array, and record sizes are computed in
 * bits from the scalar lengths.
 */
package export.format.xin;

import export.entity.DefaultElement;
import export.entity.common.DatabaseElement;
import export.entity.common.FieldElement;
import export.entity.common.InstrumentElement;
import export.entity.common.ProductElement;
import export.entity.common.RecordElement;
import export.entity.common.ScalarElement;
import export.entity.common.StructureElement;
import export.entity.common.VersionElement;
import export.update.GenericUpdate;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 *
 * This builts the xin/xfm format descriptions from the database and generated
 * structural elementss.
 */
public class XinFormatObject 
{
	/**
	 * Base output directory. The constructor creates it if it is absent, and every instrument
	 * directory is created beneath it.
	 */
	File _dir;
	/**
	 * Each item returned by GenericUpdate.resolvePath is cast to ProductElement, so the path must
	 * yield only products or a ClassCastException stops the export part way. mkdir creates a
	 * single level only, so the parent of defaultDir must already exist.
	 */
	public XinFormatObject(DatabaseElement ele, String defaultDir) throws IOException
	{
		_dir = new File(defaultDir);
		if(!_dir.exists())
		{
			_dir.mkdir();
		}
		List productList = GenericUpdate.resolvePath("/*/*[last()]/*", ele);
		System.out.println(" List " + productList.size() );
		for (Iterator it = productList.iterator(); it.hasNext();) 
		{				
			writeProduct((ProductElement) it.next());
		}	
	}
	/**
	 * Walks up the parent chain until an InstrumentElement is found. The only stop condition is a
	 * match, so callers must pass an element that sits somewhere below an instrument.
	 */
	private  final InstrumentElement getInstrumentElement(DefaultElement ele)
	{
		if(ele instanceof InstrumentElement)
		{
			return (InstrumentElement)ele;
		}
		return getInstrumentElement(ele.getParent());
	}
	/**
	 * Same upward walk as getInstrumentElement, here stopping at the nearest VersionElement
	 * ancestor. That ancestor supplies the version attribute of both output formats.
	 */
	private  final VersionElement getVersionElement(DefaultElement ele)
	{
		if(ele instanceof VersionElement)
		{
			return (VersionElement)ele;
		}
		return getVersionElement(ele.getParent());
		
	}
	/**
	 * Same upward walk, stopping at the enclosing RecordElement. It is used only to print where an
	 * unsupported scalar sits.
	 */
	private  final RecordElement getRecordElement(DefaultElement ele)
	{
		if(ele instanceof RecordElement)
		{
			return (RecordElement)ele;
		}
		return getRecordElement(ele.getParent());
		
	}
	
	/**
	 * Builds the output path for one product and writes its two files. For example, with
	 * instrument SIRAL, a link containing L1Products and product P, the files are
	 * base/SIRAL/L1Products/P/P.xin and P.xfm, and depth is true. For any other instrument the
	 * files are base/INST/P/P.xin and P.xfm.
	 */
	private  final void writeProduct(ProductElement ele) throws IOException
	{
		InstrumentElement insEle = getInstrumentElement(ele);
		
		File insDir = new File(_dir, insEle.getName());
		if(!insDir.exists())
		{
			insDir.mkdir();
		}
		// The shared directory is created before insDir may be moved into an L*Products
		// subdirectory, so it always sits directly under the instrument directory.
		File sharedDir = new File(insDir,"shared");
		
		if(!sharedDir.exists())
		{
			sharedDir.mkdir();
		}
	
	
		// True when the product directory is one level deeper than usual. writeXinFile passes it
		// on so that the Dsd.xml and Mph.xml include paths climb one extra level.
		boolean depth = false;
		// Only these three instrument names are checked, and only when a link node exists. That
		// node must carry a link attribute, otherwise getNamedItem returns null and the read
		// fails.
		if((insEle.getName().equals("SIRAL") || insEle.getName().equals("EGSE") || insEle.getName().equals("INTERM") ) && ele.getLinkNode() != null )
		{
			String link = ele.getLinkNode().getAttributes().getNamedItem("link").getNodeValue();
			// The substrings are tested in the order L0, L1, L2, and the first match wins.
			if(link.indexOf("L0Products") != -1)
			{
				insDir = new File(insDir, "L0Products");
				if(!insDir.exists())
				{
					insDir.mkdir();
				}
				depth = true;
			}
			else if(link.indexOf("L1Products") != -1)
			{
				insDir = new File(insDir, "L1Products");
				if(!insDir.exists())
				{
					insDir.mkdir();
				}
				depth = true;
			}
			else if(link.indexOf("L2Products") != -1)
			{
				insDir = new File(insDir, "L2Products");
				if(!insDir.exists())
				{
					insDir.mkdir();
				}
				depth = true;
			}
			else
			{
				// When no level matches, the product stays directly under the instrument directory
				// and depth remains false.
				System.out.println("Oups!");
			}
		}
	
	
		File prodDir = new File(insDir, ele.getName());
		if(!prodDir.exists())
		{
			prodDir.mkdir();
		}
		File prodFileXin = new File(prodDir, ele.getName() + ".xin");
		File prodFileXfm = new File(prodDir, ele.getName() + ".xfm");
	
		// The writers are nested so that each has its own finally block. If opening the .xin
		// writer throws, the already opened .xfm writer is still closed.
		FileWriter prodFileXfmWriter = new FileWriter(prodFileXfm);
		try
		{
		FileWriter prodFileXinWriter = new FileWriter(prodFileXin);
		try
		{
	
		writeXfmFile(prodFileXfmWriter, ele);
		// Besides the .xin file, this call also creates one class file per record, either in
		// prodDir or one level above it.
		writeXinFile(prodDir, prodFileXinWriter, ele,depth);
	
		}
		finally
		{
			prodFileXinWriter.close();
		}
		}
		finally
		{
			prodFileXfmWriter.close();
		}
	}
	/**
	 * The format name is INSTRUMENT_PRODUCT. The file pattern is the regex CS_.*NAME.*\.DBL, and
	 * for the ANNOTATED instrument an A is inserted before \.DBL unless the product name already
	 * ends in A. For example, product FOO gives CS_.*FOO.*A\.DBL, while FOOA gives
	 * CS_.*FOOA.*\.DBL.
	 */
	private  final void writeXfmFile(FileWriter writer, DefaultElement ele) throws IOException
	{
		
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n" + 
		"<xfm:format xmlns:xfm=\"http://www.vega.co.uk/schemas/xfm\" \n" + 
		"name=\"" + getInstrumentElement(ele).getName() + "_"  + ele.getName()+ "\" \n" + 
		"version=\"" + getVersionElement(ele).getName()+ "\"> \n" +
		"<xfm:source name=\"binary-data\"> \n" +
		"<xfm:file> \n" +
		"<xfm:name pattern=\"CS_.*" + ele.getName() + ".*" + 
		((getInstrumentElement(ele).getName().equals("ANNOTATED") && !ele.getName().endsWith("A")) ? "A" : "")  + 
		"\\.DBL\"/> \n" +
		"</xfm:file> \n" +
		"</xfm:source> \n" +
		"</xfm:format> \n" 
		);
	}
	
	
	/**
	 * Every child of ele is cast to RecordElement. ele.iterator() is called three times because
	 * each pass consumes its iterator: first for the class includes, then for the Dsd/Mph
	 * includes, then for the instance sequence.
	 */
	private  final void writeXinFile(File prodDir, FileWriter writer, DefaultElement ele, boolean dept) throws IOException
	{
		
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n ");
		writer.write("<xin:format name=\"" +  getInstrumentElement(ele).getName() + "_"  + ele.getName() + "\" " +
	    "version=\"" + getVersionElement(ele).getName()+ "\" " +
		"xmlns:xin=\"http://www.vega.co.uk/schemas/xin\" " + 
		"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  " +
		"xsi:schemaLocation=\"http://www.vega.co.uk/schemas/xin http://webhost/schemas/xin.xsd\"  xmlns:xi=\"http://www.w3.org/2003/XInclude\" > \n\n"
		);
		
		writer.write(
		"<xin:source name=\"binary-data\" type=\"binary\"> \n ");
		// Writes the type and class definitions that the generated instances refer to by name,
		// such as uc, UTC, ccsds and padded-string-type.
		writer.write(getTypes());

		for (Iterator it = ele.iterator(); it.hasNext();) 
		{				
			writeRecordNode(prodDir,writer, (RecordElement) it.next());
		}
		writeRecordInstancesIncludes(writer, ele.iterator(), dept);
		
		writer.write(
		"<xin:element name=\"" + ele.getName() + "\"> \n ");
		writer.write(
		 "<xin:sequence> \n"
		);
		writeRecordInstances(writer, ele.iterator());
		writer.write(
			"</xin:sequence> \n"
		);
		writer.write(
		"</xin:element> \n"
		);
		
		
		writer.write(
		"</xin:source> \n " +
		"</xin:format>");
		
	}
	
	/**
	 * Writes a fixed MPH element of type mph-type. Note that getTypes does not define mph-type.
	 */
	private void writeMphInstance(FileWriter writer) throws IOException
	{
		writer.write(
		"<xin:element name=\"MPH\"> \n" +
		" <xin:instance type=\"mph-type\"> \n" +
		"</xin:instance> \n" +
		"</xin:element> \n");
	}
	/**
	 * Both paths resolve to the base directory. With depth, base/SIRAL/L1Products/P/P.xin reaches
	 * base/Dsd.xml through ../../../. Without depth, base/X/P/P.xin reaches the same file through
	 * ../../.
	 */
	private void writeIncludeDsd(FileWriter writer, boolean depth) throws IOException
	{
		writer.write(
		"<xi:include href=\"" + ( depth ? "../../../Dsd.xml" :  "../../Dsd.xml" )  +  "\"/> \n ");
		
	}
	/**
	 * The array length is read at parse time from the number_of_dsd value under MPH.
	 * writeRecordInstances writes MPH, SPH and then this element, in that order.
	 */
	private void writeDsds(FileWriter writer) throws IOException
	{
		writer.write(
		"<xin:element name=\"Data_Set_Descriptors\">\n" +  
		"  <xin:array regular=\"yes\">\n" + 
		"    <xin:attribute name=\"count\">\n" + 
		"      <xin:introspect path=\"../MPH/Product_size_information/number_of_dsd/value\">\n" + 
	    "      </xin:introspect>\n" + 
		"    </xin:attribute>\n" + 
		"    <xin:element name=\"dsd\" > \n" + 
		"    <xin:instance type=\"dsd-type\"> \n" + 
		"    </xin:instance> \n" + 
		"    </xin:element> \n" + 
		"  </xin:array >\n" + 
		"</xin:element>\n" );
	}
	/**
	 * sphName is the structure name of the SPH record, so this instance uses the class written by
	 * writeRecordNode for that record.
	 */
	private void writeSphInstance(FileWriter writer, String sphName) throws IOException
	{
		writer.write(
		 "<xin:element name=\"SPH\"> \n" +
		 " <xin:instance type=\"" + sphName + "\"> \n" + 
		 "</xin:instance> \n" +
		 "</xin:element> \n" );
		
	}
	
	/**
	 * An SPH record is replaced by the MPH/SPH/DSD block and does not advance recIndex. Records
	 * written after it take their counts from descriptor entries. For records [sph, A, B], A gets
	 * index 0, which becomes dsd[1], and B gets index 1, which becomes dsd[2]. Records written
	 * before any SPH fall back to the byte-length division.
	 */
	private void writeRecordInstances(FileWriter writer, Iterator recIt) throws IOException
	{
		boolean sph = false;
		int recIndex = 0;
		while(recIt.hasNext())
		{
			RecordElement ele = (RecordElement)recIt.next();
			// The match is a case-sensitive substring test, so names containing Sph are treated as
			// ordinary records.
			if((ele.getName().indexOf("sph") != -1 || ele.getName().indexOf("SPH") != -1))
			{
				writeMphInstance(writer);
				writeSphInstance(writer, ele.getStructureName());
				writeDsds(writer);
				sph = true;
				continue;
			}
			writeRecordInstance(writer, ele, recIndex, sph);			
			recIndex++;
		}				
	}
	
	/**
	 * Only SPH records produce output here: one Dsd.xml include and one Mph.xml include each,
	 * using the same depth rule as writeIncludeDsd.
	 */
	private void writeRecordInstancesIncludes(FileWriter writer, Iterator recIt, boolean depth) throws IOException
	{
		while(recIt.hasNext())
		{
			RecordElement ele = (RecordElement)recIt.next();
			if((ele.getName().indexOf("sph") != -1 || ele.getName().indexOf("SPH") != -1))
			{
				writeIncludeDsd(writer,depth);
				writer.write(
				"<xi:include href=\"" + ( depth ? "../../../Mph.xml" :  "../../Mph.xml" )  +  "\"/> \n ");
				continue;
			}
		}				
	}
	/**
	 * index + 1 turns the 0-based record index into the 1-based position used in the introspect
	 * path. Without an SPH, the count is the data byte length divided by the record size in bytes.
	 * For example, fields of 2×4 bytes and 1×2 bytes give 64 + 16 = 80 bits, which is 10 bytes.
	 */
	private   void writeRecordInstance(FileWriter writer, RecordElement ele, int index, boolean sph) throws IOException
	{
		writer.write(
				"<xin:element name=\"" + ele.getName() + "\">\n" + 
				"<xin:array regular=\"yes\">\n" + 
				"    <xin:attribute name=\"count\">\n" + 
				( sph ? 
				"      <xin:introspect path=\"../Data_Set_Descriptors/dsd[" + ( index + 1) + "]/num_dsr/value\">\n" : 
				"      <xin:introspect path=\"/binary-data/@byte-length div " + getSize(ele) + "\">\n" ) +
				"      </xin:introspect>\n" + 
				"    </xin:attribute>\n" + 
				"    <xin:element name=\"record\" >" + 				
				"    <xin:instance type=\"" + ele.getStructureName() + "\"> \n" + 
				"    </xin:instance> \n" + 
				"    </xin:element> " +
				" </xin:array>\n" + 
				"</xin:element> \n" 
		);		
	}
	/**
	 * An SPH record's class file goes one directory above prodDir and is included through ../,
	 * while other records' files go in prodDir itself. Products in the same parent directory that
	 * share an SPH structure name therefore write the same file, and the last product written
	 * wins.
	 */
	private  void writeRecordNode(File prodDir, FileWriter writer, RecordElement ele) throws IOException
	{
		String relitiveLink = null; 
		if((ele.getName().indexOf("sph") != -1 || ele.getName().indexOf("SPH") != -1))
		{
			relitiveLink = "../" + ele.getStructureName() + ".xml";
		}
		else
		{
			relitiveLink = ele.getStructureName() + ".xml";			
		}		
		writer.write("<xi:include href=\"" + relitiveLink + "\"> \n ");		
		writer.write("</xi:include>\n");
		File file = new File(prodDir, relitiveLink);		
		// The charset is given explicitly, so the class file matches its UTF-8 declaration.
		FileWriter recWriter = new FileWriter(file, java.nio.charset.StandardCharsets.UTF_8);
		try
		{
		recWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>  \n " +
						"<xin:class name=\"" + ele.getStructureName() + "\"" + " " +
						"xmlns:xin=\"http://www.vega.co.uk/schemas/xin\" xmlns:xi=\"http://www.w3.org/2003/XInclude\" > \n"
		);
		recWriter.write("\t<xin:sequence> \n" );
		// SPH records are written as padded-string fields through writeSphRecord. All other
		// records go field by field through writeElement.
		if((ele.getName().indexOf("sph") != -1 || ele.getName().indexOf("SPH") != -1))
		{
			writeSphRecord(recWriter, ele);		
		}
		else
		{
			for (Iterator it = ele.iterator(); it.hasNext();) 
			{
				writeElement(prodDir.getParentFile(),recWriter, (DefaultElement) it.next());				
			}
		}		
		recWriter.write("\t</xin:sequence> \n" );
		recWriter.write("</xin:class>");
		}
		finally
		{
			recWriter.close();
		}
		
	}
	/**
	 * & is replaced first, so the entities added by later replacements are not escaped a second
	 * time. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null argument throws
	 * NullPointerException, so units and descriptions must be non-null.
	 */
	private static String escapeXml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	/**
	 * When no structure name is set, the name is built from the grandparent and parent names. For
	 * example, grandparent Rec and parent Field give RecField-type.
	 */
	private String getStructureName(StructureElement ele)
	{
		return ele.getStructureName() ==  null ? ele.getParent().getParent().getName() + ele.getParent().getName() + "-type" : ele.getStructureName();  
	}
	/**
	 * Only FieldElement children produce output; any other element is passed over silently. The
	 * field is written in one of three shapes: a count of 1 gives a plain element, a count without
	 * dimensions gives one regular array, and dimensions give nested arrays.
	 */
	private  void writeElement(File insDir, FileWriter writer, DefaultElement ele) throws IOException
	{		
		if(ele instanceof FieldElement)
		{
			
			FieldElement fEle = (FieldElement)ele;
			// A field without a scalar must have a StructureElement as its first child, which is
			// where its type name is taken from.
			String instanceName  =  fEle.getScalarElement() == null ? getStructureName((StructureElement)fEle.getFirst()) : getProperStructName(fEle.getScalarElement());
			String relitiveLink = null;
			// Fields whose parent is a record get a link prefixed with shared/; fields nested
			// deeper get a bare name.
			if(ele.getParent() instanceof RecordElement || ele.getParent() instanceof RecordElement )
			{
				relitiveLink = "shared/" +  instanceName + ".xml";				
			}			
			else
			{
				relitiveLink = instanceName + ".xml";				
			}

			// The count of 1 is tested before the dimensions, so a single element is written
			// without any array even if dimensions are set.
			if(fEle.getElementCountElement().getCount() == 1)
			{
				writer.write(				
						"\t\t<xin:element name=\"" + fEle.getName() + "\" unit=\"" + escapeXml(fEle.getUnits()) + "\" > \n" + 
						"\t\t\t<xin:description> \n" +  
						"\t\t\t\t" + escapeXml(fEle.getDescription()) + "\n" + 
						"\t\t\t</xin:description> \n ");
				
				getInstanceString(writer, fEle, instanceName,"\t\t\t", relitiveLink);					
				
				writer.write(
						"\t\t</xin:element> \n"
				);
			}
			else if(fEle.getElementCountElement().getDimensions() == null)
			{	
				writer.write(				
						"\t\t<xin:element name=\"" + fEle.getName() + "\" " + " unit=\"" + escapeXml(fEle.getUnits()) + "\" > \n" +
						"\t\t\t<xin:description> \n" +  
						"\t\t\t\t" + escapeXml(fEle.getDescription()) + "\n" + 
						"\t\t\t</xin:description> \n " +
						"\t\t\t<xin:array count=\"" + fEle.getElementCountElement().getCount() + "\" regular=\"yes\"> \n" + 
						"\t\t\t\t<xin:element> \n");
				
				getInstanceString(writer,  fEle, instanceName,"\t\t\t\t\t", relitiveLink);
				
				writer.write(
					"\t\t\t\t</xin:element>\n" + 
					"\t\t\t</xin:array>\n" + 
					"\t\t</xin:element> \n"					
				);
			}
			else
			{
				writer.write(				
						"\t\t<xin:element name=\"" + fEle.getName() + "\" unit=\"" + escapeXml(fEle.getUnits()) + "\" > \n" + 
						"\t\t\t<xin:description> \n" +  
						"\t\t\t\t" + escapeXml(fEle.getDescription()) + "\n" + 
						"\t\t\t</xin:description> \n "
				);
				// One array/element pair is opened per dimension, outermost first, and the same
				// number is closed afterwards. For example, dimensions {3,4} give an array of
				// count 3 holding an array of count 4 holding the instance.
				int[] numDimensions = fEle.getElementCountElement().getDimensions();
				for(int i = 0; i < numDimensions.length; i++)
				{
					writer.write(
							"\t\t\t<xin:array count=\"" + numDimensions[i] + "\" regular=\"yes\"> \n" + 
						"\t\t\t<xin:element> \n"
						);					
				}							
				getInstanceString(writer,  fEle, instanceName,"\t\t\t", relitiveLink);
				for(int i = 0; i < numDimensions.length; i++)
				{
					writer.write(
						"\t\t\t</xin:element>\n" + 
						"\t\t\t</xin:array>\n" 
					);
				}					
				writer.write("\t\t</xin:element> \n");	
			}
			
		}		
	}
	
	/**
	 * Writes a nested structure inline as its own sequence and recurses through writeElement, so
	 * structures inside structures nest to any depth.
	 */
	private void writeStructure(FileWriter writer, DefaultElement ele, File insDir, String relitivePath, String structureName) throws IOException
	{
		writer.write(
		"<xin:sequence> \n "
		);		
		for (Iterator it = ele.iterator(); it.hasNext();) 
		{
			writeElement(insDir, writer,(DefaultElement) it.next());			
		}
		writer.write(
		"\t</xin:sequence> \n"
			);
	}  
	
	/**
	 * Maps scalar class strings to the type names used in instances. Most targets are defined by
	 * getTypes; ccsds is a class defined there. The map is static and filled once by the static
	 * block below.
	 */
	private static final Hashtable _typesHash = new Hashtable<String,String>();
	/**
	 * Parallel to TYPES: LENGHTS_OF_TYPES[i] is the byte length required for TYPES[i]. For
	 * example, us at index 2 must be 2 bytes, and mjd at index 9 must be 12 bytes.
	 */
	private static final int[] LENGHTS_OF_TYPES = {1,1, 2,2, 4,4,8,8,  4, 12,  8};
	private static final String[] TYPES = {"uc","sc", "us","ss", "ul",  "sl", "ull", "sll", "fl" ,  "mjd", "utcAN"};
	/**
	 * Wraps TYPES so getProperStructName can use indexOf to find a type's position in
	 * LENGHTS_OF_TYPES.
	 */
	private static final Vector TYPES_VEC = new Vector(Arrays.asList(TYPES));
	static
	{
		_typesHash.put("IntegerS1","sc");
		_typesHash.put("IntegerU1","uc");
		_typesHash.put("IntegerS2","ss");
		_typesHash.put("IntegerU2","us");
		_typesHash.put("IntegerS4","sl");
		_typesHash.put("IntegerU4","ul");
		_typesHash.put("IntegerS8","sll");
		_typesHash.put("IntegerU8","ull");
		_typesHash.put("FloatFl","fl");
		_typesHash.put("AsciiString","uc");
		_typesHash.put("UtcExternal","UTC");
		_typesHash.put("AsciiIntegerAus","uc");
		_typesHash.put("AsciiFloatAdoWithoutSign46","uc");		
		_typesHash.put("AsciiIntegerAl","uc");	
		_typesHash.put("AsciiInteger7","uc");	
		_typesHash.put("SpareField","uc");
		_typesHash.put("UtcTransportCcsds","ccsds");
		_typesHash.put("UtcAnnotationLE","sll");				
	}
	
	/**
	 * The checks run in a fixed order. A field with no scalar becomes an inline structure. An
	 * AsciiString or SpareField scalar becomes xin:ascii with the scalar length; for example,
	 * length 10 gives a length parameter of 10. UtcTransportCcsds becomes the ccsds class, a
	 * bitField node becomes xin:bit-integer, and anything else uses instanceName. prepad is the
	 * indentation placed before each written line.
	 */
	private final void getInstanceString(FileWriter writer, FieldElement ele, String instanceName, String prepad, String link) throws IOException
	{

		if(ele.getScalarElement() == null)
		{
			writeStructure(writer, (StructureElement)ele.getFirst(), null , link, instanceName);
		}
		else if("AsciiString".equals(ele.getScalarElement().getClassStr()))		
		{
			writer.write(prepad + "<xin:instance type=\"" + "xin:ascii" + "\"> \n" + 
							prepad + "   <xin:type-param name=\"length\"> \n " +
							prepad + "     " + ele.getScalarElement().getLength() + "\n" + 
							prepad + "   </xin:type-param>\n" + 
							prepad + " </xin:instance>\n"
						);						
		}
		else if("SpareField".equals(ele.getScalarElement().getClassStr()))		
		{
			writer.write(prepad + "<xin:instance type=\"" + "xin:ascii" + "\"> \n" + 
							prepad + "   <xin:type-param name=\"length\"> \n " +
							prepad + "     " + ele.getScalarElement().getLength() + "\n" + 
							prepad + "   </xin:type-param>\n" + 
							prepad + " </xin:instance>\n"
						);						
		}
		else if("UtcTransportCcsds".equals(ele.getScalarElement().getClassStr()))		
		{
			writer.write(prepad + "<xin:instance type=\"" + "ccsds" + "\"/> \n");						
		}
		else if("bitField".equals(ele.getNode().getNodeName()))
		{
			Node node = ele.getNode();
			// The node must carry a bitLength attribute holding a decimal integer. Otherwise the
			// read throws NullPointerException or NumberFormatException.
			int bitLen = Integer.parseInt(node.getAttributes().getNamedItem("bitLength").getNodeValue());
			writer.write(
					prepad + "<xin:instance type=\"" + "xin:bit-integer" + "\"> \n" +
					prepad + "<xin:type-param name=\"length\"> \n " +
					prepad + "     " + bitLen +  "\n" + 
					prepad + "   </xin:type-param>\n" + 
					prepad + " </xin:instance>\n"
			);
		}
		else
		{
			writer.write(prepad + "<xin:instance type=\"" + instanceName + "\"/> \n");						
		}

		
	}
	
	/**
	 * Resolves the instance type name for a scalar and throws IllegalStateException when the type
	 * or class is unsupported. Thrown exceptions propagate up through writeProduct and end the
	 * export.
	 */
	private final String getProperStructName(ScalarElement ele)
	{
		
		// indexOf returns -1 for an unknown type. Because || short-circuits, the -1 test in the
		// next condition keeps LENGHTS_OF_TYPES from being read with that index.
		int i = TYPES_VEC.indexOf(ele.getType());
		// Non-bitField scalars must have a type listed in TYPES with exactly the matching byte
		// length. Otherwise the location is printed and an IllegalStateException is thrown. Bit fields
		// are exempt because their length is in bits.
		if(!ele.getParent().getNode().getNodeName().equals("bitField") && (i == -1 || LENGHTS_OF_TYPES[i] != ele.getLength()))
		{
			// Prints the offending node followed by the names of its ancestors, which requires the
			// scalar to have both a record and an instrument ancestor.
			System.out.println(" :: " +  ele.getNode() + " :: " + ele.getParent().getName() + " :: " + ele.getParent().getParent().getName() + " :: " + getRecordElement(ele).getName() + " :: " + getInstrumentElement(ele).getName());			
			throw new IllegalStateException("Unsupported scalar type: " + ele.getType());
		}
		Set set = _typesHash.entrySet();
		if(set.contains(ele.getType()))
		{
			return ele.getType(); 
		}
		
		// The fallback maps the scalar class string through _typesHash. For example, UtcExternal
		// becomes "UTC", which getTypes defines, and the ASCII classes become "uc". An unmapped
		// class prints the node and throws an IllegalStateException.
		String rStr = (String)_typesHash.get(ele.getClassStr());
		if(rStr != null)
		{
			return rStr;
		}		
		System.out.println(ele.getNode());
		throw new IllegalStateException("Unsupported scalar class: " + ele.getClassStr());
	}
	/**
	 * Returns fixed definitions, written once into each .xin file. UTC and MJD are ASCII strings
	 * of 27 and 12 characters. ccsds is a day/millisec pair, and the short names are aliases of
	 * xin base types. Each padded class reads an ignored prepad, a value and an ignored postpad,
	 * whose lengths are type arguments supplied by each instance.
	 */
	private final String getTypes()
	{
		return 
		"<xin:type base=\"xin:ascii\" name=\"UTC\"> \n" + 
		"<xin:type-param name=\"length\">\n" + 
		"27\n" + 
		"</xin:type-param>\n" +
		"</xin:type>\n" + 		
		"\n" +
		"<xin:type base=\"xin:ascii\" name=\"MJD\">\n" + 
		"  <xin:type-param name=\"length\">\n" + 
		"    12\n" + 
		"  </xin:type-param>\n" + 
		"</xin:type>\n" + 		
		"\n" +		
		" <xin:class name=\"ccsds\">\n" + 
		"   <xin:sequence>\n" + 
		"    <xin:element name=\"day\" >\n" + 
		"      <xin:instance type=\"xin:long\" />" + 
		"    </xin:element> \n" + 
		"    <xin:element name=\"millisec\" >\n" + 
		"      <xin:instance type=\"xin:integer\" />" + 
		"    </xin:element> \n" + 
		"  </xin:sequence>\n" + 
		" </xin:class> \n" +		
		"<xin:type base=\"xin:unsigned-byte\" name=\"uc\">\n" + 
		"</xin:type>\n" + 
		"\n" + 
		"<xin:type base=\"xin:byte\" name=\"sc\">\n" + 
		"</xin:type>  \n" + 
		"\n" + 
		"<xin:type base=\"xin:unsigned-short\" name=\"us\">\n" + 
		"</xin:type>\n" + 
		"\n" + 
		"<xin:type base=\"xin:short\" name=\"ss\">\n" + 
		"</xin:type>\n" + 
		"\n" + 
		"<xin:type base=\"xin:unsigned-integer\" name=\"ul\">\n" + 
		"</xin:type>\n" + 
		"\n" + 
		"<xin:type base=\"xin:integer\" name=\"sl\">\n" + 
		"</xin:type>\n" + 
		"\n" + 
		"<xin:type base=\"xin:unsigned-long\" name=\"ull\">\n" + 
		"</xin:type>\n" + 
		"\n" + 
		"<xin:type base=\"xin:long\" name=\"sll\">\n" + 
		"</xin:type>\n" + 
		"\n" + 
		"<xin:type base=\"xin:float\" name=\"fl\">\n" + 
		"</xin:type>\n" + 
		"\n" +
		"<xin:class name=\"padded-string-type\">\n" + 
		"  <xin:sequence>\n" + 
		"    <xin:element ignore=\"yes\" name=\"prepad\">\n" + 
		"      <xin:instance type=\"xin:ascii\">\n" + 
		"        <xin:type-param name=\"length\">\n" + 
		"          <xin:type-arg name=\"prepad-length\">\n" + 
		"          </xin:type-arg>\n" + 
		"        </xin:type-param>\n" + 
		"      </xin:instance>\n" + 
		"    </xin:element>\n" + 
		"    <xin:element name=\"value\">\n" + 
		"      <xin:instance type=\"xin:ascii\">\n" + 
		"        <xin:type-param name=\"length\">\n" + 
		"          <xin:type-arg name=\"value-length\">\n" + 
		"          </xin:type-arg>\n" + 
		"        </xin:type-param>\n" + 
		"      </xin:instance>\n" + 
		"    </xin:element>\n" + 
		"    <xin:element ignore=\"yes\" name=\"postpad\">\n" + 
		"      <xin:instance type=\"xin:ascii\">\n" + 
		"        <xin:type-param name=\"length\">\n" + 
		"          <xin:type-arg name=\"postpad-length\">\n" + 
		"          </xin:type-arg>\n" + 
		"        </xin:type-param>\n" + 
		"      </xin:instance>\n" + 
		"    </xin:element>\n" + 
		"  </xin:sequence>\n" + 
		"</xin:class>\n" + 
		"\n" + 
		"\n" + 
		"<xin:class name=\"padded-ascii-integer-type\">\n" + 
		"  <xin:sequence>\n" + 
		"    <xin:element ignore=\"yes\" name=\"prepad\">\n" + 
		"      <xin:instance type=\"xin:ascii\">\n" + 
		"        <xin:type-param name=\"length\">\n" + 
		"          <xin:type-arg name=\"prepad-length\">\n" + 
		"          </xin:type-arg>\n" + 
		"        </xin:type-param>\n" + 
		"      </xin:instance>\n" + 
		"    </xin:element>\n" + 
		"    <xin:element name=\"value\">\n" + 
		"      <xin:instance type=\"xin:ascii-integer\">\n" + 
		"        <xin:type-param name=\"length\">\n" + 
		"          <xin:type-arg name=\"value-length\">\n" + 
		"          </xin:type-arg>\n" + 
		"        </xin:type-param>\n" + 
		"      </xin:instance>\n" + 
		"    </xin:element>\n" + 
		"    <xin:element ignore=\"yes\" name=\"postpad\">\n" + 
		"      <xin:instance type=\"xin:ascii\">\n" + 
		"        <xin:type-param name=\"length\">\n" + 
		"          <xin:type-arg name=\"postpad-length\">\n" + 
		"          </xin:type-arg>\n" + 
		"        </xin:type-param>\n" + 
		"      </xin:instance>\n" + 
		"    </xin:element>\n" + 
		"  </xin:sequence>\n" + 
		"</xin:class>\n" + 
		"\n" + 
		"\n" + 
		"<xin:class name=\"padded-ascii-float-type\">\n" + 
		"  <xin:sequence>\n" + 
		"    <xin:element ignore=\"yes\" name=\"prepad\">\n" + 
		"      <xin:instance type=\"xin:ascii\">\n" + 
		"        <xin:type-param name=\"length\">\n" + 
		"          <xin:type-arg name=\"prepad-length\">\n" + 
		"          </xin:type-arg>\n" + 
		"        </xin:type-param>\n" + 
		"      </xin:instance>\n" + 
		"    </xin:element>\n" + 
		"    <xin:element name=\"value\">\n" + 
		"      <xin:instance type=\"xin:ascii-float\">\n" + 
		"        <xin:type-param name=\"length\">\n" + 
		"          <xin:type-arg name=\"value-length\">\n" + 
		"          </xin:type-arg>\n" + 
		"        </xin:type-param>\n" + 
		"      </xin:instance>\n" + 
		"    </xin:element>\n" + 
		"    <xin:element ignore=\"yes\" name=\"postpad\">\n" + 
		"      <xin:instance type=\"xin:ascii\">\n" + 
		"        <xin:type-param name=\"length\">\n" + 
		"          <xin:type-arg name=\"postpad-length\">\n" + 
		"          </xin:type-arg>\n" + 
		"        </xin:type-param>\n" + 
		"      </xin:instance>\n" + 
		"    </xin:element>\n" + 
		"  </xin:sequence>\n" + 
		"</xin:class>\n" + 
		"\n" + 
		"\n" + 
		"<xin:class name=\"padded-utc-type\">\n" + 
		"  <xin:sequence>\n" + 
		"    <xin:element ignore=\"yes\" name=\"prepad\">\n" + 
		"      <xin:instance type=\"xin:ascii\">\n" + 
		"        <xin:type-param name=\"length\">\n" + 
		"          <xin:type-arg name=\"prepad-length\">\n" + 
		"          </xin:type-arg>\n" + 
		"        </xin:type-param>\n" + 
		"      </xin:instance>\n" + 
		"    </xin:element>\n" + 
		"    <xin:element name=\"value\">\n" + 
		"      <xin:instance type=\"UTC\">\n" + 
		"      </xin:instance>\n" + 
		"    </xin:element>\n" + 
		"    <xin:element ignore=\"yes\" name=\"postpad\">\n" + 
		"      <xin:instance type=\"xin:ascii\">\n" + 
		"        <xin:type-param name=\"length\">\n" + 
		"          <xin:type-arg name=\"postpad-length\">\n" + 
		"          </xin:type-arg>\n" + 
		"        </xin:type-param>\n" + 
		"      </xin:instance>\n" + 
		"    </xin:element>\n" + 
		"  </xin:sequence>\n" + 
		"</xin:class> \n\n";		
	}

	/**
	 * Every child of an SPH record is cast to FieldElement, and each one is written as a
	 * padded-string field.
	 */
	private final void writeSphRecord(FileWriter writer, RecordElement ele) throws IOException
	{
		
		for (Iterator it = ele.iterator(); it.hasNext();) 
		{		
			writeSphField(writer, (FieldElement)it.next());
		}
	}
	/**
	 * Fields without a first child produce no output. Otherwise the lengths of the structure's
	 * children are summed by node name, and other node names add nothing. For example, prepadField
	 * 2, field 10 and postpadField 1 give prepad-length 2, value-length 10 and postpad-length 1.
	 */
	private final void writeSphField(FileWriter writer, FieldElement ele) throws IOException
	{
		if(ele.getFirst() != null)
		{
			int prePadLen = 0;
			int postPadLen = 0;
			int valLen = 0;
			StructureElement sEle = (StructureElement)ele.getFirst();		
			for (Iterator it = sEle.iterator(); it.hasNext();) 
			{		
				FieldElement fEle = (FieldElement)it.next();
				if(fEle.getNode().getNodeName().equals("prepadField"))
				{
					prePadLen += fEle.getScalarElement().getLength();
				}
				else if(fEle.getNode().getNodeName().equals("postpadField"))
				{
					postPadLen += fEle.getScalarElement().getLength();
				}
				else if(fEle.getNode().getNodeName().equals("field"))
				{
					valLen += fEle.getScalarElement().getLength();
				}
			}		
			writer.write(
			"<xin:element name=\"" + ele.getName() + "\">\n " +
			"  <xin:instance type=\"padded-string-type\">\n " + 
			"    <xin:type-param name=\"prepad-length\">\n " + 
			"     " + prePadLen + "\n " +
			"    </xin:type-param>\n " + 
			"    <xin:type-param name=\"value-length\">\n " + 
			"      " + valLen + "\n " +
			"    </xin:type-param>\n " + 
			"    <xin:type-param name=\"postpad-length\">\n " + 
			"      " +  postPadLen + " \n " +
			"    </xin:type-param>\n " + 
			"  </xin:instance>\n " + 
			"</xin:element> \n "
			);				
		}
	}
	
	/**
	 * The field sizes are summed in bits and then integer-divided by 8, so a record totalling 12
	 * bits counts as 1 byte.
	 */
	private final int getSize(RecordElement ele)
	{
		int size = 0;
		for (Iterator it = ele.iterator(); it.hasNext();) 
		{				
			size += getSize((FieldElement)it.next());
		}
		return size / 8;
	}	
		
	/**
	 * A non-bit scalar counts 8 × total element count × byte length; for example, 6 elements of 4
	 * bytes give 192 bits. A bitField counts its bitLength once, without the element count. A
	 * structure field counts total element count × the structure's bits.
	 */
	private final int getSize(FieldElement ele) 
	{
		int size = 0;
		if(ele.getScalarElement() != null)
		{
			if(ele.getNode().getNodeName().equals("bitField"))
			{
				Node node = ele.getNode();
				size = Integer.parseInt(node.getAttributes().getNamedItem("bitLength").getNodeValue());				
			}
			else
			{
				size = 8 * ele.getElementCountElement().getTotalCount() * ele.getScalarElement().getLength();	
			}
		}
		else
		{
			size = ele.getElementCountElement().getTotalCount() * getSize((StructureElement)ele.getFirst());
		}
		return size;
	}
	
	/**
	 * Adds up the bit sizes of the structure's fields, recursing through nested structures via the
	 * FieldElement overload.
	 */
	private final int getSize(StructureElement ele) 
	{
		int size = 0;
		for (Iterator it = ele.iterator(); it.hasNext();) 
		{				
			size += getSize((FieldElement)it.next());
		}
		return size;
	}

	private final void dumpElement(DefaultElement ele)
	{
		Iterator it = ele.iterator();
		if(!it.hasNext()){
			System.out.println(" Node " + ele.getClass() + " :: " + ele.getName() );
			return ;
		}else{
			 System.out.println(" Structure " + ele.getClass() + " :: " + ele.getName() + " { " );
		}

		while(it.hasNext())
		{			
			dumpElement((DefaultElement)it.next());
		}
		System.out.println(" End Structure " + ele.getClass() + " :: " + ele.getName() + " } " );
		return;
	}
}
