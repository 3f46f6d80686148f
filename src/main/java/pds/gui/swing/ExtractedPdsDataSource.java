/*
 * Records where an extracted block came from: the PDS product file, the Dsd, a first record and a
 * record count, and for both a field and a subfield, a first index and an index count. It is a
 * plain holder with no checks. ExtractedPdsDataBlock builds one from its own constructor arguments
 * and returns this same object from getSourceDetails, so the setters here change what every holder
 * of the block sees.
 */
package pds.gui.swing;

import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.dataset.meta.DataSetRecordFormatEntry;

public class ExtractedPdsDataSource {
    
    private PdsProductFile product;
    private Dsd dsd;
    /**
     * A record range given as a start and a count; nothing here checks them against the Dsd or
     * against each other.
     */
    private int firstRecord;
    private int recordCount;
    private DataSetRecordFormatEntry field;
    private int fieldFirstIndex;
    /**
     * A field index range as a first index and a count, used in the same way for the subfield
     * below.
     */
    private int fieldIndexCount;
    private DataSetRecordFormatEntry subField;
    private int subFieldFirstIndex;
    private int subFieldIndexCount;
    
    /**
     * Stores every argument exactly as given; null entries and any values are accepted.
     */
    public ExtractedPdsDataSource(PdsProductFile product, Dsd dsd, int firstRecord, int recordCount, 
                                  DataSetRecordFormatEntry field, int fieldFirstIndex, int fieldIndexCount, 
                                  DataSetRecordFormatEntry subField, int subFieldFirstIndex, int subFieldIndexCount) {
        this.product = product;
        this.dsd = dsd;
        this.firstRecord = firstRecord;
        this.recordCount = recordCount;
        this.field = field;
        this.fieldFirstIndex = fieldFirstIndex;
        this.fieldIndexCount = fieldIndexCount;
        this.subField = subField;
        this.subFieldFirstIndex = subFieldFirstIndex;
        this.subFieldIndexCount = subFieldIndexCount;
    }
    
    /**
     * The default used by the placeholder block: product, dsd, field and subField are null, and
     * every start and count is 1.
     */
    public ExtractedPdsDataSource() {
        this.product = null;
        this.dsd = null;
        this.firstRecord = 1;
        this.recordCount = 1;
        this.field = null;
        this.fieldFirstIndex = 1;
        this.fieldIndexCount = 1;
        this.subField = null;
        this.subFieldFirstIndex = 1;
        this.subFieldIndexCount = 1;
    }
    
    public PdsProductFile getProduct() {
        return product;
    }
    
    /**
     * Setters change this shared instance in place, so the change shows through any
     * ExtractedPdsDataBlock that holds it.
     */
    public void setProduct(PdsProductFile product) {
        this.product = product;
    }
    
    public Dsd getDsd() {
        return dsd;
    }
    
    public void setDsd(Dsd dsd) {
        this.dsd = dsd;
    }
    
    public int getFirstRecord() {
        return firstRecord;
    }
    
    public void setFirstRecord(int firstRecord) {
        this.firstRecord = firstRecord;
    }
    
    public int getRecordCount() {
        return recordCount;
    }
    
    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }
    
    public DataSetRecordFormatEntry getField() {
        return field;
    }
    
    public void setField(DataSetRecordFormatEntry field) {
        this.field = field;
    }
    
    public int getFieldFirstIndex() {
        return fieldFirstIndex;
    }
    
    public void setFieldFirstIndex(int fieldFirstIndex) {
        this.fieldFirstIndex = fieldFirstIndex;
    }
    
    public int getFieldIndexCount() {
        return fieldIndexCount;
    }
    
    public void setFieldIndexCount(int fieldIndexCount) {
        this.fieldIndexCount = fieldIndexCount;
    }
    
    public DataSetRecordFormatEntry getSubField() {
        return subField;
    }
    
    public void setSubField(DataSetRecordFormatEntry subField) {
        this.subField = subField;
    }
    
    public int getSubFieldFirstIndex() {
        return subFieldFirstIndex;
    }
    
    public void setSubFieldFirstIndex(int subFieldFirstIndex) {
        this.subFieldFirstIndex = subFieldFirstIndex;
    }
    
    public int getSubFieldIndexCount() {
        return subFieldIndexCount;
    }
    
    public void setSubFieldIndexCount(int subFieldIndexCount) {
        this.subFieldIndexCount = subFieldIndexCount;
    }
    
}
