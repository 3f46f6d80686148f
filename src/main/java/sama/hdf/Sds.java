/*
 * Writes one extracted field of a data set into an HDF scientific data set (SDS), with records
 * along the first dimension and the field's element counts along the rest. A fixed-length field
 * gets its SDS when it is constructed. A variable-length field instead runs a preflight:
 * writeSDData only widens FieldInfo's dimensions to the largest counts seen, and the SDS is
 * created only when writeVarLenData ends that stage. Writes go in slabs of up to five records
 * through a reused byte buffer, each slab placed relative to firstRecordInSDS. appendSdsObjects
 * walks a record format, expanding complex fields into subfields and atomised fields into atoms,
 * and makes an Sds for each qualifying field.
 */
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
import sama.lang.IntegerNumber;
import sama.util.Debug;
import sama.util.ProgressWatcher;

public class Sds extends HdfObject {

	private FieldInfo					extractedFieldInfo	= null;
	/**
	 * Record index stored in row 0 of the current SDS; writeSDData subtracts it to get the row
	 * offset of each slab.
	 */
	private int							firstRecordInSDS;
	/**
	 * Replaced only when too small for a slab, otherwise reused across writes.
	 */
	private byte[]						dataBuffer			= null;
	private final static boolean		DEBUG				= false;
	private final String				name;
	private final String				units;
	/**
	 * True while a variable-length field is still gathering its maximum dimensions; createSds
	 * returns without creating anything while this is set.
	 */
	private boolean						preflightFieldDimensions = false;
	private int							preflownFirstRecord;
	
	/**
	 * FieldInfo is built with a record count of 0 for the first dimension, which HDF4 treats as an
	 * unlimited record dimension.
	 */
	protected Sds(HdfFile _hdfFile, String _name, int _firstRecord, int _recordCount, ExtractedField fieldSpecifier) throws IOException {
		super(_hdfFile);
		extractedFieldInfo = new FieldInfo(fieldSpecifier,_firstRecord);
		name = _name;
		units = extractedFieldInfo.getUnits();
		if(extractedFieldInfo.isVariableLength()) {
			preflightFieldDimensions	= true;
			preflownFirstRecord			= _firstRecord;
		} else {
			createSds(name,units,_firstRecord);
		}
	}

	/**
	 * If writing the initial records fails, the SDS is closed before rethrowing so its id is
	 * released; for variable-length fields this write only preflights dimensions.
	 */
	public Sds(HdfFile _hdfFile, String _name, int _firstRecord, int _recordCount, ExtractedField fieldSpecifier, ProgressWatcher pw) throws IOException {
		this(_hdfFile,_name,_firstRecord,_recordCount,fieldSpecifier);
		// write the initial records
		try {writeDataSetRecords(_firstRecord,_recordCount,pw);} catch (IOException e) {closeWithoutException(); throw e;}
	}
	
	/**
	 * Returns -1 if the HDF library raises an exception for the current id.
	 */
	public final int getRef() {
		try {
			return HDFLibrary.SDidtoref(id);
		} catch (HDFException e) {
			return -1;
		}
	}
	
	public boolean hasVariableLengthData() {
		return this.extractedFieldInfo.isVariableLength();
	}
	
	/**
	 * Counts records from firstRecord whose element counts match the current SDS dimensions and
	 * stops at the first mismatch. For example, with dimensions {0,4} and element counts 4,4,3 and
	 * a range of 5, it returns 2. Fixed-length fields always return the whole range.
	 */
	public int getMaxContiguousRecordCount(int firstRecord, int range) throws IOException {
		// no checkOpen() here - we might not have created the SDS yet
		// if this is the first pass
		if(!extractedFieldInfo.isVariableLength())return range;
		int c = 0;
		int r = firstRecord;
		int dimensions[] = extractedFieldInfo.getDimensions();
		int Ne,Nep,Nd = dimensions.length;
		if(Nd == 3) {
			while(c<range){
				Ne =  extractedFieldInfo.xf.getElementCount(r);
				Nep = extractedFieldInfo.xf.getParentElementCount(r);
				if(Ne != dimensions[2] || Nep != dimensions[1])return (c);
					   c++;
					   r++;
			}
		} else {
			while(c<range){
				Ne =  extractedFieldInfo.xf.getElementCount(r);
				if(Ne != dimensions[1])return (c);
					   c++;
					   r++;
			}	
		}
		return range;
	}

	
	/**
	 * Repeated calls do nothing, because the id is reset to -1 in the finally block even when
	 * SDendaccess fails.
	 */
	public void close() throws IOException {
		if(id == -1)return;
		try {
			checkFail(HDFLibrary.SDendaccess(id),"Error closing SDS object"+name);
		} catch (HDFException e) {
			throw new IOException(e.getMessage());
		} finally {
			id = -1;
		} 
	}

	/**
	 * write a single record to the SDS 
	 * 
	 * @param record
	 * @throws IOException
	 */
	public void writeDataSetRecord(int record) throws IOException {
		writeSDData(record,1,extractedFieldInfo,null);
	}
	
	public void writeDataSetRecords(int fromRecord, int count, ProgressWatcher pw) throws IOException {
		writeSDData(fromRecord,count,extractedFieldInfo,pw);
	}
	

	/**
	 * On the first call after preflight, the flag must be cleared before createSds, which would
	 * otherwise return early. The SDS is then created with the maximum dimensions found, using the
	 * remembered first record, and added to the given vgroup before the data is written.
	 */
	protected void writeVarLenData(VGroup.DataSet vg, int firstRecord, int count, ProgressWatcher progressWatcher) throws IOException {
		if(preflightFieldDimensions) {
			preflightFieldDimensions = false;	// turn dimension - preflight off
			createSds(name,units,preflownFirstRecord);
			vg.addSds(this);
		}
		writeSDData(firstRecord,count,extractedFieldInfo,progressWatcher);
	}

	protected static void appendSdsObjects(Vector hdfObjects, VGroup.DataSet vg, DataSet ds, int firstRecord, int recordCount) throws IOException {
		DataSetRecordFormat recordFormat	= ds.getDataSetRecordFormat();
		int fCount							= recordFormat.entryCount();
		Enumeration fe						= recordFormat.entries();
		for(int i=0;i<fCount;i++){
			DataSetRecordFormatEntry fEntry = (DataSetRecordFormatEntry) fe.nextElement();
			// Complex fields are never SDS fields themselves; each subfield that is not spare and
			// qualifies gets its own SDS, with subfields numbered from 1.
			if(Hdf.isSdsField(fEntry) || fEntry.isComplexField()){
				if(fEntry.isComplexField()){
					int sf=0;
					int sfCount		= fEntry.getSubfieldCount();
					for(int s=1;s<=sfCount;s++){
						DataSetRecordFormatEntry fse = fEntry.getSubfieldEntry(s);
						if(!fse.isSpareField() && Hdf.isSdsField(fse)){
							addNewSds(hdfObjects,ds,fse,vg, firstRecord, recordCount);
						}		
					}
				} else {
					addNewSds(hdfObjects,ds,fEntry,vg, firstRecord, recordCount);
				}
			}
		}
	}

	/**
	 * Only for variable-length fields: closes the current SDS and starts a new one whose row 0 is
	 * firstRecordIndex. Its dimensions are reset from that single record rather than a maximum,
	 * and it is added to the variable-length vgroup.
	 */
	public void updatedVarLenVGroup(VGroup.DataSet vg, int firstRecordIndex) throws IOException {
		if(!extractedFieldInfo.isVariableLength())return;
		close();
		extractedFieldInfo.resetDimensions(firstRecordIndex);
		createSds(name,units,firstRecordIndex);
		vg.getVarLenVGroup().addSds(this);
	}

	protected FieldInfo getFieldInfo() {return extractedFieldInfo;}
	
	private static void addNewSds(
	 		Vector hdfObjects, 
			DataSet ds, 
			DataSetRecordFormatEntry field,
			VGroup.DataSet vg, 
			int firstRecord, 
			int recordCount
	) throws IOException {
		// An atomised field is split into one SDS per atom by recursion.
		if(field.isAtomised()){ 
			int N = field.getAtomCount();
			for(int i=0;i<N;i++){
				addNewSds(hdfObjects,ds,field.getAtom(i),vg,firstRecord,recordCount);
			}
			return;				
		}
		ExtractedField fx	= new ExtractedField(ds,field);
		try {
			Sds sds				= new Sds(vg.hdfFile,fx.getFullName(),firstRecord,recordCount,fx);
			// An SDS still in preflight has no id yet and is added to a vgroup later by
			// writeVarLenData; every new Sds still goes into hdfObjects.
			if(!sds.preflightFieldDimensions){
				if(sds.hasVariableLengthData()){
					vg.getVarLenVGroup().addSds(sds);
				} else {
					vg.addSds(sds);
				}				
			}
			hdfObjects.addElement(sds);
		} catch (IOException e) {
			Debug.printStackTrace(e);
			throw e;
		} catch(NullPointerException npe) {
			Debug.printStackTrace(npe);
			throw npe;
		}
	}
	
	/**
	 * Turns off fill mode and then creates the SDS with the field's HDF type, rank and dimensions.
	 * A non-empty units string is attached as a "units" character attribute.
	 */
	private void createSds(String name, String units, int firstRecord) throws IOException {
		checkOpen();	
		if(preflightFieldDimensions)return; // dimensions not up to date for variable-len fields until
										    // the pre-flight stage is through
		FieldInfo fi = this.extractedFieldInfo;
		this.getFileId();
		int sd_id = hdfFile.openSDInterface();
		try {
			if(false == HDFLibrary.SDsetfillmode(sd_id,false))
				throw new IOException("Error unsetting HDF-Sds fill mode.");
				id  = HDFLibrary.SDcreate(sd_id, name,fi.getHdfType(), fi.getDimensionCount(),fi.getDimensions());
				// Set before the id check, so it always matches the SDS just requested.
				firstRecordInSDS = firstRecord;
				if(id == -1)throw new IOException("Error creating HDF-Sds object : "+name);
		} catch (HDFException e) {
			throw new IOException(e.getMessage());
		}
		try {
			if(units != null && units.length() > 0) {
				boolean ok	= HDFLibrary.SDsetattr(id,"units",HDFConstants.DFNT_CHAR8, units.length(),units.getBytes("UTF8"));
				if(!ok) throw new IOException("Error setting HDF-SD field units for : "+name);
			}
		} catch (HDFException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Example: 12 records give slabs of 5, 5 and 2. firstRecord advances inside the inner loop, so
	 * each slab's start[0] follows on from the previous one. Each record fills hdfRecordSize bytes
	 * at offset p in the buffer, and progress is reported after each slab out of a total of count.
	 */
	private void writeSDData(int firstRecord, int count, FieldInfo fi, ProgressWatcher progressWatcher) throws IOException {
		// no checkOpen() here - we might not have created the SDS yet
		// if this is the first pass
		if(progressWatcher == null)progressWatcher = ProgressWatcher.Null.WATCHER;
		if(count < 1)return;
		if(preflightFieldDimensions) {
			fi.preflightDimensions(firstRecord,count);
			return;
		}
	
		// An id of -1 means the SDS was closed or never created after preflight.
		if(id == -1)throw new IOException("SDS closed prematurely : "+fi.getFieldName());

		int start[]				= new int[fi.getDimensionCount()];
		// This is a copy, so setting edges[0] per slab leaves the stored dimensions unchanged.
		int edges[]       		= fi.newDimensions();
		int recordsPerSlab      = Math.min(count,5);
		int hdfRecordSize 		= fi.getTotalHdfSize();

		int bufferSize			= hdfRecordSize * recordsPerSlab;
        int i,j=0;
        try {
			if(dataBuffer == null || dataBuffer.length < bufferSize) {
				dataBuffer		= new byte[bufferSize];
			}
			int p = 0;
			progressWatcher.setCompletedValue(count);
			for(i=0;i<count;){
				int remain  = count - i;
				start[0]    = firstRecord -  firstRecordInSDS;
				edges[0]    = (remain >= recordsPerSlab)? recordsPerSlab : remain;  
					for(j=0,p=0;j<edges[0];j++,i++,p+=hdfRecordSize,firstRecord++){
						fi.extractFieldData(firstRecord,dataBuffer,p);
					}
	           	if(!HDFLibrary.SDwritedata(id,start, null, edges, dataBuffer)) {
	           		throw new IOException("Error writing to HDF-SDS : "+fi.getFieldName());
	           	}
	            progressWatcher.setProgress(i);
	            Thread.yield();
			}
		} catch (HDFException e) {
			throw new IOException(e.getMessage());
		} catch (HdfFile.ChangeInVariableLengthFieldSize e) {
			Debug.printStackTrace(e);
			throw new IOException("Variable Length Field changed size during export to SDS : "+fi.getFieldName());
		}
	}


	/**
	 * Formats an array as, for example, "{3,4,} ", with a trailing comma and space.
	 */
	private static String prArray(int[] a){
		StringBuffer sb=new StringBuffer();
		sb.append("{");
		for(int i=0;i<a.length;i++){
			sb.append(a[i]);
			sb.append(",");
		}
		sb.append("} ");
		return sb.toString();
	}


	/**
	 * Holds the SDS shape: records × element count for a plain field (Nd 2), or records × parent
	 * element count × element count for a subfield (Nd 3).
	 */
	protected static class FieldInfo extends HdfFile.FieldInfo {
		protected int Nd = 0;
		protected int[] dimensions;
		protected boolean isVarLen;

		private FieldInfo(ExtractedField xf, int _firstRecordIndex) throws IOException {
			this(xf,_firstRecordIndex,0); // dummy record count
		}
		
		private FieldInfo(ExtractedField xf, int _firstRecordIndex, int _recordCount) throws IOException {
			super(xf,_firstRecordIndex);
			isVarLen		= xf.isVariableLengthPerRecord();
			DataSetRecordFormatEntry fe = xf.getFieldMetaEntry(); 
			if(fe.isSubfield()) {
				Nd				   = 3;
			} else {
				Nd				   = 2;
			}
			dimensions			   = new int[Nd];
			dimensions[0]		   = _recordCount;
			resetDimensions(_firstRecordIndex);
		}
		
		/**
		 * Writes the parent element count (3D only) and then the element count as 4-byte integers
		 * in the file's byte order, and returns the offset after them; for Nd 3 starting at 0 it
		 * returns 8.
		 */
		protected int writeDimensionData(int recordIndex, byte[] data, int offset) throws IOException {
			if(littleEndian) {
				if(Nd == 3) {
					IntegerNumber.toLittleEndianInteger(xf.getParentElementCount(recordIndex),data,offset); offset +=4;
				}
					IntegerNumber.toLittleEndianInteger(xf.getElementCount(recordIndex),data,offset); offset +=4;				
			} else {
				if(Nd == 3) {
					IntegerNumber.toBigEndianInteger(xf.getParentElementCount(recordIndex),data,offset); offset +=4;
				}
					IntegerNumber.toBigEndianInteger(xf.getElementCount(recordIndex),data,offset); offset +=4;				
			}
			return offset;
		}
		
		/**
		 * Sizes the inner dimensions from one record only, which is also the starting point that
		 * preflight widens.
		 */
		protected void resetDimensions(int recordIndex) throws IOException {
			arraySize				= xf.getArraySize(recordIndex);
			dimension				= xf.getElementCount(recordIndex);
			maxDimension			= dimension;
			if(Nd == 2) {
				dimensions[1] = dimension;
			} else {
				dimensions[1]	= xf.getParentElementCount(recordIndex);
				dimensions[2] 	= dimension;
			}
		}

		protected void preflightDimensions(int recordIndex, int count) throws IOException {
			for(int i=0;i<count;i++) {
				preflightDimensions(recordIndex++);
			}
		}
		
		/**
		 * Grows each inner dimension to the maximum seen; starting at 3 with element counts 7 and
		 * 5 leaves dimensions[1] at 7.
		 */
		protected void preflightDimensions(int recordIndex) throws IOException {
			if(Nd == 2) {
				dimensions[1] = Math.max(dimensions[1],xf.getElementCount(recordIndex));
			} else {
				dimensions[1] = Math.max(dimensions[1],xf.getParentElementCount(recordIndex));
				dimensions[2] = Math.max(dimensions[2],xf.getElementCount(recordIndex));
			}
		}
		
		protected boolean isVariableLength() {return isVarLen;}
		protected int getDimensionCount() {return Nd;}
		protected int[] getDimensions(){return dimensions;}
		/**
		 * Bytes per record; with dataSize 4 and dimensions {0,3,5} this is 4×3×5 = 60.
		 */
		protected int getTotalHdfSize() {
			int s = dataSize * dimensions[1];
			return Nd == 3 ? s * dimensions[2] : s; 
		}
		
		protected int[] newDimensions() {
			int[] newDimensions = new int[Nd];
			System.arraycopy(dimensions,0,newDimensions,0,Nd);
			return newDimensions;
		}
		
		/**
		 * For variable-length data the per-record sizes are loaded before extraction, while
		 * maxDimension comes from the SDS dimensions, so every record fills a full row.
		 */
		protected int extractFieldData(int recordIndex, byte[] data, int offset) throws IOException, HdfFile.ChangeInVariableLengthFieldSize {
			if(Nd == 3) {
				if(isVarLen) {
					int N = xf.getParentElementCount(recordIndex);
					for(int j=0;j<N;j++){
						arraySize		= xf.getArraySize(recordIndex);
						dimension		= xf.getElementCount(recordIndex);
						maxDimension	= dimensions[2];
						offset = extractSubfieldData(recordIndex,j, data, offset); 
					}
					// Fills the parent slots the record lacks; with dimensions {0,4,6} and N=3,
					// 1×6 slots are padded.
					offset			= padData(data,offset,(dimensions[1]-N)*dimensions[2]);
				} else {
					int N = dimensions[1];
					for(int j=0;j<N;j++){
						offset = extractSubfieldData(recordIndex,j, data, offset); 
					}
				}
				return offset;
			}
			// 2D-array from here on
			if(isVarLen) {
				arraySize		= xf.getArraySize(recordIndex);
				dimension		= xf.getElementCount(recordIndex);
				maxDimension	= dimensions[1];
				return super.extractFieldData(recordIndex,data,offset);
			}
			return super.extractFieldData(recordIndex,data,offset);
		}
	}
}
