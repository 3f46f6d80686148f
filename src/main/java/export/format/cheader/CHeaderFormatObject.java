package export.format.cheader;

import export.entity.DefaultElement;
import export.entity.common.ElementCountElement;
import export.entity.common.FieldElement;
import export.entity.common.InstrumentElement;
import export.entity.common.ProductElement;
import export.entity.common.RecordElement;
import export.entity.common.StructureElement;
import export.entity.common.VersionElement;
import export.format.AdditionalFormatInfo;
import export.format.DefaultFormatObject;
import export.format.formatobject.DummyStructureFormatObject;
import export.format.formatobject.IgnoreFormatObject;
import export.format.formatobject.StructureNameChange;
import export.update.GenericUpdate;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * This class creates the C header file for the dpl file.
 */
public class CHeaderFormatObject extends DefaultFormatObject {

	/**
	 * The '*' string used to indicate a pointer
	 */
	private static final String POINTER_STR = "*";
	/**
	 * The opeing brace
	 */
	private static final String OPEN_BRACE = "[";
	/**
	 * The closing brace
	 */
	private static final String CLOSE_BRACE = "]";

	/**
	 * Opening cheader style comment
	 */
	private static final String OPEN_COMMENT = "/*";
	/**
	 * Closing cheader style comment
	 */
	private static final String CLOSE_COMMENT = "*/";

	/**
	 * This list stores the names of the structures that have already been
	 * written out.
	 */
	private LinkedList structsWritten = new LinkedList();

	/**
	 * A hashtable of cheader type codes
	 */
	private static Hashtable typeCodes = new Hashtable();

	/**
	 * A vector of values that require multiplied char types.
	 */
	private static Vector multStringTypes = new Vector();
	static {
		// For these types, a scalar length over one adds a trailing [length] dimension to the
		// member.
		multStringTypes.add("UtcExternal");
		multStringTypes.add("AsciiString");
		multStringTypes.add("SpareField");
	}

	/**
	 * Create the type hash table
	 */
	static {
		// Maps scalar type names to C type names; a type missing here is written out verbatim.
		typeCodes.put("BooleanFlag", "uc");
		typeCodes.put("mjd", "mjd");
		typeCodes.put("AsciiString", "uc");
		typeCodes.put("SpareField", "uc");
		typeCodes.put("GeoCoordinate", "sl");
		typeCodes.put("UtcExternal", "uc");
		typeCodes.put("AsciiIntegerAuc", "Ac");
		typeCodes.put("AsciiIntegerAul", "Al");
		typeCodes.put("AsciiGeoCoordinate", "Al");
		typeCodes.put("NumericFlag", "uc");
		typeCodes.put("-", "uc");
	}

	/**
	 * The generic update handler used to load the structs to ignore files.
	 */
	GenericUpdate genericUpdate;
	/**
	 * Constructor that writes the C header file for the instrument.
	 *
	 * @param outputDir the directory to write the output to
	 */
	public CHeaderFormatObject(String outputDir, InstrumentElement ele) throws IOException{
		// The reference file path is relative to the working directory and built from the
		// instrument name.
		genericUpdate = new GenericUpdate(
                    "reference/cheaderStructs/updateStructs" + ele.getName() + ".txt",ele.getParent());

		// Output is <instrument>.h in outputDir; FileWriter replaces any existing file.
		File file=new File(outputDir,ele.getName() + ".h");
		FileWriter writer=new FileWriter(file);
		try {

		// Order matters: the header and guard come first, then the levels deepest first, so each
		// struct type is defined before a containing struct uses it as a member. The first write
		// of a name wins and later levels skip it.
		writeHeader(writer,file,ele.getName());
		//get the last version element
		DefaultElement lastVersionEle = (DefaultElement) ele.getLast();
		// The version recorded is the last child of the instrument, the same one writeInstrument
		// reads.
		writer.write("/*VERSION = " + lastVersionEle.getName() + "*/"+"\n\n");
		//Write the lowest structure level - that is for example where a structure contains another structure
		writeList(getSubStructureLevel(ele),writer);
		//Write the structure level
		writeList(getStructureLevel(ele),writer);
		//Write the record level
		writeList(getRecordLevel(ele),writer);
		//write the product level
		writeList(getProductLevel(ele),writer);
		//write the dpl level
		writeInstrument(ele,writer);

		// Closes the include guard opened in writeHeader, so it must follow every struct.
		writeFooter(writer,file);

		} finally {
			writer.close();
		}
	}

	/**
	 * Writes out the instrument level structure. Essentially this is just the data product
	 * level but for an entire instrument.
	 *
	 * @param ele the instrument level structure
	 * @param writer the writer to write the contents to
	 */
	private final void writeInstrument(InstrumentElement ele,FileWriter writer) throws IOException {
		// Written after all levels because its members are the last version's children, whose
		// types must already be defined.
		writeStructStart(writer,ele.getName());
		//get the last version element
		VersionElement vEle = (VersionElement) ele.getLast();

		Iterator it = vEle.iterator();
		while(it.hasNext()) {
			writeNode(it.next(),writer);
		}
		writeStructEnd(writer,ele.getName());
	}

	/**
	 * Iterates through the list of elements and writes them out to the writer.
	 */
	private final void writeList(List list, FileWriter writer) throws IOException {
		Iterator it = list.iterator();
		while(it.hasNext()) {
			// Every resolved node must be a DefaultElement; anything else fails the cast.
			writeFormat((DefaultElement) it.next(), writer);
		}
	}

	/**
	 * Write the individual structure to the writer.
	 */
	private void writeEleStruct(String structureName, Object ele, FileWriter writer) throws IOException {
		//check if structure has already been written - ie do not rewrite the same structure.
		if(isAlreadyWritten(structureName)) return;
		// ele must be one of the three types below, otherwise the iterator stays null and
		// writeStructure fails. The name is already recorded as written at this point.
		Iterator it = null;

		// Records take their members from their first child rather than their own children. This
		// test precedes the general DefaultElement one.
		if(ele instanceof RecordElement) {
			//then get first version element
			it = ((DefaultElement)((DefaultElement) ele).getFirst()).iterator();
		} else if(ele instanceof DefaultElement) {
			it = ((DefaultElement) ele).iterator();
		} else if(ele instanceof DummyStructureFormatObject) {
			// A dummy struct holds a single member: the dummy itself, which writeNode renders as a
			// link to the original structure.
			it = new DummyIterator(ele);
		}
		writeStructure(structureName,it, writer);
	}

	/**
	 * The goes through the process of determining what additional formatting information the element has and
	 * write that out to the given writer.
	 *
	 * @param ele Default element that is contained in the node.
	 */
	private void writeFormat(DefaultElement ele, FileWriter writer) throws IOException {
		//check if is writeable, it may have been ingored
		if(!isWriteableStruct(ele)) return;

		String structureName = getStructureName(ele);
		AdditionalFormatInfo info = ele.getAdditionalFormatInformation();
		// A dummy yields two structs: the original under its own structure name, then the renamed
		// wrapper. The original comes first so the wrapper's member type is already declared.
		if(info != null && info instanceof DummyStructureFormatObject) {
			DummyStructureFormatObject dF = (DummyStructureFormatObject) info;
			structureName = dF.getNewStructName();
			writeEleStruct(ele.getStructureName(),ele, writer);
			writeEleStruct(structureName, info, writer);
			return;
		}
		writeEleStruct(structureName,ele, writer);
	}

	/**
	 * Determine if a structure has already been written
	 */
	private boolean isAlreadyWritten(String name) {
		// Side effect: the first query records the name, so only the first call for a name returns
		// false. The lookup is linear in the number of names written.
		boolean alWritten = structsWritten.contains(name);
		if(!alWritten) {
			structsWritten.addLast(name);
		}
		return alWritten;
	}

	/**
	 * For a given element it write out the node to the writer. An additional formatting
	 * operation that can be preformed for node elements is the dummy structure. This construct
	 * is used in the XML if a structure was used twice with different names.
	 */
	protected void writeNode(Object ele, FileWriter writer) throws IOException {
			if(ele instanceof DefaultElement) {
				writer.write(getNodeString((DefaultElement) ele));
			} else if (ele instanceof DummyStructureFormatObject) {
				DummyStructureFormatObject dF = (DummyStructureFormatObject) ele;
				// The member type is the original structure name and the member name is the link
				// name.
				writer.write("\t" + dF.getDefaultElement().getStructureName() + " " + dF.getLinkName() +" ;" + OPEN_COMMENT
						+ dF.getLinkDescription() + CLOSE_COMMENT + " \n");
			}
	}

	/**
	 * Writes the opening construct for a structure
	 */
	protected void writeStructStart(FileWriter writer,String name) throws IOException {
		// The struct tag is the name prefixed with an underscore; the typedef is the bare name.
		writer.write("\n typedef struct _" + name + " {\n ");
	}

	/**
	 * Writes the exiting construct of a structure
	 */
	protected void writeStructEnd(FileWriter writer,String name) throws IOException {
		writer.write("\n } " + name + " ; \n\n\n ");
	}

	/**
	 * This function checks if the elements Additional format information
	 * tells the file to ignore it.
	 */
	protected boolean isWriteableStruct(DefaultElement ele) {
		AdditionalFormatInfo info = ele.getAdditionalFormatInformation();
		//Then the object is ignored
		if(info != null && info instanceof IgnoreFormatObject) {
			return false;
		}
		// Structures named ISP are never written, whatever their element type.
		if("ISP".equals(ele.getStructureName())) return false;
		//only instrument, product, record and structure elements are written as structures
		return ele instanceof InstrumentElement ||
			ele instanceof ProductElement ||
			ele instanceof RecordElement ||
			ele instanceof StructureElement;
	}

	/**
	 * For a given ElementCountObject it write the count string that describes
	 * how many times that object occurs, and how occurs.
	 */
	private String getCCountString(ElementCountElement eCountEle) {
		// Variable counts become a pointer and take precedence over array and fixed counts.
		if(eCountEle.isVariable()) {
			return POINTER_STR;
		} else if(eCountEle.isArray()) {
			String eleStr = new String(OPEN_BRACE);
			int i = 0;
			// Dimensions are multiplied inside one bracket, e.g. dimensions {3, 4} give "[3*4]".
			// With zero dimensions the loop is skipped and element 0 is still read.
			for(i = 0; i < eCountEle.getNoDimensions() -1; i++) {
				eleStr = eleStr + eCountEle.getDimensions()[i] + POINTER_STR;
			}
			eleStr = eleStr + eCountEle.getDimensions()[i];
			eleStr = eleStr + CLOSE_BRACE;
			return eleStr;
		} else if (eCountEle.getCount() > 1) {//fixed count
				// e.g. count 5 gives "[5]"; a count of 1 or less gives no suffix, so the member is
				// a plain scalar.
				return OPEN_BRACE + eCountEle.getCount() + CLOSE_BRACE;
		}
		return "";
	}

	/**
	 * Given a default element, the method gets and formats the cheader struct.
	 */
	private void writeStructure(String structName, Iterator nodes, FileWriter writer) throws IOException {

		writeStructStart(writer, structName);

		//iterate through the content of the child elements
		while(nodes.hasNext()) {
			writeNode(nodes.next(),writer);
		}

		writeStructEnd(writer, structName);
	}

	/**
	 * Gets the name of the structure of an element. The method checks that the name has not been changed using
	 * the additional information.
	 */
	private String getStructureName(DefaultElement ele) {
		//check if structure name was overloaded
		if(ele.getAdditionalFormatInformation() != null) {
			if(ele.getAdditionalFormatInformation() instanceof StructureNameChange) {
				return ((StructureNameChange) ele.getAdditionalFormatInformation()).getNewStructureName();
			} else if(ele.getAdditionalFormatInformation() instanceof DummyStructureFormatObject) {
				return ((DummyStructureFormatObject) ele.getAdditionalFormatInformation()).getNewStructName();
			}
		}
		return ele.getStructureName();
	}

	/**
	 * This function creates an individual node entry for a structure.
	 */
	private String getNodeString(DefaultElement ele) {
		String nodeString = null;

		//product elements are named by their C-safe element name
		if(ele instanceof ProductElement) {
			nodeString = new String("\t");
			// Only product member names pass through getCName; the other branches use names as
			// given.
			nodeString += ele.getStructureName() + " " + getCName(ele.getName()) + " " ;
		} else if(ele instanceof FieldElement) {
			nodeString = getFieldNodeString((FieldElement) ele);
		} else if(ele instanceof RecordElement) {
			nodeString = new String("\t");
			//print out instance name pointer
			RecordElement rEle = (RecordElement) ele;

			String instanceName = rEle.getInstanceName();
			String structName = rEle.getStructureName();
			AdditionalFormatInfo info = ele.getAdditionalFormatInformation();
			if(info != null) {
				// Same renaming rules as getStructureName, so the member type matches the struct
				// written for this record.
				if(info instanceof DummyStructureFormatObject) {
					DummyStructureFormatObject dF = (DummyStructureFormatObject) info;
					structName = dF.getNewStructName();
				} else if (info instanceof StructureNameChange) {
					structName = ((StructureNameChange) info).getNewStructureName();
				}
			}

			// Multiple records are held through a pointer, e.g. "Rec *inst".
			if(rEle.isMultiple()) {
				nodeString += structName + " " +  POINTER_STR + instanceName + " ";
			} else {
				nodeString += structName + " " + instanceName + " " ;
			}
		} else {
			nodeString = new String("\t");
			nodeString += ele.getStructureName() + " " + ele.getName() + " " ;
		}
		// Every member line ends in " ; " and the description in a C comment; field strings rely
		// on this suffix.
		return nodeString + " ; " + OPEN_COMMENT + " " + ele.getDescription() + " " + CLOSE_COMMENT + "  \n";
	}

	/**
	 * this method returns the node string for a field element to place into a structure.
	 */
	private String getFieldNodeString(FieldElement ele) {
		String nodeString = new String("\t");

		//get the elements element_count string 
		String eleCountStr = getCCountString(ele.getElementCountElement());
		String typeStr = null;
		//check if scalar type
		if(ele.isScalar()) {
			//Advanced - chcek to see if it is a multiple string
			typeStr = ele.getScalarElement().getType();
			// Types with no code keep their raw name as the C type.
			String nStr = (String) typeCodes.get(typeStr);
			if(nStr != null) {
				//then check if in multiple string list
				if(multStringTypes.contains(typeStr) && ele.getScalarElement().getLength() > 1) {
					eleCountStr += OPEN_BRACE +
						ele.getScalarElement().getLength() +
						CLOSE_BRACE;
				}
				typeStr = nStr;
			}
		} else {
			// Non-scalar fields take their type from the structure name of their first child.
			DefaultElement nEle = (DefaultElement) ele.getFirst();
			typeStr = new String();
			typeStr += nEle.getStructureName();
		}

		String name = ele.getInstanceName();
		// Missing or placeholder instance names fall back to the element name.
		if(name == null || "-".equals(name) || "Not Attached".equals(name)) {
			name = ele.getName();
		}

		//Check if it is a pointer
		if(eleCountStr.equals(POINTER_STR)) {
			return "\t" + typeStr + " " + eleCountStr + name;
		}
		return "\t" + typeStr + " " + name + eleCountStr ;
	}

	/**
	 * This function takes in a string and removes any invalid characters that are used in
	 * the xml, and makes it suitable for c file names.
	 */
	private String getCName(String name) {
		//There are several characters that are not allowed in the C names .. (
		name = name.replace(' ','_');
		// e.g. "Main Product (v1)" becomes "main_product__v1_"; other characters such as '-' pass
		// through.
		name = name.replace('.','_');
		name = name.replace('(','_');
		name = name.replace(')','_');
		name = name.toLowerCase();
		return name;
	}

	/**
	 * This function writes a header to the top of the file.
	 */
	private void writeHeader(FileWriter writer, File file, String name) throws IOException {
		// Date fields are not zero-padded, e.g. minute 7 prints as "7".
		Calendar calendar = GregorianCalendar.getInstance();
		//Calendar.MONTH is zero based
		String date = calendar.get(Calendar.DAY_OF_MONTH) +
			"/" + (calendar.get(Calendar.MONTH) + 1) +
			"/" + calendar.get(Calendar.YEAR) +
			" " + calendar.get(Calendar.HOUR_OF_DAY) +
			":" + calendar.get(Calendar.MINUTE) +
			":" + calendar.get(Calendar.SECOND);

		writer.write(" /*******************************************************************/ \n" +
		"/*The current printing DDT client user is : Admin*/ \n" +
		"/* Printed at " + date + "                    */ \n"+
		"/*******************************************************************/ \n" +
		"/* The file name is : " + file.getAbsolutePath() + " */ \n" +
		"\n"+
		"/*******************************************************************/\n"+
		"/* \n"+
		"\n"+
		"*/\n"+
		"/*******************************************************************/\n"+
		"\n");

		// The guard macro uses the instrument name unchanged, not passed through getCName.
		writer.write("#ifndef __"+name+"__ \n"+
				"#define __"+name+"__ \n");
	}

	/**
	 * This function writes the footer of the file.
	 */
	private final void writeFooter(FileWriter writer, File file) throws IOException{
		writer.write("#endif \n\n\n"+
		"/*******************************************************************/\n"+
		"/*\n"+
		"\n"+
		"*/\n"+
		"/*******************************************************************/\n"+
		"/* End of file : "+file.getAbsolutePath()+" */\n");
	}

	/**
	 * Iterator that returns the given object exactly once.
	 */
	private class DummyIterator implements Iterator {
	    private final Object obj;
	    private int calls = 0;

	    private DummyIterator(Object obj) {
		this.obj = obj;
	    }

	    public boolean hasNext() {
		// Increments on every call, so hasNext is true only on the first call.
		return calls++ == 0;
	    }
	    
	    public Object next() {
		// Does not advance; calling next again returns the same object.
		return obj;
	    }

	    public void remove() {
	    }
	}
}
