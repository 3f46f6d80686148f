/*
 * Holds one named rectangular block of extracted values as Object[][] rows, together with an
 * ExtractedPdsDataSource that describes where the values were read from. The row count is the
 * number of arrays and the column count is the length of the first row, and getValueAt checks
 * indices against both. The no-argument constructor builds a 2x2 placeholder block named "null
 * column".
 */
package pds.gui.swing;

import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.dataset.meta.DataSetRecordFormatEntry;

public class ExtractedPdsDataBlock {
    
    private String blockName;
    private int blockIndex;
    private ExtractedPdsDataSource sourceDetails;
    private  Object[][] data;
    
    public ExtractedPdsDataBlock(PdsProductFile product, Dsd dsd, int firstRecord, int recordCount, 
                       DataSetRecordFormatEntry field, int fieldFirstIndex, int fieldIndexCount, 
                       DataSetRecordFormatEntry subField, int subFieldFirstIndex, int subFieldIndexCount, 
                       Object[][] data, String blockName ) {
        
        // Every selection argument is passed through unchanged into the source record; the block
        // keeps only the data and the name itself.
        sourceDetails = new ExtractedPdsDataSource(product, dsd, firstRecord, recordCount, 
                                                   field,  fieldFirstIndex,  fieldIndexCount, 
                                                   subField,  subFieldFirstIndex, subFieldIndexCount);
        this.data = data;
        this.blockName = blockName;
        blockIndex = 0;
    }
    
    public ExtractedPdsDataBlock() {
        sourceDetails = new ExtractedPdsDataSource();
        blockName = "null column";
        blockIndex = 0;
        // Placeholder contents: row 0 holds 1 and 2, row 1 holds 3 and 4, so getRowSize and
        // getColumnCount both return 2.
        data = new Object[2][2];
        data[0][0] = new Integer(1);
        data[0][1] = new Integer(2);
        data[1][0] = new Integer(3);
        data[1][1] = new Integer(4);
    }
                                   
    
    public ExtractedPdsDataSource getSourceDetails() {
        return sourceDetails;
    }
    
    public String getBlockName() {
        return blockName;
    }
    
    public void setBlockName(String blockName) {
        this.blockName = blockName;
    }
    
    public Object[][] getData() {
        return data;
    }
    
    public int getRowSize() {
        return data.length;
    }
    
    /**
     * With zero rows, data[0] throws ArrayIndexOutOfBoundsException.
     */
    public int getColumnCount() {
        return data[0].length;  // assumes all rows have the same length as the first one
    }
    
    /**
     * Only upper bounds are checked, so a negative index reaches the array and throws
     * ArrayIndexOutOfBoundsException. For the 2x2 placeholder, getValueAt(2, 0) throws with the
     * row and column in its message.
     */
    public Object getValueAt(int row, int col) throws IndexOutOfBoundsException { 
        if (row < getRowSize() && col < getColumnCount()) {
            return data[row][col];
        }
        else {
            throw new IndexOutOfBoundsException("Cannot locate the data at row " +
                            row + " and column " + col);
        }
    }
    
    /**
     * ExtractedPdsDataModel caches row and column counts when a block is added, so replacing the
     * data here does not update those cached totals.
     */
    public void setData(Object[][] data) {
        this.data = data;
    }
    
    /**
     * The match ignores case; ExtractedPdsDataModel.removeBlock(String) relies on it, while
     * getBlock(String) compares names exactly.
     */
    public boolean matchName(String testName) {
        return blockName.equalsIgnoreCase(testName);
    }    
}
