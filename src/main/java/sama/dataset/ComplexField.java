package sama.dataset;

import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.lang.ByteRepresentation;

/**
 Defines a complex Field in a complex data structure,
 listing the descriptions of its non-spare subfields
 for toString()
 */
public class ComplexField 
	implements ByteRepresentation.Constructor
{
private byte[] data;
private int index;
private DataSetRecordFormatEntry fieldFormat;
private DataSetRecordFormat recordFormat;
  

/**
 Complex field for the given record and field formats.
 */
public ComplexField(DataSetRecordFormat r, DataSetRecordFormatEntry f, int uIndex, byte[] uData)
   {
        recordFormat = r;
	fieldFormat = f;
	index = uIndex;
	data = uData;
   }
/**
 Complex field with empty value.
 */
public ComplexField(byte[] uData, int uOffset, int uLength)
{}

/**
 Always returns null.
 */
public byte[] getValueAsBytes() {
	return null;
}
/**
 Copies nothing and returns 0.
 */
public int getValueAsBytes(byte[] uData, int uOffset, int maxLength) {
	return 0;
}
/**
 Always returns 0.
 */
public int getByteValueLength() {
	return 0;
}    
public String toString()
   {
   if (data==null) return "Null ComplexField";
   StringBuffer s = new StringBuffer();
   int nsf = fieldFormat.getSubfieldCount();
   // Subfields are numbered from 1 through the count. Spare subfields are skipped. The prefix
   // depends on the subfield number, not the position in the listing, so a first listed subfield
   // numbered 2 gets "  + ".
   for (int i=1; i<=nsf; i++) {
	DataSetRecordFormatEntry sf = fieldFormat.getSubfieldEntry(i);
	if (!sf.isSpareField()) {
        	if (i>1) s.append("  + ");
		else s.append("+ ");
		s.append(sf.getDescription());
		s.append("\n");
		}
	}
   return s.toString();
   }
} 
// ComplexField
