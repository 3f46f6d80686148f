package synerio.io;

import java.io.IOException;
import java.util.Enumeration;

import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.util.Debug;

/**
 * Data set with at most one variable-length field. That field is sized from the record length
 * minus the format's minimum length.
 */
public class SimpleVarLenDataSet extends DataSet {

    private boolean doneInit;

    private boolean haveRecordSizeFromDsd;

    private int recordSizeFromDsd;

    private int varFieldIndex; // 1-based

    private int varFieldDataSize;

    private static final boolean DEBUG = false;

    public SimpleVarLenDataSet(DataFileFormatEntry dsd,
            DataSetLocation location) throws IOException {
        super(dsd, location);
    }

    public SimpleVarLenDataSet(DataFileFormatEntry dsd,
            DataSetLocation location, DataSetRecordFormat meta, Class dsrClass)
            throws IOException {
        super(dsd, location, meta, dsrClass);
    }

    public boolean isVariableLengthPerRecord() {
        // Any IOException from initSubclass() is dropped, and the flag is returned as far as it
        // was set.
        try {
            initSubclass();
        } catch (IOException e) {}
        return !haveRecordSizeFromDsd;
    }

    protected boolean haveRecordSizeFromDsd() {
        return haveRecordSizeFromDsd;
    }

    protected int getRecordSizeFromDsd() {
        return recordSizeFromDsd;
    }

    protected int getVarFieldIndex() {
        return varFieldIndex;
    }

    protected void initSubclass() throws IOException {
        if (doneInit) {
            return;
        }

        // Set before the work, so a failed initialisation is not retried.
        doneInit = true;
        recordSizeFromDsd = getLocation().getRecordLength();
        // A length of -1 means the DSD gives no fixed record size, so each record carries its own
        // length.
        haveRecordSizeFromDsd = (recordSizeFromDsd != -1);

        Enumeration fieldFormats = meta.entries();
        // Only the first variable-length field is used. If there is none, varFieldIndex stays 0.
        for (int i = 1; i <= meta.entryCount(); i++) {
            DataSetRecordFormatEntry f = (DataSetRecordFormatEntry) fieldFormats.nextElement();
            if (f.isVariableLength()) {
                varFieldIndex = i;
                // Kept at least 1 so that the division in setFieldSizes() never divides by zero.
                varFieldDataSize = Math.max(f.getMinimumDataLength(), 1);
                break;
            }
        }
    }

    protected void setFieldSizes(DataSetRecord dsr) throws IOException {
        int recLen = recordSizeFromDsd;
        if (!haveRecordSizeFromDsd) {
            int recordIndex = dsr.getRecordIndex();
            if (recordIndex == 0) {
                // We only know how many records there are from the DSD.
                // However, the record size is variable and will be read
                // per record. See createRecordMap() which does that.
                return;
            }

            // The record size has been read in createRecordMap() and passed in
            // the DataSetLocation object. The DataSet object will ask the
            // DataSetLocation object for it and that is what getRecordLength()
            // does.
            recLen = dsr.getRecordLength();
        }

        // For example, recLen 120, a minimum of 100 and an element size of 4 give 5 elements.
        // Integer division drops any leftover bytes.
        int recordSurplus = recLen - meta.getMinimumLength();
        setFieldSize(dsr.getField(varFieldIndex), recordSurplus
                / varFieldDataSize);
    }

    protected void createRecordMap() {
        DataSetLocation location = getLocation();

        if (haveRecordSizeFromDsd) {
            // A fixed DSD length gives one segment covering all records.
            location.defineSegment(1, location.getRecordCount(),
                    location.getRecordLength());
            return;
        }

        // So we don't have the record size from DSD. That means each
        // individual record has its size stored at byte offset 12 of the
        // record.

        try {
            PdsProductFile prod = (PdsProductFile) location.getDataFile();
            long offset = location.getFileOffset()
                    + 12L; // position of the first record's length
            int lastRecLen = prod.readInt(offset);

            int lastSegmentStart = 1;
            int N = location.getRecordCount();
            // Advancing by each record's length keeps offset at byte 12 of the next record, where
            // its length is stored.
            offset += lastRecLen;

            // Now we go through all records in order to find out where the
            // segment boundaries are.
            for (int i = 2; i <= N; i++) {
                int recLen = prod.readInt(offset);
                offset += recLen;
                if (recLen != lastRecLen) {
                    location.defineSegment(lastSegmentStart, i
                            - lastSegmentStart, lastRecLen);
                    lastSegmentStart = i;
                    lastRecLen = recLen;
                }
            }

            // Closes the last run; with a single record this is the only segment defined.
            location.defineSegment(lastSegmentStart, 1 + N - lastSegmentStart,
                    lastRecLen);
        } catch (IOException e) {
            // On a read failure the trace is printed and the failure is passed on, as the map is
            // incomplete.
            Debug.printStackTrace(e);
            throw new IllegalStateException("Failed to read record lengths", e);
        }

    }
}
