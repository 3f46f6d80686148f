package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

/**
 * This class represents the SCIA L2 NADIR Ozone level-2.
 * Field sizes are set from offsets read from files
 * (Doesn't exactly comply to the standard but great flexibility).
 */
public final class SciaL2OLNadirDataSet extends SimpleVarLenDataSet {

    public SciaL2OLNadirDataSet(DataFileFormatEntry dffe,
			       DataSetLocation loc) 
	throws IOException
    {
	super(dffe, loc);
    }

    public boolean isVariableLengthPerRecord(){
	return true;
    }
    
    /**
     * This method will be called by the <tt>getRecord(i)</tt> method and 
     * modifies the <tt>DataSetRecord</tt> according to the actual reading.
     * See also class <tt>DataSet</tt>.
     * The following fields are affected :
     * vcd, vcd_err, linear_fit_param, linear_fit_param_err, linear_fit_cross_corr, 
     * non_linear_fit_param, non_linear_fit_param_err, non_linear_fit_cross_corr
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
    	int num_vcd = ((Number)dsr.getFieldValue("num_vcd")).intValue();

    	setFieldSize(dsr.getField("vcd"), num_vcd);
    	setFieldSize(dsr.getField("vcd_err"), num_vcd);
    	
    	// num_linear_param and num_non_linear_param follow the vcd arrays. Their offsets are only
    	// valid once the map is recomputed for num_vcd.
    	recalculateFieldMap(dsr);

    	int N1 = ((Number)dsr.getFieldValue("num_linear_param")).intValue();
    	int N2 = ((Number)dsr.getFieldValue("num_non_linear_param")).intValue();
	    setFieldSize(dsr.getField("linear_fit_param"), N1);
	    setFieldSize(dsr.getField("linear_fit_param_err"), N1);
	    // This is the number of distinct parameter pairs, N1*(N1-1)/2. For example, N1=4 gives 6,
	    // and N1=0 or 1 gives 0.
	    setFieldSize(dsr.getField("linear_fit_cross_corr"),  (int)(0.5*N1*(N1-1)));
	    setFieldSize(dsr.getField("non_linear_fit_param"), N2);
	    setFieldSize(dsr.getField("non_linear_fit_param_err"), N2);
	    setFieldSize(dsr.getField("non_linear_fit_cross_corr"),  (int)(0.5*N2*(N2-1)));
    }

}
