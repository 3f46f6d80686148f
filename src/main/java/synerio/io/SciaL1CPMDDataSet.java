package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

public class SciaL1CPMDDataSet extends SimpleVarLenDataSet {
    
    public SciaL1CPMDDataSet(DataFileFormatEntry dffe, 
			   DataSetLocation loc) 
	throws IOException
    {
	super(dffe, loc);
    }

    
    /**
     * Returning true makes the field sizes be worked out again for every record.
     */
    public boolean isVariableLengthPerRecord(){
	return true;
    }
    
    /**
     * This method will be called by the <tt>getRecord(i)</tt> method and 
     * modifies the <tt>DataSetRecord</tt> according to the actual reading.
     * See also class <tt>DataSet</tt>.
     * The following fields are affected : 
     * int_pmd, geo 
     * 
     * @param dsr 
     * @throws java.io.IOException
     *
     * @see	#DataSet
     */
    protected void setFieldSizes(DataSetRecord dsr) throws IOException {
    	
    	// The first record we skip
    	int recordIndex = dsr.getRecordIndex();
    	if (recordIndex == 0) return;
    	
    	// get the line data 
    	int Nintpmd = ((Number)dsr.getFieldValue("num_pmd")).intValue();
    	int Ngeo = ((Number)dsr.getFieldValue("num_geo")).intValue();
   	
    	// Both counts are read from the record before the arrays are sized, so they must sit at
    	// offsets that do not depend on int_pmd or geo.
    	setFieldSize(dsr.getField("int_pmd"), Nintpmd);
    	setFieldSize(dsr.getField("geo"), Ngeo);
    }
}
