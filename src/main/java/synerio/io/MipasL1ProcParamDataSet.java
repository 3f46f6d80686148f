/*
 * Sizes each variable-length record's sinc_coef array as a table, using the row and column counts
 * held in the same record. Record index 0 is left unsized.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

public class MipasL1ProcParamDataSet
    extends DataSet
{
    public MipasL1ProcParamDataSet(DataFileFormatEntry entry, DataSetLocation location)
        throws IOException
    {
        super(entry, location);
    }

    public boolean isVariableLengthPerRecord()
    {
        return true;
    }

    protected void setFieldSizes(final DataSetRecord dsr)
        throws IOException
    {
        // special handling for any but the first record because
        // we don't know the number of points yet
        int recordIndex = dsr.getRecordIndex();
        if (recordIndex == 0) return;

        int N = ((Number) dsr.getFieldValue("sinc_num_rows")).intValue();
        int J = ((Number) dsr.getFieldValue("sinc_num_cols")).intValue();
        // The size is rows times columns: 3 rows and 4 columns give 12 coefficients. A zero count
        // in either gives an empty array.
        setFieldSize(dsr.getField("sinc_coef"), N * J);
    }
}
