/*
 * Writes a plain-text description of an instrument's data structures to a file named after the
 * instrument in the output directory. The file holds a fixed header of basic types and shared
 * structures, then sections for sub-structures, structures, records and products in that order,
 * then the instrument itself, then a footer. writeFormat filters each element and picks its output
 * name from any attached AdditionalFormatInfo (rename, ignore, dummy link structure). It then
 * passes a member iterator to writeStructure, which renders each member line through getNodeString
 * or getFieldNodeString. The per-instance list _structsWritten keeps sections written through
 * writeEleStruct unique by name, while the static type tables are shared by all instances.
 */
package export.format.iecf;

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

public class IECFFormatObject extends DefaultFormatObject {
	/**
	 * Structure names already written to this file, in write order; it is filled and checked only
	 * by isAlreadyWritten.
	 */
	private LinkedList _structsWritten = new LinkedList();

	/**
	 * Maps scalar type names from the model to the type codes printed in member lines; each target
	 * (uc, sl, mjd, Ac, Al) is defined in the header. A type missing from the map is printed under
	 * its own name.
	 */
	private static Hashtable _hash = new Hashtable();
	/**
	 * Scalar types whose length, when greater than 1, replaces the element count, so the field is
	 * printed as an array of that many codes.
	 */
	private static Vector _multStringVector = new Vector();
	static {
		// Strings types defined previously with count!
		_multStringVector.add("UtcExternal");
		_multStringVector.add("AsciiString");
		_multStringVector.add("SpareField");
		// Type definitions ...
		_hash.put("BooleanFlag", "uc");
		_hash.put("mjd", "mjd");
		_hash.put("AsciiString", "uc");
		_hash.put("SpareField", "uc");
		_hash.put("GeoCoordinate", "sl");
		_hash.put("UtcExternal", "uc");
		_hash.put("AsciiIntegerAuc", "Ac");
		_hash.put("AsciiIntegerAul", "Al");
		_hash.put("AsciiGeoCoordinate", "Al");
		_hash.put("NumericFlag", "uc");
		// A scalar whose type is written as "-" is also printed as uc.
		_hash.put("-", "uc");
	}

	/**
	 * Writes out the IECF format in one file.
	 * 
	 * @param outputDir
	 * @param ele
	 * @throws IOException
	 */
	public IECFFormatObject(String outputDir, InstrumentElement ele)
			throws IOException {
		// Update the structures
		new GenericUpdate("reference/iecfStructs/updateStructs"
				+ ele.getName() + ".txt", ele.getParent());
		// Using direct IO file write
		File file = new File(outputDir, ele.getName() + ".txt");
		// The file is opened only after the GenericUpdate construction above has run, so the
		// structures written reflect whatever that construction applied to the instrument's
		// parent.
		FileWriter writer = new FileWriter(file);
		// Every write happens inside this try, so the writer is closed even when a write throws.
		try {
		// Write header lines ...
		writeHeader(writer, file);
		DefaultElement lastVersionEle = (DefaultElement) ele.getLast();
		// Write the structures using the order defined here ...
		writeList(getSubStructureLevel(ele), writer);
		// The levels are written lowest first so that each structure is described before the ones
		// that contain it, matching the bottom-up order announced in the header.
		writeList(getStructureLevel(ele), writer);
		writeList(getRecordLevel(ele), writer);
		writeList(getProductLevel(ele), writer);
		// The instrument section comes last because its members refer to the products and records
		// above.
		writeInstrument(ele, writer);
		// The footer repeats the file's absolute path.
		writeFooter(writer, file);
		} finally {
			writer.close();
		}
	}

	/**
	 * Writes one section named after the instrument, whose members are the children of its last
	 * version element. It bypasses isAlreadyWritten and writeFormat, so no filtering or renaming
	 * applies to the section itself.
	 */
	private final void writeInstrument(InstrumentElement ele, FileWriter writer)
			throws IOException {
		writeStructStart(writer, ele.getName());
		for (Iterator it = ((VersionElement) ele.getLast()).iterator(); it
				.hasNext();) {
			writer.write(getNodeString((DefaultElement) it.next()));
		}
		writeStructEnd(writer);
	}

	/**
	 * Each element goes through writeFormat, which may skip it, rename it, or also produce a dummy
	 * structure.
	 */
	private final void writeList(List list, FileWriter writer)
			throws IOException {
		for (Iterator it = list.iterator(); it.hasNext();) {
			writeFormat((DefaultElement) it.next(), writer);
		}
	}

	/**
	 * Resolves the structure name and writes the element's section. With a dummy structure
	 * attached it writes two sections: the element under its original structure name with its own
	 * members, then the dummy under its new name with a single link member.
	 */
	private final void writeFormat(DefaultElement ele, FileWriter writer)
			throws IOException {
		if (!isWritableStruct(ele)) {
			return;
		}
		String structureName = getStructureName(ele);
		AdditionalFormatInfo info = ele.getAdditionalFormatInformation();
		// Check if a dummy structure has to be created ...
		if ((info != null) && info instanceof DummyStructureFormatObject) {
			DummyStructureFormatObject dF = (DummyStructureFormatObject) info;
			structureName = dF.getNewStructName();
			// The original name is used here on purpose, because structureName now holds the
			// dummy's name and would clash with the second section.
			writeEleStruct(ele.getStructureName(), ele, writer);
			// The info object itself is passed, so writeEleStruct uses DummyIterator and writeNode
			// prints the one link line.
			writeEleStruct(structureName, info, writer);
			return;
		}
		// Check and write the element struct
		writeEleStruct(structureName, ele, writer);
	}

	/**
	 * isAlreadyWritten both tests and records the name, so a second element sharing a structure
	 * name is silently skipped. The record test comes before the general element test, so a record
	 * lists the children of its first child rather than its own children.
	 */
	private void writeEleStruct(String structureName, Object ele,
			FileWriter writer) throws IOException {
		if (isAlreadyWritten(structureName)) {
			return;
		}
		Iterator it = null;
		if (ele instanceof RecordElement) {
			it = ((DefaultElement) ((DefaultElement) ele).getFirst()).iterator();
		} else if (ele instanceof DefaultElement) {
			it = ((DefaultElement) ele).iterator();
		} else if (ele instanceof DummyStructureFormatObject) {
			it = new DummyIterator(ele);
		}
		writeStructure(structureName, it, writer);
	}

	/**
	 * Writes the heading, one line per node in iterator order, then the two-newline separator.
	 */
	private void writeStructure(String structName, Iterator nodes,
			FileWriter writer) throws IOException {
		writeStructStart(writer, structName);
		while (nodes.hasNext()) {
			writeNode(nodes.next(), writer);
		}
		writeStructEnd(writer);
	}

	/**
	 * A DefaultElement goes through getNodeString. A dummy object prints its link name, the
	 * original structure name of its element, and its description on the following line.
	 */
	protected void writeNode(Object ele, FileWriter writer) throws IOException {
		if (ele instanceof DefaultElement) {
			writer.write(getNodeString((DefaultElement) ele));
		} else if (ele instanceof DummyStructureFormatObject) {
			DummyStructureFormatObject dF = (DummyStructureFormatObject) ele;
			writer.write("\t - " + dF.getLinkName()
					+ " is "
					+ dF.getDefaultElement().getStructureName()
					+ " Structure \n" + dF.getLinkDescription() + " \n");
		}
	}

	/**
	 * Builds one member line according to the element kind, then appends the element's
	 * description. Products get a lower-cased name from getCName, and fields are delegated to
	 * getFieldNodeString. Records use their instance name and a structure name that a dummy or
	 * StructureNameChange may replace. Any other element is printed as its structure name followed
	 * by its name.
	 */
	private String getNodeString(DefaultElement ele) {
		String nodeString = null;
		if (ele instanceof ProductElement) {
			// Product Element
			nodeString = "\t - " + getCName(ele.getName()) + " is "
					+ ele.getStructureName() + " Structure\n";
		} else if (ele instanceof FieldElement) {
			nodeString = getFieldNodeString((FieldElement) ele);
		} else if (ele instanceof RecordElement) {
			// Normal Struct
			nodeString = new String("\t - ");
			RecordElement rEle = (RecordElement) ele;
			String instanceName = rEle.getInstanceName();
			String structName = rEle.getStructureName();
			AdditionalFormatInfo info = ele.getAdditionalFormatInformation();
			if (info != null) {
				if (info instanceof DummyStructureFormatObject) {
					DummyStructureFormatObject dF = (DummyStructureFormatObject) info;
					// The dummy's name is used because that is the structure writeFormat emitted
					// to wrap this record's own structure.
					structName = dF.getNewStructName();
				}
				else if (info instanceof StructureNameChange) {
					structName = ((StructureNameChange) info)
							.getNewStructureName();
				}
			}
			// Records flagged as multiple are printed as a pointer on the structure instead of a
			// direct member.
			if (rEle.isMultiple()) {
				nodeString += instanceName + " is Pointer on " + structName
						+ " Structure\n";
			} else {
				nodeString += instanceName + " is " + structName
						+ " Structure\n";
			}
		} else {
			// Normal Struct
			nodeString = new String("\t");
			// This branch ends without a newline, so the description follows on the same line
			// after two tabs.
			nodeString += ele.getStructureName() + " " + ele.getName() + " ";
		}
		// String.valueOf turns a null description into the text "null". Newlines are flattened so
		// each description stays on one output line, which in most branches is the line after the
		// member.
		return nodeString + "\t\t"
				+ String.valueOf(ele.getDescription()).replace('\n', ' ') + " \n";
	}

	/**
	 * Chooses the member name, the type string and the count, then picks one of three forms: "is
	 * Pointer on", plain "is", or "is an array N". The variable-count test comes first, so a
	 * variable field is always a pointer even when a scalar length would have produced a count.
	 */
	private String getFieldNodeString(FieldElement ele) {
		String eleCountStr;
		String nodeString = new String("\t - ");
		eleCountStr = getCountString(ele.getElementCountElement());
		// A scalar takes its type code from _hash. A link field takes the structure name of its
		// first child.
		String typeStr = null;

		// Check the type
		if (ele.isScalar()) {
			// Old string format
			typeStr = ele.getScalarElement().getType();
			String nStr = (String) _hash.get(typeStr);
			if (nStr != null) {
				// Ascii string types - add the count of elements contained
				// in the field Element.
				if (_multStringVector.contains(typeStr)
						&& (ele.getScalarElement().getLength() > 1)) {
					// The scalar length overrides any count from the count element; for example,
					// an AsciiString of length 12 prints as "is an array 12 uc Structure".
					eleCountStr = String.valueOf(ele.getScalarElement()
							.getLength());
				}
				// This runs only for mapped types, so unmapped scalar type names are printed
				// unchanged.
				typeStr = nStr;
			}
		} else {
			// New link field
			DefaultElement nEle = (DefaultElement) ele.getFirst();
			typeStr = new String();
			typeStr += nEle.getStructureName();
		}

		String name = ele.getInstanceName();
		// Placeholder instance names ("-" or "Not Attached") and a missing name fall back to the
		// element's own name.
		if ((name == null) || ("-".equals(name))
				|| ("Not Attached".equals(name))) {
			name = ele.getName();
		}
		if (ele.getElementCountElement().isVariable()) {
			// Link
			return "\t - " + name + " is Pointer on " + typeStr
					+ " Structure\n";
		} else if (eleCountStr == null) {
			return "\t - " + name + " is " + typeStr + " Structure\n";
		} else {
			return "\t - " + name + " is an array " + eleCountStr + " "
					+ typeStr + " Structure\n";
		}
	}

	/**
	 * Returns the element count as text, or null for a single or variable element. For an array it
	 * multiplies the first getNoDimensions dimensions, for example {2,3} gives "6", and with zero
	 * dimensions the product stays 1. A plain count is returned only when above 1, so a count of 0
	 * or 1 gives null and the field prints without "an array".
	 */
	private String getCountString(ElementCountElement eCountEle) {
		// Test if field has counts or arrays defined in it ... otherwise return
		// null !
		if (eCountEle.isVariable()) {
			return null;
		}
		if (eCountEle.isArray()) {
			// Return the overall count of elements in the array ...
			int tot = 1;
			for (int i = 0; i < eCountEle.getNoDimensions(); i++) {
				tot *= eCountEle.getDimensions()[i];
			}
			return String.valueOf(tot);
		}
		if (eCountEle.getCount() > 1) {
			return String.valueOf(eCountEle.getCount());
		}
		return null;
	}

	/**
	 * Check-and-record in one step: the first call for a name returns false and stores it, and
	 * later calls return true. The lookup is a linear, case-sensitive equals search.
	 */
	private boolean isAlreadyWritten(String name) {
		boolean alWritten = _structsWritten.contains(name);
		if (!alWritten) {
			_structsWritten.addLast(name);
		}
		return alWritten;
	}

	/**
	 * StructureNameChange takes precedence over a dummy structure. Without either, the element's
	 * own structure name is used.
	 */
	private String getStructureName(DefaultElement ele) {
		if (ele.getAdditionalFormatInformation() != null) {
			// new structure name change
			if (ele.getAdditionalFormatInformation() instanceof StructureNameChange) {
				return ((StructureNameChange) ele
						.getAdditionalFormatInformation())
						.getNewStructureName();
				// dummy structure used to change names)
			} else if (ele.getAdditionalFormatInformation() instanceof DummyStructureFormatObject) {
				return ((DummyStructureFormatObject) ele
						.getAdditionalFormatInformation()).getNewStructName();
			}
		}
		return ele.getStructureName();
	}

	/**
	 * Every section starts with this two-line heading; the member lines follow directly.
	 */
	private void writeStructStart(FileWriter writer, String structName)
			throws IOException {
		// Writes the structure Header ...
		writer.write("DESCRIPTION OF STRUCTURE : " + structName + "\n"
				+ "MEMBERS : \n");
	}

	/**
	 * The two newlines leave a blank line between sections.
	 */
	private void writeStructEnd(FileWriter writer) throws IOException {
		writer.write("\n\n");
	}

	/**
	 * Spaces, dots and parentheses become underscores, then the result is lower-cased, for example
	 * "Main Data (MDS)" gives "main_data__mds_".
	 */
	private String getCName(String name) {
		name = name.replace(' ', '_');
		name = name.replace('.', '_');
		name = name.replace('(', '_');
		name = name.replace(')', '_');
		name = name.toLowerCase();
		return name;
	}

	/**
	 * Only instrument, product, record and structure elements get their own section, so fields and
	 * any other kinds are never written on their own. Ignored elements and the ISP structure are
	 * rejected first.
	 */
	private boolean isWritableStruct(DefaultElement ele) {
		AdditionalFormatInfo info = ele.getAdditionalFormatInformation();
		if ((info != null) && (info instanceof IgnoreFormatObject)) {
			return false;
		}
		// The header already defines an ISP section, and this check keeps it from appearing twice.
		if (("ISP").equals(ele.getStructureName())) {
			return false;
		}

		return ((ele instanceof InstrumentElement)
				|| (ele instanceof ProductElement)
				|| (ele instanceof RecordElement) || (ele instanceof StructureElement));
	}

	private final void writeHeader(FileWriter writer, File file)
			throws IOException {
		// The time comes from the default time zone and locale. The fields are not zero-padded, so
		// 09:05:07 prints as 9:5:7.
		Calendar calendar = GregorianCalendar.getInstance();
		// Calendar.MONTH is zero-based
		String date = calendar.get(Calendar.DAY_OF_MONTH) + "/"
				+ (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR)
				+ " " + calendar.get(Calendar.HOUR_OF_DAY) + ":"
				+ calendar.get(Calendar.MINUTE) + ":"
				+ calendar.get(Calendar.SECOND);
		// Fixed text that defines the basic type codes and shared structures such as Ac, Al and
		// mjd, which _hash targets refer to. These names are not added to _structsWritten.
		writer.write("==================================================================== \n"
				+ "=             DATA STRUCTURE DESCRIPTION (buttom - up)             =\n"
				+ "====================================================================\n"
				+ "= The current printing DDT client user is : Admin                  =\n"
				+ "= Printed at "
				+ date
				+ "                                  =\n"
				+ "====================================================================\n"
				+ "= The file name is : "
				+ file.getAbsolutePath()
				+ "\n"
				+ "====================================================================\n"
				+ "=                                                                   \n"
				+ "                                                                    \n"
				+ "=                                                                   \n"
				+ "=====================================================================\n"
				+ "=                                                                  =\n"
				+ "= The file define.h  gives the definition for used constants.      =\n"
				+ "=                                                                  =\n"
				+ "====================================================================\n"
				+ "\n"
				+ "\n"
				+ "\n"
				+ "uc             is a basic type used by the data structure. uc : unsigned char Character represented by a single Byte between 0 and 255\n"
				+ "fl             is a basic type used by the data structure. 4-byte single-precision floating-point\n"
				+ "sl             is a basic type used by the data structure. signed long integer 4-byte integer between -2147483648 and 2147483647 (in a two's complement machine) Bits (24-31)=Byte0 Bits(16-23)=Byte1 Bits(8-15)=Byte2 Bits(0-7)=Byte3\n"
				+ "ul             is a basic type used by the data structure. ul : unsigned long integer 4-byte integer between 0 and 4294967295 . Bits (24-31)=Byte0 Bits(16-23)=Byte1 Bits(8-15)=Byte2 Bits(0-7)=Byte3\n"
				+ "us             is a basic type used by the data structure. unsigned short integer 2-byte integer between 0 and 65535  . Bits (8-15)=Byte 0 Bits(0-7)=Byte1\n"
				+ "db             is a basic type used by the data structure. 8-byte double-precision floating-point\n"
				+ "sc             is a basic type used by the data structure. signed char Character represented by a single Byte between -128 and 127 (in a two's complement machine)\n"
				+ "\n"
				+ "DESCRIPTION OF STRUCTURE : Ac\n"
				+ "MEMBERS :\n"
				+ "     - Ac is an array 4 uc Structure\n"
				+ "          ASCII numeric: signed character of form SXXX where S is the sign (+ or -) and X is a digit (in ASCII representation) between 0 and 9.\n"
				+ "\n"
				+ "DESCRIPTION OF STRUCTURE : Ad\n"
				+ "MEMBERS :\n"
				+ "     - Ad is an array 21 uc Structure\n"
				+ "          ASCII numeric: signed double  integer of form SXXXXXXXXXXXXXXXXXXXX  where S is the sign (+ or -) and X is a digit (in ASCII representation) between 0 and 9.\n"
				+ "\n"
				+ "DESCRIPTION OF STRUCTURE : Afl\n"
				+ "MEMBERS :\n"
				+ "     - Afl is an array 15 uc Structure\n"
				+ "          ASCII numeric: float  of form SX.XXXXXXXXESXX where S is the sign (+ or -) and X is a digit (in ASCII representation) between 0 and 9.\n"
				+ "\n"
				+ "DESCRIPTION OF STRUCTURE : Al\n"
				+ "MEMBERS :\n"
				+ "     - Al is an array 11 uc Structure\n"
				+ "          ASCII numeric: signed long integer of form SXXXXXXXXXX where S is the sign (+ or -) and X is a digit (in ASCII representation) between 0 and 9.\n"
				+ "\n"
				+ "DESCRIPTION OF STRUCTURE : DSD\n"
				+ "COMMENTS : Generic structure : Data Set Descriptors Records defined by the Products Definition Guidelines Refer to Volume 5 of the product specifications PO-RS-MDA-GS-2009.\n"
				+ "MEMBERS :\n"
				+ "     - data_set_name_title is an array 8 uc Structure\n"
				+ "          DS_NAME=\n"
				+ "     - quote_1 is uc Structure\n"
				+ "          quotation mark (\")\n"
				+ "     - data_set_name is an array 28 uc Structure\n"
				+ "          Data Set Name - Name describing the data set. Characters not used are blanked.\n"
				+ "     - quote_2 is uc Structure\n"
				+ "          quotation mark (\")\n"
				+ "     - newline_char_1 is uc Structure\n"
				+ "          newline character\n"
				+ "     - ds_type_title is an array 8 uc Structure\n"
				+ "          DS_TYPE= \n"
				+ "     - ds_type is uc Structure\n"
				+ "          DS Type= M if a Measurement DS is attached.= A if an Annotation DS is attached= G if a Global ADS is attached= R if no DS is attached (reference DSD only)\n"
				+ "     - newline_char_2 is uc Structure\n"
				+ "          newline character\n"
				+ "     - filename_title is an array 9 uc Structure\n"
				+ "          FILENAME=\n"
				+ "     - quote_3 is uc Structure\n"
				+ "          quotation mark (\")\n"
				+ "     - filename is an array 62 uc Structure\n"
				+ "          External Product Reference filename\n"
				+ "     - quote_4 is uc Structure\n"
				+ "          quotation mark (\")\n"
				+ "     - newline_char_3 is uc Structure\n"
				+ "          newline character\n"
				+ "     - ds_offset_title is an array 10 uc Structure\n"
				+ "          DS_OFFSET=\n"
				+ "     - ds_offset is Ad Structure\n"
				+ "          DS Offset in bytes Gives the position of the first byte of the corresponding DS with respect to the whole product. Set to 0 if no DS is attached. \n"
				+ "     - ds_offset_units is an array 7 uc Structure\n"
				+ "          <bytes>\n"
				+ "     - newline_char_4 is uc Structure\n"
				+ "          newline character\n"
				+ "     - total_ds_size_title is an array 8 uc Structure\n"
				+ "          DS_SIZE=\n"
				+ "     - total_ds_size is Ad Structure\n"
				+ "          Total Size of DS in bytesLength in bytes of the Data Set. Set to zero if no DS is attached.\n"
				+ "     - total_ds_size_units is an array 7 uc Structure\n"
				+ "          <bytes>\n"
				+ "     - newline_char_5 is uc Structure\n"
				+ "          newline character\n"
				+ "     - number_dsr_title is an array 8 uc Structure\n"
				+ "          NUM_DSR=\n"
				+ "     - number_dsr is Al Structure\n"
				+ "          Number of DSRs within the DSNumber of Data Set Records within the DS, set to zero if no DS is attached.\n"
				+ "     - newline_char_6 is uc Structure\n"
				+ "          newline character\n"
				+ "     - dsr_length_title is an array 9 uc Structure\n"
				+ "          DSR_SIZE=\n"
				+ "     - dsr_length is Al Structure\n"
				+ "          Length of this DSR in bytes\n"
				+ "     - dsr_length_units is an array 7 uc Structure\n"
				+ "          <bytes>\n"
				+ "     - newline_char_7 is uc Structure\n"
				+ "          newline character\n"
				+ "     - spare_1 is an array 32 uc Structure\n"
				+ "          Spare (blanks)\n"
				+ "     - newline_char_8 is uc Structure\n"
				+ "          newline character\n"
				+ "\n"
				+ "DESCRIPTION OF STRUCTURE : dsd_sp\n"
				+ "MEMBERS :\n"
				+ "     - spare_char is an array 279 uc Structure\n"
				+ "          279 ascii blank space characters\n"
				+ "     - newline_char_1 is uc Structure\n"
				+ "          ascii newline character\n"
				+ "\n"
				+ "DESCRIPTION OF STRUCTURE : mjd\n"
				+ "COMMENTS : Modified Julian Day 2000\n"
				+ "MEMBERS :\n"
				+ "     - Num_Days is sl Structure\n"
				+ "          signed integer of number of days since Jan 1, 2000\n"
				+ "     - Num_Seconds is ul Structure\n"
				+ "          unsigned integer of number of seconds since the last day\n"
				+ "     - Num_Microseconds is ul Structure\n"
				+ "          unsigned integer of number of microseconds since the last second.\n"
				+ "\n"
				+ "DESCRIPTION OF STRUCTURE : Ado06\n"
				+ "MEMBERS :\n"
				+ "     - Ado06 is an array 8 uc Structure\n"
				+ "          ASCII numeric: double precision float  of form S.XXXXXX  where S is the sign (+ or -) and X is a digit (in ASCII representation) between 0 and 9.\n"
				+ "\n"
				+ "DESCRIPTION OF STRUCTURE : Ado46\n"
				+ "MEMBERS :\n"
				+ "     - Ado46 is an array 12 uc Structure\n"
				+ "          ASCII numeric: double precision float  of form SXXXX.XXXXXX  where S is the sign (+ or -) and X is a digit (in ASCII representation) between 0 and 9.\n"
				+ "\n"
				+ "DESCRIPTION OF STRUCTURE : Ado73\n"
				+ "MEMBERS :\n"
				+ "     - Ado73 is an array 12 uc Structure\n"
				+ "          ASCII numeric: double precision float  of form SXXXXXXX.XXX where S is the sign (+ or -) and X is a digit (in ASCII representation) between 0 and 9.\n"
				+ "\n"
				+ "DESCRIPTION OF STRUCTURE : As\n"
				+ "MEMBERS :\n"
				+ "     - As is an array 6 uc Structure\n"
				+ "          ASCII numeric: signed short integer of form SXXXXX where S is the sign (+ or -) and X is a digit (in ASCII representation) between 0 and 9.\n"
				+ "\n"
				+ "DESCRIPTION OF STRUCTURE : ISP\n"
				+ "COMMENTS : Generic structure of ISP\n"
				+ "MEMBERS :\n"
				+ "   - p_Isp_Fields is Pointer on uc Structure\n"
				+ "       Instrument Source Packet\n"
				+ "\n");
	}

	/**
	 * The closing banner repeats the file's absolute path.
	 */
	private final void writeFooter(FileWriter writer, File file)
			throws IOException {
		writer.write("====================================================================\n"
				+ "=                                                                  =\n"
				+ "\n"
				+ "=                                                                  =\n"
				+ "====================================================================\n"
				+ "=  End of file : "
				+ file.getAbsolutePath()
				+ "  \n");
	}

	/**
	 * Lets writeStructure treat a dummy object as a one-member structure by yielding that object
	 * once.
	 */
	private class DummyIterator implements Iterator {
		private final Object _obj;
		private int _position = 0;

		private DummyIterator(Object obj) {
			_obj = obj;
		}

		@Override
		public boolean hasNext() {
			// The position advances on every call, so only the first hasNext returns true, even if
			// next is never called. next itself does not advance and would keep returning the same
			// object.
			return _position++ == 0;
		}

		@Override
		public Object next() {
			return _obj;
		}

		@Override
		public void remove() {
		}
	}
}
