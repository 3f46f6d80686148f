/*
 * Sizes records that carry two variable-length structure arrays, ils_data and peak_data. Their
 * element counts, num_ils and num_peaks, are read from the same record. Both entries are marked as
 * variable-length complex fields before the superclass initializes. All records are mapped as a
 * single segment.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

public class MipasL1IlsCalDataSet
    extends DataSet
{
    public MipasL1IlsCalDataSet(DataFileFormatEntry entry, DataSetLocation location)
        throws IOException
    {
        super(entry, location);
    }

    public boolean isVariableLengthPerRecord() { return true; }

    protected void initSubclass()
        throws IOException
    {
        // These flags are set before super.initSubclass() so that the superclass setup already
        // sees them.
        getEntry("ils_data").setVariableLengthComplexField(true);
        getEntry("peak_data").setVariableLengthComplexField(true);
        super.initSubclass();
    }

    protected void createRecordMap()
    {
        // A single segment runs from record 1 through the record count, using the location's
        // record length.
        location.defineSegment(1, location.getRecordCount(), location.getRecordLength());
    }

    protected void setFieldSizes(final DataSetRecord dsr)
        throws IOException
    {
        // special handling for any but the first record because
        // we don't know the number of points yet
        int recordIndex = dsr.getRecordIndex();
        if (recordIndex == 0) return;

        int R = ((Number) dsr.getFieldValue("num_ils")).intValue();
        setVarStructureSizes(dsr, R, "ils_data", "seq_id", "num_coadded");
        // The field map is recalculated so that num_peaks is read at its offset after ils_data has
        // been resized.
        recalculateFieldMap(dsr);

        R = ((Number) dsr.getFieldValue("num_peaks")).intValue();
        setVarStructureSizes(dsr, R, "peak_data", "seq_id", "num_coadded");
    }
}
