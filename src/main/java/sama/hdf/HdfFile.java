/*
 * Writes a DataSet into a newly created HDF file through the HDF Java library. The file handle,
 * the SD interface handle and the open flags for the V and SD interfaces are state shared by all
 * the methods. The main save path wraps the data set and creates a VGroup holding a VData for the
 * records, plus the Sds objects of the same group, then hands them all to writeRecords.
 * writeRecords writes fixed-size data in slabs, then writes variable-length SDS data in later
 * passes, closing and reopening the file before each pass. FieldInfo turns one extracted field of
 * a record into bytes of its HDF type and pads shorter records up to the size taken from the first
 * record. Callers finish with close, after which checkOpen makes further interface calls fail.
 */
package sama.hdf;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import ncsa.hdf.hdflib.HDFConstants;
import ncsa.hdf.hdflib.HDFException;
import ncsa.hdf.hdflib.HDFLibrary;

import sama.dataset.DataSet;
import sama.dataset.ExtractedField;
import sama.dataset.Field;
import sama.dataset.SharedDataSet;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.lang.ByteRepresentation;
import sama.lang.DoubleValue;
import sama.lang.IntegerNumber;
import sama.lang.NumberValue;
import sama.util.Debug;
import sama.util.ProgressWatcher;

/**
 * Provides a wrapper for the HDF API. This interface allows
 * disparate parts of the HDF file format to be written to the file.
 * Much of the functionality is offered by HdfObjects registered
 * to the HdfFile object.
 */
public class HdfFile {

    /**
     * Used both as the record cache size of the shared data set and as the largest number of
     * records per slab when no object has variable-length data.
     */
    protected static final int MAX_RECORDS_PER_SLAB = 5;
    protected static final boolean PREFLIGHT_VARLEN_DATA_SCHEME = true;

    private File file;
    /**
     * Handle from Hopen. reopen assigns a new value here, so an id copied earlier can go stale.
     */
    private int hdfId;
    /**
     * Handle from SDstart, meaningful only while sdOpen is true; getSDId refuses to return it
     * otherwise.
     */
    private int sd_id;
    /**
     * Set only after Vstart or SDstart succeeds, so the open methods are idempotent and close ends
     * only the interfaces actually started.
     */
    private boolean vOpen = false;
    private boolean sdOpen = false;

    private static final boolean DEBUG = false;

    /**
     * Creates an HDF file. Any file already existing at the same path is removed first.
     * @param f HDF File
     * @exception IOException if the original file can't be removed or the HDF file can't be opened
     */
    public HdfFile(File f) throws IOException {
        file = f;
        try {
            // An existing file is removed before creation; a false return from delete and a
            // SecurityException both become the same IOException.
            if (f.exists()) {
                if (!f.delete()) {
                    throw new IOException("Can\'t remove original file : " + f.getPath());
                }
            }
        }
        catch (SecurityException e) {
            throw new IOException("Can\'t remove original file : " + f.getPath());
        }

        try {
            // The returned id is also checked against FAIL below, since the library can report
            // failure by return value as well as by HDFException.
            hdfId = Hdf.lib.Hopen(f.getAbsolutePath(), HDFConstants.DFACC_CREATE);
        }
        catch (HDFException e) {
            throw new IOException(e.getMessage());
        }

        if (hdfId == HDFConstants.FAIL) {
            throw new IOException("Error opening file : " + f.getPath());
        }
    }


    /**
     * Gives the file id only to objects that report, through inFile, that they are registered to
     * this file; any other object gets IllegalArgumentException.
     */
    int getId(HdfObject o) {
        if (o.inFile(this)) {
            return hdfId;
        }
        throw new IllegalArgumentException("Object is not registered to this Hdf File");
    }

    /**
     * Valid only after openSDInterface and before closeSDInterface or close.
     */
    int getSDId() {
        if (sdOpen) {
            return sd_id;
        }

        throw new IllegalArgumentException("HDF-SD interface has not been opened");
    }

    /**
     * Closes the HDF-SD interface if it is open.
     * @exception IOException if the file has been closed or thrown by the HDF API.
     */
    public void closeSDInterface() throws IOException {
        // A closed file throws before any library call. If SDend throws, the HDF error stack is
        // printed and sdOpen stays true, because the flag is cleared only after the try block.
        checkOpen();
        boolean sdSuccess = true;

        try {
            if (sdOpen) {
                sdSuccess &= Hdf.lib.SDend(sd_id);
            }
        }
        catch (HDFException e) {
            Hdf.printHdfErrorStack();
            throw new IOException(e.getMessage());
        }

        sdOpen = false;
    }

    /**
     * Closes the file along with any open HDF-V and HDF-SD interfaces.
     * @exception IOException if the file has already been closed or thrown by the HDF API.
     */
    public void close() throws IOException {
        // Each interface is ended before Hclose. An HDFException from Vend is ignored and one from
        // SDend is only printed, so Hclose is still reached.
        checkOpen();
        boolean sdSuccess = true;

        try {
            if (vOpen) {
                Hdf.lib.Vend(hdfId);
            }
        }
        catch (HDFException e) {
        }

        try {
            if (sdOpen) {
                sdSuccess &= Hdf.lib.SDend(sd_id);
            }
        }
        catch (HDFException e) {
            Debug.printStackTrace(e);
            Hdf.printHdfErrorStack();
        }

        // Both flags are cleared even when ending an interface failed, so a later openVInterface
        // or openSDInterface starts the interface again.
        sdOpen = false;
        vOpen = false;

        try {
            if (!Hdf.lib.Hclose(hdfId)) {
            }
        }
        catch (HDFException e) {
            throw new IOException(e.getMessage());
        }

        // A null file marks this object closed: checkOpen then throws and finalize does not close
        // again. reopen saves the File before calling close and restores it afterwards.
        file = null;
    }

    /**
     * Saves an sama.dataset.DataSet object to this HdfFile.
     * @param ds The dataset to save
     * @exception IOException If there is any errors in saving the data
     */
    public void saveDataSet(DataSet ds) throws IOException {
        // Record numbering here starts at 1, so the whole data set is records 1 through
        // getRecordCount().
        saveDataSet (ds, 1, ds.getRecordCount());
    }

    /**
     * Saves an sama.dataset.DataSet object to this HdfFile.
     * @param ds The dataset to save
     * @exception IOException If there is any errors in saving the data
     */
    public void saveDataSet(DataSet ds, int firstRecord, int recordCount)
	throws IOException
    {
        // A null watcher is replaced inside writeRecords by a do-nothing watcher.
        saveDataSet (ds, firstRecord, recordCount, null);
    }

    public void saveDataSet(DataSet ds, ProgressWatcher pw) throws IOException {
        saveDataSet (ds, 1, ds.getRecordCount(), pw);
    }

    /**
     * Alternative save path that writes all requested records through the VData in one call and
     * then writes the SDS structures with VData.writeStructures, without the slab and pass scheme.
     * An IOException passes through unchanged, any other Throwable becomes an IOException carrying
     * its text, and the VData and group are closed in the finally block.
     */
    public void saveDataSet0(DataSet ds, int firstRecord, int recordCount, ProgressWatcher pw) throws IOException {

        String vGroupName = ds.getName();

        VData vd = null;
        VGroup vg = null;

        try { 
            vg = new VGroup.DataSet(this, vGroupName);
            vd = new VData(this, ds, firstRecord);

            vd.writeDataSetRecords(firstRecord, recordCount, pw);
            vg.addVData(vd);

            //--- Write the sds structures associated with this VGroup.
            VData.writeStructures(vg, ds, firstRecord,recordCount);
        }
        catch (IOException ex) {
            throw ex;
        }
        catch (Throwable e) {
            throw new IOException(e.toString());
        }
        finally {
            if (vd != null) {vd.close();}
            if (vg != null) {vg.close();}
        }
    }

    //--- Write recordCount records starting at firstRecord, together with
    //--- the sds objects associated with the data set.

    public void saveDataSet(DataSet ds, int firstRecord, int recordCount, ProgressWatcher pw) throws IOException {
        // The data set is wrapped in a SharedDataSet, and its record cache is set to
        // MAX_RECORDS_PER_SLAB, the same count that writeRecords uses per slab when no
        // variable-length data is present.
        ds = new SharedDataSet(ds);
        ds.newDataSetRecord().setCacheSize(MAX_RECORDS_PER_SLAB);
        String vGroupName = ds.getName();

        VData vd = null;
        VGroup.DataSet vg = null;
        Vector hdfObjects = new Vector();
        try {
            vg = new VGroup.DataSet(this, vGroupName);
            vd = new VData(this, ds, firstRecord);
            // The VData goes into the list before the Sds objects are appended, so it is element 0
            // there, and writeRecords takes the HdfFile from element 0.
            vg.addVData(vd);
           hdfObjects.addElement(vd);

            //--- Add the sds objects associated with this VGroup.
            Sds.appendSdsObjects(hdfObjects, vg, ds, firstRecord,recordCount);

            // Writes every collected object, including the variable-length passes. On normal
            // completion writeRecords closes these objects itself.
            writeRecords(firstRecord, recordCount, hdfObjects, vg, pw);
        }
        catch (IOException ex) {
            // Failures print the stack trace and the HDF error stack before propagating;
            // throwables other than IOException are wrapped in an IOException holding their
            // toString text.
            Debug.printStackTrace(ex);
            Hdf.printHdfErrorStack();
            throw ex;
        }
        catch (Throwable e) {
            Debug.printStackTrace(e);
            Hdf.printHdfErrorStack();
            throw new IOException(e.toString());
        }
        finally {
            // Closes every collected object, then the VData and the group. A Throwable raised
            // during this cleanup is printed and not rethrown, so an exception from the try block
            // still propagates.
            try {
                if (hdfObjects != null) {
                    for (int i = 0; i < hdfObjects.size(); i++) {
                        HdfObject o = (HdfObject)hdfObjects.elementAt(i);
                        o.close();
                    }
                    hdfObjects.removeAllElements();
                }

                if (vd != null) {vd.close();}
                if (vg != null) {vg.close();}
            }
            catch (Throwable e2) {
                Debug.printStackTrace(e2);
                Hdf.printHdfErrorStack();
            }
        }
    }

    /**
     * Creates the file, replacing any existing one, saves the whole data set, and closes the file
     * even when saving fails.
     */
    public static void saveDataSet(File file, DataSet dataSet) throws IOException {
        HdfFile hdf = new HdfFile(file);
        try {
            hdf.saveDataSet(dataSet);
        }
        finally {
            hdf.close();
        }

    }

    /**
     * Same as the two-argument form, with the watcher passed on for progress reports.
     */
    public static void saveDataSet(File file, DataSet dataSet, ProgressWatcher pw) throws IOException {
        HdfFile hdf = new HdfFile(file);
        try {
            hdf.saveDataSet(dataSet, pw);
        }
        finally {
            hdf.close();
        }

    }

    /**
     * Only close sets file to null, so this detects use after close; reopen restores the field
     * right after its own close.
     */
    protected void checkOpen() throws IOException {
        if (file == null) {
            throw new IOException("HDF file has been closed.");
        }
    }

    /**
     * Returns at once if Vstart already succeeded. A false result from Vstart becomes an
     * IOException and leaves vOpen false.
     */
    protected void openVInterface() throws IOException {
        if (vOpen) {
            return;
        }

        try {
            boolean ok = Hdf.lib.Vstart(hdfId);

            if (ok == false) {
                throw new IOException("Error initialising HDF-V interface");
            }
            vOpen = true;
        }
        catch (HDFException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * SDstart opens the SD interface by file path in write mode, not from hdfId. The id is cached,
     * so repeated calls return the same handle until closeSDInterface or close.
     */
    protected int openSDInterface() throws IOException {
        if (sdOpen) {
            return sd_id;
        }

        try {
            //--- Start the SD interface on the file
            sd_id = Hdf.lib.SDstart(file.getAbsolutePath(),HDFConstants.DFACC_WRITE);

            if (sd_id == HDFConstants.FAIL) {
                Hdf.printHdfErrorStack();
                throw new IOException("Error initialising HDF-SD interface");
            }
            sdOpen = true;
            return sd_id;
        }
        catch (HDFException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Closes a file still open when the object is finalized. Errors are printed rather than
     * thrown.
     */
    protected void finalize() {
        try {
            if (file != null) {
              close();
            }
        }
        catch (IOException e) {
            Debug.printStackTrace(e);
        }
    }

    /**
    * The class for holding information required to write fields to
    * an sds variable record.
    */
    protected static class FieldInfo {

        protected int dataSize;         // Size of data type: number of bytes per element.
        protected int arraySize;        // The number of elements in the array corresponding to the field.
        protected int dimension;        // The size of dimension containing the field.
        protected int maxDimension;     // The max size of dimension containing the field.
        protected ExtractedField xf;    // The extracted field corresponding to this field.
        protected int hdfType;          // The HDF type corresponding to the field.
        protected final boolean littleEndian;   // True if the data in this object must be little endian.
        /**
         * Null when the HDF type needs no byte swapping; littleEndian is derived from whether this
         * is non-null.
         */
        private Hdf.Swapper hdfEndianSwapper;
        /**
         * Set in the constructor. Together these flags pick the encoding used when extracting
         * data, tested in the order isHdfType, hasNumberValue, hasDoubleValue, then per-element
         * ByteRepresentation.
         */
        private boolean isHdfType = false;
        private boolean hasNumberValue = false;
        private boolean hasDoubleValue = false;

        /**
         * Bytes per record at the first record's dimension, e.g. dataSize 4 and dimension 10 give
         * 40; shorter records are padded up to this size.
         */
        protected int getTotalHdfSize() {return dataSize * dimension;}

        protected final String getFieldName() {
            return xf.getFullName();
        }

        protected final String getUnits() {
            return xf.getFieldMetaEntry().getUnits();
        }

        protected boolean isHdfType() {return isHdfType;} // True if the data are in HDF types

        protected boolean hasNumberValue() {
            return hasNumberValue;
        }

        protected boolean hasDoubleValue() {
            return hasDoubleValue;
        }

        protected final int getHdfType() {
            return hdfType;
        }

        /**
         * Array index fields are replaced by a record index field before anything else is read.
         * Sizes come from the first record written, and that fixes maxDimension for every later
         * record.
         */
        protected FieldInfo(ExtractedField xf, int firstRecordIndex) throws IOException {
            if (xf.isArrayIndex()) {
                xf = ExtractedField.newRecordIndexField();
            }

            this.xf = xf;

            arraySize = xf.getArraySize(firstRecordIndex);
            dimension = xf.getElementCount(firstRecordIndex);
            maxDimension = dimension;

            if (xf.isRealField()) {
                Field.Reference fRef = xf.getField(firstRecordIndex);
                // When the extracted field reports no elements, the counts of the underlying field
                // reference are used instead.
                if (dimension == 0) {
                    arraySize = fRef.getArraySize();
                    dimension = fRef.getElementCount();
                    maxDimension = dimension;
                }
                final Class dataType = fRef.getDataType();
                hasNumberValue = NumberValue.class.isAssignableFrom(dataType);

                hasDoubleValue = DoubleValue.class.isAssignableFrom(dataType);

                // Direct mapping from the Java data type. When it succeeds, bytes are copied as
                // they are, unless the format is a bit field.
                try {
                    hdfType = Hdf.hdfDataType(dataType);
                    dataSize = fRef.getDataTypeSize();
                    isHdfType = !(fRef.getFormat() instanceof DataSetRecordFormatEntry.BitField);
                }
                catch (IllegalArgumentException e) {
                    if (hasNumberValue) {
                        try {
                            NumberValue nv = (NumberValue)dataType.newInstance();
                            dataSize = NumberValue.ByteRepresentation.getByteLength(nv);
                            hdfType = Hdf.hdfDataType(nv);
                        }
                        catch (Throwable e2) {
                            hasNumberValue = false;
                        }
                    }

                    if (hasNumberValue == false) {
                        if(hasDoubleValue) {
                            hdfType = Hdf.HDF_DOUBLE;
                            dataSize = 8;
                        }
                        else {
                            throw e;
                        }
                    }
                }
            }
            else {
                // Fields that are not real fields are written as numbers: record and array indices
                // as 4-byte unsigned integers, anything else as 8-byte doubles.
                hasDoubleValue = true;    // indices are convertible to double
                if (xf.isRecordIndex() || xf.isArrayIndex()) {
                    hasNumberValue = true;
                    hdfType = Hdf.HDF_UINTEGER;
                    dataSize = 4;
                }
                else {
                    hdfType = Hdf.HDF_DOUBLE;
                    dataSize = 8;
                }
            }

            // A swapper is looked up for the chosen HDF type; a non-null swapper is what marks the
            // field as little endian.
            hdfEndianSwapper = Hdf.getHdfEndianSwapper(hdfType);
            littleEndian = (hdfEndianSwapper != null);
        }

        /**
         * Writes one record's elements for this field into data at offset and returns the offset
         * just past them, padding included. The padding brings the element count up to
         * maxDimension.
         */
        protected int extractFieldData(int record, byte[] data, int offset)
            throws IOException, ChangeInVariableLengthFieldSize
        {
            int padElements = 0;
            int dimension = this.dimension;
            if (xf.isRealField()) {
                Field.Reference fRef = xf.getField(record);
                int newArraySize = fRef.getArraySize();
                // Element count for this record. For example, maxDimension 10 and a record with 7
                // elements give padElements 3, while a record with 12 throws
                // ChangeInVariableLengthFieldSize because the size fixed by the first record
                // cannot grow.
                dimension = xf.getElementCount(record);
                if (dimension == 0) {
                    dimension = fRef.getElementCount();
                }
                padElements = maxDimension - dimension;
                if (padElements < 0) {
                    throw new ChangeInVariableLengthFieldSize(this, record, newArraySize);
                }
            }
            if (isHdfType()) {
                 // Copies the raw field bytes, then swaps them in place when the HDF type is
                 // little endian.
                 xf.copyData(record, 0, dimension, data, offset);
                 if (hdfEndianSwapper != null) {
                     hdfEndianSwapper.swap(data, offset, dimension);
                 }
                 offset += dataSize * dimension;
            }
            else if (hasNumberValue()) {
                final int L = dataSize;
                final int start = offset;
                 for (int i = 0; i < dimension; i++) {
                    try {
                        // A value that fails to convert is printed and its slot skipped. Whatever
                        // bytes were already in the buffer stay there, but the offset still
                        // advances, so later elements stay aligned; the whole block is swapped
                        // once afterwards.
                        NumberValue nv = xf.getNumberValue(record, i);
                        NumberValue.ByteRepresentation.getValueAsBytes(nv, data, offset, L);
                    }
                    catch (IllegalArgumentException e) {
                        Debug.printStackTrace(e);
                    }
                    offset += L;
                 }
                 if (hdfEndianSwapper != null) {
                    hdfEndianSwapper.swap (data, start, dimension);
                 }
            }
            else if (hasDoubleValue()) {
                final int L = 8;
                 if (hdfEndianSwapper != null) {
                     for (int i = 0; i < dimension; i++) {
                        // Each value is turned into its IEEE bits and written directly in the byte
                        // order the type needs, so no swap pass follows; a failed read writes 0.0.
                        double v = 0.0;
                        try {
                            v = xf.getValue(record, i);
                        }
                        catch (IllegalArgumentException e) {
                            Debug.printStackTrace(e);
                        }
                        long bits = Double.doubleToLongBits(v);
                        IntegerNumber.toLittleEndianLong(bits, data, offset);
                        offset += L;
                     }
                 }
                 else {
                     for (int i = 0; i < dimension; i++) {
                        double v = 0.0;
                        try {
                            v = xf.getValue(record, i);
                        }
                        catch (IllegalArgumentException e) {
                            Debug.printStackTrace(e);
                        }
                        long bits = Double.doubleToLongBits(v);
                        IntegerNumber.toBigEndianLong(bits, data, offset);
                        offset += L;
                     }
                 }
            }
            else {
                // Fallback: each element supplies its own byte representation, written at dataSize
                // bytes, and the block is then swapped as one.
                Field.Reference fref = xf.getField(record);

                final int start = offset;

                for (int i = 0; i < dimension; i++) {
                   ByteRepresentation v = fref.getValue(i);
                   v.getValueAsBytes(data, offset, dataSize);
                   offset += dataSize;
                }
                if (hdfEndianSwapper != null) {
                   hdfEndianSwapper.swap (data, start, dimension);
                }
            }
            // Fills the elements missing relative to the first record, so every record occupies
            // the same number of bytes.
            offset = padData(data, offset, padElements);
            return offset;
        }
        /**
         * Same sizing, padding and encoding rules as extractFieldData, but element values come
         * from subfield fIndex. The littleEndian flag stands in for the null check on the swapper.
         */
        protected int extractSubfieldData(int record, int fIndex, byte[] data, int offset)
            throws IOException, ChangeInVariableLengthFieldSize
        {
            int padElements = 0;
            int dimension = this.dimension;
            if (xf.isRealField()) {
                Field.Reference fRef = xf.getField(record);
                int newArraySize = fRef.getArraySize();
                dimension = xf.getElementCount(record);
                if (dimension == 0) {
                    dimension = fRef.getElementCount();
                }
                padElements = maxDimension - dimension;
                if (padElements < 0) {
                    throw new ChangeInVariableLengthFieldSize(this, record, newArraySize);
                }
            }
            if (isHdfType()) {
                 xf.copyData(record, fIndex, 0, dimension, data, offset);
                 if (hdfEndianSwapper != null) {
                     hdfEndianSwapper.swap(data, offset, dimension);
                 }
                 offset += dataSize * dimension;
            }
            else if (hasNumberValue()) {
                final int L = dataSize;
                final int start = offset;
                 for (int i = 0; i < dimension; i++) {
                    try {
                        NumberValue nv = xf.getNumberValue(record, fIndex, i);
                        NumberValue.ByteRepresentation.getValueAsBytes(nv, data, offset, L);
                    }
                    catch (IllegalArgumentException e) {
                        Debug.printStackTrace(e);
                    }
                    offset += L;
                 }
                 if (littleEndian) {
                    hdfEndianSwapper.swap (data, start, dimension);
                 }
            }
            else if (hasDoubleValue()) {
                final int L = 8;
                 if (littleEndian) {
                     for (int i = 0; i < dimension; i++) {
                        double v = 0.0;
                        try {
                            v = xf.getValue(record, fIndex, i);
                        }
                        catch (IllegalArgumentException e) {
                            Debug.printStackTrace(e);
                        }
                        long bits = Double.doubleToLongBits(v);
                        IntegerNumber.toLittleEndianLong(bits, data, offset);
                        offset += L;
                     }
                 }
                 else {
                     for (int i = 0; i < dimension; i++) {
                        double v = 0.0;
                        try {
                            v = xf.getValue(record, fIndex, i);
                        }
                        catch (IllegalArgumentException e) {
                            Debug.printStackTrace(e);
                        }
                        long bits = Double.doubleToLongBits(v);
                        IntegerNumber.toBigEndianLong(bits, data, offset);
                        offset += L;
                     }
                 }
            }
            else {
                Field.Reference fref = xf.getField(record);

                final int start = offset;
                for (int i = 0; i < dimension; i++) {
                   ByteRepresentation v = fref.getValue(fIndex, i);
                   v.getValueAsBytes(data, offset, dataSize);
                   offset += dataSize;
                }
                if (littleEndian) {
                   hdfEndianSwapper.swap (data, start, dimension);
                }
            }
            offset = padData(data, offset, padElements);
            return offset;
        }

        /**
         * Writes padCount fill elements of the field's HDF type at offset and returns the offset
         * past them. A padCount of 0 writes nothing, but 128-bit and unknown types are still
         * rejected.
         */
        protected final int padData(byte[] data, int offset, int padCount) {
            final int NaNfBits = Float.floatToIntBits(Float.NaN);
            final long NaNdBits = Double.doubleToLongBits(Double.NaN);
            final int[] Bs = new int[] {1,2,4,8};
            int B = 3;
            // Only the low 12 bits of hdfType are compared, so any higher bits set on the type do
            // not change which case matches.
            switch (hdfType & 0xfff) {
                case HDFConstants.DFNT_FLOAT64:
                    //--- 64 bit floats are padded with NaN
                    for (int i = 0; i < padCount; i++) {
                        if (littleEndian) {
                            IntegerNumber.toLittleEndianLong(NaNdBits, data, offset);
                        }
                        else {
                            IntegerNumber.toBigEndianLong(NaNdBits, data, offset);
                        }
                        offset += 8;
                    }
                    break;
                case HDFConstants.DFNT_FLOAT32:
                    //--- 32 bit floats are padded with NaN
                    for (int i = 0; i < padCount; i++) {
                        if (littleEndian) {
                            IntegerNumber.toLittleEndianInteger(NaNfBits, data, offset);
                        }
                        else {
                            IntegerNumber.toBigEndianInteger(NaNfBits, data, offset);
                        }
                        offset += 4;
                    }
                    break;
                // The fall-through sets the element width from Bs. The 8-bit types reach B = 0,
                // giving 1 byte; the 16-bit types reach B = 1, giving 2 bytes; the 32-bit integers
                // reach B = 2, giving 4 bytes; the 64-bit integers keep B = 3, giving 8 bytes. For
                // example, 3 pad elements of DFNT_INT32 write 12 zero bytes.
                case HDFConstants.DFNT_UCHAR8:
                case HDFConstants.DFNT_CHAR8:
                case HDFConstants.DFNT_INT8:
                case HDFConstants.DFNT_UINT8:
                    B--;
                    // Intentional fall through
                case HDFConstants.DFNT_INT16:
                case HDFConstants.DFNT_UINT16:
                case HDFConstants.DFNT_CHAR16:
                case HDFConstants.DFNT_UCHAR16:
                    B--;
                    // Intentional fall through
                case HDFConstants.DFNT_INT32:
                case HDFConstants.DFNT_UINT32:
                    B--;
                    // Intentional fall through
                case HDFConstants.DFNT_INT64:
                case HDFConstants.DFNT_UINT64:
                    //--- Integer and character types are padded with zero bytes
                    padCount *= Bs[B];
                    for (int i = 0; i < padCount; i++) {
                        data[offset + i] = 0;
                    }
                    offset += padCount;
                    break;
                case HDFConstants.DFNT_FLOAT128:
                case HDFConstants.DFNT_INT128:
                case HDFConstants.DFNT_UINT128:
                    throw new IllegalArgumentException("128 bit data types unsupported");
                default:
                    throw new IllegalArgumentException("Unknown data type unsupported");
            }
            return offset;
        }
    }

    /**
     * Closes the file, ending both interfaces, and opens it again in write mode rather than create
     * mode, so the data already written stays in place. close clears file, which is why the File
     * is saved and restored around the call.
     */
    private void reopen() throws IOException {
        File newfile = file;
        close();
        file = newfile;
        try {
            hdfId = Hdf.lib.Hopen(file.getAbsolutePath(), HDFConstants.DFACC_WRITE);
        }
        catch (HDFException e) {
            throw new IOException(e.getMessage());
        }

        if (hdfId == HDFConstants.FAIL) {
            throw new IOException("Error opening file : " + file.getPath());
        }
    }


    //---  Writes the records of all objects in slabs, then writes the
    //---  variable length sds data in passes, closing and reopening the
    //---  file before each pass.
    private static void writeRecords(int firstRecord, int recordCount, Vector hdfObjects, VGroup.DataSet vg,
    ProgressWatcher pw) throws IOException {

        // Only the outer loops here report to the caller's watcher; each object's own write gets
        // the null watcher.
        ProgressWatcher dummyPw = ProgressWatcher.Null.WATCHER;

        if (pw == null) {
            pw = dummyPw;
        }

        boolean haveVarLenData = false;       // True if variable length dims are present

        int Nh = hdfObjects.size();

        HdfObject[] hObj = new HdfObject[Nh];

        for (int h = 0; h < Nh; h++) {
            hObj[h] = (HdfObject)hdfObjects.elementAt(h);
            haveVarLenData |= hObj[h].hasVariableLengthData();
        }

        // If any object has variable-length data, each slab is one record; otherwise a slab holds
        // up to MAX_RECORDS_PER_SLAB records. Example: 12 fixed-size records are written as slabs
        // of 5, 5 and 2.
        int recordsPerSlab = (haveVarLenData) ? 1: Math.min(recordCount, MAX_RECORDS_PER_SLAB);

        pw.setCompletedValue(recordCount);

        VData dimsVData = null;

        if (haveVarLenData) {
            // A dims VData built from all objects is written alongside them, slab by slab, and
            // added to the group after the loop. hObj[0] exists here, because the variable-length
            // flag came from at least one object.
            dimsVData = new VData.SdsDimension(hObj[0].hdfFile, "dims", hObj);
        }

        for (int i = 0, record = firstRecord; i < recordCount; ) {
            // An interrupt ends writing at once and returns normally without closing the objects;
            // the finally block in saveDataSet closes them.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            int recordsToWrite = recordCount - i;
            int N = (recordsToWrite >= recordsPerSlab)? recordsPerSlab: recordsToWrite;

            for (int h = 0; h < Nh; h++) {
                hObj[h].writeDataSetRecords(record, N, dummyPw);
            }

            if (haveVarLenData) {
                dimsVData.writeDataSetRecords(record, N, dummyPw);
            }

            // Reports the records finished before this slab, so the last report is recordCount
            // minus the final slab size.
            pw.setProgress(i);

            Thread.currentThread().yield();

            i += N;
            record += N;
        }

        // All objects are closed before the variable-length passes reopen the file.
        for (int h = 0; h < Nh; h++) {
            hObj[h].close();
        }

        if (haveVarLenData) {
            vg.addVData(dimsVData);
            dimsVData.close();
        }

        if (haveVarLenData) {
            //--- Write Sds variable length data.
            final int MAX_SDS = 50; //--- Maximum number of sds written per pass.
            // Passes take at most MAX_SDS variable-length objects; for example, 120 such objects
            // take passes of 50, 50 and 20. Objects without variable-length data are skipped while
            // a pass is filled, and the loop ends when a pass finds none.
            Sds[] sdsObj = new Sds[MAX_SDS];
            HdfFile hdfFile = hObj[0].hdfFile;
            boolean countDown = true;
            for (int h = 0; h < Nh; ) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                int Nsd = 0;
                for (; (Nsd < MAX_SDS) && (h < Nh); h++) {
                    if (hObj[h].hasVariableLengthData()) {
                        // Objects that report variable-length data are cast to Sds here.
                        sdsObj[Nsd++] = (Sds)hObj[h];
                    }
                }
                if (Nsd == 0) {
                    break;
                }

                // The group is closed before the file and reopened after it, so it works against
                // the new handle.
                vg.close();
                hdfFile.reopen();
                vg.reopen();

                // Passes alternate direction: the first walks from the last record back to
                // firstRecord, the next walks forward, and so on. Each writes one record at a time
                // for every object in the pass.
                if (countDown) {
                    for (int i = 0, record = firstRecord + recordCount - 1; i < recordCount; ) {
                        for (int sdi = 0; sdi < Nsd; sdi++) {
                            sdsObj[sdi].writeVarLenData(vg, record, 1, dummyPw);
                        }
                        pw.setProgress(i);
                        Thread.currentThread().yield();
                        i++;
                        record--;
                    }
                    countDown = false;
                }
                else {
                    for (int i = 0, record = firstRecord; i < recordCount; ) {
                        for (int sdi = 0; sdi < Nsd; sdi++) {
                            sdsObj[sdi].writeVarLenData(vg, record, 1, dummyPw);
                        }
                        pw.setProgress(i);
                        Thread.currentThread().yield();
                        i++;
                        record++;
                    }
                    countDown = true;
                }
                // The pass's Sds objects and the SD interface are closed before the next pass
                // reopens the file.
                for (int sdi = 0; sdi < Nsd; sdi++) {
                   sdsObj[sdi].close();
                }
                hdfFile.closeSDInterface();
            }
            // Closes the group after the last variable-length pass; on the fixed-size path the
            // group is left for the caller to close.
            vg.close();
        }
    }


    /**
     * Thrown when a later record has more elements than the size fixed by the first record. The
     * message gives the field name, the record, the first-record dimension and the new array size.
     */
    protected static class ChangeInVariableLengthFieldSize extends Exception {
        protected ChangeInVariableLengthFieldSize(FieldInfo fi, int record, int newArraySize) {
            super("Field : " + fi.getFieldName() + " Record : " + record + " OldSize : " + fi.dimension
            		+ " New Size : " + newArraySize);
        }
    }

}
