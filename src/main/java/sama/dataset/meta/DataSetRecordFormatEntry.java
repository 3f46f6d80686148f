package sama.dataset.meta;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import sama.lang.IntegerUtils;
import sama.util.HtmlPage;

/**
 * A field entry of a dataset record format.
 *
 * An entry is either a simple field (no subfields) or a complex field (one or more subfields).
 * A field whose element count is greater than 1 is a repeated field; an element count of zero
 * denotes a field of variable length.
 *
 * A non-repeated field with a single subfield, or a field whose subfields are framed by a
 * "keyword" or "terminator" unit and contain exactly one non-spare subfield, takes on the values
 * of that subfield. The sizes of the surrounding subfields are kept as pre-pad and post-pad lengths.
 *
 * Fields can be 'atomised', i.e. divided into atoms, which behave as fields themselves and are held
 * as a list within the entry they were derived from.
 *
 * @see  MetaFormatEntry
 */

public class DataSetRecordFormatEntry extends MetaFormatEntry {
 
/**
 * The number of bytes preceding this field's data within the field it was taken from.
 */
protected int prePad = 0;

/**
 * The number of bytes following this field's data within the field it was taken from.
 */
private int postPad = 0;

/**
 * The ordinal numbering position of this field.
 */
protected int fieldIndex;    

/**
 * The length of one element of the field in bytes.
 */
private int dataLength;      

/**
 * The number of elements. Zero indicates a field of variable length.
 */
private int elementCount;    

/**
 * The dimension string.
 */
private String dimensionString;

/**
 * The number of subfields of this field entry. Zero indicates that this entry is a simple field.
 */
private int subfieldCount;

/**
 * True if this complex field has been marked as being of variable length.
 */
private boolean isVariableLengthComplexField;

/**
 * An array of field entry objects representing the subfields of this field or null if
 * there are no subfields.
 */
protected DataSetRecordFormatEntry[] subfields;

/**
 * The parent field entry corresponding to this field. Null if there is no parent.
 */
protected DataSetRecordFormatEntry parentField;

/**
 * The name of this field
 */
protected String fieldName;

/**
 * The name of the units associated with this field. Null means no units specified
 */
protected String unitName;

/**
 * A description of this field. Null for a spare field
 */
protected String description;

/**
 * A section heading written before this field in the HTML output
 */
private String sectionHeading;

/**
 * The vector of atoms of which this entry is composed in the case of an atomised field.
 */
private Vector atoms;

/**
 * The number of atomised subfields
 */
int atomisedSubFieldCount = -1;

/**
 * Lazily loaded class object for class ComplexField
 */
static Class complexFieldClass;

	/**
	 * Builds an entry from parsed format values. "-" as a class name marks a complex field and "-"
	 * as a unit name means none. A spare field ends up with a null description.
	 */
	public DataSetRecordFormatEntry(
		int fieldIndex,
		int dataLength,
		int elementCount,
		String dimensionString,
		DataSetRecordFormatEntry[] subfields,
		String fieldName, 
		String dataClassName,
		String unitName,
		String description,
		String sectionHeading) {
	   
      super(dataClassName);
	   this.fieldIndex = fieldIndex;
      this.dataLength = dataLength;
      this.elementCount = elementCount;
      this.dimensionString = dimensionString;
      this.subfields = subfields;
      parentField = null;

// Assign section heading string
      this.sectionHeading = sectionHeading;

// Determine the number of subfields and detect special cases.
      if(subfields == null) {
         subfieldCount = 0;
      } else {
         subfieldCount = subfields.length;
      }
	// A non-repeated field with only one subfield takes on the values of that subfield.
      int principleSubfield = -1;
      // Only a non-repeated single subfield collapses. A repeated field with one subfield stays
      // complex and is later treated as an array parent.
      if(subfieldCount == 1 && elementCount == 1) {
         principleSubfield = 0;
      } else if(subfieldCount > 1 && (
                  "keyword".equals(subfields[0].unitName) ||
				  "terminator".equals(subfields[subfieldCount-1].unitName))) {
		/*
		* Subfields framed by a keyword or terminator: look for a single non-spare subfield and
		* treat it as the effective field, with the other subfields counted as pre-pad and post-pad.
		*/
		 for(int i = 0; i < subfieldCount; i++) {
			// Spare subfields (null description) are skipped. A second non-spare subfield resets
			// the choice to -1 and stops, so no collapse happens unless exactly one non-spare
			// subfield exists.
			if(subfields[i].isSpareField()) continue;
			if(principleSubfield != -1) {
				principleSubfield = -1;
				break;
			}
			principleSubfield = i;
		 }
      }
      
      // Collapse step. The entry takes the principal subfield's length, count, name, class, units
      // and description, and the fieldName and description passed in are ignored. It returns
      // before the unit "-" mapping and the parent linking below, so those values are copied as
      // they stand.
      if(principleSubfield != -1) {
		// We appear to have a single real subfield. So set this entry values to the
		// immediate subfield's.
         this.dataLength = subfields[principleSubfield].dataLength;
         this.elementCount = subfields[principleSubfield].elementCount;
         subfieldCount = subfields[principleSubfield].subfieldCount;
         this.subfields = subfields[principleSubfield].subfields;
         this.fieldName = subfields[principleSubfield].fieldName;
         this.dataClassName = subfields[principleSubfield].dataClassName;
         this.unitName = subfields[principleSubfield].unitName;
         this.description = subfields[principleSubfield].description;
		// A spare subfield becomes a spare field
		 if("SpareSubField".equals(this.dataClassName)) {
			this.dataClassName = "SpareField";
			this.description = null;
		 }
         String sh = subfields[principleSubfield].sectionHeading;
         if(sh != null) this.sectionHeading = sh;
		// Set the pre and post padding values
         for(int i = 0; i < principleSubfield; i++) {
            // Padding is the sum of length times count of the neighbouring subfields. For example,
            // a 4-byte keyword, then the value, then a 2-byte terminator gives prePad 4 and
            // postPad 2.
            prePad += subfields[i].dataLength*subfields[i].elementCount;
         }
         for(int i = principleSubfield+1; i < subfields.length; i++) {
            postPad += subfields[i].dataLength*subfields[i].elementCount;
         }
         return;
      }
      this.fieldName = fieldName;
      isVariableLengthComplexField = false;
		// Now set the relevant values based on subfield status
      if(subfieldCount > 0) {
         // A null or "-" class name marks a plain complex field. The local is set to "-" so that
         // the description step below still runs for it.
         if(dataClassName == null) dataClassName = "-";
         if(dataClassName.equals("-")) {
            this.dataClassName = "sama.dataset.types.ComplexField";
            dataClass = (complexFieldClass == null)?(complexFieldClass = classForName("sama.dataset.ComplexField")):complexFieldClass;
         }
         for(int i = 0; i < subfieldCount; i++) {
            // Each subfield is linked to this entry, along with any atoms it already holds. A
            // spare subfield is renamed and loses its description so that isSpareField() reports
            // it.
            this.subfields[i].setParentField(this);
            if("SpareSubField".equals(this.subfields[i].dataClassName)) {
               this.subfields[i].dataClassName = "SpareField";
               this.subfields[i].description = null;
            }
         }
      } else {
         this.dataClassName = dataClassName;
      }
      // "-" means no units. A null unitName leaves the field null as well.
      if(unitName != null) {
         if(unitName.equals("-")) this.unitName = null;
         else this.unitName = unitName;
      }
		// Spare fields have no description
      if(dataClassName != null) {
         if(dataClassName.equals("SpareField")) {
            this.description = null;
         } else {
            this.description = description;
         }
      }
   }

	/**
	 * Same as the full constructor, with no section heading.
	 */
	public DataSetRecordFormatEntry(
		int fieldIndex,
		int dataLength,
		int elementCount,
		String dimensionString,
		DataSetRecordFormatEntry[] subfields,
		String fieldName, 
		String dataClassName,
		String unitName,
		String description) {
		this(fieldIndex, dataLength, elementCount, dimensionString, subfields, fieldName, dataClassName,
			 unitName, description, null);
	}

	public String getKey() {
		return fieldName;
	}

	public final String getFieldName() {
		return fieldName;
	}
    
	/**
	 * "[]" marks a repeated parent, e.g. "hdr[].x". Only the immediate parent's name is used.
	 */
	public String getFullFieldName() {
		if(isSubfield()) {
			if(parentField.isRepeatedField()) {
				return parentField.fieldName + "[]." + fieldName;
			} else {
				return parentField.fieldName + "." + fieldName;
			}
		} else {
			return fieldName;
		}
	}

	public final int getMinimumDataLength() {
		return dataLength;
	}

	public final int getMinimumElementCount() {
		return elementCount;
	}

	public final int getFieldIndex() {
		return fieldIndex;
	}

	public final int getSubfieldCount() {
		return subfieldCount;
	}

	public final int getPrePad() {
		return prePad;
	}

	public final int getPostPad() {
		return postPad;
	}

	public final String getUnits() {
		if(unitName == null) return "";
		return unitName;
	}

	public final String getDescription() {
		return description;
	}

	public final String getSectionHeading() {
		return sectionHeading;
	}

	/**
	 * Spareness depends only on a null description.
	 */
	public final boolean isSpareField() {
		return description == null;
	}

	public final boolean hasUnits() {
		return unitName != null;
	}

	public final boolean hasSectionHeading() {
		return sectionHeading != null;
	}

	public final boolean isComplexField() {
		return subfieldCount > 0;
	}

	public final boolean isRepeatedField() {
		return elementCount > 1;
	}

	public final boolean isVariableLength() {
		return elementCount == 0;
	}

	/**
	 * Returns true if this complex field has been marked as being of variable length
	 */
	public final boolean isVariableLengthComplexField() {
		return isVariableLengthComplexField;
	}

	/**
	 * This has no effect on simple fields, so the flag stays false for them.
	 */
	public final void setVariableLengthComplexField(boolean isVeryVaried) {
		if(subfieldCount > 0) {
			isVariableLengthComplexField = isVeryVaried;
		}
	}
    
	/**
	 * Returns true if this is a repeated or variable-length field, or a subfield
	 * of a repeated field
	 */
	public final boolean isArray() {
		// A repeated or variable-length field is an array regardless of its parent. Otherwise only
		// a subfield of a repeated field counts.
		if(elementCount > 1) {
			return true;
		} else if(isVariableLength()) {
			return true;
		} else if(!isSubfield()) {
			return false;
		} else if(parentField == null) {
			return false;
		}
		return parentField.isRepeatedField();
	}
    
	/** Returns true if this is a complex field possessing exactly one subfield. */
	public final boolean isArrayParent() {
		if(subfieldCount != 1) return false;
		// The class object is compared, and it is loaded once and cached in complexFieldClass.
		return getDataClass() == ((complexFieldClass == null)?(complexFieldClass = classForName("sama.dataset.ComplexField")):complexFieldClass);
	}
    
	/**
	 * Returns true if this is a repeated field which is itself a subfield of a repeated field.
	 */   
	public final boolean isMultidimensionalArray() {
		if(elementCount > 1) {
			if(!isSubfield()) {
				return false;
			} else if(parentField == null) {
				return false;
			}
			return parentField.isRepeatedField();
		} else return false;
	}
    
	public final boolean isSubfield() {
		return parentField != null;
	}
    
	/**
	 * Returns the element count, multiplied by the element count of the parent field
	 * if this is a subfield.
	 */
	public final int getArraySize() {
		if(!isSubfield()) {
			return elementCount;
		} else if(parentField == null) {
			return elementCount;
		} else {
			return parentField.elementCount*elementCount;
		}
	}
    
	public final DataSetRecordFormatEntry getParentEntry() {
		return parentField;
	}

	/**
	 * The index is 1-based. A simple field, or an index outside 1..subfieldCount, returns this
	 * entry rather than throwing.
	 */
	public final DataSetRecordFormatEntry getSubfieldEntry(int i) {
		if(subfieldCount == 0) return this;
		if(i >= 1 && i <= subfieldCount) return subfields[i-1];
		return this;
	}
   
	/**
	 * Unlike the index form, an unknown name throws NoSuchElementException. A simple field returns
	 * itself whatever the name.
	 */
	public final DataSetRecordFormatEntry getSubfieldEntry(String subFieldName) {
		if(subfieldCount == 0) return this;
		for(int i = 0; i < subfieldCount; i++) {
			if(subFieldName.equals(subfields[i].fieldName)) {
				return subfields[i];
			}
		}
		throw new NoSuchElementException(subFieldName);
	}

	/**
	 * Subfields are lettered and top-level fields are numbered, e.g. "3. ".
	 */
	public String getIndexString() {
		if(isSubfield()) {
			return IntegerUtils.letterIndex(fieldIndex) + ". ";
		} else {
			return fieldIndex + ". ";
		}
	}

	public String getFullIndexString() {
		if(isSubfield()) {
			return parentField.getIndexString() + IntegerUtils.letterIndex(fieldIndex) + ". ";
		} else {
			return fieldIndex + ". ";
		}
	}

	public String getDimensionString() {		
      	StringBuffer sb = new StringBuffer();
		// Variable length shows as "N". An array parent appends its subfield's dimension
		// recursively.
		if(isVariableLength()) sb.append("N");
		else sb.append(dimensionString);
		if(isArrayParent()) {
			sb.append(" * ");
			sb.append(subfields[0].getDimensionString());
		}		
		return sb.toString();
	}

	/**
	 * For example, 3 elements of 4 bytes give "3 * 4 bytes", and a variable-length complex field
	 * gives "3 * (4 bytes + ?)".
	 */
	public String getByteSizeString() {
      	StringBuffer sb = new StringBuffer();
		if(isVariableLength()) sb.append("N");
		else sb.append(Integer.toString(elementCount));
		sb.append(" * ");
		if(isArrayParent()) {
			sb.append(subfields[0].getByteSizeString());
		} else if(isVariableLengthComplexField()) {
			sb.append("(");
			sb.append(nBytes(dataLength));
			sb.append(" + ?)");
		} else {
			sb.append(nBytes(dataLength));
		}
		return sb.toString();
	}

	/** Returns the data type. For an array parent this is the data type of its only subfield */
	public String getClassName() {
		if(isArrayParent()) {
			return subfields[0].getClassName();
		} else {
			return dataClassName;
		}
	}
	
	/**
	 * Uses the singular for exactly one byte.
	 */
	public static String nBytes(int v) {
		if(v == 1) return "1 byte";
		else return v + " bytes";
	}
	
	/**
	 * Returns true if this entry corresponds to an atom, i.e. it corresponds to a single entity
	 * derived from the atomisation of an existing entry.
	 * @see #isAtomised()
	 */
	public boolean isAtom() {
		return false;
	}
	
	/**
	 * Returns true if the field has been atomised
	 */
	public final boolean isAtomised() {
		return atoms != null;
	}
	
	/**
	 * Get the number of atoms comprising the atomised field
	 * @see #isAtomised()
	 */
	public final int getAtomCount() {
		if(atoms == null) return 0;
		return atoms.size();
	}
	
	private final void addAtom(Atom atom) {
		if(atoms == null) atoms = new Vector(2);
		atoms.addElement(atom);
	}
	
	public final void addAtom(int dataLength, int atomOffset, String fieldName, String dataClassName, String unitName, String description) {
		addAtom(new Atom(this, this, dataLength, atomOffset, fieldName, dataClassName, unitName, description));
	}
	
	public final Atom getAtom(int index) {
		if(atoms == null) return null;
		return (Atom)atoms.elementAt(index);
	}

	/**
	 * Values are re-encoded into the constructor's input conventions: "SpareField"/"Spare" for
	 * spares, "-" for the complex class so it is re-derived, and "-" for no units. The subfield
	 * array is shared, so the constructor re-points those subfields' parent to the copy.
	 */
	public Object clone() {
		return new DataSetRecordFormatEntry(
			fieldIndex,
			dataLength,
			elementCount,
			dimensionString,
			subfields,
			fieldName,
			(isSpareField()?
				"SpareField":
				(dataClass == ((complexFieldClass == null)?(complexFieldClass = classForName("sama.dataset.ComplexField")):complexFieldClass))?
					"-":
					dataClassName),
			hasUnits()?unitName:"-",
			isSpareField()?"Spare":description,
			sectionHeading);
	}
	
	public String toString() {
		return Integer.toString(fieldIndex) + " " +  
				Integer.toString(dataLength) + " " +
				getDimensionString() + "(" + Integer.toString(elementCount) + ") " + 
				Integer.toString(subfieldCount) + " " +
				fieldName + " " +  
				dataClassName + " " +  
				((unitName == null)?"-":unitName) + " " +  
				((description == null)?"Spare":description) +  
				"\n";
	}
	
	 public void toHtml(HtmlPage page) {
	   
		 if(sectionHeading != null) {
			 writeSectionHeading(page);
		 }
	   
		 // A field row has six cells, the same number passed to the section heading cell.
		 page.beginTableRow("VALIGN=top");
	   
		 if(isSubfield()) {
			 page.beginTableCell(null, "right", null, "10%", 0, 1, "top", false);
			 page.add(getIndexString());
			 page.endTag();
		 } else {
			 page.beginTableCell();
			 page.beginBoldText();
			 page.add(getIndexString());
			 page.endTag(2);
		 }
		 fieldDescriptionToHtml(page);
		 page.beginTableCell("align=center");
		 if(isVariableLength()) {
			 page.add("?");
		 } else {
			 page.add(getDimensionString());
		 }
		 page.endTag();
		 page.beginTableCell();
		 if(!isComplexField()) {
			 page.add(getClassName());
		 } else {
			 page.add("-");
		 }
		 page.endTag();
		 page.beginTableCell();

		 // Padding frames the size, e.g. "(4 bytes) + 1 * 8 bytes + (2 bytes)".
		 if(prePad > 0) {
			 page.add("(" + nBytes(prePad) + ") + ");
			 page.addBreak();
		 }
		 page.add(getByteSizeString());
		 if(postPad > 0) {
			 page.addBreak();
			 page.add(" + (" + nBytes(postPad) + ")");
		 }
		 page.endTag();

		 page.beginTableCell();
		 if(unitName == null) {
			 page.add("-");
		 } else {
			 // Commas in unit names are turned into spaces before filtering.
			 page.add(HtmlPage.filterText(unitName.replace(',', ' ')));
		 }
		 // This closes the units cell and the row, so subfield rows follow as separate rows.
		 page.endTag(2);
		 if(isComplexField()) {
			 for(int i = 0; i < subfieldCount; i++) {
				 subfields[i].toHtml(page);
			 }
		 }
	 }
	 
	 protected void setParentField(DataSetRecordFormatEntry p) {
		 parentField = p;
		 // Atoms share the parent of the entry they came from, so relinking this entry relinks
		 // them too.
		 if(isAtomised()) {
			 int C = getAtomCount();
			 for(int i = 0; i < C; i++) {
				 getAtom(i).setParentField(p);
			 }
		 }
	 }
	 
	 protected void fieldDescriptionToHtml(HtmlPage page) {
		 page.beginTableCell();
		 page.beginBoldText();
		 page.add(fieldName);
		 page.endTag();
		 page.addBreak();
		 if(description == null) {
			 page.add("Spare");
		 } else {
			 page.add(description);
		 }
		 page.endTag();
	 }

	 protected void writeSectionHeading(HtmlPage page) {
		 page.beginTableRow();
		 page.beginTableCell("#C0C0C0", null, null, null, 6, 0, null, false);
		 page.beginFontColor(0xFFFFFF);
		 page.beginBoldText();
		 page.beginItalicText();
		 page.add(HtmlPage.anchor("S" + fieldIndex, HtmlPage.filterText(sectionHeading)));
		 // This closes italic, bold, font, cell and row.
		 page.endTag(5);
	 }
	 
	/**
	 * Returns an enumeration of top-level subfields
	 */
	public final Enumeration getSubfieldEntries() {
		return new SubfieldEnumerator();
	}
	
	/**
	 * Returns an enumeration of individual fields (including atoms) of the top-level subfields
	 */
	public final Enumeration getAtomisedSubfieldEntries() {
		return new AtomisedSubfieldEnumerator();
	}
	
	/**
	 * Returns the number of atomised subfields. This is the number of top-level subfields
	 * minus 1 for each atomised subfield, plus the number of atoms comprising that subfield
	 * (which will of course correspond to multiple subfields!).
	 */
	public final int getAtomisedSubfieldCount() {
		// -1 means not yet computed. The result is cached on first use, so atoms added to
		// subfields afterwards are not counted.
		if(atomisedSubFieldCount != -1) return atomisedSubFieldCount;
		atomisedSubFieldCount = 0;
		for(int i = 0; i < subfieldCount; i++) {
			DataSetRecordFormatEntry fe = subfields[i];
			if(fe.isAtomised()) {
				atomisedSubFieldCount += fe.getAtomCount();
			} else {
				atomisedSubFieldCount++;
			}
		}
		return atomisedSubFieldCount;
	}

	/**
	 * Loads the named class, turning a missing class into a NoClassDefFoundError
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	/**
	 * This walks the top-level subfields in order and throws once past the last.
	 */
	final class SubfieldEnumerator implements Enumeration {

		int count = 0;

		public boolean hasMoreElements() {
			return count < subfieldCount;
		}
		
		public Object nextElement() {
			if(count < subfieldCount) {
				return subfields[count++];
			}
			throw new NoSuchElementException("SubfieldEnumerator");
		}
	}

	final class AtomisedSubfieldEnumerator implements Enumeration {
		
		int total;
		int count = 0;
		int aCount = 0;
		int sfCount = 0;
		
		AtomisedSubfieldEnumerator() {
			total = getAtomisedSubfieldCount();
		}
		
		public boolean hasMoreElements() {
			return count < total;
		}
		
		/**
		 * An atomised subfield yields its atoms one by one. Once they are used up, the index moves
		 * to the next subfield and the call repeats. An atomised subfield always has at least one
		 * atom, so a step never yields nothing.
		 */
		public Object nextElement() {
			if(count < total) {
				DataSetRecordFormatEntry fe = subfields[sfCount];
				if(fe.isAtomised()) {
					if(aCount >= fe.getAtomCount()) {
						aCount = 0;
						sfCount++;
						return nextElement();
					}
					fe = fe.getAtom(aCount++);
				} else {
					sfCount++;
				}
				count++;
				return fe;
			}
			throw new NoSuchElementException("SubfieldEnumerator");
		}
	}

	public static class BitField extends DataSetRecordFormatEntry {

		DataSetRecordFormatEntry bitFieldObject;
		int bitLength;

		public BitField(
		int fieldIndex,
		int dataLength,
		int elementCount,
		String dimensionString,
		DataSetRecordFormatEntry[] subfields,
		String fieldName, 
		String dataClassName,
		String unitName,
		String description,
		String sectionHeading,
		int bitLength) {
		
			super(fieldIndex, dataLength, elementCount, dimensionString, subfields, fieldName, dataClassName, unitName,
				description, sectionHeading);
				this.bitLength = bitLength;
		}
	   
		/**
		 * This copies the entry through the constructor, so the same collapsing and defaulting
		 * rules apply. The section heading is not carried over.
		 */
		public BitField(DataSetRecordFormatEntry bitFieldObject, int bitLength) {
			super(bitFieldObject.fieldIndex, bitFieldObject.dataLength, bitFieldObject.elementCount,
				  bitFieldObject.dimensionString, bitFieldObject.subfields, bitFieldObject.fieldName,
				  bitFieldObject.dataClassName, bitFieldObject.unitName,
				  bitFieldObject.description, null);
			this.bitFieldObject = bitFieldObject;
			this.bitLength = bitLength;
		}
	   
		public final int getBitLength() {
			return bitLength;
		}
	   
		public final DataSetRecordFormatEntry getBitFieldEntry() {
			return this;
		}
	}

	public static class Atom extends DataSetRecordFormatEntry {
		
		private final DataSetRecordFormatEntry owner;
		
		/**
		 * The entry that was atomised
		 */
		DataSetRecordFormatEntry atomisedObject;
		
		/**
		 * The name assigned to the atom
		 */
		String atomName;
		
		/**
		 * @param owner the entry creating this atom
		 * @param atomisedObject the entry being atomised
		 * @param dataLength the byte length of the atom
		 * @param atomOffset the offset in bytes from the beginning of the atomised field
		 * @param fieldName the name of the atom. The full field name is prefixed by the field name
		 *        of the atomised entry.
		 * @param dataClassName the data type of the atom
		 * @param unitName the unit name for the atom. Null means that of the atomised entry is used,
		 *        "-" means no units.
		 * @param description the description for the atom. Null means that of the atomised entry is used.
		 */
		public Atom(
			DataSetRecordFormatEntry owner,
			DataSetRecordFormatEntry atomisedObject,
			int dataLength, int atomOffset,
			String fieldName, String dataClassName, String unitName,
			String description) {
			// Null subfields make every atom a simple field. The name is qualified, e.g. "hdr" and
			// "flag" give "hdr.flag". A null unit or description is inherited, and "-" still means
			// no units.
			super(
				atomisedObject.fieldIndex,
				dataLength,
				atomisedObject.elementCount,
				atomisedObject.dimensionString,
				null,
				atomisedObject.fieldName + "." + fieldName,
				dataClassName,
				unitName == null?atomisedObject.unitName:unitName,
				description == null?atomisedObject.description:description,
				null);

			this.owner = owner;
			this.atomisedObject = atomisedObject;
			this.atomName = fieldName;
			// The parent is assigned directly rather than through setParentField. It is the
			// atomised entry's parent at the time the atom is created.
			parentField = atomisedObject.parentField;
			// The offset is measured from the atomised data, so the atomised entry's pre-pad is
			// added. For example, pre-pad 4 plus offset 2 gives 6.
			this.prePad = atomisedObject.prePad + atomOffset;
		}
		
		public final boolean isAtom() {
			return true;
		}
		
		public final DataSetRecordFormatEntry getAtomisedEntry() {
			return atomisedObject;
		}
		
		public final String getAtomName() {
			return atomName;
		}
	}
}
