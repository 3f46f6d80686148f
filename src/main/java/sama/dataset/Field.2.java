/*
 * Decodes and encodes one field of a DataSetRecord's byte data as described by a format entry, and
 * renders it as text or HTML. Field holds the record and a root Ref. The tree of refs (Ref,
 * SubRef, variable-offset and variable-length subrefs, bit refs, atom proxies) turns element and
 * subelement indexes into byte offsets once setOffset has laid the field out. Reading goes from a
 * ref's offset through getFieldInstance, which builds a ByteRepresentation reflectively from
 * (data, offset, length); writing goes back through setFieldValue. Every inner ref reads the
 * enclosing Field's record and root ref, so subfield offsets are relative to that root's elements.
 */
package sama.dataset;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.dataset.types.UnknownObject;
import sama.lang.ByteRepresentation;
import sama.lang.DoubleValue;
import sama.lang.IntegerNumber;
import sama.lang.StringValue;
import sama.util.Ascii;
import sama.util.Debug;
import sama.util.HtmlPage;

/**
 * A field of a DataSetRecord, decoding the record data according to its format entry.
 * @see Reference
 */
public class Field {

    //
    // Private Members
    //

    /** The DataSetRecord containing this Field */
    private DataSetRecord record;
    /** Reference to the a Field instance */
    private Ref fRef;

    //
    // Static members
    //

    /** Cache of constructors instantiated by the getConstructor factory method */
    private static ConstructorCache constructorCache = new ConstructorCache();

    /** Class for decoding data when none specified in the record format */
    private static final Class defaultClass = (Field.unknownObjectClass == null ? (Field.unknownObjectClass = loadClass("sama.dataset.types.UnknownObject")) : Field.unknownObjectClass);

    /** Debugging Flag. */
    private static boolean DEBUG = false;

    //
    // Cached classes
    //

    static Class unknownObjectClass;
    /**
     * These Class slots start null and are filled on first use by the expression x == null ? (x =
     * loadClass(name)) : x at each call site, so each class is looked up by name once.
     * unknownObjectClass is filled the same way by the defaultClass initializer, and since it has
     * no initializer of its own that value is not reset.
     */
    static Class complexFieldClass;
    static Class byteRepresentationConstructorClass;
    static Class byteRepresentationClass;
    static Class stringClass;
    static Class naturalUnitsClass;
    static Class doubleValueClass;
    static Class byteRepresentationMutableClass;
    static Class byteArrayClass;

    //
    // Constructors
    //

    /**
     * Create a field for a format entry.
     * @param record the DataSetRecord in which the field can be found
     * @param f the format of the field
     */
    public Field(DataSetRecord record, DataSetRecordFormatEntry f) {
	this.record = record;
	// The format fixes the ref kind here. Variable-length structures get a VarLenRef so each
	// element can hold its own subfield offsets and counts. Bit fields get a BitRef that extracts
	// bits into its own buffer, and everything else gets a plain Ref. All offsets stay at zero
	// until setOffset lays the field out.
	if (f.isVariableLength() && f.isVariableLengthComplexField()) {
	    fRef = new VarLenRef(f);
	} else if (f instanceof DataSetRecordFormatEntry.BitField) {
	    fRef = new BitRef(f);
	} else {
	    fRef = new Ref(f);
	}
    }

    /**
     * Create a field referencing the same data type as another field
     * @param record the DataSetRecord containing this field
     * @param field another field referencing a record of the same type
     */
    protected Field(DataSetRecord record, Field field) {
	// The identity check on recordFormat keeps the copied ref's format entries meaningful for the
	// new record. A different format object is rejected even if it describes the same layout.
	if (record.recordFormat != field.record.recordFormat) {
	    throw new IllegalArgumentException("A field can only refer to a single record type");
	}
	this.record = record;
	// The copy is made by runtime type so per-element offset tables (VarLenRef) and bit positions
	// (BitRef) carry over, which a plain Ref copy would not keep.
	if (field.fRef instanceof VarLenRef) {
	    fRef = new VarLenRef((VarLenRef)field.fRef);
	} else if (field.fRef instanceof BitRef) {
	    fRef = new BitRef((BitRef)field.fRef);
	} else {
	    fRef = new Ref(field.fRef);
	}
    }

    //
    // Public interface to DataSetRecord
    //
    
    /** 
     * Get the name of this Field.
     * @return the name of this field type
     * @see sama.dataset.meta.DataSetRecordFormatEntry#getFieldName()
     */
    public String getName() {
      return fRef.format.getFieldName();
    }

    /**
     * Get the number of elements of this field.
     */
    public int getElementCount() {
      return fRef.elementCount;
    }

    /**
     * Get a reference to this field. 
     * If this entry is part of a multiple reference any update to the value of the field
     * will affect other fields.
     * @return Reference to a field of multiple elements of the type specified by this entry
     */
    public Reference getField() {
        // Returns the live root ref rather than a copy, so later setOffset or setElementCount
        // calls on this Field change what the returned reference reads.
        return fRef;
    }

    /**
     * Get a reference to a field.
     * This method cannot be used on leaf fields.
     * @param subfield index of subfield starting from 1
     * @throws IndexOutOfBoundsException if subfield is not between 1 and the number of sub-fields
     */
    public Reference getSubfield(int subfield) {
        // subfield is one-based while the array is zero-based: 1 maps to slot 0. A value of 0, or
        // one past the count, raises ArrayIndexOutOfBoundsException.
        return fRef.subfields[subfield - 1];
    }

    /** 
     * Get the data format entry for this field.
     */
    public DataSetRecordFormatEntry getFormat() {
        return fRef.format;
    }

    /**
     * Returns formatted, human-readable, representation of this field.
     */
    public String toString() {
      return toString(fRef);
    }

    /** 
     * Display a field on a HTML page
     * @param page the HTML page to write to
     * @param hexDump display the data in the form of a hex dump
     */
    public void toHtml(HtmlPage page, boolean hexDump) throws InterruptedException {
      // Spare fields are shown as a single placeholder row unless a hex dump is requested; in that
      // case their bytes are dumped like any other field.
      if (fRef.getFormat().isSpareField() && !hexDump) {
	spareFieldToHtml(fRef, page);
	return;
      } else if (fRef.getFormat().isComplexField()) {
	// Test that the record can be decoded in entirety
	int N = fRef.getFormat().getMinimumElementCount();
	int Ne = fRef.getFormat().getSubfieldCount();
	int Nn = fRef.getFormat().getSubfieldEntry(1).getMinimumElementCount();
	// A structure counts as too large to render when it repeats (N > 1), has several subfields (Ne
	// > 1) and its first subfield repeats more than five times. For example N=10, Ne=3, Nn=6
	// prints only the heading and a pointer to the Graph Viewer. Only the format's minimum counts
	// are checked, not the counts found in the record.
	if (Ne > 1 && N > 1 && Nn > 5) {
	  // Un-decodable structure
	  page.beginTableRow();
	  page.beginTableCell(null, null, null, null, 2, 0, null, false);
	  page.beginTable(null, null, 0, null, "100%", 0, 2, false);
	  page.beginTableRow();
	  page.beginTableCell();
	  page.beginHeading(4);
	  page.beginItalicText();

	  addHtmlDescription(fRef, page);

	  // Each endTag(n) closes the n most recently opened tags. Italics and heading close first,
	  // then the inner cell and row. The inner table, outer cell and outer row stay open until the
	  // endTag(5) below, which also closes the new row and cell.
	  page.endTag(2);
	  page.endTag(2);
	  page.beginTableRow();
	  page.beginTableCell();
	  page.add("<BR><P><I>This field is too large for decoding in entirety. Use the Graph Viewer for analysing values.</I>");
	  page.endTag(5);
	  return;
	}
      }

      if (fRef.getFormat().isComplexField()) {
	// Every element j gets its own bordered table listing each subfield bound to that element
	// through fieldAt(j). This way per-element offsets and counts of variable subfields are used.
	int subElementCount = fRef.subfields.length;
	page.beginTableRow();
	page.beginTableCell(null, null, null, null, 2, 0, null, false);
	page.beginTable(null, null, 0, null, "100%", 0, 2, false);
	page.beginTableRow();
	page.beginTableCell();
	page.beginHeading(4);
	page.beginItalicText();

	addHtmlDescription(fRef, page);

	page.endTag(2);
	page.endTag(2);
	page.beginTableRow();
	page.beginTableCell();

	for (int j = 0; j < fRef.getElementCount(); j++) {
	  // Element headings are one-based; a single-element structure gets only a spacer line.
	  if (fRef.getElementCount() > 1) {
	    page.add("<BR><P><I>Element : "+(j+1)+"</I>");
	  } else {
	    page.add("<BR>&nbsp;"); // scale above long table
	  }
	  page.beginTable(null, null, 1, null, "100%", 0, 2, false);
	  // Display all subfields
	  for (int i = 0; i < subElementCount; i++) {
	    Ref vfRef = fRef.subfields[i].fieldAt(j);
	    if (vfRef.getFormat().isSpareField() && !hexDump) {
	      spareFieldToHtml(vfRef, page);
	    } else {
	      fieldToHtml(vfRef, page, hexDump);
	    }
	  }
	  page.endTag();
	}
	page.endTag(5);
      } else {
	// Leaf fields take a single description and value row.
	fieldToHtml(fRef, page, hexDump);
      }
    }

    /**
     * Binds a subfield ref to one zero-based element of its parent. ref must be a SubRef, or a
     * ClassCastException follows. The result uses that element's stored offset and, for
     * variable-length subfields, that element's own count.
     */
    public static Reference newIndexedSubField(Reference ref, int index) {
        return ((SubRef)ref).fieldAt(index);
    }

    /**
     * Set the offset of the Field
     * @param offset the new offset of the Field
     * @return the length of the Field
     */
    protected int setOffset(int offset) {
        // Lays the field out starting at the given byte offset in the record. It returns the bytes
        // covered including pre- and post-padding, so a caller can place the next field directly
        // after it.
        return fRef.setOffset(offset);
    }

    protected void setBitOffset(int bitOffset) {
	// Only bit fields have a bit position; for any other ref the call does nothing.
	if (fRef instanceof BitRef) {
	    ((BitRef)fRef).setBitOffset(bitOffset);
	}
    }

    /**
     * Casts to Ref. For a VarLenRef this also resizes its per-element offset table and its
     * variable subfields' tables when the count changes.
     */
    protected static void setElementCount(Reference fieldRef, int elementCount) {
      ((Ref)fieldRef).setElementCount(elementCount);
    }

    /**
     * Sets the count for one parent element of a variable-length subfield. The subfield's own
     * elementCount becomes the largest count seen so far and never shrinks. Counts must be set
     * before setOffset, which reads them to size each element.
     */
    protected static void setElementCount(Reference fieldRef, int parentIndex, int elementCount) {
      ((VarLenSubRef)fieldRef).setElementCount(parentIndex, elementCount);
    }

    /**
     * Replaces the format's data type and element size for this ref. It also clears the cached
     * type checks, so hasDoubleValue and the double decoding are worked out again for the new
     * class.
     */
    protected static void setFieldType(Reference fieldRef, Class fieldClass, int dataLength) {
      ((Ref)fieldRef).setFieldType(fieldClass, dataLength);
    }

    //
    // Private Methods
    //

    /**
     * Create a new instance of this field referencing another DataSetRecord.
     * @param record the new root record
     * @return new field instance
     */
    private Reference getField(DataSetRecord record) {
      // Gives the root ref of this field as seen in another record of the same format; freshField
      // decides whether a copy is made.
      Field field = freshField(record);
      return field.getField();
    }

    /**
     * Create a new instance of this field referencing another DataSetRecord.
     * @param record the new root record
     * @param subfield index of subfield starting from 1
     * @return new field instance
     */
    private Reference getSubfield(DataSetRecord record, int subfield) {
      Field field = freshField(record);
      return field.getSubfield(subfield);
    }

    /**
     * Gets a fresh instance of this field referencing another DataSetRecord.
     */
    protected final Field freshField(DataSetRecord record) {
      // Returning this for the same record avoids a copy. For another record the copy constructor
      // requires the identical record format object and otherwise throws IllegalArgumentException.
      if (record == this.record) {
	return this;
      } else {
	return new Field(record, this);
      }
    }

    /**
     * Builds the typed value at offset, taking data, type and length from r, so a BitRef supplies
     * its extracted buffer instead of the record bytes. The checks run in a fixed order: missing
     * data fails first, then ComplexField is built directly, then types lacking the
     * ByteRepresentation.Constructor marker are swapped for UnknownObject.
     */
    private ByteRepresentation getFieldInstance(int offset, iRef r) {
	if (DEBUG) Debug.println(" Field :: getFieldInstance :: " + r.getFullName()); 

	DataSetRecordFormatEntry f = r.getFormat();
	Class fieldClass = r.getDataType();
	byte[] data = r.getData();
	int dataOffset = offset;
	int dataLength = r.getDataLength();
	if (data == null)
	  throw new IllegalArgumentException("Error reading field: "+f.getFieldName()+": Missing record data");
	// A ComplexField is created with new rather than by reflection, and it is refused for
	// subfields with a ClassCastException.
	if (fieldClass == (complexFieldClass == null ? (complexFieldClass = loadClass("sama.dataset.ComplexField")) : complexFieldClass)) {
	  if (f.isSubfield())
	    throw new ClassCastException("A subfield cannot be a ComplexField");
	  return new ComplexField(data, dataOffset, dataLength);
	} else {
	  // Types that do not implement ByteRepresentation.Constructor are replaced by UnknownObject,
	  // whose (byte[], int, int) constructor the reflective lookup below can then use.
	  if (!(byteRepresentationConstructorClass == null ? (byteRepresentationConstructorClass = loadClass("sama.lang.ByteRepresentation$Constructor")) : byteRepresentationConstructorClass).isAssignableFrom(fieldClass)) {
	    if (DEBUG) Debug.println("Use UnknownObject: " + "(" + fieldClass.getName() + ") is Not Valid Class\n");
	    fieldClass = defaultClass; // UnknownObject for unknown types
	  }

	  try {
	    // The constructor is looked up once per class and cached. The Integer arguments match the
	    // two int parameters, which reflection unboxes.
	    Constructor constructor = constructorCache.getConstructor(fieldClass);
	    Object[] args = {data, new Integer(dataOffset), new Integer(dataLength)};
	    return (ByteRepresentation)constructor.newInstance(args);
	  } catch (InvocationTargetException iE) {
	    Throwable e = iE.getTargetException();
	    Debug.printStackTrace(e);
	    throw new IllegalArgumentException("Error reading field: "+f.getFieldName()
						+":\n"+e.getMessage());
	  } catch (Exception e) {
	    if (DEBUG) Debug.println("Use UnknownObject: " + "(" + fieldClass.getName() + ") " + e + "\n");
	    return new UnknownObject(data, dataOffset, dataLength);
	  }
	}
      }

    /** Returns an instance of a ByteRepresentation object. */
    private ByteRepresentation getObjectInstance(String value, Ref r)
						throws NoSuchMethodException, InstantiationException, IllegalAccessException {
      // Parses a value from text through the type's public String constructor. A
      // NoSuchMethodException here lets setFieldValue retry with the no-argument constructor. An
      // exception thrown by the String constructor itself is reported as an
      // IllegalArgumentException and is not retried.
      DataSetRecordFormatEntry f = r.format;
      Class fieldClass = r.getDataType();
      if (fieldClass == (complexFieldClass == null ? (complexFieldClass = loadClass("sama.dataset.ComplexField")) : complexFieldClass)) {
	throw new IllegalArgumentException("Error setting field: "+f.getFieldName()+" This is a structure, not a single field.");
      } else {
	// Only ByteRepresentation types can write themselves back into the record bytes, so anything
	// else is refused before any construction.
	if (!(byteRepresentationClass == null ? (byteRepresentationClass = loadClass("sama.lang.ByteRepresentation")) : byteRepresentationClass).isAssignableFrom(fieldClass))
	    throw new IllegalArgumentException("Error setting field: "+f.getFieldName()
					    +" Unable to write data type "+fieldClass+" to a byte array.");
	try {
	  Class[] argClasses = { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass };
	  Constructor constructor = fieldClass.getConstructor(argClasses);
	  Object[] args = { value };
	  return (ByteRepresentation)constructor.newInstance(args);
	} catch (InvocationTargetException iE) {
	  Throwable e = iE.getTargetException();
	  Debug.printStackTrace(e);
	  throw new IllegalArgumentException("Error creating field value: "+f.getFieldName()
						+":\n"+e.getMessage());
	}
      }
    }

    /** Returns an instance of a ByteRepresentation object. */
    private ByteRepresentation getObjectInstance(Ref r)
						throws NoSuchMethodException, InstantiationException, IllegalAccessException {
      // Creates an empty value with the public no-argument constructor; setFieldValue then fills
      // it through one of the Mutable setValue methods.
      DataSetRecordFormatEntry f = r.format;
      Class fieldClass = r.getDataType();
      if (fieldClass == (complexFieldClass == null ? (complexFieldClass = loadClass("sama.dataset.ComplexField")) : complexFieldClass)) {
	throw new IllegalArgumentException("Error setting field: "+f.getFieldName()+" This is a structure, not a single field.");
      } else {
	if (!(byteRepresentationClass == null ? (byteRepresentationClass = loadClass("sama.lang.ByteRepresentation")) : byteRepresentationClass).isAssignableFrom(fieldClass))
	    throw new IllegalArgumentException("Error setting field: "+f.getFieldName()
					    +" Unable to write data type "+fieldClass+" to a byte array.");
	return (ByteRepresentation)fieldClass.newInstance();
      }
    }

    private void setFieldValue(ByteRepresentation value, int offset, Ref r) {
			  // The value writes its bytes into the array r.getData() returns, which for a plain
			  // Ref is the record's data. dataLength limits how many bytes it writes from offset.
			  byte[] data = r.getData();
			  int dataOffset = offset;
			  int dataLength = r.dataLength;
			  value.getValueAsBytes(data, offset, dataLength);
    }

    /**
     * Pad a String to a fixed length
     * @param str Original String
     * @param padLen Length of String to return
     */
    private String padString(String str, int padLen) {
      // Right-pads with spaces up to padLen and returns longer strings unchanged, never
      // truncating; padString("AB", 5) gives AB followed by three spaces.
      int L = str.length();
      if (L < padLen) {
	// Pad the String
	StringBuffer buf = new StringBuffer(padLen);
	buf.append(str);
	for (int i = L; i < padLen; i++) {
	  buf.append(' ');
	}
	str = buf.toString();
      }
      return str;
    }

    private void setFieldValue(String value, int offset, Ref r) {
                          // The text is padded to the field's byte length first so fixed-width
                          // string types receive a full-width value. Double parsing ignores the
                          // padding and the integer branch trims it.
                          value = padString(value, r.dataLength);
			  ByteRepresentation objectInstance;
			  // When a mutable decoder is already cached on this ref it is reused and overwritten,
			  // skipping reflection. Otherwise a String constructor is tried first, and if the
			  // type has none or cannot be built that way, the no-argument constructor is used.
			  if (r.doubleValue == null) {
			    try {
			      ByteRepresentation obj = getObjectInstance(value, r);
			      setFieldValue(obj, offset, r);
			      return;
			    } catch (IllegalAccessException e) {
			    } catch (InstantiationException e) {
			    } catch (NoSuchMethodException e) {
			    }
			    try {
				objectInstance = getObjectInstance(r); // default constructor
			    } catch (Exception e) {
				throw new IllegalArgumentException("Error creating field value: "+r.format.getFieldName()
								        +":\n"+e.getMessage());
			    }
			  } else {
			    objectInstance = r.doubleValue;
			  }
			  // The value is set through the first Mutable interface the instance implements,
			  // checked in this order. For example "12  " on an IntegerNumber.Mutable is trimmed
			  // to "12" and set as 12L. A type implementing none of the three is rejected before
			  // anything is written.
			  if (objectInstance instanceof StringValue.Mutable) {
			    ((StringValue.Mutable)objectInstance).setValue(value);
			  } else if (objectInstance instanceof DoubleValue.Mutable) {
			    ((DoubleValue.Mutable)objectInstance).setValue(Double.valueOf(value));
			  } else if (objectInstance instanceof IntegerNumber.Mutable) {
			    ((IntegerNumber.Mutable)objectInstance).setValue(Long.valueOf(value.trim()).longValue());
			  } else {
			      throw new IllegalArgumentException("Error setting field: "+r.format.getFieldName()
							    +" Unable to set data type "+r.getDataType()+" from a String.");
			  }
			  setFieldValue(objectInstance, offset, r);
    }

    /**
     * Dumps length bytes from offset as two-digit lowercase hex, eight bytes per line, with an
     * extra space after every fourth. Ten bytes give one line of eight and a second line of two. A
     * null data array yields the text No Data instead of an exception.
     */
    private String getDataAsHexString(int offset, int length, iRef r) {
      byte[] data = r.getData();
      if (data == null) {
	  return "No Data";
      }
      StringBuffer s = new StringBuffer();
      int j = 0;
      while (j < length) {
        if (j > 0) { s.append('\n'); }
	for (int i = 0; i < 8 && j < length; i++, j++) {
	  s.append(Ascii.alignRight(Integer.toHexString(data[j+offset]&0xFF), 2, '0'));
	  s.append(" ");
	  if ((i%4) == 3) { s.append(" "); }   // extra space every 4 bytes
	}
      }
      return s.toString();
    }

    /**
     * Spare fields print as Spare. Non-structure fields print their description, then each
     * element's value indented on its own line, followed by the units in parentheses when there
     * are any. A structure field produces an empty string.
     */
    private static String toString(Ref fieldRef) {
      StringBuffer s = new StringBuffer();
      if (fieldRef.getFormat().isSpareField()) {
        s.append("Spare\n");
      } else if (!fieldRef.getFormat().isComplexField()) {
	s.append(fieldRef.getFormat().getDescription());
	s.append("\n");

	for (int j = 0; j < fieldRef.getElementCount(); j++) {
	  // Elements after the first are preceded by a --- separator line.
	  if (j > 0) { s.append(" ---\n  "); }

	  if (fieldRef.getFormat().isComplexField()) {
	    for (int k = 0; k < fieldRef.subfields.length; k++) {
	      s.append(toString(fieldRef.subfields[k].fieldAt(j)));
	    }
          } else {
	    s.append("  ");
	    s.append(fieldRef.getValue(j).toString());
	    s.append("\n");
	  }

	  String units;
	  if ((units = fieldRef.getUnits()) != null) {
	    s.append(" (");
	    s.append(units);
	    s.append(")");
	  }
          s.append("\n");
        }
      }
      return s.toString();
    }


    //
    // HTML display
    //

    private static void fieldToHtml(Ref vfRef, HtmlPage page, boolean hexDump) throws InterruptedException {
      // Checks and clears the thread's interrupt flag before each field row, so a long page render
      // can be stopped between rows by an InterruptedException.
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }
      page.beginTableRow();
      // The left cell, 45% wide, holds the description and the right cell holds the value.
      page.beginTableCell(null, null, null, "45%", 0, 1, null, false);
      addHtmlDescription(vfRef, page);
      page.endTag();
      page.beginTableCell(null, null, null, null, 0, 0, null, true);
      valueToHtml(vfRef, page, hexDump, "");
      page.endTag(2); // Cell,Row
    }

    /**
     * So that multi dimensional arrays can be supported,
     * I added the indexString.
     * @param vfRef the field to convert to HTML
     * @param page the html page to write to
     * @param hexDump display the data as a hex dump
     * @param indexString Starting String for indexing
     */
    private static void valueToHtml(Ref vfRef, HtmlPage page, boolean hexDump, String indexString) throws InterruptedException {
      // Arrays of more than 32 elements are summarised instead of listed; 32 or fewer are printed
      // in full, one line per element.
      if (vfRef.getElementCount() > 32) {
	summariseArraytoHtml(vfRef, page, hexDump, indexString);
      } else {
	boolean isArray = vfRef.getElementCount() > 1;
	// Print Length
	if (hexDump) {
	  if (vfRef.getElementCount() > 1) {
	    page.add("Length : "+vfRef.getElementCount()+" * "+vfRef.getDataLength()+" (bytes)");
	  } else {
	    page.add("Length : "+vfRef.getDataLength()+" (bytes)");
	  }
	  page.addBreak();
	}

	for (int j = 0; j < vfRef.getElementCount(); j++) {
	  valueToHtml(vfRef, j, page, hexDump, indexString);
	  page.addBreak();
	}
      }
    }

    /**
     * So that multi dimensional arrays can be supported,
     * I added the indexString.
     * @param vfRef the field to convert to HTML
     * @param j the index to display
     * @param page the html page to write to
     * @param hexDump display the data as a hex dump
     * @param indexString Starting String for indexing
     */
    private static void valueToHtml(Ref vfRef, int j, HtmlPage page, boolean hexDump, String indexString) throws InterruptedException {
      boolean isArray = vfRef.getElementCount() > 1;
      try {
        // Display field name
	if (isArray) {
	  // indexString builds up one-based indexes for nested arrays. Element 2 of a structure whose
	  // first subfield is itself an array prints its entries as [2][1], [2][2] and so on.
	  indexString += "["+(j+1)+"]";
	}
	if (hexDump) {
	  page.add(indexString);
	  page.add("<tt>");
	  // The finally keeps the tt element closed even when reading the hex fails, because the
	  // exception is caught below and rendering continues.
	  try {
	    page.addFormattedText(vfRef.getValueAsHexString(j));
	  } finally {
	    page.add("</tt>"); // must close <tt>
	  }
	} else if (vfRef.getDataType() == (complexFieldClass == null ? (complexFieldClass = loadClass("sama.dataset.ComplexField")) : complexFieldClass)) {
	    valueToHtml(vfRef.subfields[0].fieldAt(j), page, hexDump, indexString);
	} else {
	    page.add(indexString);
	    page.add(" ");
	    Object val = vfRef.getValue(j);
	    // Values that can render themselves as HTML do so. Otherwise the HTML string form or the
	    // trimmed toString is used, and an empty result shows as Blank so the cell is not left
	    // empty.
	    if (val instanceof HtmlPage.Output)
		((HtmlPage.Output)val).toHtml(page);
	    else {
	      String v = val instanceof StringValue.Html
			     ? ((StringValue.Html)val).toHtmlStringValue() : val.toString().trim();
              if (v.length() > 0) {
                page.addFormattedText(v);
              } else {
                page.add("<I>Blank</I>");
              }
	    }
	}

	// Hex dumps show only units declared in the format. Decoded values also pick up units carried
	// by the data type, through unitsToHtml.
	if (hexDump) {
	  if (vfRef.getFormat().hasUnits()) {
	      page.add(" (");
	      page.addText(vfRef.getFormat().getUnits());
	      page.add(")");
	  }
	} else {
	    unitsToHtml(vfRef, page);
	}
      } catch (Exception e) {
 	// A failure for one element is shown inline in red and rendering goes on, so one unreadable
 	// value does not abort the whole page.
 	page.beginFontColor(0xFF0000);
	page.addParagraph(HtmlPage.filterText(e.getMessage(), true));
	page.endTag();
	if (DEBUG) Debug.println("Error accessing field : " + vfRef.getFormat().getFieldName());
	if (DEBUG) Debug.println(vfRef.getFormat().toString());
	Debug.printStackTrace(e);
      }
    }

    /**
     * A units string of exactly ascii is not shown, and null units add nothing.
     */
    private static void unitsToHtml(Ref vfRef, HtmlPage page) {
	String units;
	if ((units = vfRef.getUnits()) != null) {
	  if ("ascii".equals(units)) {
	    return;
	  }
	  page.add(" (");
	  page.addText(units);
	  page.add(")");
	}
    }

    /**
     * Writes a length or count line. Then, for fewer than 200 double-valued elements outside hex
     * mode, it writes the minimum and maximum. Finally it prints three sample runs of three
     * elements each, from the start, middle and end.
     */
    private static void summariseArraytoHtml(Ref vfRef, HtmlPage page, boolean hexDump, String indexString) throws InterruptedException {
	if (hexDump) {
	  page.add("Length : "+vfRef.getElementCount()+" * "+vfRef.getDataLength()+" (bytes)");
	  page.addBreak();
	} else {
	  page.add("Total Elements :"+vfRef.getElementCount());
	  page.addBreak();
	}


	Class fieldClass = vfRef.getDataType();
	try {
	  // Get maximum and minimum values
	  if (vfRef.getElementCount() < 200 && !hexDump && vfRef.hasDoubleValue()) {
	 	// d2s is looked up for the field's data type and used to format both extremes. min and max
	 	// start at opposite ends of the double range so the first element replaces both.
	 	Method d2s = DoubleValue.ToString.Handler.doubleToStringMethod(fieldClass);
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (int j = 0; j < vfRef.getElementCount(); j++) {
		  double v = vfRef.getDoubleValue(j);
		  if (v < min) {
		    min = v;
		  }
		  if (v > max) {
		    max = v;
		  }
		}
		page.add("Minimum Value :");
		page.addFormattedText(DoubleValue.ToString.Handler.doubleToString(min, d2s));
		unitsToHtml(vfRef, page);
		page.addBreak();
		page.add("Maximum Value :");
		page.addFormattedText(DoubleValue.ToString.Handler.doubleToString(max, d2s));
		unitsToHtml(vfRef, page);
		page.addBreak();
	  }
	} catch (Exception e) {
 	  // A failure while scanning is shown in red but still lets the sample elements below be
 	  // printed.
 	  page.beginFontColor(0xFF0000);
	  page.addParagraph(HtmlPage.filterText(e.getMessage(), true));
	  page.endTag();
	  if (DEBUG) Debug.println("Error accessing field : " + vfRef.getFormat().getFieldName());
	  if (DEBUG) Debug.println(vfRef.getFormat().toString());
	  Debug.printStackTrace(e);
	}

	// With N = 3 the runs are indexes 0 to 2, then l-3 to l-1 with l = (count+3)/2, then the last
	// three. For 40 elements that is 0-2, 18-20 and 37-39, shown one-based as [1]-[3], [19]-[21]
	// and [38]-[40]. The caller only summarises counts above 32, which keeps every index in range.
	int N = 3;
	for (int l = N, j = l - N; j < l; j++) {
	  valueToHtml(vfRef, j, page, hexDump, indexString);
	  page.addBreak();
	}
	page.add("...<BR>");
	for (int l = (vfRef.getElementCount()+N)/2, j = l - N; j < l; j++) {
	  valueToHtml(vfRef, j, page, hexDump, indexString);
	  page.addBreak();
	}
	page.add("...<BR>");
	for (int l =vfRef.getElementCount(), j = l - N; j < l; j++) {
	  valueToHtml(vfRef, j, page, hexDump, indexString);
	  page.addBreak();
	}
    }

    /**
     * Writes the bold index string, an italic Spare marker for spare fields, then the format's
     * description, all inside one bold element closed at the end.
     */
    private static void addHtmlDescription(Ref vfRef, HtmlPage page) {
      page.beginBoldText();
      page.addText(vfRef.getIndexString());
      if (vfRef.getFormat().isSpareField()) {
        page.beginItalicText();
        page.add(" Spare");
        page.endTag();
      }
      page.add(vfRef.getFormat().getDescription());

      page.endTag();
    }

    /**
     * Renders a spare field as one row spanning both columns with only its index and the word
     * Spare, and no value.
     */
    private static void spareFieldToHtml(Ref vfRef, HtmlPage page) {
        page.beginTableRow();
        page.beginTableCell(null, null, null, null, 2, 1, null, false);
        page.beginBoldText();
        page.addText(vfRef.getIndexString());
        page.endTag();
        page.beginItalicText();
        page.add(" Spare");
        page.endTag();
        page.endTag(2); // Cell, Row
    }
    /**
     * Copies bitLength bits starting bitShiftCount bits into data[sourceOffset], counted from the
     * most significant bit, into a new array of shiftedDataLength bytes. The bits are
     * right-aligned in the first (bitLength+7)/8 bytes with unused high bits cleared. Example:
     * bitShiftCount 2 and bitLength 3 read one byte. shift is 8-5=3, so the byte moves right three
     * places and bitRemainder 5 clears all but the low three bits, leaving the field's value.
     */
    public static byte[] leftBitShiftData(int bitShiftCount, byte[] data, int sourceOffset, int bitLength, int shiftedDataLength) {
	if (DEBUG) Debug.println(" Field :: leftBitShiftData :: bitShiftCount " + bitShiftCount + " sourceOffset  " + sourceOffset); 
	// sourceBitLen is the distance in bits from the start of the first source byte to the end of
	// the field. reverseShift is how many field bits lie in its last byte and shift is the unused
	// bits after them, with exactly 8 treated as one full byte. For other multiples of 8,
	// reverseShift is 0 and shift is 8, so whole bytes are copied unchanged.
	int sourceBitLen = bitShiftCount+bitLength;
	int shift = 0;
	int reverseShift = 8;
	if (sourceBitLen!= 8) {
	    reverseShift = sourceBitLen % 8; 
	    shift = 8 - reverseShift; 
	}
	int sourceByteLength = ((bitShiftCount+bitLength+7)/8);
	int byteLength = ((bitLength+7)/8);
	int bitRemainder = (byteLength*8)-bitLength;
	byte[] shiftedData = new byte[shiftedDataLength];
	// A field inside one source byte needs only the right shift; wider fields are assembled byte
	// by byte below.
	if (sourceByteLength == 1) {
	    shiftedData[0]= (byte)((data[sourceOffset]&0xff)>>shift);
	} else {
	    int previousByte = 0;
	    // The loop walks back from the byte holding the field's last bits and fills the output
	    // from its last byte. Each output byte combines the earlier source byte shifted up by
	    // reverseShift with the later byte shifted down by shift. Example: bitShiftCount 4 and
	    // bitLength 12 give sourceBitLen 16 and shift 8, so output bytes 1 and 0 are copies of
	    // source bytes 1 and 0.
	    sourceOffset+=sourceBitLen/8;
	    for (int i =byteLength-1; i >=0; i--) {
		// A read past the end of data is skipped, leaving previousByte as it was (zero on the
		// first step), and a negative index reads as zero. This lets a field at the edge of the
		// buffer still be assembled.
		if (sourceOffset < data.length){
		    previousByte = (data[sourceOffset]&0xff) >> shift;
		}
		sourceOffset--;
		shiftedData[i]= (byte)(((sourceOffset < 0 ? 0 : data[sourceOffset]) << (reverseShift))&0xff|previousByte);
	    }
	}
	// bitRemainder counts the high bits of the first output byte that lie outside the field, for
	// example 4 for 12 bits. Shifting left through the 0xff mask and back right zeroes them.
	if (bitRemainder > 0) {
	  shiftedData[0]= (byte)((shiftedData[0]<<bitRemainder&0xff)>>bitRemainder);
	}
	return shiftedData;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked Error, so the lookup can sit
     * inside static initializers and the lazy caching expressions without try blocks.
     */
    static Class loadClass(String className) {
      try {
        return Class.forName(className);
      } catch(ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

    /*
     * Caches the constructors of the field types that take
     * the record data, data offset and data length.
     */
    private static class ConstructorCache {
      /**
       * Maps each field Class to its (byte[], int, int) constructor. A class whose lookup fails is
       * never stored, so its NoSuchMethodException repeats on every call.
       */
      private Hashtable constructors = new Hashtable();

      /**
       * return constructor for specified object from cache or place in cache if
       * constructor does not exist.
       */
      public Constructor getConstructor(Class clazz)
                                  throws NoSuchMethodException {
        Constructor cons = findConstructor(clazz);
        if (cons == null) {
          return newConstructor(clazz);
        }
        return cons;
      }

      private final Constructor newConstructor(Class clazz)
                                throws NoSuchMethodException {
        Constructor cons = createConstructor(clazz);
        constructors.put(clazz, cons);
        return cons;
      }


      private final Constructor findConstructor(Class clazz) {
        return (Constructor) constructors.get(clazz);
      }

      private final static Constructor createConstructor(Class clazz)
                                        throws NoSuchMethodException {
        // [B is the JVM name of byte[]; with the two int parameters it selects the constructor
        // taking data array, offset and length. getConstructor finds only public constructors.
        Class[] argClasses
        		 = { byteArrayClass == null ?
        		    (byteArrayClass = loadClass("[B")) : byteArrayClass,
                     int.class, int.class };
        return clazz.getConstructor(argClasses);
      }
    }
	
    //
    // Inner classes
    //
    
  public class BitRef extends Ref {
    /**
     * Bit position of element 0, counted from the start of the record data. getData splits it into
     * a byte offset and a bit remainder.
     */
    protected int bitOffset;
    /**
     * Width of one element in bits; each element occupies (bitLength+7)/8 bytes in the extracted
     * buffer.
     */
    protected int bitLength;
    /**
     * Set by every change to offset, bit offset or bit length so the next getData call extracts
     * again; getData clears it when it does.
     */
    protected boolean dataChanged;
    /**
     * Extracted, right-aligned element values packed at a stride of dataLength bytes. Values are
     * decoded from here, not from the record.
     */
    protected byte[] data;
    
    /**
     * Uses the no-argument Ref constructor, so subfields start empty and, for a structured bit
     * field, become SubBitRefs instead of plain SubRefs.
     */
    BitRef(DataSetRecordFormatEntry f) { 
      super();
      format = f;
      dataOffset = 0;
      dataLength = f.getMinimumDataLength();
      elementCount = f.getMinimumElementCount();
      bitOffset = 0;
      if (f instanceof DataSetRecordFormatEntry.BitField) {
        bitLength    = ((DataSetRecordFormatEntry.BitField)f).getBitLength();
      } else {
        bitLength = 0; 
      }
      dataChanged = true;
      if (f.getSubfieldCount() > 0) {
        subfields = new SubBitRef[f.getSubfieldCount()];
        int N = f.getSubfieldCount();
        for (int i = 0; i < N; i ++) {
          subfields[i] = new SubBitRef(f.getSubfieldEntry(i+1));
        }
      }
    }
    
    /**
     * Copies layout and cached type flags from fRef but not its extracted buffer. dataChanged
     * forces a fresh extraction from this Field's record on first use.
     */
    BitRef(BitRef fRef) {
    	super(); 
        format = fRef.format;
        dataOffset = fRef.dataOffset;
        dataLength = fRef.dataLength;
        elementCount = fRef.elementCount;
        overriddenClass = fRef.overriddenClass;
	  	setMembers(fRef);
        if (format.getSubfieldCount() > 0) {
           subfields = new SubBitRef[format.getSubfieldCount()];
           int N = format.getSubfieldCount();
           for (int i = 0; i < N; i ++) {
             subfields[i] = new SubBitRef((SubBitRef)fRef.subfields[i]);
           }
         }
        bitOffset = fRef.bitOffset;
        bitLength = fRef.bitLength;
        dataChanged = true;
    }
    
    protected BitRef() { super(); }
    
    /**
     * Extraction is lazy and reruns only after a change. The buffer holds the element byte length
     * rounded up to a power of two, times the element count, and is reused when already large
     * enough. For bitLength 13 and 3 elements that is 2 * 3 = 6 bytes, with element i copied to
     * byte 2*i.
     */
    public byte[] getData() { 
        if (dataChanged) { 
    		if (DEBUG) Debug.println(" Field " + getFullName() + subfields.length); 
    		dataChanged = false;
    		dataLength = (bitLength+7)/8;
    		int length = calculateDataLength();
    		if (elementCount!=0) {  
    		   length *= elementCount;
    		}
    		if (data == null || data.length < length) {
    			data = new byte[length];
    		}
	    	if (elementCount!=0) { 
	    		for (int i=0; i<elementCount; i++) {
				int elementBitOffset = getBitOffset(i);
				int byteOffset = elementBitOffset / 8;
				int bitsRemaining = elementBitOffset % 8;
				// Each element is extracted from the record bytes at its own bit position. For
				// example bitOffset 3 and bitLength 5 put element 2 at bit 13, which is byte 1
				// with 5 bits remaining.
				byte[] temp = leftBitShiftData(bitsRemaining, super.getData(), byteOffset, bitLength, length );
				System.arraycopy(temp, 0, data, dataLength*i, dataLength);
			}
	    	} else {   
	    		// With an element count of zero, the extracted array replaces the buffer instead
	    		// of being copied into it.
	    		int byteOffset = bitOffset / 8;
			int bitsRemaining = bitOffset % 8;
			data = leftBitShiftData(bitsRemaining, super.getData(), byteOffset, bitLength, length);
	    	}
    	}  
    	return data; 
    }  
    
    /**
     * Returns null when the bit field has more than one subfield. Otherwise it decodes at the
     * element's stride offset in the extracted buffer.
     */
    public ByteRepresentation getValue(int index) {
    	if (DEBUG) Debug.println(" BitRef :: getValue :: " + index + " " + getOffset(index)); 
      	if (subfields.length > 1) {
      		return null; 
      	}
      	return super.getFieldInstance(getOffset(index));
    } 
    
    /**
     * Writing is refused by every setValue form of this class and of SubBitRef.
     */
    public void setValue(ByteRepresentation value, int index) { 
    	throw new RuntimeException("BitRef.setValue() is not supported");
    }
    
    public void setValue(ByteRepresentation value, int index, int subIndex) {
    	throw new RuntimeException("BitRef.setValue() is not supported");
    }
    
    public void setValue(String value, int index) {
    	throw new RuntimeException("BitRef.setValue() is not supported");
    }
    
    public void setValue(String value, int index, int subIndex) {
    	throw new RuntimeException("BitRef.setValue() is not supported");
    }
    
    /**
     * A single subfield supplies the element size. Otherwise the size is the byte length getData
     * derives from bitLength, or the format's minimum before the first extraction.
     */
    public int  getDataTypeSize() {
	  	if (subfields.length == 1) {
	    	return subfields[0].getDataTypeSize();
	  	}
	  	return dataLength;
    }
    
    /**
     * The hex dump shows the extracted, right-aligned bytes of one element, not the raw record
     * bytes.
     */
    public String getValueAsHexString(int index) {
    	return getDataAsHexString(getOffset(index),(bitLength+7)/8,this);
    }
    
    protected int setOffset(int offset) { 
    	dataChanged =true; 
      return super.setOffset(offset);
    }
         
    /**
     * Offsets index the extracted buffer: element i sits at i*((bitLength+7)/8), so index 3 of a
     * 12-bit field is at byte 6. A field with a count of zero always reads from 0.
     */
    public int getOffset(int index) {
      if (elementCount!=0) {  
        return index * ((bitLength+7)/8);
      }
      return 0;
    }
    
    protected int getBitLength() { 
        return bitLength;
    } 
    
    protected void setBitLength(int bitLength) {  
    	dataChanged = true ;   
        this.bitLength = bitLength;
    }
    
    /**
     * Adds the bit position and width to the layout summary that toString prints.
     */
    protected String paramString() {
      String str = format.getFieldName()+", offset="+dataOffset+", length="+dataLength
		       +", n="+elementCount+", subfields="+subfields.length+", bitOffset="+bitOffset
		       +", bitLength="+bitLength;
      if (overriddenClass != null) {
	str +=", overridden="+overriddenClass.getName();
      }
      return str;
    }
	 
    protected void setBitOffset(int offset) {
        if (DEBUG) Debug.println(" BitRef :: setBitOffset :: "+getFullName()+" "+offset );
        dataChanged = true ; 
        bitOffset = offset;
    }
     
    /**
     * A single element ignores index, and a zero-count field accepts only index 0. Otherwise
     * elements lie back to back in bits, so the offset grows by bitLength per index, and an index
     * outside 0..count-1 throws NoSuchElementException.
     */
    protected int getBitOffset(int index) {
    	
	    if (elementCount == 1) {
	      return bitOffset; 
	    } else if (index == 0 && elementCount == 0) {
	      return bitOffset; 
	    } else if (index >= 0 && index < elementCount) {
	      return bitOffset + index*bitLength;
	    } else {
	      throw new NoSuchElementException("Element "+index+" of "+format.getFieldName());
	    }
    }
    /**
     * Rounds the element byte count up to a power of two: 1 byte stays 1, 3 bytes become 4 and 5
     * become 8. A zero bit length gives 0.
     */
    private int calculateDataLength() {
		int length = 0;
		int byteLength=(bitLength+7)/8;
		int i = 0;
		while ( byteLength  > length) {
			length = (int) Math.pow(2, i); 
			i++;
		}
		return length;
    }
 }   

  /**
   * A bit field nested in a structure. It extracts its bits from the record exactly as BitRef
   * does, while its layout fields and subfield helpers come from SubRef.
   */
  public class SubBitRef extends SubRef {
    protected int bitOffset;
    protected int bitLength;
    protected boolean dataChanged;
    protected byte[] data;
    /**
     * Unlike BitRef this goes through SubRef's format-based constructor, so dataOffset, dataLength
     * and elementCount start from the format's minimums.
     */
    SubBitRef(DataSetRecordFormatEntry f) {
      super(f);
      bitOffset = 0;
      if (f instanceof DataSetRecordFormatEntry.BitField) {
        bitLength    = ((DataSetRecordFormatEntry.BitField)f).getBitLength();
      } else {
        bitLength = 0; 
      }
      dataChanged = true;
    }
    
    SubBitRef(SubBitRef fRef) {
        super(fRef);
        bitOffset = fRef.bitOffset;
        bitLength = fRef.bitLength;
        dataChanged = true;
    }
    
    /**
     * Same lazy extraction as BitRef.getData. bitOffset is this subfield's own position from the
     * start of the record data and is not added to the parent's offset.
     */
    public byte[] getData() { 
        if (dataChanged) { 
    		if (DEBUG) Debug.println("SubBitRef :: getData :: " + getFullName() + " :: " + elementCount + " :: " + getBitOffset(0) + " " + bitOffset);
    		dataChanged = false;
    		dataLength = (bitLength+7)/8;
    		int length = calculateDataLength();
    		if (elementCount!=0) {  
    		   length *= elementCount;
    		}
    		if (data == null || data.length < length) {
    			data = new byte[length];
    		}
	    	if (elementCount!=0) { 
	    		for (int i=0; i<elementCount; i++) {
				int elementBitOffset = getBitOffset(i);
				int byteOffset = elementBitOffset / 8;
				int bitsRemaining = elementBitOffset % 8;
				byte[] temp = leftBitShiftData(bitsRemaining, super.getData(), byteOffset, bitLength, length );
				System.arraycopy(temp, 0, data, dataLength*i, dataLength);
			}
	    	} else {   
	    		int byteOffset = bitOffset / 8;
			int bitsRemaining = bitOffset % 8;
			data = leftBitShiftData(bitsRemaining, super.getData(), byteOffset, bitLength, length);
	    	}
    	}  
    	return data; 
    }  
    
    /**
     * Both getValue forms decode from the extracted buffer at the element stride computed by
     * getOffset.
     */
    public ByteRepresentation getValue(int index, int subIndex) {
      return super.getFieldInstance(getOffset(index, subIndex));
    }
    
    public ByteRepresentation getValue(int index) {
    	if (DEBUG) Debug.println(" SubBitRef :: getValue :: " + index + " :: offset :: " + getOffset(index)); 
    	return super.getFieldInstance(getOffset(index));
    } 
    
    public void setValue(ByteRepresentation value, int index) { 
    	throw new RuntimeException("BitRef.setValue() is not supported");
    }
    
    public void setValue(ByteRepresentation value, int index, int subIndex) {
    	throw new RuntimeException("BitRef.setValue() is not supported");
    }
    
    public void setValue(String value, int index) {
    	throw new RuntimeException("BitRef.setValue() is not supported");
    }
    
    public void setValue(String value, int index, int subIndex) {
    	throw new RuntimeException("BitRef.setValue() is not supported");
    }
    
    public int  getDataTypeSize() {
	  	if (subfields.length == 1) {
	    	return subfields[0].getDataTypeSize();
	  	}
	  	return dataLength;
    }
    
    public String getValueAsHexString(int index) {
    	return getDataAsHexString(getOffset(index),(bitLength+7)/8,this);
    }
    
    /**
     * Any layout change marks the extracted bytes stale; the returned size comes from
     * SubRef.setOffset.
     */
    protected int setOffset(int offset) { 
        if (DEBUG) Debug.println("SubBitRef :: setOffset :: " + getFullName() + " :: " + offset); 
	    dataChanged =true; 
      return super.setOffset(offset);
    }
         
    /**
     * Offsets index the extracted buffer at the element stride and do not involve the parent
     * element's position.
     */
    protected int getOffset(int index, int subIndex) {
      if (elementCount!=0) {  
        return index * ((bitLength+7)/8);
      }
      return 0;
    }
    
    public int getOffset(int index) {
      if (elementCount!=0) {  
        return index * ((bitLength+7)/8);
      }
      return 0;
    }
    
    protected int getBitLength() { 
        return bitLength;
    } 
    
    protected void setBitLength(int bitLength) {  
    	dataChanged = true ;   
        this.bitLength = bitLength;
    }
    
    protected String paramString() {
      String str = format.getFieldName()+", offset="+dataOffset+", length="+dataLength
		       +", n="+elementCount+", subfields="+subfields.length+", bitOffset="+bitOffset
		       +", bitLength="+bitLength;
      if (overriddenClass != null) {
	str +=", overridden="+overriddenClass.getName();
      }
      return str;
    }
	 
    protected void setBitOffset(int offset) {
        if (DEBUG) Debug.println("SubBitRef :: setBitOffset :: "+getFullName()+" :: "+ offset );
        dataChanged = true ; 
        bitOffset = offset;
    }
     
    /**
     * Same rules as BitRef.getBitOffset, applied to this subfield's count and bit position.
     */
    protected int getBitOffset(int index) {
    	
	    if (elementCount == 1) {
	      return bitOffset; 
	    } else if (index == 0 && elementCount == 0) {
	      return bitOffset; 
	    } else if (index >= 0 && index < elementCount) {
	      return bitOffset + index*bitLength;
	    } else {
	      throw new NoSuchElementException("Element "+index+" of "+format.getFieldName());
	    }
    }
    /**
     * Smallest power of two not below the element byte count, as in BitRef.
     */
    private int calculateDataLength() {
		int length = 0;
		int byteLength=(bitLength+7)/8;
		int i = 0;
		while ( byteLength  > length) {
			length = (int) Math.pow(2, i); 
			i++;
		}
		return length;
    }
  }
  
  /**
   * Defines a reference to an atomic format entry.
   */
  class AtomRef extends ProxyRef {

    /**
     * The atom's own format entry. Names, units, padding and data type come from it, while offsets
     * and all methods not overridden come from the wrapped ref.
     */
    protected DataSetRecordFormatEntry.Atom atomFormat;
    /**
     * Byte length of one atom value; it starts at the format's minimum and changes only through
     * setFieldType.
     */
    protected int dataLength;
    /** Overrides the default data type in the record format. */
    protected Class overriddenClass;

    /**
     * Lazy type flags as in Ref, worked out from getDataType on first need. doubleValue caches one
     * Mutable decoder that is reused across elements.
     */
    private boolean checkedDataType = false;
    private boolean hasMutableValue;
    private boolean hasDoubleValue;
    private ByteRepresentation.Mutable doubleValue;

    /**
     * Construct a reference to an atomic format entry.
     */
    AtomRef(DataSetRecordFormatEntry.Atom af, Ref fRef) {
      super(fRef);
      overriddenClass = null;
      this.atomFormat = af;
      dataLength = af.getMinimumDataLength();
    }

    /**
     * Reading goes through iRef.getFieldInstance with this proxy as the ref, so the atom's data
     * type and length decide how the bytes at the padded offset are decoded.
     */
    public ByteRepresentation getValue(int index) {
      return super.getFieldInstance(getOffset(index));
    }

    public ByteRepresentation getValue(int index, int subIndex) {
      return super.getFieldInstance(getOffset(index, subIndex));
    }

    public double getDoubleValue(int index) {
      return getDataAsDouble(getOffset(index));
    }

    public double getDoubleValue(int index, int subIndex) {
      return getDataAsDouble(getOffset(index, subIndex));
    }

    public boolean hasDoubleValue() {
      if (!checkedDataType) {
        checkDataType();
      }
      return hasDoubleValue;
    }

    /**
     * An override set through setFieldType wins; otherwise the record format maps the atom entry
     * to a class, with UnknownObject's class passed as the default.
     */
    public Class getDataType() {
      if (overriddenClass != null) {
        return overriddenClass;
      } else {
        return record.recordFormat.getClass(atomFormat, defaultClass);
      }
    }

    public int  getDataTypeSize() {
      return dataLength;
    }

    protected int getDataLength() {
      return dataLength;
    }

    public String getName() {
      return atomFormat.getFieldName();
    }

    public String getFullName() {
      return atomFormat.getFullFieldName();
    }

    public String getFullIndexString() {
      return atomFormat.getFullIndexString();
    }

    public DataSetRecordFormatEntry getFormat() {
      return atomFormat; 
    }

    public String getUnits() {
      if (atomFormat.isSpareField()) {
        return null;
      } else if (atomFormat.isComplexField()) {
        return null;
      }
      checkDataType();
      // Units carried by the data come first: a type implementing Units.Natural reports them from
      // the cached decoder, or else from a decode of element 0. Failing that, the format's
      // declared units are returned, or null.
      if ((naturalUnitsClass == null ? (naturalUnitsClass = loadClass("sama.dataset.Units$Natural")) : naturalUnitsClass).isAssignableFrom(getDataType())) {
	if (doubleValue == null) {
	  return ((Units.Natural)getValue()).getUnits().toString();
	} else {
	  return ((Units.Natural)doubleValue).getUnits().toString();
	}
      } else if (atomFormat.hasUnits()) {
	return atomFormat.getUnits();
      } else {
        return null;
      }
    }

    /**
     * The atom's pre-padding is added to the wrapped ref's offset; an element offset of 40 with
     * prePad 2 reads from byte 42.
     */
    public int getOffset(int index) {
      return super.getOffset(index) + atomFormat.getPrePad();
    }

    protected int getOffset(int index, int subIndex) {
      return super.getOffset(index, subIndex) + atomFormat.getPrePad();
    }

    /**
     * Immutable DoubleValue types are built fresh on each call. Mutable ones are built once and
     * then refilled from the bytes at each new offset, so scanning many elements uses one decoder.
     * Non-double types throw ClassCastException.
     */
    protected double getDataAsDouble(int offset) {
      if (!checkedDataType) {
        checkDataType();
      }
      if (!hasDoubleValue) {
        throw new ClassCastException("DoubleValue not supported "+atomFormat.getFieldName());
      }
      if (!hasMutableValue) {
        return ((DoubleValue)super.getFieldInstance(offset)).doubleValue();
      }
      if (doubleValue == null) {
        doubleValue = (ByteRepresentation.Mutable)super.getFieldInstance(offset);
      } else {
        doubleValue.setValueFromBytes(getData(), offset, dataLength);
      }
      return ((DoubleValue)doubleValue).doubleValue();
    }

    /**
     * Clearing checkedDataType makes the next double or units request recheck the new class.
     */
    private void setFieldType(Class fieldClass, int dataLength) {
      overriddenClass = fieldClass;
      this.dataLength = dataLength;
      checkedDataType = false;
      if (DEBUG) Debug.println("Field Type "+dataLength+":"+fieldClass+"[n]");
    }

    private void checkDataType() {
      if (checkedDataType) return;
      Class dt = getDataType();
      hasDoubleValue = (doubleValueClass == null ? (doubleValueClass=loadClass("sama.lang.DoubleValue")) : doubleValueClass).isAssignableFrom(dt);
      hasMutableValue = (byteRepresentationMutableClass == null ? (byteRepresentationMutableClass=loadClass("sama.lang.ByteRepresentation$Mutable")) : byteRepresentationMutableClass).isAssignableFrom(dt);
      checkedDataType = true;
    }
  }

  /**
   * Used in reference aliasing. 
   */
  private static class ProxyRef extends iRef {

    /**
     * The wrapped ref; every Reference method here forwards to it, so a proxy reads and writes the
     * same record bytes.
     */
    protected Ref ref;
    ProxyRef(Ref fRef) {
      this.ref = fRef;
    }

    /**
     * The no-index forms call this object's own getValue(0) and getDoubleValue(0), so overrides in
     * a subclass such as AtomRef apply to them too.
     */
    public ByteRepresentation getValue() { return getValue(0); }
    public ByteRepresentation getValue(int index) { return ref.getValue(index); }
    public ByteRepresentation getValue(int index, int subIndex) { return ref.getValue(index, subIndex); }
    public void setValue(ByteRepresentation value) { ref.setValue(value); }
    public void setValue(ByteRepresentation value, int index) { ref.setValue(value, index); }
    public void setValue(ByteRepresentation value, int index, int subIndex) { ref.setValue(value, index, subIndex); }
    public void setValue(String value) { ref.setValue(value); }
    public void setValue(String value, int index) { ref.setValue(value, index); }
    public void setValue(String value, int index, int subIndex) { ref.setValue(value, index, subIndex); }
    public double getDoubleValue() { return getDoubleValue(0); }
    public double getDoubleValue(int index) { return ref.getDoubleValue(index); }
    public double getDoubleValue(int index, int subIndex) { return ref.getDoubleValue(index, subIndex); }
    public boolean hasDoubleValue() { return ref.hasDoubleValue(); }
    public Class getDataType() { return ref.getDataType(); }
    public int  getDataTypeSize() { return ref.getDataTypeSize(); }
    public int getOffset() { return ref.getOffset(); }
    public String getName() { return ref.getName(); }
    public String getFullName() { return ref.getFullName(); }
    public String getFullIndexString() { return ref.getFullIndexString(); }
    public DataSetRecord getDataSetRecord() { return ref.getDataSetRecord(); }
    public DataSetRecordFormatEntry getFormat() { return ref.getFormat(); }
    public Reference getSubField(int i) { return ref.getSubField(i); }
    public int getElementCount() { return ref.getElementCount(); }
    public int getArraySize() { return ref.getArraySize(); }
    public String getUnits() { return ref.getUnits(); }
    public String toString() { return ref.toString(); }
    public String getValueAsHexString(int index) { return ref.getValueAsHexString(index); }
    protected int getDataLength() { return ref.getDataLength(); }
    protected int setOffset(int offset) { return ref.setOffset(offset); }
    public Class getClassForName(String className) { return ref.getClassForName(className); }
    public int getOffset(int index) { return ref.getOffset(index); }
    protected int getOffset(int index, int subIndex) { return ref.getOffset(index, subIndex); }
    protected double getDataAsDouble(int offset) { return ref.getDataAsDouble(offset); }
    protected final AtomRef newAtomRef(DataSetRecordFormatEntry.Atom af) {
      return ref.newAtomRef(af);
    }
    /**
     * Forwarding internals() makes getFieldInstance run on the wrapped ref's Field.
     */
    protected Field internals() { return ref.internals(); }
    protected String getIndexString() { return ref.getIndexString(); }
  }

  /**
   * This is a subfield of an Field which has a variable length entry
   * as it's parent.  The <i>index1</i> index is traversed by the elements
   * of the parent field.  So, a reference to this "field" at index1 refers
   * to a sequence on contiguous data of the contained type.
   */
  private class VarLenSubRef extends VarOffSubRef {
    /**
     * Element count for each parent element, indexed by the parent's element index. The inherited
     * elementCount holds the largest of these.
     */
    protected int[] elementCounts;    // elementCounts[index1]

    VarLenSubRef(DataSetRecordFormatEntry f) {
      super(f);
      int N = 0;
      // Inside the Field constructor the enclosing fRef is not yet assigned, so the table starts
      // empty and setParentElementCount sizes it later.
      if (fRef != null) {
        N = fRef.elementCount;
      }
      elementCounts = new int[N];
    }

    VarLenSubRef(VarLenSubRef fRef) {
      super(fRef);
      elementCounts = new int[fRef.elementCounts.length];
      System.arraycopy(fRef.elementCounts, 0, elementCounts, 0, fRef.elementCounts.length);
    }

    /**
     * Resizes both the offset table and the count table when the parent count changes. The new
     * tables are zero-filled, dropping old entries.
     */
    protected void setParentElementCount(int parentElementCount) {
      super.setParentElementCount(parentElementCount);
      if (elementCounts.length != parentElementCount) {
        elementCounts = new int[parentElementCount];
      }
    }

    /**
     * Records where this subfield starts inside parent element parentIndex and returns that
     * element's byte share, its own count times the element size. For example 5 entries of 4 bytes
     * return 20.
     */
    protected int setOffset(int offset, int parentIndex) {
      super.setOffset(offset, parentIndex);
      return elementCounts[parentIndex]*dataLength;
    }

    protected void setElementCount(int parentIndex, int elementCount) {
      elementCounts[parentIndex] = elementCount;
      this.elementCount = Math.max(this.elementCount, elementCount);
    }

  }

  /**
   * This is a subfield of an Field whose offset within each element
   * of the parent field varies.  The offsets are kept per parent element.
   */
  private class VarOffSubRef extends SubRef {

    /**
     * Start of this subfield inside each parent element, relative to that element's offset,
     * indexed by parent element.
     */
    protected int[] dataOffsets;

    VarOffSubRef(DataSetRecordFormatEntry f) {
      super(f);
      int N = 0;
      if (fRef != null)
	N = fRef.elementCount;
      dataOffsets = new int[N];
    }

    VarOffSubRef(VarOffSubRef fRef) {
      super(fRef);
      dataOffsets = new int[fRef.dataOffsets.length];
      System.arraycopy(fRef.dataOffsets, 0, dataOffsets, 0, fRef.dataOffsets.length);
    }

    /**
     * Replaces the table with a zeroed one of the new size, only when the size differs.
     */
    protected void setParentElementCount(int parentElementCount) {
      if (dataOffsets.length != parentElementCount) {
        dataOffsets = new int[parentElementCount];
      }
    }

    protected int setOffset(int offset, int parentIndex) {
      if (DEBUG) Debug.println("OFFSET : "+offset +"  f "
                            +fRef.format.getFieldIndex()+"["+parentIndex+"]."+format.getFieldIndex()+"  "
			    +fRef.dataLength+"b@"+fRef.getOffset(parentIndex)+" : "
  			    +dataLength+"b@"+dataOffset+"|"+getOffset(parentIndex, 0));
      // Only the per-parent start is stored and dataOffset is left alone. The fixed size
      // elementCount*dataLength is returned for the parent's running total.
      dataOffsets[parentIndex] = offset;
      return elementCount*dataLength;
    }

    /**
     * Absolute offset is parent element start plus this subfield's start in that element plus
     * subIndex*dataLength. For parent start 100, stored start 6, element size 4 and subIndex 2
     * this gives 114. A zero-count subfield accepts only subIndex 0.
     */
    protected int getOffset(int index, int subIndex) {
      if (subIndex == 0 && elementCount == 0) {
	return fRef.getOffset(index)+dataOffsets[index];
      } else if (subIndex >= 0 && subIndex < elementCount) {
        if (DEBUG) Debug.println("getOffset("+index+", "+subIndex+") = "+fRef.getOffset(index)+"+"+dataOffsets[index]+"+"+subIndex*dataLength+" = "+(fRef.getOffset(index)+dataOffsets[index]+(subIndex)*dataLength));
	return fRef.getOffset(index)+dataOffsets[index]+(subIndex)*dataLength;
      } else {
	throw new NoSuchElementException("Element "+subIndex+" of "+format.getFieldName()
					 +"["+fRef.elementCount+"]["+elementCount+"]");
      }
    }

  }

  /**
   * A field of variable length entries.
   * So a reference to this field refers to a sequence on contiguous data
   * of the contained type.
   */
  private class VarLenRef extends Ref {

    /**
     * Absolute start of each element, filled by setOffset because elements can differ in size.
     */
    protected int[] dataOffsets;
    /**
     * Bytes covered by all elements, without padding, as of the last setOffset.
     */
    protected int totalSize;
    VarLenRef(DataSetRecordFormatEntry f) {
      // Subfields before the first variable-length one keep fixed SubRef offsets. From that one
      // on, each becomes a VarLenSubRef if variable-length or a VarOffSubRef otherwise, because
      // its place in an element depends on the sizes before it.
      super(f);
      dataOffsets = new int[0];
      if (f.getSubfieldCount() > 0) {
        int N = f.getSubfieldCount();
        for (int i = 0; i < N; i++) {
	  if (!f.getSubfieldEntry(i+1).isVariableLength()) {
	      continue;
	  }
	  for (int j = i; j < N; j++) {
	    DataSetRecordFormatEntry sf = f.getSubfieldEntry(j+1);
	    if (sf.isVariableLength()) {
	      subfields[j] = new VarLenSubRef(sf);
	    } else {
	      subfields[j] = new VarOffSubRef(sf);
	    }
	  }
	  break;
        }
      } else {
        throw new IllegalArgumentException("A VarLenRef must be a structure field");
      }
    }

    /**
     * Copies the offset table, then replaces the plain SubRef copies made by Ref(Ref) with copies
     * of the matching variable kinds. VarLenSubRef is tested first because it is also a
     * VarOffSubRef.
     */
    VarLenRef(VarLenRef fRef) {
      super(fRef);
      dataOffsets = new int[fRef.dataOffsets.length];
      System.arraycopy(fRef.dataOffsets, 0, dataOffsets, 0, fRef.dataOffsets.length);
      if (format.getSubfieldCount() > 0) {
           int N = format.getSubfieldCount();
           for (int i = 0; i < N; i ++) {
             if (fRef.subfields[i] instanceof VarLenSubRef) { 
	    		subfields[i] = new VarLenSubRef((VarLenSubRef)fRef.subfields[i]);
	     } else if (fRef.subfields[i] instanceof VarOffSubRef) {
	    		subfields[i] = new VarOffSubRef((VarOffSubRef)fRef.subfields[i]);
 	    } 
           }
      }
    }

    /**
     * Resizes the per-element tables only when the count changes; offsets stay zero until the next
     * setOffset.
     */
    protected void setElementCount(int elementCount) {
      super.setElementCount(elementCount);
      if (dataOffsets.length != elementCount) {
        dataOffsets = new int[elementCount];
	int N = format.getSubfieldCount();
	for (int i = 0; i < N; i ++) {
	    if (subfields[i] instanceof VarOffSubRef) {
		((VarOffSubRef)subfields[i]).setParentElementCount(elementCount);
	    }
	}
      }
    }
    /**
     * Walks elements in order: element j starts at dataOffset+totalSize and its size is the sum of
     * its subfields' sizes for j. Example: a 2-byte fixed subfield, then a 4-byte variable one
     * with counts 2 and 3, gives element sizes 10 and 14, starts 0 and 10 past dataOffset, and
     * totalSize 24.
     */
    protected int setOffset(int offset) {
      dataOffset = offset+format.getPrePad();
      if (subfields.length > 0) {
	totalSize = 0;
	for (int j = 0; j < elementCount; j++) {
	  dataOffsets[j] = dataOffset+totalSize;
	  int elementSize = 0;
	  for (int i = 0; i < subfields.length; i++) {
	    int subTotalSize = subfields[i].setOffset(elementSize, j);
	    elementSize += subTotalSize;
	  }
	  totalSize += elementSize;
	}
      }
      return totalSize+format.getPrePad()+format.getPostPad();
    }

    /**
     * Reads the table built by setOffset. A zero-count field answers index 0 with dataOffset, and
     * any other index outside the count throws NoSuchElementException.
     */
    public int getOffset(int index) {
      if (index == 0 && elementCount == 0) {
	return dataOffset;
      } else if (index >= 0 && index < elementCount) {
	return dataOffsets[index];
      } else {
	throw new NoSuchElementException("Element "+index+" of "+format.getFieldName());
      }
    }
  }


  /**
   * A subfield reference bound to a single element of its parent field.
   */
  private class IndexedSubRef extends SubRef {

    /**
     * Zero-based element of the parent that this ref is bound to.
     */
    private int parentIndex;

    /**
     * Starts as a copy of sRef. For variable subfields it then takes that parent element's stored
     * start and count in place of the shared ones, and VarLenSubRef is tested first because it
     * extends VarOffSubRef. Offsets are then computed by SubRef.getOffset from the copied values.
     */
    IndexedSubRef(SubRef sRef, int index) {
      super(sRef);
      parentIndex = index;
      if (sRef instanceof VarLenSubRef) {
	VarLenSubRef vRef = (VarLenSubRef)sRef;
        dataOffset = vRef.dataOffsets[parentIndex];
        elementCount = vRef.elementCounts[parentIndex];
	if (DEBUG) Debug.println("IndexedVSubRef(\""+getName()+"\", "+parentIndex+") = "+getOffset(0)+" dataOffset:"+dataOffset+" N:"+elementCount);
      } else if (sRef instanceof VarOffSubRef) {
	VarOffSubRef vRef = (VarOffSubRef)sRef;
        dataOffset = vRef.dataOffsets[parentIndex];
	if (DEBUG) Debug.println("IndexedOSubRef(\""+getName()+"\", "+parentIndex+") = "+getOffset(0)+" dataOffset:"+dataOffset+" N:"+elementCount);
      }
    }

    /**
     * The zero-based parent index appears in the name only when the parent repeats, as in
     * parent[2].child, and otherwise parent.child.
     */
    public String getName() {
      if (fRef.elementCount > 1) {
        return fRef.getName()+"["+parentIndex+"]."+super.getName();
      } else {
        return fRef.getName()+"."+super.getName();
      }
    }

    public String getFullName() {
      return fRef.format.getFieldName()+"["+parentIndex+"]."+format.getFieldName();
    }

    public String getFullIndexString() {
      return fRef.format.getIndexString()+"["+parentIndex+"]."+format.getIndexString();
    }

    /**
     * A single index here is the subfield element within the bound parent element.
     */
    public int getOffset(int subIndex) {
      return getOffset(parentIndex, subIndex);
    }
  }

  /**
   * A format entry with the boundaries specified in the next lower level in the hierarchy.
   */
  private class SubRef extends Ref {

    SubRef(DataSetRecordFormatEntry f) {
      super(f);
    }

    SubRef(SubRef sRef) {
      super(sRef);
    }

    /**
     * Unlike Ref, a single index here is flattened across parent elements by getOffset(int).
     */
    public ByteRepresentation getValue(int subIndex) {
      return super.getFieldInstance(getOffset(subIndex));
    }

    public ByteRepresentation getValue(int index, int subIndex) {
      return super.getFieldInstance(getOffset(index, subIndex));
    }

    /**
     * Writes go through the enclosing Field's setFieldValue with this subref, so its data type and
     * length govern the encoding.
     */
    public void setValue(ByteRepresentation value, int subIndex) {
      Field.this.setFieldValue(value, getOffset(subIndex), this);
    }

    public void setValue(ByteRepresentation value, int index, int subIndex) {
      Field.this.setFieldValue(value, getOffset(index, subIndex), this);
    }

    public void setValue(String value, int subIndex) {
      Field.this.setFieldValue(value, getOffset(subIndex), this);
    }

    public void setValue(String value, int index, int subIndex) {
      Field.this.setFieldValue(value, getOffset(index, subIndex), this);
    }

    public double getDoubleValue(int subIndex) {
      return getDataAsDouble(getOffset(subIndex));
    }

    public double getDoubleValue(int index, int subIndex) {
      return getDataAsDouble(getOffset(index, subIndex));
    }

    /**
     * Total elements over all parent elements; 4 per element in a 10-element parent gives 40.
     */
    public int getArraySize() {
      return elementCount*fRef.elementCount;
    }

    public String getFullName() {
      return fRef.format.getFieldName()+"."+format.getFieldName();
    }

    /**
     * Offsets are relative to the enclosing Field's root ref elements. For root element start 200,
     * dataOffset 8, dataLength 2 and subIndex 3 the result is 214. A zero-count subfield accepts
     * only subIndex 0, and anything outside 0..count-1 throws NoSuchElementException.
     */
    protected int getOffset(int index, int subIndex) {
      if (subIndex == 0 && elementCount == 0) {
	return fRef.getOffset(index) + dataOffset;
      } else if (subIndex >= 0 && subIndex < elementCount) {
	return fRef.getOffset(index) + dataOffset + (subIndex)*dataLength;
      } else {
	throw new NoSuchElementException("Element "+subIndex+" of "+format.getFieldName()
					 +"["+fRef.elementCount+"]["+elementCount+"]");
      }
    }

    /**
     * offset is relative to the start of a parent element. The returned size, count times element
     * length with no padding, advances the parent's running total.
     */
    protected int setOffset(int offset) {
      if (DEBUG) Debug.println("OFFSET : "+offset +"  f "
                            +fRef.format.getFieldIndex()+"."+format.getFieldIndex()+"  "
			    +fRef.dataLength+"@"+fRef.dataOffset+" : "
  			    +dataLength+"@"+dataOffset);
      dataOffset = offset;
      return elementCount*dataLength;
    }

    /**
     * Fixed subfields sit at the same place in every parent element, so parentIndex is not used.
     */
    protected int setOffset(int offset, int parentIndex) {
      return setOffset(offset);
    }

    /**
     * Returns a new bound ref on each call rather than a cached one.
     */
    protected IndexedSubRef fieldAt(int index) {
      return new IndexedSubRef(this, index);
    }

    /**
     * Splits a flat index into parent element and subelement; with 4 subelements per parent, index
     * 10 is parent 2, subelement 2.
     */
    public int getOffset(int index) {
      return getOffset(index/elementCount, index%elementCount);
    }
  }

  /**
   * A format entry with the boundaries specified in the file.
   */
  private class Ref extends iRef {

    protected DataSetRecordFormatEntry format;
    /**
     * For a root ref, the absolute start of element 0 after pre-padding, set by setOffset; for a
     * subref, the start within each parent element.
     */
    protected int dataOffset;
    /**
     * Bytes per element; for a structure, setOffset replaces it with the sum of its subfields'
     * sizes.
     */
    protected int dataLength;
    /**
     * Number of repeats. A count of 0 is allowed, and then only index 0 is addressable.
     */
    protected int elementCount;
    /** Overrides the default data type in the record format. */
    protected Class overriddenClass = null;
    /**
     * Subfield refs in format order; empty for leaf fields.
     */
    protected SubRef subfields[] = new SubRef[0];

    /**
     * Lazy flags filled by checkDataType. doubleValue is a reusable Mutable decoder created by the
     * first getDataAsDouble on a mutable double type.
     */
    private boolean checkedDataType = false;
    private boolean hasMutableValue;
    private boolean hasDoubleValue;
    private ByteRepresentation.Mutable doubleValue;

    /**
     * Starts from the format's minimum length and count at offset 0. Real offsets come from
     * setOffset and real counts from setElementCount.
     */
    Ref(DataSetRecordFormatEntry f) {
      this.format = f;
      dataOffset = 0;
      dataLength = f.getMinimumDataLength();
      elementCount = f.getMinimumElementCount();
      if (f.getSubfieldCount() > 0) {
	subfields = new SubRef[f.getSubfieldCount()];
	int N = f.getSubfieldCount();
	for (int i = 0; i < N; i++) {
	  subfields[i] = new SubRef(f.getSubfieldEntry(i+1));
        }
      }
    }

    /**
     * Copies layout and type caches, and the cached decoder is the same instance as the source's.
     * Subfields are copied as plain SubRefs, which subclass copy constructors replace where
     * needed.
     */
    Ref(Ref fRef) {
      format = fRef.format;
      dataOffset = fRef.dataOffset;
      dataLength = fRef.dataLength;
      elementCount = fRef.elementCount;
      overriddenClass = fRef.overriddenClass;
      checkedDataType = fRef.checkedDataType;
      hasMutableValue = fRef.hasMutableValue;
      hasDoubleValue = fRef.hasDoubleValue;
      doubleValue = fRef.doubleValue;
      if (format.getSubfieldCount() > 0) {
           subfields = new SubRef[format.getSubfieldCount()];
           int N = format.getSubfieldCount();
           for (int i = 0; i < N; i ++) {
	    	subfields[i] = new SubRef(fRef.subfields[i]);
           }
      }
    }

    /**
     * Leaves every member at its default for BitRef, which fills them itself.
     */
    protected Ref() {}

    /**
     * Copies the private type caches from another Ref; BitRef's copy constructor uses it.
     */
    protected void setMembers(Ref fRef) {
      checkedDataType = fRef.checkedDataType;
      hasMutableValue = fRef.hasMutableValue;
      hasDoubleValue = fRef.hasDoubleValue;
      doubleValue = fRef.doubleValue;
    }

    public ByteRepresentation getValue() { return getValue(0); }

    public ByteRepresentation getValue(int index) {
      return super.getFieldInstance(getOffset(index));
    }

    /**
     * Two-index access works only for a field with exactly one subfield, which receives both
     * indexes; otherwise ArrayIndexOutOfBoundsException is thrown.
     */
    public ByteRepresentation getValue(int index, int subIndex) {
      if (subfields.length == 1) {
	return subfields[0].getValue(index, subIndex);
      } else {
	throw new ArrayIndexOutOfBoundsException("No multidimensional access to field "+format.getFieldName());
      }
    }

    public void setValue(ByteRepresentation value) { setValue(value, 0); }

    public void setValue(ByteRepresentation value, int index) {
      Field.this.setFieldValue(value, getOffset(index), this);
    }

    public void setValue(ByteRepresentation value, int index, int subIndex) {
      if (subfields.length == 1) {
	subfields[0].setValue(value, index, subIndex);
	return;
      }
      throw new ArrayIndexOutOfBoundsException("No multidimensional access to field "+format.getFieldName());
    }

    public void setValue(String value) { setValue(value, 0); }

    public void setValue(String value, int index) {
      Field.this.setFieldValue(value, getOffset(index), this);
    }

    public void setValue(String value, int index, int subIndex) {
      if (subfields.length == 1) {
	subfields[0].setValue(value, index, subIndex);
	return;
      }
      throw new ArrayIndexOutOfBoundsException("No multidimensional access to field "+format.getFieldName());
    }

    public double getDoubleValue() { return getDataAsDouble(getOffset(0)); }

    public double getDoubleValue(int index) { return getDataAsDouble(getOffset(index)); }

    public double getDoubleValue(int index, int subIndex) {
      if (subfields.length == 1) {
	return subfields[0].getDoubleValue(index, subIndex);
      } else {
	throw new ArrayIndexOutOfBoundsException("No multidimensional access to field "+format.getFieldName());
      }
    }

    public boolean hasDoubleValue() {
      if (!checkedDataType) {
        checkDataType();
      }
      return hasDoubleValue;
    }

    public Class getClassForName(String className) {
      return record.recordFormat.getClassForName(format, className);
    }

    /**
     * An override set through setFieldType wins over the class the record format maps this entry
     * to.
     */
    public Class getDataType() {
      if (overriddenClass != null) {
        return overriddenClass;
      } else {
        return record.recordFormat.getClass(format, defaultClass);
      }
    }

    public int  getDataTypeSize() {
      if (subfields.length == 1) {
	return subfields[0].getDataTypeSize();
      }
      return dataLength;
    }

    public int getOffset() { return getOffset(0); }

    public String getName() {
      return format.getFieldName();
    }

    public String getFullName() {
      return format.getFieldName();
    }

    public String getFullIndexString() {
      return format.getFullIndexString();
    }

    public DataSetRecord getDataSetRecord() {
      return record;
    }

    public DataSetRecordFormatEntry getFormat() {
      return format;
    }

    /**
     * One-based like Field.getSubfield, but returns null instead of throwing when out of range.
     */
    public Reference getSubField(int i) {
      i--;
      if (i >= 0 && i < subfields.length) {
        return subfields[i];
      }
      return null;
    }

    public int getElementCount() { return elementCount; }

    public int getArraySize() {
      return elementCount;
    }

    /**
     * Same precedence as AtomRef.getUnits: natural units from the data type, then format units,
     * then null.
     */
    public String getUnits() {
      if (format.isSpareField()) {
        return null;
      } else if (format.isComplexField()) {
        return null;
      }
      /* check for natural units in data */
      checkDataType();
      if ((naturalUnitsClass == null ? (naturalUnitsClass = loadClass("sama.dataset.Units$Natural")) : naturalUnitsClass).isAssignableFrom(getDataType())) {
	if (doubleValue == null) {
	  return ((Units.Natural)getValue()).getUnits().toString();
	} else {
	  return ((Units.Natural)doubleValue).getUnits().toString();
	}
      } else if (format.hasUnits()) {
	return format.getUnits();
      } else {
        return null;
      }
    }

    /**
     * Class name, layout summary and format entry, for debugging output.
     */
    public String toString() {
      return getClass().getName()+"["+paramString()+"] "+format.toString();
    }

    public String getValueAsHexString(int index) {
      return getDataAsHexString(getOffset(index), dataLength, this);
    }

    protected int getDataLength() { 
      return dataLength;
    }

    protected String paramString() {
      String str = format.getFieldName()+", offset="+dataOffset+", length="+dataLength
		       +", n="+elementCount+", subfields="+subfields.length;
      if (overriddenClass != null) {
	str +=", overridden="+overriddenClass.getName();
      }
      return str;
    }

    /**
     * Each subfield is placed directly after the previous one inside an element, and their sizes
     * are summed into dataLength. The return value is count times that length plus both pads.
     * Example: prePad 2, postPad 1, two 4-byte subfields and 3 elements give dataLength 8 and a
     * result of 24 + 3 = 27.
     */
    protected int setOffset(int offset) {
      dataOffset = offset + format.getPrePad();
      if (subfields.length > 0) {
        int totalSize = 0;
	for (int i = 0; i < subfields.length; i++) {
	  int subTotalSize = subfields[i].setOffset(totalSize);
	  totalSize += subTotalSize;
	}
	dataLength = totalSize;
      }
      return (elementCount*dataLength) + format.getPrePad() + format.getPostPad();
    }

    /**
     * With exactly one element, any index returns dataOffset, and with a count of zero only index
     * 0 is accepted. Otherwise elements follow each other at dataLength spacing: dataOffset 10 and
     * dataLength 6 put index 2 at 22.
     */
    public int getOffset(int index) {
      if (elementCount == 1) {
        return dataOffset;
      } else if (index == 0 && elementCount == 0) {
	return dataOffset;
      } else if (index >= 0 && index < elementCount) {
	return dataOffset + (index)*dataLength;
      } else {
	throw new NoSuchElementException("Element "+index+" of "+format.getFieldName());
      }
    }

    protected int getOffset(int index, int subIndex) {
      if (subfields.length == 1) {
	return subfields[0].getOffset(index, subIndex);
      } else {
	throw new ArrayIndexOutOfBoundsException("No multidimensional access to field "+format.getFieldName());
      }
    }

    /**
     * As in AtomRef.getDataAsDouble, one Mutable decoder per ref is refilled in place for each
     * offset.
     */
    protected double getDataAsDouble(int offset) {
      if (!checkedDataType) {
        checkDataType();
      }
      if (!hasDoubleValue) {
        throw new ClassCastException("DoubleValue not supported "+format.getFieldName());
      }
      if (!hasMutableValue) {
        return ((DoubleValue)super.getFieldInstance(offset)).doubleValue();
      }
      if (doubleValue == null) {
        doubleValue = (ByteRepresentation.Mutable)super.getFieldInstance(offset);
      } else {
        doubleValue.setValueFromBytes(getData(), offset, dataLength);
      }
      return ((DoubleValue)doubleValue).doubleValue();
    }

    /**
     * Wraps this ref in a proxy that reads an atom entry at this ref's offsets plus the atom's
     * pre-padding.
     */
    protected final AtomRef newAtomRef(DataSetRecordFormatEntry.Atom af) {
      return new AtomRef(af, this);
    }

    /**
     * Gives subrefs and proxies access to the enclosing Field, whose getFieldInstance decodes
     * values.
     */
    protected Field internals() { return Field.this; }

    protected String getIndexString() { return format.getIndexString(); }

    /**
     * Plain refs only store the count; VarLenRef's override also resizes its tables.
     */
    protected void setElementCount(int elementCount) {
      this.elementCount = elementCount;
    }

    private void setFieldType(Class fieldClass, int dataLength) {
      overriddenClass = fieldClass;
      this.dataLength = dataLength;
      checkedDataType = false;
      if (DEBUG) Debug.println("Field Type "+dataLength+":"+fieldClass+"["+elementCount+"]");
    }

    /**
     * Works out once, until setFieldType clears the flag, whether the data type decodes as a
     * double and whether its instances can be refilled in place.
     */
    private void checkDataType() {
      if (checkedDataType) return;
      Class dt = getDataType();
      hasDoubleValue = (doubleValueClass == null ? (doubleValueClass=loadClass("sama.lang.DoubleValue")) : doubleValueClass).isAssignableFrom(dt);
      hasMutableValue = (byteRepresentationMutableClass == null ? (byteRepresentationMutableClass=loadClass("sama.lang.ByteRepresentation$Mutable")) : byteRepresentationMutableClass).isAssignableFrom(dt);
      checkedDataType = true;
    }
  }

  /**
   * Base for all refs. Values are read from getData(), which returns the record's bytes unless
   * overridden as in BitRef, and are decoded by the owning Field through internals().
   */
  protected abstract static class iRef extends MutableReference {

    public byte[] getData() { return getDataSetRecord().getData(); }

    protected abstract int getDataLength();
    protected abstract AtomRef newAtomRef(DataSetRecordFormatEntry.Atom af);
    protected ByteRepresentation getFieldInstance(int offset) {
      return internals().getFieldInstance(offset, this);
    }
  }

  /**
   * Adds writes, as whole values or as text, to the read interface of Reference.
   */
  public abstract static class MutableReference extends Reference {
    public abstract void setValue(ByteRepresentation value);
    public abstract void setValue(ByteRepresentation value, int index);
    public abstract void setValue(ByteRepresentation value, int index, int subIndex);
    public abstract void setValue(String value);
    public abstract void setValue(String value, int index);
    public abstract void setValue(String value, int index, int subIndex);
  }

  /**
   * Read interface handed out by Field. index selects an element of the field, and where two
   * indexes apply, subIndex selects an element of its single subfield.
   */
  public abstract static class Reference {
    public abstract ByteRepresentation getValue();
    public abstract ByteRepresentation getValue(int index);
    public abstract ByteRepresentation getValue(int index, int subIndex);
    public abstract double getDoubleValue();
    public abstract double getDoubleValue(int index);
    public abstract double getDoubleValue(int index, int subIndex);
    public abstract int getOffset();
    public abstract int getElementCount();
    public abstract int getArraySize();
    public abstract String getName();
    public abstract String getFullName();
    public abstract String getFullIndexString();
    public abstract DataSetRecord getDataSetRecord();
    public abstract DataSetRecordFormatEntry getFormat();
    public abstract Reference getSubField(int i);
    public abstract String getUnits();
    public abstract String toString();
    public abstract String getValueAsHexString(int index);
    public abstract Class getDataType();
    public abstract int getDataTypeSize();
    public abstract boolean hasDoubleValue();
    protected abstract Field internals();
    public abstract int getOffset(int index);
    protected abstract int getOffset(int index, int subIndex);
    public abstract Class getClassForName(String className);
  }
}
