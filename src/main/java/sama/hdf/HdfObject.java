/*
 * Base for HDF-backed objects: each keeps its owning HdfFile and an integer handle in id, where -1
 * means not open. Subclasses acquire the handle and implement close. finalize calls close only
 * while id is not -1. Write operations throw IllegalArgumentException by default, and the static
 * checkFail helpers turn HDF status results into IOExceptions.
 */
package sama.hdf;

import java.io.IOException;

import sama.util.Debug;
import sama.util.ProgressWatcher;

abstract public class HdfObject {

    protected final HdfFile hdfFile;

    /**
     * -1 marks no open handle; finalize and the subclass close methods test this value.
     */
    protected int id = -1;
    private static final boolean DEBUG = false;

    public HdfObject(HdfFile hdfFile) {
        this.hdfFile = hdfFile;
    }

    public boolean inFile(HdfFile hdfFile) {
        return (this.hdfFile == hdfFile);
    }

    public boolean hasVariableLengthData() {
        return false;
    }

    /**
     * By default the whole requested range counts as contiguous, so firstRecord 10 with
     * recordCount 5 returns 5.
     */
    public int getMaxContiguousRecordCount(int firstRecord, int recordCount) throws IOException {
        return recordCount;
    }

    public void writeDataSetRecord(int recordIndex) throws IOException {
        throw new IllegalArgumentException("Can not write data to this HDF Object");
    }

    public void writeDataSetRecords(int firstRecord, int recordCount,
                                    ProgressWatcher pw) throws IOException {
        throw new IllegalArgumentException("Can not write data to this HDF Object");
    }

    public void updatedVarLenVGroup(sama.hdf.VGroup.DataSet vg, int firstRecordIndex)
            throws IOException {
    }

    abstract public void close() throws IOException;

    /**
     * An IOException from close is swallowed; unchecked exceptions still propagate.
     */
    public void closeWithoutException() {
        try {
            close();
        } catch (IOException ex) {
            //ignored
        }
    }

    @Override
    protected void finalize() {
        try {
            if (id != -1) {
                close();
            }
        } catch (IOException ex) {
            Debug.printStackTrace(ex);
        }
    }

    protected int getId() {
        return (id);
    }

    protected int getFileId() {
        return (hdfFile.getId(this));
    }

    protected void checkOpen() throws IOException {
        hdfFile.checkOpen();
    }

    protected static void checkFail(boolean hdfStatus, String message)
            throws IOException {
        if (!hdfStatus)
            throw new IOException(message);
    }

    /**
     * Integer form: only -1 counts as failure, so 0 or positive handles pass.
     */
    protected static void checkFail(int hdfStatus, String message)
            throws IOException {
        if (hdfStatus == -1)
            throw new IOException(message);
    }
}
