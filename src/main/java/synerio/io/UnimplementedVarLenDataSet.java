package synerio.io;

import java.io.IOException;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

/**
 * Placeholder class for VL DSRs which aren't implemented yet. The field
 * sizes are not read.
 */
public class UnimplementedVarLenDataSet extends DataSet {

    public UnimplementedVarLenDataSet(DataFileFormatEntry format,
                                      DataSetLocation location) throws IOException {
        super(format, location);
    }

    /**
     * Returns true unconditionally, marking every record of this data set as variable length.
     */
    public boolean isVariableLengthPerRecord() { return true; }
    /**
     * Leaves the record's field sizes unchanged for every index.
     */
    protected void setFieldSizes(DataSetRecord dsr) throws IOException {
        int recordIndex = dsr.getRecordIndex();
        if (recordIndex == 0) return;
    }
}
