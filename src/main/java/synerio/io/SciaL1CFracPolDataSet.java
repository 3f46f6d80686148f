/*
 * Reads L1C fractional polarization records whose two arrays change length per record. Before
 * decoding, setFieldSizes reads total_num_frac_pol and num_geo and sizes frac_pol and geo from
 * them.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

/**
	L1C fractional polarization have the following changing dimensions defined:
		total_num_frac_pol (nfp)
		num_geo
*/
public class SciaL1CFracPolDataSet extends SimpleVarLenDataSet
{
    public SciaL1CFracPolDataSet(DataFileFormatEntry file,
             DataSetLocation location)
		throws IOException
    {
		super(file, location);
    }

    public boolean isVariableLengthPerRecord()
    {
		return true;
    }

    protected void setFieldSizes(DataSetRecord dsr) throws IOException
    {
		int dsr_index = dsr.getRecordIndex();
		// Record 0 is skipped and keeps the sizes from the format.
		if(dsr_index == 0) return;

		int Nfp =
			((java.lang.Number) dsr.getFieldValue("total_num_frac_pol")).intValue();
		int Ngeo =
			((java.lang.Number) dsr.getFieldValue("num_geo")).intValue();

		// The two arrays are sized independently, e.g. counts 12 and 3 give 12 frac_pol entries
		// and 3 geo entries.
		setFieldSize(dsr.getField("frac_pol"), Nfp);

		setFieldSize(dsr.getField("geo"), Ngeo);
    }
}
