/*
 * Keeps a record's bit-field layout in step with the custom fields of a CustomDataSetRecordFormat.
 * Setting a record index calls updateFieldMap for records that are not variable length per record.
 * updateFieldMap first lays out byte offsets for all fields and then calls updateCustomFieldMap.
 * That method hashes the custom fields by name and walks each format entry and its subentries
 * through updateEntry. updateEntry copies offset, element count, type and bit length into the
 * field reference, then writes the field's current value back into the custom field.
 */
package sama.dataset;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import sama.dataset.meta.CustomDataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.io.parser.CustomField;
import sama.io.parser.ParserException;
import sama.lang.ByteRepresentation;
import sama.lang.StringValue;

/**
 CustomDataSetRecord is a DataSetRecord whose bit field offsets, sizes,
 types and element counts are updated from the custom fields of a
 CustomDataSetRecordFormat.
 */
public class CustomDataSetRecord extends DataSetRecord
{
private static final boolean DEBUG = false;
public CustomDataSetRecord(DataSetRecordFormat recordFormat, DataSet dataSet)
	{
	super(recordFormat, dataSet);
	}
public CustomDataSetRecord(DataSetRecord dsr)
	{
	super(dsr.recordFormat, dsr.dataSet);
	}
      
        
/**
 Set the record index value for this record.
 */
public synchronized void setRecordIndex(int recordIndex)
	throws IOException, NoSuchElementException 
{
	super.setRecordIndex(recordIndex);
	// Records that are variable length per record skip the remap here, so this call does not
	// refresh their layout.
	if (!isVariableLengthPerRecord ()) updateFieldMap();
}

public Object clone() 
{
       CustomDataSetRecord clone = (CustomDataSetRecord)super.clone();	
       return clone;      
}
//Get customFieldVector from customDataSetFormat, hash its fields by name
//and update every entry and subentry from the matching customField. 
protected void updateCustomFieldMap() throws IOException  
{
       // Running bit offset threaded through the top-level entries; only variable-length entries
       // without a custom field move it.
       int bitOffset = 0;
 
       int vectorCounter = 0;
       
       if (recordFormat instanceof CustomDataSetRecordFormat)  {
              Vector customFieldsVector = 
                     ((CustomDataSetRecordFormat)recordFormat).getCustomFieldsVector();
              Hashtable customFieldsHash = new Hashtable();
              // Custom fields are keyed by name value; with duplicate names the later vector
              // element replaces the earlier one.
              for(int i = 0; i < customFieldsVector.size(); i++){
                    customFieldsHash.put
                    (((CustomField)customFieldsVector.elementAt(i)).getNameValue(),
                      customFieldsVector.elementAt(i));
              } 
              Enumeration fieldFormats = recordFormat.entries();             
              while (fieldFormats.hasMoreElements()) {
                    DataSetRecordFormatEntry entry = 
                        (DataSetRecordFormatEntry)fieldFormats.nextElement();
                    bitOffset =  updateEntry(entry, customFieldsVector, bitOffset, 
                                          customFieldsHash); 
	            if (entry.getSubfieldCount() > 0) {
                           Enumeration subFieldFormats = entry.getSubfieldEntries(); 
                           while (subFieldFormats.hasMoreElements()) {
                                DataSetRecordFormatEntry subEntry = 
                                (DataSetRecordFormatEntry)subFieldFormats.nextElement();
                                // Subentries receive the parent's running offset and their
                                // returned offset is discarded, so they never move it.
                                updateEntry(subEntry, customFieldsVector, bitOffset, 
                                                     customFieldsHash);                    
                           }                                                    
                    }                      
               }  
       }              
}

private final int updateEntry(DataSetRecordFormatEntry entry, 
                              Vector customFieldsVector, 
                              int bitOffset, Hashtable customFieldsHash)
                              throws IOException, ParserException
 {
       // The lookup uses the entry's full field name, while a subfield's parent is looked up below
       // by its short field name.
       CustomField field = 
                  (CustomField)customFieldsHash.get(entry.getFullFieldName());
       Field.Reference fieldAct = null;
       if (entry.isSubfield()) {              
           fieldAct = getField(entry.getParentEntry(), entry);
       }
       else  {
           fieldAct = getField(entry);
       }
       // With no custom field, a variable-length entry resets the running offset to its byte
       // offset in bits, so 12 bytes gives 96.
       if (field == null) {
           if (entry.isVariableLength()) {            
              bitOffset =  fieldAct.getOffset() * 8;
           } 
           return bitOffset;
       }      
       if (entry instanceof DataSetRecordFormatEntry.BitField) {
            // Rules run against the whole custom field list before any of this field's values are
            // read.
            field.runRules(customFieldsVector);
            int offSet = 0;
            int size = 0;
            int eleCount = 0;           
            if (entry.isSubfield()) {
                 // A subfield's bit offset is its own custom offset plus the parent's, so the
                 // parent must have a custom field too; for example 3 plus 16 gives 19.
                 int addit = 
                     ((CustomField)customFieldsHash.get(entry.getParentEntry().getFieldName())).getBitOffSetValueAsInt();
                 offSet = field.getBitOffSetValueAsInt() + addit + bitOffset;
                 ((Field.SubBitRef)fieldAct).setBitOffset(field.getBitOffSetValueAsInt() + 
                                                                            addit);
            } else {
                 offSet = field.getBitOffSetValueAsInt();
                 ((Field.BitRef)fieldAct).setBitOffset(field.getBitOffSetValueAsInt());
            }  
            eleCount = field.getElementCountValueAsInt();
            
            if (eleCount != fieldAct.getElementCount())  
                              Field.setElementCount(fieldAct, eleCount); 
            // The type is reset when the custom type is null, when the format has no class name,
            // or when the names differ; size is given in bits and passed as bytes, so 32 becomes
            // 4.
            if ((field.getTypeValue() == null) 
                     || (fieldAct.getFormat().getClassName() == null)
                     || !fieldAct.getFormat().getClassName().equals(field.getTypeValue())) {
                 Class fieldClass = 
                     fieldAct.getClassForName(field.getTypeValue());
                 Field.setFieldType(fieldAct, fieldClass, field.getSizeValueAsInt()/8);            
                     
            }  
            size = field.getSizeValueAsInt();
            if (entry.isSubfield()) {
                if (size != ((Field.SubBitRef)fieldAct).getBitLength() ) 
                    ((Field.SubBitRef)fieldAct).setBitLength(size); 
            }
            else {
                 if (size != ((Field.BitRef)fieldAct).getBitLength() ) 
                    ((Field.BitRef)fieldAct).setBitLength(size); 
            }
            
            // No value is read back without data, with zero elements, or under a parent with zero
            // elements.
            if (getData() == null) return bitOffset;
            if (fieldAct.getElementCount() == 0) return bitOffset;
            if (entry.isSubfield() && (getField(entry.getParentEntry()).getElementCount() == 0)) return bitOffset;
            
            // Subfield values are fetched through the parent, and a top-level entry that has
            // subfields yields none; StringValue results keep their raw string, others use
            // toString.
            ByteRepresentation fbr = null;
            if (entry.isSubfield()) {
                  fbr = (ByteRepresentation)getFieldValue(
                                   entry.getParentEntry().getFieldName(), 
                                   entry.getFieldName());
            } else if (entry.getSubfieldCount() == 0){
                  fbr = (ByteRepresentation)getFieldValue(fieldAct.getFullName());           
            }
            if (fbr != null && fbr instanceof StringValue) {
                  field.setValue(((StringValue)fbr).stringValue());
            }   
            else if (fbr != null) {
                  field.setValue(fbr.toString());
            }           
       } else if (entry.isVariableLength()) { 
            if (field == null) {          
              bitOffset = fieldAct.getOffset() * 8;
            }
       }    
       return bitOffset;    
 }
 
protected void updateFieldMap() throws IOException
{
        // Variable-length records get their sizes from the data set before offsets are computed
        // from them.
        if (isVariableLength ()) dataSet.setFieldSizes(this);
        int dataOffset = 0;
        int totalLength = 0;
        // Fields are packed end to end: setOffset returns each field's length, so lengths 4 and 8
        // give offsets 0 and 4.
        for (int i=0; i<getFieldCount(); i++) {
        		totalLength =  getFields(i).setOffset(dataOffset);
	 		dataOffset += totalLength;
		}
        // Custom adjustments run last so variable-length entries can read the offsets just set.
        updateCustomFieldMap();
}
} 

// CustomDataSetRecord
