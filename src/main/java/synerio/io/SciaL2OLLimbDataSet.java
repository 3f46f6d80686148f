package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

/**
 * This class represents the SCIA L2 LIMB Ozone level-2.
 * Field sizes are set from offsets read from files
 * (Doesn't exactly comply to the standard but great flexibility).
 */
public final class SciaL2OLLimbDataSet extends SimpleVarLenDataSet {

    public SciaL2OLLimbDataSet(DataFileFormatEntry dffe,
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
     * tangent_height, tangent_pressure, tangent_temp, main_species, scaled_profiles, 
     * measurement_grid, state_vector, correlation_matrix, residuals, add_diag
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
    	int n_main = ((Number)dsr.getFieldValue("n_main")).intValue();
    	int n_meas = ((Number)dsr.getFieldValue("n_meas")).intValue();
    	int n1     = ((Number)dsr.getFieldValue("n1")).intValue();
    	int n4     = ((Number)dsr.getFieldValue("n4")).intValue();
   	
    	// -----------------------------------------------------------------------
    	// 1st part
	    setFieldSize(dsr.getField("tangent_height"), n_main);
	    setFieldSize(dsr.getField("tangent_pressure"), n_main);
	    setFieldSize(dsr.getField("tangent_temp"), n_main);
	    // main_species holds n_main*n1 values. For example, n_main=3 and n1=5 gives 15.
	    setFieldSize(dsr.getField("main_species"), n_main*n1);
	    setFieldSize(dsr.getField("scaled_profiles"), n_main*n4);
	    // measurement_grid is sized by n_meas, not n_main.
	    setFieldSize(dsr.getField("measurement_grid"), n_meas);
	    
	    // -----------------------------------------------------------------------
	    // 2nd part
    	recalculateFieldMap(dsr);
	    
    	int n_sv   = ((Number)dsr.getFieldValue("n_state_vec")).intValue();

    	setFieldSize(dsr.getField("state_vector"), n_sv);
    	
    	// -----------------------------------------------------------------------
	    // 3rd part
    	recalculateFieldMap(dsr);
	    
	    // -----------------------------------------------------------------------
	    // 4th part
    	int m_f = ((Number)dsr.getFieldValue("m_f")).intValue();
    	setFieldSize(dsr.getField("correlation_matrix"), m_f);
    	
    	// -----------------------------------------------------------------------
	    // 5th part
    	recalculateFieldMap(dsr);
	    
    	// n_res lies after correlation_matrix, so it is read only after the map has been
    	// recomputed again.
    	int n_res  = ((Number)dsr.getFieldValue("n_res")).intValue(); 
    	setFieldSize(dsr.getField("residuals"), n_res);
    	
    	// -----------------------------------------------------------------------
	    // 6th part
    	recalculateFieldMap(dsr);
	    
    	// n_ad is likewise read after the preceding recomputation.
    	int n_ad   = ((Number)dsr.getFieldValue("n_ad")).intValue();
    	setFieldSize(dsr.getField("add_diag"), n_ad);
    }

}
