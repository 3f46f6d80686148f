package sama.hdf;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import ncsa.hdf.hdflib.HDFConstants;
import ncsa.hdf.hdflib.HDFException;
import ncsa.hdf.hdflib.HDFLibrary;

import sama.dataset.DataSet;
import sama.dataset.ExtractedField;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.util.Debug;
import sama.util.ProgressWatcher;

/**
 * Defines an HDF Vdata object.
 */
public class VData extends HdfObject {
    
    
    
    /** Reference Number of this VData object. */
    private int ref = -1;

    /** Extracted field specifiers */
    protected FieldInfo[] extractedFieldInfo = null;

    /** Vdata record size */
    protected int vdataRecordSize = 0;
    
    /** reusable data buffer */
    private byte[] dataBuffer = null;


    
    //----------------- TESTING -------------
    
    private static final boolean DEBUG = false;
    
    
    
    
    
    
    //----------------- CONSTRUCTOR -------------
        
    
    
    
    /**
     * Initilise a VData object.
     *
     * @param hdfFile Hdf file to which to attach the VData.
     * @param name Name to give the VData.
     */
    protected VData(HdfFile hdfFile, String name) throws IOException {
        super(hdfFile);
        
        createVData(name);
    }
    
    /**
     * Initilise a VData object.
     *
     * @param hdfFile Hdf file to which to attach the VData.
     * @param name Name to give the VData.
     * @param firstRecord Index of the first record to be written.
     * @param extractedFieldInfo fields to write to the VData
     */
    protected VData(HdfFile hdfFile, String name, int firstRecord, FieldInfo[] extractedFieldInfo) throws IOException {
        super(hdfFile);
        
        createVData(name);
        this.extractedFieldInfo = extractedFieldInfo;
        
        try {
        	vdataRecordSize = defineVData(firstRecord, extractedFieldInfo);
        }
        catch(IOException e) {
            // A failed definition must still detach the Vdata attached by createVData.
            closeWithoutException();
            throw e;
        }
    }
    
    /**
     * Initilise a VData object, using the Vdata name derived from the
     * particular DataSet.  This constructor will create the VData for
     * writing, but the actual data records will not be written until
     * the {@link #writeDataSetRecord(int) writeDataSetRecord()} and/or
     * {@link #writeDataSetRecords(int, int, ProgressWatcher) writeDataSetRecords()} 
     * methods are called.
     *
     * @param hdfFile Hdf file to which to attach the VData.
     * @param dataSet DataSet whose name and fields define the VData.
     * @param firstRecord Index of the first record to be written.
     */
    public VData(HdfFile hdfFile, DataSet dataSet, int firstRecord) throws IOException {
        // Defines the Vdata but writes nothing; records are added later through writeDataSetRecord
        // or writeDataSetRecords.
        this(hdfFile, dataSet.getName());
        
        try {
        	
        	// Use defaults for field specifiers
            extractedFieldInfo = createFieldInfo(createFieldSpecifiers(dataSet), firstRecord);
            
            // Create definition for VData but do not write any dataset records
        	vdataRecordSize = defineVData(firstRecord, extractedFieldInfo);
        }
        catch(IOException e) {
            closeWithoutException();
            throw e;
        }
    }
        
    
    /**
     * Initilise a VData object and immediately write the given range of
     * records, using the given field specifiers, to it.
     * 
     * Use this method to quickly store simple records in VData objects.
     *
     * @param hdfFile Hdf file to which to attach the VData.
     * @param name Name to give the VData.
     * @param firstRecord Index of first record to be exported.
     * @param recordCount Number of records to export.
     * @param fieldSpecifiers Fields to extract for writeOut to HDF.
     * @param pw Optional monitor to track progress of write to HDF.
     */
    public VData(HdfFile hdfFile, String name, int firstRecord, int recordCount, 
    	ExtractedField[] fieldSpecifiers, ProgressWatcher pw
    ) throws IOException {
        this(hdfFile, name);
        try {
            writeDataSet(firstRecord, recordCount, fieldSpecifiers, pw);
            // Closed once the range is written, so no further records can be written through this
            // object.
            close();
        }
        catch(IOException e) {
            closeWithoutException();
            throw e;
        }
    }
        
    
    /**
     * Initilise a VData object, using the Vdata name derived from the
     * particular DataSet.  The Vdata will be populated with the given
     * range of records from the specified DataSet.
     *
     * @param hdfFile HdfFile to contain the Vdata.
     * @param dataSet DataSet to be exported.
     * @param firstRecord Index of first record to be exported.
     * @param recordCount Number of records to export.
     * @param pw Optional monitor to track progress of write to HDF.
     */
    public VData(HdfFile hdfFile, DataSet dataSet, int firstRecord, int recordCount, ProgressWatcher pw) 
    	throws IOException
    {      
        this(hdfFile, dataSet.getName());
        try {
            writeDataSet(dataSet, firstRecord, recordCount, pw);
            close();
        }
        catch(IOException e) {
            closeWithoutException();
            throw e;
        }
    }
        
    
    
    
    
    //----------------- PUBLIC METHODS -------------
          
        
    
    /**
     * Return the reference number for this object.
     */
    public final int getRef() {
        return ref;
    }
    
    
    /**
     * Detach and terminate access to this Vdata object.
     */
    public void close() throws IOException {
        // An id of -1 marks a closed Vdata.
        if ( id == -1 ) {
            return; // Already closed
        }
        try {
            Hdf.lib.VSdetach(id);
        } 
        catch(HDFException e) {    
            throw new IOException(e.getMessage());
        }
        finally {
        	// The id is cleared even when VSdetach fails, so a second close returns at once
        	// instead of detaching again.
        	id = -1;
        }
    }
    
    
    
    /**
     * Write the specified record from the DataSet whose fields were defined
     * when this VData was constructed.
     * 
     * <p> The VData object should not be used to write any records if the
     * constructor that specifies a range of records has been used.
     * 
     * @param recordIndex Index of the record to write.
     * @throws IOException
     */
    public void writeDataSetRecord(int recordIndex) throws IOException {
        writeVData(recordIndex, 1, vdataRecordSize, extractedFieldInfo, null);
    }

    
    /**
     * Write the specified range of records from the DataSet whose fields were 
     * defined when this VData was constructed.
     * 
     * <p> The VData object should not be used to write any records if the
     * constructor that specifies a range of records has been used.
     * 
     * @param firstRecord Index of the first record to write to the Vdata.
     * @param recordCount Number of records to write to the Vdata.
     * @param pw Optional monitor to track progress of write to HDF.
     * @throws IOException
     */
    public void writeDataSetRecords(int firstRecord, int recordCount, ProgressWatcher pw) throws IOException {
        writeVData(firstRecord, recordCount, vdataRecordSize, extractedFieldInfo, pw);
    }
    
    
    
    private void createVData(String name) throws IOException {
        checkOpen();
        int file_id = getFileId();
        
        hdfFile.openVInterface();
        
	    try	{
	        // With ref at -1, VSattach creates a new Vdata opened for writing; the V interface
	        // must already be started, hence openVInterface above.
	        if ( (id = Hdf.lib.VSattach(file_id, ref, "w")) == -1 ) {
	            throw new IOException("Error initialising HDF-VD object");
	        }
	    }
	    catch(HDFException e) {    
	        throw new IOException(e.getMessage());
	    }
	    
	    try {
	        try {
	            // set a name for the vdata
	            Hdf.lib.VSsetname(id, name);
	        }
	        catch(HDFException e) {    
	            throw new IOException(e.getMessage());
	        }
        }
	    catch(RuntimeException e) {
	        // The new Vdata is detached before rethrowing; errors from the detach itself are
	        // dropped so the original exception reaches the caller.
	        try { Hdf.lib.VSdetach(id); } catch(HDFException ce) { }
	        throw e;
	    }
	    catch(IOException e) {
	        try { Hdf.lib.VSdetach(id); } catch(HDFException ce) { }
	        throw e;
	    }
    }
    
    
    
    private int defineVData(int firstRecord, FieldInfo[] fi) throws IOException {
        
        int hdfRecordSize = 0;
		    
	    try {
	
	        // Create VData definition
            StringBuffer fieldNames = new StringBuffer();
            // Names are joined with commas in the same order the fields are defined and later
            // extracted, for example a,b,c, and VSsetfields must follow every VSfdefine call. The
            // returned record size is the sum of each field's total HDF size.
            for(int i=0; i < fi.length; i++) {
                if (i > 0) fieldNames.append(",");
                
                hdfRecordSize += fi[i].getTotalHdfSize();
                
			    fieldNames.append(fi[i].getFieldName());
                fi[i].writeFieldDefinition(id);
            }
			
			// Finalize the field definitions
            boolean ok = Hdf.lib.VSsetfields(id, fieldNames.toString()); 
            if ( !ok ) {
                throw new IOException("Error finalising HDF-VD field names");
            }    
	    }
	    catch(HDFException e) {    
	        throw new IOException(e.getMessage());
	    }
	    catch(IOException e) {
	        throw e;
	    }   
	    return hdfRecordSize; 
    }



    
    
    /**
     * Read a range of records from a DataSet and write them to this VData HDF object,
     * several records at a time.
     * 
     * @param firstRecord The index of the first DataSet Record to extract.
     * @param recordCount The number of DataSet Records to extract.
     * @param hdfRecordSize Size of an extracted record.
     * @param fi Fields to extract.
     * @param pw Optional object to monitor and control progress of the 
     * 		extraction.
     * @throws IOException
     */
    protected void writeVData(
    	int firstRecord, int recordCount, int hdfRecordSize, HdfFile.FieldInfo[] fi, ProgressWatcher pw
    ) throws IOException {
	    // A null watcher is replaced so the progress calls need no null checks.
	    if (pw == null) pw = ProgressWatcher.Null.WATCHER;
	    
        // Calculate how much data to extract at a time
        int recordsPerSlab = Math.min(recordCount, 5);
        int bufferSize = hdfRecordSize * recordsPerSlab;
        
	    try {
	        // The buffer is shared with writeStructureData and only ever grows, so later calls
	        // reuse it without reallocating.
	        if (dataBuffer == null || dataBuffer.length < bufferSize) {
	            dataBuffer = new byte[bufferSize];
	        }
            
            // Write records from dataset to vdata
            
            pw.setCompletedValue( recordCount );

	        // Records are written in slabs of at most five. For recordCount 12 the slabs hold 5, 5
	        // and 2 records; i counts records written while r is the DataSet index. A recordCount
	        // of zero writes nothing.
	        for(int i=0, r=firstRecord; (i < recordCount); ) {
	            int R = (recordCount-i) >= recordsPerSlab? recordsPerSlab : (recordCount-i);
	            int d = 0;
		        // Each record is packed at d = j * hdfRecordSize within the buffer, so the buffer
		        // must hold recordsPerSlab full records.
		        for(int j=0; (j < R); j++, r++, i++, d+=hdfRecordSize) {
		            extractFieldData(r, dataBuffer, d, fi);
		        } // next record to extract in current slab
			
			    // Only the first R records of the buffer are written; bytes past them may still
			    // hold data from an earlier, larger slab.
			    Hdf.lib.VSwrite(id, dataBuffer, R, HDFConstants.FULL_INTERLACE);
			    
			    // Reports the number of records written so far, against the total set by
			    // setCompletedValue.
			    pw.setProgress(i);
			    
			    // Yields between slabs so other threads can run during a long export.
			    Thread.yield();
	            
	        } // next slab
	
	    }
	    catch(HDFException e) {    
	        throw new IOException(e.getMessage());
	    }   
		catch(HdfFile.ChangeInVariableLengthFieldSize e) {
		    Debug.printStackTrace(e);
	        throw new IOException("Variable Length Field changed size during export to HDF");
		}
    }
    
    
    
    /**
     * Writes one Vdata record for each parent element of each DataSet record,
     * as needed for the subfields of a structure field.
     */
    private void writeStructureData(
    	int firstRecord, int recordCount, int hdfRecordSize, FieldInfo[] fi, ProgressWatcher pw
    ) throws IOException {
	    if (pw == null) pw = ProgressWatcher.Null.WATCHER;
	    
	    try {
	        if (dataBuffer == null || dataBuffer.length < hdfRecordSize) {
	            dataBuffer = new byte[hdfRecordSize];
	        }
            
            pw.setCompletedValue( recordCount );

            // Find the first real field, which gives the parent element count
            int fR = 0;
            while( ! fi[fR].xf.isRealField() ) fR++;
                
            // The scan above needs at least one field whose extracted field is real, or it runs
            // past the end of fi. That field's parent element count sets how many Vdata rows each
            // DataSet record produces, and a count of zero writes no row for that record.
            for(int i=0, r=firstRecord; i < recordCount; r++, i++) {

                int N = fi[fR].xf.getParentElementCount(r);

                for(int j=0; (j < N); j++) {
                    // Each row is rebuilt from offset zero, so the buffer only needs room for one
                    // Vdata record; every field extracts element j of record r.
                    int offset = 0;
		            for(int f=0; f < fi.length; f++) {
		                offset = fi[f].extractSubfieldData(r, j, dataBuffer, offset);
		            } // next field to extract
			        Hdf.lib.VSwrite(id, dataBuffer, 1, HDFConstants.FULL_INTERLACE);
                } // next parent element
                
			    pw.setProgress(i+1);
			    Thread.yield();
	            
	        } // next record
	
	    }
	    catch(HDFException e) {    
	        throw new IOException(e.getMessage());
	    }   
		catch(HdfFile.ChangeInVariableLengthFieldSize e) {
		    Debug.printStackTrace(e);
	        throw new IOException("Variable Length Field changed size during export to HDF");
		}
    }
    
    
    
    
    /**
     * Write one or more records from a <code>DataSet</code> to this Vdata
     * object, using the default field specifiers of the DataSet.
     * 
     * @param dataSet
     * @param firstRecord
     * @param recordCount
     * @param pw
     * @throws IOException
     */
    private ExtractedField[] writeDataSet(DataSet dataSet, int firstRecord, int recordCount, ProgressWatcher pw) 
    	throws IOException 
    {
		ExtractedField[] fieldSpecifiers = createFieldSpecifiers(dataSet);
		writeDataSet(firstRecord, recordCount, fieldSpecifiers, pw);
		return fieldSpecifiers;
    }
    
    
    
    
    private void writeDataSet(int firstRecord, int recordCount, ExtractedField[] fieldSpecifiers, ProgressWatcher pw) 
		throws IOException 
	{
    	
    	// Order matters: unusable specifiers are dropped first, the rest define the Vdata, and the
    	// same array then drives extraction so the bytes match the definitions.
    	FieldInfo[] fi = createFieldInfo(fieldSpecifiers, firstRecord);
    	int hdfRecordSize = defineVData(firstRecord, fi);
    	writeVData(firstRecord, recordCount, hdfRecordSize, fi, pw);
    }
    
    

    
    
    
    
    
    
    
    
    
    
    /**
     * Create a new named Vdata in the file, then read a range of records 
     * from a DataSet and write them to it one record at a time.
     * 
     * @param name Name to give the Vdata.
     * @param firstRecord The index of the first DataSet Record to extract.
     * @param recordCount The number of DataSet Records to extract.
     * @param fi Fields to extract.
     * @param pw Optional object to monitor and control progress of the 
     * 		extraction.
     * @throws IOException
     */
    private void _writeVData(
    	String name, int firstRecord, int recordCount, FieldInfo[] fi, ProgressWatcher pw
    ) throws IOException {
	    if (pw == null) pw = ProgressWatcher.Null.WATCHER;
	    
        checkOpen();
        int file_id = getFileId();
        int vd_id;
        int hdfRecordSize = 0;
		    
	    try	{
	        boolean ok = Hdf.lib.Vstart(file_id);
	        if ( ! ok ) {
	        	throw new IOException("Error initialising HDF-VD interface");
	        }
	    }
	    catch(HDFException e) {    
	        throw new IOException(e.getMessage());
	    }
	    
	    try	{
	        if ( (vd_id = Hdf.lib.VSattach(file_id, ref, "w")) == -1 ) {
	            throw new IOException("Error initialising HDF-VD object");
	        }
	    }
	    catch(HDFException e) {    
		    try { Hdf.lib.Vend(file_id); } catch(HDFException ce) { }
	        throw new IOException(e.getMessage());
	    }
	    
	    // Every failure from here on detaches the Vdata and calls Vend before rethrowing, so the V
	    // interface started above is always ended.
	    try {
	        try {
	        
	            // set a name for the vdata
	            Hdf.lib.VSsetname(vd_id, name);
	
	            // Create VData definition
                StringBuffer fieldNames = new StringBuffer();
                for(int i=0; i < fi.length; i++) {
                    if (i > 0) fieldNames.append(",");
                    
                    hdfRecordSize += fi[i].getTotalHdfSize();
                    
			        fieldNames.append(fi[i].getFieldName());
                    fi[i].writeFieldDefinition(vd_id);
                }
			
			    // Finalize the field definitions
                boolean ok = Hdf.lib.VSsetfields(vd_id, fieldNames.toString()); 
                if ( !ok ) throw new IOException("Error finalising HDF-VD field names");    
	        }
	        catch(HDFException e) {    
	            throw new IOException(e.getMessage());
	        }
	    }
	    catch(RuntimeException e) {
	        try { Hdf.lib.VSdetach(vd_id); } catch(HDFException ce) { }
		    try { Hdf.lib.Vend(file_id); } catch(HDFException ce) { }
	        throw e;
	    }
	    catch(IOException e) {
	        try { Hdf.lib.VSdetach(vd_id); } catch(HDFException ce) { }
		    try { Hdf.lib.Vend(file_id); } catch(HDFException ce) { }
	        throw e;
	    }   
	    
	    try {
	        byte[] data = new byte[hdfRecordSize];
	
            // Write records from dataset to vdata
            
            pw.setCompletedValue( recordCount );

	        for(int i=0, r=firstRecord; i < recordCount; r++, i++) {
	            extractFieldData(r, data, 0, fi);
			    Hdf.lib.VSwrite(vd_id, data, 1, HDFConstants.FULL_INTERLACE); 
	                
			    pw.setProgress(i);
	            
	            Thread.yield();
	        }
	
	        Hdf.lib.VSdetach(vd_id);
	    }
	    catch(HDFException e) {    
	        try { Hdf.lib.VSdetach(vd_id); } catch(HDFException ce) { }
		    try { Hdf.lib.Vend(file_id); } catch(HDFException ce) { }
	        throw new IOException(e.getMessage());
	    }   
		catch(HdfFile.ChangeInVariableLengthFieldSize e) {
		    Debug.printStackTrace(e);
	        try { Hdf.lib.VSdetach(vd_id); } catch(HDFException ce) { }
		    try { Hdf.lib.Vend(file_id); } catch(HDFException ce) { }
	        throw new IOException("Variable Length Field changed size during export to HDF");
		}
	    
		try {
	        Hdf.lib.Vend(getFileId());
        }
	    catch(HDFException e) {    
	        throw new IOException(e.getMessage());
	    }   
	    
    }
            

    
	
	private FieldInfo[] createFieldInfo(ExtractedField[] fieldSpecifiers, int firstRecordIndex) throws IOException {
		
        // Trim field specifiers to only store extractable fields
		FieldInfo[] fi = new FieldInfo[fieldSpecifiers.length];
		int f=0;
        for(int i=0; i < fieldSpecifiers.length; i++) {
        	try {
                // A specifier whose FieldInfo constructor throws IllegalArgumentException is
                // skipped and the rest keep their order; with 5 specifiers and one rejected, the
                // result has length 4.
                fi[f] = new FieldInfo(fieldSpecifiers[i], firstRecordIndex);
        		f++;
        	}        	
        	catch(IllegalArgumentException e) {
        		Debug.printStackTrace(e);
                continue;
        	}
        } 
        
        // Create trimmed array 
        if ( f != fieldSpecifiers.length ) {
        	FieldInfo[] xfi = new FieldInfo[f];
            System.arraycopy(fi, 0, xfi, 0, f);
            fi = xfi;
        }
	    return fi;
	}



    




    
    
    protected static void appendStructureVDataObjects(Vector hdfObjects, VGroup vg, DataSet ds, int firstRecord) 
    	throws IOException 
    {
        // Extract structures and arrays to separate VData objects
        DataSetRecordFormat recordFormat = ds.getDataSetRecordFormat();
        int fCount = recordFormat.entryCount(); 
        Enumeration fieldFormats = recordFormat.entries();
        for (int i=0; i < fCount; i++) {
            DataSetRecordFormatEntry fe = (DataSetRecordFormatEntry) fieldFormats.nextElement();
            if (! Hdf.isStructureField(fe)) continue;

            int N = fe.getSubfieldCount();

            // Get summary of subfields that can be extracted
            int f=0;
            // One slot for the record index column plus one per subfield; subfield entries are
            // numbered from 1 to N.
            FieldInfo[] fi = new FieldInfo[N+1];
            
            // Each Vdata row starts with the index of the DataSet record it came from.
            fi[f++] = new FieldInfo(ExtractedField.newRecordIndexField(), firstRecord);
            
            for (int s=1; s <= N; s++) {
            	try {
                    DataSetRecordFormatEntry fse = fe.getSubfieldEntry(s);
                    if (fse.isSpareField()) continue;
                    fi[f] = new FieldInfo(new ExtractedField(ds, fse), firstRecord);
                    f++;
            	}
	        	catch(IllegalArgumentException e) {
	        		Debug.printStackTrace(e);
	                continue;
	        	}
	        	catch(Throwable e) {
	        		Debug.printStackTrace(e);
	                continue;
	        	}
            }
            
            // Trim subfield array, if necessary 
            if (f != N+1) {
            	FieldInfo[] xfi = new FieldInfo[f];
	            System.arraycopy(fi, 0, xfi, 0, f);
	            fi = xfi;
            }
            
		    try {
		        // The Subfield defines its fields now but writes no records; rows are written
		        // later as structure data.
		        VData vd = new Subfield(vg.hdfFile, fe.getFieldName(), firstRecord, fi);
		        vg.addVData(vd);
		        hdfObjects.addElement(vd);
		    }
		    catch(IOException e) {
                Debug.printStackTrace(e);
		        throw e;
		    }
		    catch(NullPointerException e) {
                Debug.printStackTrace(e);
		        throw e;
		    }
        }    
    }

    


    
    
    protected static void writeStructures(VGroup vg, DataSet ds, int firstRecord, int recordCount) 
    	throws IOException 
    {
        // Extract structures and arrays to separate VData
        DataSetRecordFormat recordFormat = ds.getDataSetRecordFormat();
        int fCount = recordFormat.entryCount(); 
        Enumeration fieldFormats = recordFormat.entries();
        for (int i=0; i < fCount; i++) {
            DataSetRecordFormatEntry fe = (DataSetRecordFormatEntry) fieldFormats.nextElement();
            if (! Hdf.isStructureField(fe)) continue;

            int N = fe.getSubfieldCount();

            // Get summary of subfields that can be extracted
            int f=0;
            FieldInfo[] fi = new FieldInfo[N+1];
            
            fi[f++] = new FieldInfo(ExtractedField.newRecordIndexField(), firstRecord);
            
            for (int s=1; s <= N; s++) {
            	try {
                    // Unlike appendStructureVDataObjects, spare subfields are not skipped here.
                    fi[f] = new FieldInfo(new ExtractedField(ds, fe.getSubfieldEntry(s)), firstRecord);
                    f++;
            	}
	        	catch(IllegalArgumentException e) {
	        		Debug.printStackTrace(e);
	                continue;
	        	}
	        	catch(Throwable e) {
	        		Debug.printStackTrace(e);
	                continue;
	        	}
            }
            
            // Trim subfield array, if necessary 
            if (f != N+1) {
            	FieldInfo[] xfi = new FieldInfo[f];
	            System.arraycopy(fi, 0, xfi, 0, f);
	            fi = xfi;
            }
            
		    VData vd = null;
		    try {
		        vd = new VData(vg.hdfFile, fe.getFieldName());
		        vg.addVData(vd);
		        // The Vdata is defined, filled and closed in one pass, with no progress watcher.
		        int hdfRecordSize = vd.defineVData(firstRecord, fi);
		        vd.writeStructureData(firstRecord, recordCount, hdfRecordSize, fi, null);
		        vd.close();
		    }
		    catch(IOException e) {
                Debug.printStackTrace(e);
		        if (vd != null) vd.closeWithoutException();
		        throw e;
		    }
		    catch(NullPointerException e) {
                Debug.printStackTrace(e);
		        if (vd != null) vd.closeWithoutException();
		        throw e;
		    }
        }    
    }

	
	
	

    
    private ExtractedField[] createFieldSpecifiers(DataSet ds) {
        
        DataSetRecordFormat recordFormat = ds.getDataSetRecordFormat();
        int fCount = recordFormat.getAtomisedEntryCount(); 
        
        // One extra slot for the record index field that goes first; slots left empty by skipped
        // fields are trimmed at the end.
        ExtractedField[] fieldSpecifiers = new ExtractedField[fCount+1]; 
        Enumeration fieldFormats = recordFormat.getAtomisedEntries();
        
        int f=0;
        
        // Add a fake field to track the index of the record from which each 
        // fake record was generated.
        fieldSpecifiers[f++] = ExtractedField.newRecordIndexField();
        
        for (int i=0; i < fCount; i++) {
            DataSetRecordFormatEntry fe = (DataSetRecordFormatEntry) fieldFormats.nextElement();
            
            // SDS and spare fields are left out, and repeated structures are not added here at
            // all.
            if (! Hdf.isStructureField(fe)) {
                if ( ! (Hdf.isSdsField(fe) || fe.isSpareField()) ) {
	                fieldSpecifiers[f++] = new ExtractedField(ds, fe);
                }
            }
            else if ( ! fe.isRepeatedField() ) {
                // Add the subfields of a non-repeated structure as individual fields.
                // Note: Arrayed structures are not supported.
                
                int sf = 0;

                // Get summary of subfields that can be extracted
                int sfCount = fe.getAtomisedSubfieldCount();
                ExtractedField[] subfieldSpecifiers = new ExtractedField[sfCount]; 
                Enumeration subFieldFormats = fe.getAtomisedSubfieldEntries();

                // s only counts calls to nextElement; the subfields come from the enumeration in
                // order.
                for (int s=1; s <= sfCount; s++) {
                    DataSetRecordFormatEntry fse = (DataSetRecordFormatEntry) subFieldFormats.nextElement();
                    if ( (fse.isSpareField()) || (Hdf.isSdsField(fse)) ) continue;
                    subfieldSpecifiers[sf++] = new ExtractedField(ds, fse);
                }
                
                // Add field specifiers for subfields that can be extracted
                if (sf > 0) {
	                // The structure's own slot is replaced by its sf subfields, hence the minus
	                // one. With fCount 3 the array starts at length 4, and a structure with 2
	                // usable subfields grows it to 5. Only the first f entries are copied, since
	                // the rest are not yet filled.
	                ExtractedField[] xfs = new ExtractedField[fieldSpecifiers.length+sf-1];
		            System.arraycopy(fieldSpecifiers, 0, xfs, 0, f);
			        System.arraycopy(subfieldSpecifiers, 0, xfs, f, sf);
			        fieldSpecifiers = xfs;
			        f += sf;
                }
            }
        } 
        
        // Create trimmed array, if necessary 
        if ( f != fieldSpecifiers.length ) {
        	ExtractedField[] xfs = new ExtractedField[f];
            System.arraycopy(fieldSpecifiers, 0, xfs, 0, f);
            return xfs;
        }
        
        return fieldSpecifiers;
    }
    
    

    
    
    /** This method is overridden by *extending* classes */
    protected void extractFieldData(int record, byte[] data, int offset, HdfFile.FieldInfo[] fi) 
    	throws IOException, HdfFile.ChangeInVariableLengthFieldSize
    {
        // Each FieldInfo writes its bytes at offset and returns where the next field starts, so
        // the order of fi must match the order of the field definitions.
        for(int f=0; f < fi.length; f++) {
            offset = fi[f].extractFieldData(record, data, offset);
        }
    }

    
    
    
    
    private static class Subfield extends VData {
    
        protected Subfield(HdfFile hdfFile, String name, int firstRecord, FieldInfo[] extractedFieldInfo) 
        	throws IOException 
        {
            super(hdfFile, name, firstRecord, extractedFieldInfo);
        }
        
        
        /** This overridden version writes the records as structure data */
        public void writeDataSetRecord(int recordIndex) throws IOException {
            // Writes one Vdata row per parent element of each record instead of one row per
            // record.
            super.writeStructureData(recordIndex, 1, vdataRecordSize, extractedFieldInfo, null);
        }
        
        
        /** This overridden version writes the records as structure data */
        public void writeDataSetRecords(int firstRecord, int recordCount, ProgressWatcher pw) throws IOException {
            super.writeStructureData(firstRecord, recordCount, vdataRecordSize, extractedFieldInfo, pw);
        }
    
    }
    
 
    
    
    
	private static class FieldInfo extends HdfFile.FieldInfo { 
		
		FieldInfo(ExtractedField xf, int firstRecordIndex) throws IOException {
			super(xf, firstRecordIndex);
		}	
			
        private void writeFieldDefinition(int vd_id) throws IOException, HDFException {

            // Fields of HDF type 3 with a data size above 1 are expressed as a 1-d array
            int dimension = this.dimension;
            // Example: dimension 2 and dataSize 8 give a field of order 16.
            if ((getHdfType() == 3) && (dataSize > 1)) dimension *= dataSize;
            
            boolean ok = Hdf.lib.VSfdefine(vd_id, getFieldName(), getHdfType(), dimension);
            if ( !ok ) {
                throw new IOException("Error defining HDF-VD field " + getFieldName());
            }   
        }	
	}


	
	
	
	
	
    protected static class SdsDimension extends VData {
        
        /**
         * This field hides VData.extractedFieldInfo, which stays null in this class; the overrides
         * below pass this one to writeVData instead.
         */
        private Sds.FieldInfo[] extractedFieldInfo = null;
    

        protected SdsDimension(HdfFile hdfFile, String name, HdfObject[] hObj) throws IOException {
        	this(hdfFile, name, getVarLenSdsFieldInfo(hObj));
        }
 
        protected SdsDimension(HdfFile hdfFile, String name, Sds.FieldInfo[] extractedFieldInfo) throws IOException {
            super(hdfFile, name);
            
            this.extractedFieldInfo = extractedFieldInfo;
            
            try {
            	vdataRecordSize = defineVData(extractedFieldInfo);
            }
	        catch(IOException e) {
	            closeWithoutException();
	            throw e;
	        }
        }
        
        
        
        
        private static Sds.FieldInfo[] getVarLenSdsFieldInfo(HdfObject[] hObj) {
        	int Nh = hObj.length;
        	// Counted first so the result array has no empty slots.
        	int Nv = 0;
        	for(int h=0; h < Nh; h++) {
        	    if (hObj[h].hasVariableLengthData()) Nv++;
        	}
            Sds.FieldInfo[] fi = new Sds.FieldInfo[Nv];
            int i = 0;
        	for(int h=0; h < Nh; h++) {
                // Any object reporting variable-length data must be an Sds, or the cast throws
                // ClassCastException.
                if (hObj[h].hasVariableLengthData()) fi[i++] = ((Sds)hObj[h]).getFieldInfo();
            }
        	return fi;
        }

        

        
        /* Methods used to extract and write one or more Vdata records 
         * to the HDF file.
         * 
         * The version used by SdsDimension writes Vdata records containing 
         * the dimensional boundary information for variable-length fields.
         */
    	
    	
        
        /** This overridden version writes the SD field info, using a different extractFieldData() method */
        public void writeDataSetRecord(int recordIndex) throws IOException {
            // writeVData calls extractFieldData, which this class overrides, so the rows hold
            // dimension boundary data rather than field values.
            super.writeVData(recordIndex, 1, vdataRecordSize, extractedFieldInfo, null);
        }
        
        
        /** This overridden version writes the SD field info, using a different extractFieldData() method */
        public void writeDataSetRecords(int firstRecord, int recordCount, ProgressWatcher pw) throws IOException {
            super.writeVData(firstRecord, recordCount, vdataRecordSize, extractedFieldInfo, pw);
        }
    
    	
    	
        /** This overridden version handles only SD fields, which writes variable-length dimension
         *  boundary info to VData.
         */
	    protected void extractFieldData(int record, byte[] data, int offset, HdfFile.FieldInfo[] fi) 
	    		throws IOException, HdfFile.ChangeInVariableLengthFieldSize
	    {
	        for(int f=0; f < fi.length; f++) {
	            // Every entry must be an Sds.FieldInfo, as built by getVarLenSdsFieldInfo, or the
	            // cast fails.
	            offset = ((Sds.FieldInfo)fi[f]).writeDimensionData(record, data, offset);
	        }
	    }

    	
    	
    	
    	
    	
    	
    	
    	
    	
        private int defineVData(Sds.FieldInfo[] fi) throws IOException {
            
            int hdfRecordSize = 0;
    		    
    	    try {
    	
    	        // Create VData definition
                StringBuffer fieldNames = new StringBuffer();
                // Each field adds Nd-1 four-byte boundary values, matching the order given to
                // VSfdefine in writeFieldDefinition; for Nd 4 that is 12 bytes. If the two counts
                // disagree, the records no longer fit their definitions.
                for(int i=0; i < fi.length; i++) {
                    if (i > 0) fieldNames.append(",");
                    
                    // 4 bytes per dimension boundary value
                    hdfRecordSize += (4 * (fi[i].Nd-1));
                    
    			    fieldNames.append(fi[i].getFieldName());
                    writeFieldDefinition(fi[i],id);
                }
    			
    			// Finalize the field definitions
                boolean ok = Hdf.lib.VSsetfields(id, fieldNames.toString()); 
                if ( !ok ) {
                    throw new IOException("Error finalising HDF-VD field names");
                }    
    	    }
    	    catch(HDFException e) {    
    	        throw new IOException(e.getMessage());
    	    }
    	    catch(IOException e) {
    	        throw e;
    	    }   
    	    return hdfRecordSize; 
        }
    	
    	
    	
        private void writeFieldDefinition(Sds.FieldInfo fi, int vd_id) throws IOException, HDFException {
            // Must equal the Nd-1 used to size the record in defineVData.
            int dimension = fi.Nd-1; 
            // The field holds the 4-byte boundary values
            boolean ok = Hdf.lib.VSfdefine(vd_id, fi.getFieldName(), HDFConstants.DFNT_UINT32, dimension);
            if ( !ok ) {
                throw new IOException("Error defining HDF-VD field " + fi.getFieldName());
            }   
        }	
	}	
}
