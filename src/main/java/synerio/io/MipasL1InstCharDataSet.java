/*
 * Sizes three arrays in each variable-length record from counts held in the same record. The field
 * map is recalculated after each array except the last, so that the next count is read at its
 * shifted offset. Record index 0 is left unsized.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

public class MipasL1InstCharDataSet
    extends DataSet
{
    public MipasL1InstCharDataSet(DataFileFormatEntry entry, DataSetLocation location)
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

        int Nc = ((Number) dsr.getFieldValue("num_coef")).intValue();
        // Two entries per coefficient: num_coef 5 gives 10.
        setFieldSize(dsr.getField("coef"), Nc * 2);
        recalculateFieldMap(dsr);

        int G = ((Number) dsr.getFieldValue("emis_num")).intValue();
        setFieldSize(dsr.getField("surf_emiss"), G);
        recalculateFieldMap(dsr);

        int Nl = ((Number) dsr.getFieldValue("num_data_pt_grid")).intValue();
        // eff_emiss gets one entry per grid point, and since nothing follows, no recalculation is
        // done.
        setFieldSize(dsr.getField("eff_emiss"), Nl);
    }
}
