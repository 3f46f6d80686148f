/*
 * Sizes the variable-length records of a five-band dataset. Each band has a mean array and a
 * std_dev array, both sized from that band's num_points field in the same record. Bands are sized
 * in the order a, ab, b, c, d, and the field map is recalculated after each band so that the next
 * band's count is read at its shifted offset. Record index 0 is left unsized.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

public class MipasL1OffsetValStaDataSet
    extends DataSet
{
    public MipasL1OffsetValStaDataSet(DataFileFormatEntry entry, DataSetLocation location)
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

        int MA = ((Number) dsr.getFieldValue("band_a", "num_points")).intValue();
        // One entry per point in each array: num_points 40 gives 40 mean values and 40 std_dev
        // values.
        setFieldSize(dsr.getField("band_a", "mean"), MA);
        setFieldSize(dsr.getField("band_a", "std_dev"), MA);
        // The recalculation comes after both arrays of the band, since the next band's count is
        // read only after that.
        recalculateFieldMap(dsr);

        int MAB = ((Number) dsr.getFieldValue("band_ab", "num_points")).intValue();
        setFieldSize(dsr.getField("band_ab", "mean"), MAB);
        setFieldSize(dsr.getField("band_ab", "std_dev"), MAB);
        recalculateFieldMap(dsr);

        int MB = ((Number) dsr.getFieldValue("band_b", "num_points")).intValue();
        setFieldSize(dsr.getField("band_b", "mean"), MB);
        setFieldSize(dsr.getField("band_b", "std_dev"), MB);
        recalculateFieldMap(dsr);

        int MC = ((Number) dsr.getFieldValue("band_c", "num_points")).intValue();
        setFieldSize(dsr.getField("band_c", "mean"), MC);
        setFieldSize(dsr.getField("band_c", "std_dev"), MC);
        recalculateFieldMap(dsr);

        int MD = ((Number) dsr.getFieldValue("band_d", "num_points")).intValue();
        setFieldSize(dsr.getField("band_d", "mean"), MD);
        setFieldSize(dsr.getField("band_d", "std_dev"), MD);
    }
}
