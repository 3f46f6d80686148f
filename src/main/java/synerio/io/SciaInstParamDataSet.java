/*
 * Reads instrument parameter records whose two phase-boundary arrays change length from record to
 * record. Before a record is decoded, setFieldSizes reads each phase count and sizes the matching
 * boundary array; record 0 is left at the format's sizes.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

/**
	IPAs SoH data
	Vars: NdsPh and NspPh
*/
public class SciaInstParamDataSet extends DataSet
{
    public SciaInstParamDataSet(DataFileFormatEntry file,
             DataSetLocation location)
		throws IOException
    {
		super(file, location);
    }

    public boolean isVariableLengthPerRecord()
    {
		return true;
    }

	/**
		Defines the length of the variable phase boundary fields.
  */
    protected void setFieldSizes(DataSetRecord dsr) throws IOException
    {
		int dsr_index = dsr.getRecordIndex();
		if(dsr_index == 0) return;

		// N phases are bounded by N+1 values, e.g. ds_n_phases 3 gives 4 entries in
		// ds_phase_boundaries.
		int NdsPh =
			((java.lang.Number) dsr.getFieldValue("ds_n_phases")).intValue() +	1;
		setFieldSize(dsr.getField("ds_phase_boundaries"), NdsPh);
		// The map is rebuilt before sp_n_phases is read, so that field's position reflects the
		// resized array in front of it.
		recalculateFieldMap(dsr);

		int NspPh =
			((java.lang.Number) dsr.getFieldValue("sp_n_phases")).intValue() +	1;
		setFieldSize(dsr.getField("sp_phase_boundaries"), NspPh);
    }
}
