/*
 * Sizes the variable-length records of a five-band dataset. Each band's off_data array holds two
 * entries per point, counted by that band's num_points field in the same record. Bands are sized
 * in the order a, ab, b, c, d, with a field map recalculation between them so that each later
 * count is read at its shifted offset. Record index 0 is left unsized.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

public class MipasL1OffsetCalDataSet
    extends DataSet
{
    public MipasL1OffsetCalDataSet(DataFileFormatEntry entry, DataSetLocation location)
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

        int NA = ((Number) dsr.getFieldValue("band_a", "num_points")).intValue();
        // Two entries per point: num_points 300 gives 600 off_data entries.
        setFieldSize(dsr.getField("band_a", "off_data"), 2 * NA);
        // Without this step, band_ab's num_points would be read at an offset that ignores band_a's
        // new size.
        recalculateFieldMap(dsr);

        int NAB = ((Number) dsr.getFieldValue("band_ab", "num_points")).intValue();
        setFieldSize(dsr.getField("band_ab", "off_data"), 2 * NAB);
        recalculateFieldMap(dsr);

        int NB = ((Number) dsr.getFieldValue("band_b", "num_points")).intValue();
        setFieldSize(dsr.getField("band_b", "off_data"), 2 * NB);
        recalculateFieldMap(dsr);

        int NC = ((Number) dsr.getFieldValue("band_c", "num_points")).intValue();
        setFieldSize(dsr.getField("band_c", "off_data"), 2 * NC);
        recalculateFieldMap(dsr);

        int ND = ((Number) dsr.getFieldValue("band_d", "num_points")).intValue();
        setFieldSize(dsr.getField("band_d", "off_data"), 2 * ND);
    }
}
