package sama.dataset.meta;

import java.io.IOException;
import java.util.Vector;

import sama.io.parser.CustomField;
import sama.io.parser.ParserException;

/**
 * Builds record format entries from a list of CustomFields. A field whose name contains a dot
 * becomes a sub-entry of the field named by the text before the first dot.
 */
public  class CustomDataSetRecordFormat extends DataSetRecordFormat {
    private static final boolean DEBUG = false;
  Vector customFieldsVector;               // list of CustomFields that make up the record


  public CustomDataSetRecordFormat(MetaIndex  metaIndex,
                                  DataFileFormatEntry  format) throws IOException {
    super(metaIndex, format);
  }
  public CustomDataSetRecordFormat(DataSetRecordFormat  format  ) throws IOException {
    super(format.getMetaIndex(), format.getDataSetEntry());
  }

  /**
   * Returns the first field whose name equals the given name, or null if none does. Fields with a
   * null name are skipped.
   */
  private final CustomField getFieldForName(String name, Vector entries) {
     for (int i = 0; i < entries.size(); i++) {
       if (((CustomField)entries.elementAt(i)).getNameValue() != null &&
           ((CustomField)entries.elementAt(i)).getNameValue().equals(name))
         return (CustomField)entries.elementAt(i);
     }
     return null;
   }

  /**
   * Keeps the given vector itself as customFieldsVector, not a copy. Throws ParserException when a
   * dotted name has no field matching its prefix. runRules runs before each name is read.
   */
  public void createCustomEntries(Vector variables) throws ParserException {
    Vector tmpVec;
    int entryCount;
    Vector groupedFields = new Vector();  // fields already placed in a group
    customFieldsVector = variables;

    tmpVec = new Vector();
    //This goes through the vector and groups vectors that are subFields of a main field
    //together by making a Vector of the mainField and its subFields in one element
    for (int i = 0; i < customFieldsVector.size(); i++) {
      Object obj = customFieldsVector.elementAt(i);
      CustomField field = (CustomField)obj;
      field.runRules(customFieldsVector);
      if (groupedFields.contains(field))
        continue;
      int indexOfDot = 0;
      String fieldName = field.getNameValue();
      if (fieldName != null && (indexOfDot = fieldName.indexOf('.')) != -1) {
        String parentName = fieldName.substring(0, indexOfDot);
        CustomField parent = getFieldForName(parentName, customFieldsVector);
        if (parent == null)
          throw new ParserException(" The sub Field " + fieldName + ", does not have a parent field called " + parentName);
        // The parent may already have been added as a plain field. Removing it means it appears
        // only once, as element 0 of its group.
        tmpVec.remove(parent);
        Vector subFields = new Vector();
        subFields.addElement(parent);
        groupedFields.addElement(parent);
        // Collects every later dotted field whose name starts with parentName and a dot. Collected
        // fields are skipped when the outer loop reaches them.
        for (int w = i; w < customFieldsVector.size(); w++) {
          ( (CustomField)customFieldsVector.elementAt(w)).runRules(customFieldsVector);
          String subFieldName = ( (CustomField)customFieldsVector.elementAt(w)).getNameValue();
          if (subFieldName != null && subFieldName.startsWith(parentName + ".")) {
            subFields.addElement(customFieldsVector.elementAt(w));
            groupedFields.addElement(customFieldsVector.elementAt(w));
          }
        }

        tmpVec.addElement(subFields);
      } else
        tmpVec.addElement(field);
    }
    // New entries are numbered on from the existing ones: with 3 entries already present, the
    // first new entry is 4.
    entryCount = entryCount()+1;
    for (int i = 0; i < tmpVec.size(); i++) {
      Object obj = tmpVec.elementAt(i);
      if (obj instanceof Vector) {
        int subEntryCount = 1;  //I cant just use i since I dont add parent Bitfield
        Vector subFieldVector = (Vector)obj;
        // Element 0 is the parent, so a group of size 4 gives 3 sub-entries.
        DataSetRecordFormatEntry[] subFieldEntries = new DataSetRecordFormatEntry[subFieldVector.size() - 1];
        for (int w = 1; w < subFieldVector.size(); w++) {
          // this does not work if the subFields are nested yet, e.i A.B.C wont be addressed properly
          CustomField field = (CustomField)subFieldVector.elementAt(w);
          // Keeps the text after the first dot: "A.B" gives "B".
          String name = field.getNameValue().substring(field.getNameValue().indexOf('.') + 1);
          DataSetRecordFormatEntry.BitField bF = new DataSetRecordFormatEntry.BitField(subEntryCount++, 0,
              field.getElementCountValueAsInt(), "1", null, name,
              field.getTypeValue(), field.getUnitsValue(), field.getDescriptionValue(), null, field.getSizeValueAsInt());
          subFieldEntries[w - 1] = bF;
        }
        // The parent is built after its sub-entries so it can carry their array.
        CustomField field = (CustomField)subFieldVector.elementAt(0);
        DataSetRecordFormatEntry.BitField bF = new DataSetRecordFormatEntry.BitField( entryCount++, 0,
            field.getElementCountValueAsInt(), "1", subFieldEntries, field.getNameValue(),
            field.getTypeValue(), field.getUnitsValue(), field.getDescriptionValue(), null, field.getSizeValueAsInt());
        addEntry(bF);
      } else {
        CustomField field = (CustomField)obj;
        DataSetRecordFormatEntry.BitField bF = new DataSetRecordFormatEntry.BitField(entryCount++, 0,
            field.getElementCountValueAsInt(), "1", null, field.getNameValue(),
            field.getTypeValue(), field.getUnitsValue(), field.getDescriptionValue(), null, field.getSizeValueAsInt());
        addEntry(bF);
      }
    }
  }
  public Vector getCustomFieldsVector(){
    return customFieldsVector;
  }

}
