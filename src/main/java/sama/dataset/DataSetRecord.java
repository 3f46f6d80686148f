package sama.dataset;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InvalidClassException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.util.Debug;
import sama.util.HtmlPage;

/**
 * Base class for data set records.	 This class provides the internal
 * implementation of a record in a <CODE>DataSet</CODE>.  Records
 * must be explicitly loaded before fields can be accessed.
 *
 * @see sama.dataset.DataSet
 * @see sama.dataset.Field
 * 
 */
public class DataSetRecord implements Cloneable {

    // Common Data
    protected final DataSetRecordFormat recordFormat;
    protected final DataSet dataSet;
    // Package access -- lets DataSet and Field access record data directly
    protected byte[] data;

    /**
     * Ring of cached records; dataCacheNext is the slot filled next and is 0 when the cache is
     * empty.
     */
    private CacheEntry[] dataCache = new CacheEntry[0];
    private int dataCacheSize = 0;
    private int dataCacheNext = 0;

    private boolean readDisabled = false;

    /**
     * 1-based index of the loaded record. It is 0 when none is loaded, which includes during a
     * load and after a failed one.
     */
    protected int recordIndex = 0;

    // Variable length records
    private int recordLength;

    // Common field management
    private Field[] fields;
    
    // -------------------------------------------------------
    //
    // FIELD ACCESS
    //
    // -------------------------------------------------------

    /**
     * For derived class use only
     */
    protected Field getFields (int i) { return fields[i]; }

    /**
     * Creates a record from the specified data set record format.
     *
     * @param recordFormat data set record format providing basis for this
     * record
     *
     * @see sama.dataset.meta.DataSetRecordFormat
     */
    public DataSetRecord(DataSetRecordFormat recordFormat, DataSet dataSet) {
	this.recordFormat = recordFormat;
	this.dataSet = dataSet;
	// Find size of data buffer based on minimum record length
	recordLength = recordFormat.getMinimumLength();
	// The field map is built from the format alone; data stays null until a record is loaded.
	createFieldMap();
    }

    /**
     * Returns a field's units.
     *
     * @param fieldName name of field
     * @return field units, or null if not available
     */
    public String getUnits(String fieldName) {
	return getUnits(fieldName, null);
    }

    /**
     * Returns a sub-field's units.
     *
     * @param fieldName name of field
     * @param subFieldName name of sub-field
     *
     * @return field units, or null if not available
     */
    public String getUnits(String fieldName, String subFieldName) {
	DataSetRecordFormatEntry f = getEntry(fieldName, subFieldName);
	return f.getUnits();
    }

    /**
     * Returns the raw data buffer.
     *
     * The returned byte[] array is the source data for this record.	 The
     * caller must not modify the returned byte[] array in any way.
     * The buffer is <CODE>null</CODE> until a record has been loaded.
     * <P>
     *
     * @see sama.dataset.DataSetRecord#loadData
     * @see sama.dataset.DataSetRecord#writeData
     */
    public byte[] getData() { return data; }

    /**
     * Returns the <CODE>DataSet</CODE> associated with this record
     */
    public DataSet getDataSet() { return dataSet; }

    /**
     * Returns the number of fields in the record.
     *
     * @see sama.dataset.DataSetRecord#getFieldEnumeration
     */
    public int getFieldCount() {
	return fields.length;
    }

    /**
     * Returns a field enumeration for the record
     *
     * Returns a <CODE>java.util.Enumeration</CODE> that iterates over
     * the fields of this record.
     * The number of elements in the enumeration matches the count 
     * returned by the <CODE>getFieldCount</CODE> method on this class.
     *
     * @see sama.dataset.DataSetRecord#getFieldCount
     */
    public Enumeration getFieldEnumeration() {
	return new Enumeration() {
		int next = 0;
		public boolean	hasMoreElements() {
		    if (next < fields.length) return true;
		    return false;
		}
		public Object nextElement() {
		    // Each returned field replaces the stored one, so a full walk refreshes every field.
		    // The fields array is read on each call, so a replaced array is picked up.
		    Field f = fields[next];
		    // Replace the stored field with a refreshed instance
		    // and return that one.
		    return fields[next++] = f.freshField(DataSetRecord.this);
		}
	    };
    }

    /**
     * Returns the current record.
     *
     * Returns the current record index for this instantiation of the 
     * data record.  The method
     * will return <CODE>zero</CODE> if no record is currently loaded.
     *
     * @see sama.dataset.DataSetRecord#setRecordIndex
     */
    public synchronized int getRecordIndex() {
	return recordIndex;
    }
    /**
     * Locates and loads the specified data set record.
     *
     * Locates the specified record and loads its data.  Invalidates
     * any field pointers previous retrieved.
     * <P>
     * Calling this method for the current record has no effect.
     * If the requested record is in the cache, its data is exchanged
     * with the local data record buffer.  Otherwise the current record
     * is stored in the next cache slot, replacing whichever record
     * was held there, and the requested record is read from the data set.
     *
     * @param recordIndex the record index to access (1 is the first record)
     *
     * @exception java.io.IOException I/O error on the data set
     * @exception java.util.NoSuchElementException no such record in data set
     * @exception java.lang.IllegalArgumentException reads are disabled
     *
     * @see sama.dataset.DataSetRecord#getRecordIndex
     * @see sama.dataset.DataSetRecord#setCacheSize
     */
    public synchronized void setRecordIndex(int recordIndex) 
	throws java.io.IOException,
	java.util.NoSuchElementException {
        if (readDisabled)
            throw new IllegalArgumentException(
                "A new Data Set Record must be created to read data");

	// Record indexes start at 1; 0 is reserved for no record loaded.
	if (recordIndex < 1)
	    throw new NoSuchElementException("Invalid Record Index "
					     +"1<("+recordIndex+")");
	// An already current record causes no I/O, and existing field references stay valid.
	if (recordIndex == this.recordIndex) {
            return;
	} else if (findCachedRecord(recordIndex)) {
	    // dataCache was set to the record and old current moved to cache.
	    return;
	} else {
	    // Need to actually load this one.	 First, to be in a consistent
	    // state, discard the current record.
	    cacheCurrentRecord();
	    // The index is cleared before touching the file. A failed seek or read then leaves the
	    // record reporting no current record rather than the old one.
	    this.recordIndex = 0;
	    // Seek and read use one shared file position, so both stay under the data file lock.
	    // Otherwise another record could move the position between them.
	    synchronized(dataSet.location.dataFile.LOCK) {
		// Move on from previous record
		int recordLength = dataSet.seekRecord(recordIndex);
		// The length for this record must be set before loadData sizes and fills the buffer.
		if (isVariableLengthPerRecord())
		    setRecordLength(recordLength);
		loadData(dataSet.location.dataFile.in);
	    }
	    // The index is set only after a complete read. The field map is rebuilt afterwards, so a
	    // size mismatch reports the new index.
	    this.recordIndex = recordIndex;
	    if (isVariableLengthPerRecord())
		updateFieldMap();

	}
    }

    public synchronized void rewriteRecord()
	throws java.io.IOException,
	java.util.NoSuchElementException {
        if (readDisabled)
            throw new IllegalArgumentException(
                "A new Data Set Record must be created to rewrite data");

	// Only a loaded record can be rewritten.
	if (recordIndex < 1)
	    throw new NoSuchElementException("No Records have been loaded");

	// The current buffer is written back at the loaded record's position, under the same lock used
	// for reads.
	synchronized(dataSet.location.dataFile.LOCK) {
	    dataSet.location.seekRecord(recordIndex);
	    writeData(dataSet.location.dataFile.in);
	}
    }

    /**
     * Returns the length of the record.
     *
     * Returns the number of bytes in the record's data buffer.
     * Data buffers vary in length if the underlying DataSet is
     * variable length per record.
     *
     * @see sama.dataset.DataSetRecord#getRecordIndex
     * @see sama.dataset.DataSetRecord#isVariableLengthPerRecord
     * @see sama.dataset.DataSet#isVariableLengthPerRecord
     */
    public int getRecordLength() {
	return recordLength;
    }
    /**
     * Returns the <CODE>DataSetLocation</CODE> associated with this record.
     *
     * Returns the <CODE>DataSetLocation</CODE> object corresponding to the 
     * <CODE>DataSet</CODE> being accessed by this record.
     *
     * @see sama.dataset.DataSet
     */
    public DataSetLocation getLocation() {	return dataSet.location;	    }
    /**
     * Gets the <CODE>DataSetRecordFormat</CODE> backing this record.
     *
     * Returns the <CODE>DataSetRecordFormat</CODE> used to instantiate
     * this object.
     *
     * @see sama.dataset.meta.DataSetRecordFormat
     */
    public DataSetRecordFormat getDataSetRecordFormat() {
	return recordFormat;
    }

    /**
     * Predicate indicating if further reads are disabled on this record
     *
     * Returns <CODE>true</CODE> if reads are disabled for this
     * record.  This method only returns <CODE>true</CODE> 
     * after <CODE>disableReads()</CODE> has taken effect.
     *
     * @see sama.dataset.DataSetRecord#disableReads
     */
    public boolean isReadDisabled() {
	return readDisabled;
    }

    /**
     * Predicate indicating if this data set contains variable length records
     *
     * Returns <CODE>true</CODE> if the underlying data set reports
     * variable length records.
     *
     * @see sama.dataset.DataSetRecord#isVariableLengthPerRecord
     */
    public boolean isVariableLength() {
    	return dataSet.isVariableLength();
    }

    /**
     * Predicate indicating if this data set contains records of a variable 
     * length
     *
     * Returns <CODE>true</CODE> if the underlying data set reports that
     * the length can vary from record to record.
     *
     * @see sama.dataset.DataSetRecord#isVariableLength
     */
    public boolean isVariableLengthPerRecord() {
    	return dataSet.isVariableLengthPerRecord();
    }

    /**
     * Returns a field's value
     *
     * This method returns the value of the specified field
     * from the currently loaded record.
     *
     * @exception java.io.IOException no record is loaded
     *
     * @see sama.dataset.DataSetRecord#getFieldValue(String,int)
     */
    public Object getFieldValue(String fieldName) throws IOException {
	// data is null until the first load.
	if (data == null)
	    throw new IOException("No data record available");

	return getField(fieldName).getValue();
    }
    /**
     * Returns an instance of a field's value
     *
     * This method returns the value of the specified field at the
     * given index as a <CODE>java.lang.Object</CODE>.
     *
     * @exception java.io.IOException no record is loaded
     *
     * @see sama.dataset.Field#getValue
     */
    public Object getFieldValue(String fieldName, int index)
	throws IOException {
	if (data == null)
	    throw new IOException("No data record available");

	return getField(fieldName).getValue(index);
    }
    /**
     * Returns a sub-field's value
     *
     * This method allows primary and sub-fields to be accessed using
     * the <CODE>getFieldValue()</CODE> interface.	In most cases, the 
     * separated field and sub-field arguments provide no advantage.
     * However, when the primary field contains <CODE>Atom</CODE>s with
     * duplicate names, an overloaded call can make it difficult, let
     * alone rather messy, to access specific atoms.  For instance:
     * <P>
     * The following statements are ambiguous...
     * <BLOCKQUOTE><PRE>
     *	 Integer channel = (Integer) 
     *			getFieldValue("ChannelNumbers.Channel00");
     *	 Float   value = (Float) 
     *			getFieldValue("ChannelNumbers.Channel01");
     * </PRE></BLOCKQUOTE>
     * <P>
     * ...but this one is not:
     * <BLOCKQUOTE><PRE>
     *	 Integer channel = (Integer) getFieldValue("ChannelNumbers",
     *							"Channel00");
     *	 Float   value = (Float) getFieldValue("ChannelNumbers",
     *							"Channel01");
     * </PRE></BLOCKQUOTE>
     *
     * The ambiguity actually arises only when two <CODE>Atom</CODE> fields 
     * in the same data set have the same name.
     */
    public Object getFieldValue(String fieldName, String subFieldName)
	throws IOException {
	return getFieldValue(fieldName, 0, subFieldName, 0);
    }
    public Object getFieldValue(String fieldName, String subFieldName, 
				int sIndex)
	throws IOException {
	return getFieldValue(fieldName, 0, subFieldName, sIndex);
    }
    public Object getFieldValue(String fieldName, int index, 
				String subFieldName)
	throws IOException {
	return getFieldValue(fieldName, index, subFieldName, 0);
    }
    public Object getFieldValue(String fieldName, int index, 
				String subFieldName, int sIndex)
	throws IOException {
	// A null field name treats subFieldName as a top-level field, and index is then ignored.
	if (fieldName == null)
	    return getFieldValue(subFieldName, sIndex);

	if (data == null)
	    throw new IOException("No data record available");

	return getField(fieldName, subFieldName).getValue(index, sIndex);
    }

    /**
     * Returns a <CODE>Field.Reference</CODE> to a field
     *
     * Returns a <CODE>Field.Reference</CODE> object to the specified field.
     * The supplied argument is the ordinal field index.	The first
     * field in a record is indexed from one (1) to the number of fields.
     *
     * @exception ArrayIndexOutOfBounds no field matches index
     * 
     * @see sama.dataset.DataSetRecord#getField(String)
     * @see sama.dataset.Field.Reference
     */
    public Field.Reference getField(int fieldNumber) { 
	return freshField(fieldNumber).getField(); 
    }
    /**
     * Returns a <CODE>Field.Reference</CODE> to a field
     *
     * Returns a <CODE>Field.Reference</CODE> object to the specified field.
     * The supplied argument is any name matching the interested field.
     *
     * @see sama.dataset.Field.Reference
     */
    public Field.Reference getField(String fieldName) {
	DataSetRecordFormatEntry f = getEntry(fieldName);
	// Return the most up-to-date instance of the field.
	return freshField(f.getFieldIndex()).getField();
    }
    /**
     * Returns a reference to a sub-field
     *
     * @see sama.dataset.DataSetRecord#getField(String)
     */
    public Field.Reference getField(String fieldName, String subFieldName) {
	// A null name on either side falls back to a single-name lookup.
	if (fieldName == null)
	    return getField(subFieldName);
	if (subFieldName == null)
	    return getField(fieldName);
	DataSetRecordFormatEntry f = getEntry(fieldName);
	DataSetRecordFormatEntry sf = f.getSubfieldEntry(subFieldName);
	return freshField(f.getFieldIndex()).getSubfield(sf.getFieldIndex());
    }
    /**
     * Returns a reference to a field
     *
     * Returns a reference to the specified primary or sub-field.
     * For an <CODE>Atom</CODE>, a reference to the <CODE>Atom</CODE>
     * within its atomised field is returned.
     */
    public Field.Reference getField(DataSetRecordFormatEntry f) {
	// An atom is resolved through its atomised entry first, and the atom reference is built on
	// that result.
	if (f.isAtom()) {
	    DataSetRecordFormatEntry.Atom af = 
		(DataSetRecordFormatEntry.Atom)f;
	    Field.BaseRef ref = (Field.BaseRef)getField(af.getAtomisedEntry());
	    return ref.newAtomRef(af);
	} else if (f.isSubfield()) {
	    return getField(f.getParentEntry(), f);
	} else {
	    return freshField(f.getFieldIndex()).getField();
	}
    }
    /**
     * Returns a reference to a field
     *
     * Returns a reference to the specified sub-field.
     * For an <CODE>Atom</CODE>, a reference to the <CODE>Atom</CODE>
     * within its atomised sub-field is returned.
     */
    public Field.Reference getField(DataSetRecordFormatEntry f, 
				    DataSetRecordFormatEntry sf) {
	if (sf.isAtom()) {
	    DataSetRecordFormatEntry.Atom af = 
		(DataSetRecordFormatEntry.Atom)sf;
	    Field.BaseRef sRef = (Field.BaseRef)getField(f, af.getAtomisedEntry());
	    return sRef.newAtomRef(af);
	} else {
	    return freshField(f.getFieldIndex()).getSubfield(sf.getFieldIndex());
	}
    }

    /**
     * Returns the number of cached records
     *
     * Each instance of this record maintains a cache of records
     * read by this record.
     *
     * @see sama.dataset.DataSetRecord#setCacheSize
     */
    public synchronized int getCacheSize() { 
	return dataCacheSize; 
    }
    /**
     * Sets the size of the instance record's cached record data
     *
     * Each instance of this record maintains a cache of records
     * read by this record.	 The default cache size of zero disables 
     * cacheing.  Negative sizes are ignored.  When the size changes,
     * as many of the most recently cached records as fit are kept.
     *
     * @see sama.dataset.DataSetRecord#getCacheSize
     */
    public void setCacheSize(int cacheSize) {
	if (cacheSize < 0) return;
	if (cacheSize != dataCacheSize) {
	    CacheEntry[] newDataCache = new CacheEntry[cacheSize];
	    synchronized(this) {
		// Copies walk backwards from dataCacheNext, so the most recently cached record lands in
		// slot 0 and older ones follow. With 4 slots, next at 1 and a new size of 2, old slots 0
		// then 3 are kept. An old size of 0 makes copySize 0, so the modulo below is never
		// evaluated.
		int copySize = Math.min(dataCacheSize,cacheSize);
		for (int i=0;i<copySize;i++)
		    // Fetch data starting from the most recently cached
		    newDataCache[i] = dataCache[
			dataCacheNext = (dataCacheNext+dataCacheSize-1)
				% dataCacheSize
		    ];
		for (int i=copySize; i<cacheSize; i++)
		    newDataCache[i] = new CacheEntry();

		dataCache = newDataCache;
		// If free slots remain, dataCacheNext points at the first new empty entry. When the copy
		// filled every slot, it wraps to 0.
		dataCacheSize = cacheSize;
		// An empty cache has no slot to point at
		dataCacheNext = cacheSize == 0 ? 0 : copySize % cacheSize;
	    }
	}
    }

    /**
     * Clone method.  The clone has its own fields, no data and
     * no current record.
     */
    public Object clone() {
	try {
	    // Default shallow copy
	    DataSetRecord clone = (DataSetRecord)super.clone();
	    // The clone starts with reads enabled and nothing loaded, even if this record has reads
	    // disabled. The clone gets its own empty cache of the same size.
	    clone.readDisabled = false;
	    clone.recordIndex = 0;
	    clone.data = null;
	    clone.dataCache = new CacheEntry[dataCacheSize];
	    for (int i = 0; i < dataCacheSize; i++)
		clone.dataCache[i] = new CacheEntry();
	    clone.dataCacheNext = 0;

	    // Clone the fields as well
	    clone.fields = new Field[ fields.length ];
	    for (int i = 0; i < fields.length; i++) {
		// Each copied field is bound to the clone rather than to this record.
		clone.fields[i] = new Field(clone, fields[i]);
	    }

	    return clone;
	} catch (CloneNotSupportedException e) {
	    // this shouldn't happen, since we are Cloneable
	    throw new RuntimeException("Error cloning DataSetRecord");
	}
    }


    /**
     * Creates a string representation of the record.
     *
     * Creates a string representation of the record based on the
     * data format and data content.
     */
    public String toString() {
	if (recordFormat == null) {
	    return "Unknown record type\n";
	} else if (data == null) {
	    return "No data available\n";
	} else {
	    StringBuffer s = new StringBuffer();

	    s.append("---oOo---\n");
	    s.append("Record size ");
	    s.append(getRecordLength());
	    s.append(" bytes, ");
	    s.append(recordFormat.entryCount());
	    s.append(" Fields.\n");
	    s.append("---oOo---\n");

	    Enumeration fields = getFieldEnumeration();
	    while (fields.hasMoreElements())
		s.append(((Field)(fields.nextElement())).toString());

	    return s.toString();
	}
    }


    /**
     * Creates an HTML representation of the record.
     *
     * Writes a summary table followed by a table of all fields,
     * split into sections where a field format has a section heading.
     *
     * @exception java.lang.InterruptedException the current thread
     * was interrupted while writing the page
     *
     * @see sama.dataset.DataSetRecord#toString
     * @see sama.util.HtmlPage
     */
    public void toHtml(HtmlPage page, boolean hexDump) 
	throws java.lang.InterruptedException {
	boolean firstField = true;
	int recordCount = dataSet.location.recordCount;

	if (recordFormat == null) {
	    page.addHeading("Unknown record type", 1);
	    return;
	} else if (data == null) {
	    page.addHeading("No data available", 1);
	    return;
	}

	page.beginTable(null, null, 0, null, "100%", 0, 2, false);
	page.beginTableRow();

	page.beginTableCell();
	    page.beginTable(null, null, 0, null, null, 0, 2, false);
	    page.beginTableRow();
	    page.addTableCell("<b>Record size</b>");
	    page.beginTableCell();
	    page.add(Integer.toString(getRecordLength()));
	    page.add(" bytes");
	    page.endTag();	    // table cell
	    page.endTag();	    // table row
	    page.beginTableRow();
	    page.addTableCell("<b>Fields</b>");
	    page.addTableCell(Integer.toString(recordFormat.entryCount()));
	    page.endTag();
	    page.endTag();
	page.endTag();
	page.beginTableCell(null, "center", null, null, 1,2, "bottom", false);
	if (hexDump) {
	    page.beginHeading(3);
	    page.add("Hex Dump");
	    page.endTag(1);
	}
	page.endTag();
	page.beginTableCell(null, "right", null, null, 1,2, "bottom",false);
	page.beginHeading(3);
	// The position is shown only when the data set holds more than one record.
	if (recordCount > 1) {
	    page.add("Record "+recordIndex+" / "+recordCount);
	}
	// Last line.  Special cases
	page.add ("&nbsp;");
	page.endTag(1);	    // Heading
	page.endTag();	    // Table cell
	// This closes the row and the outer summary table.
	page.endTag(2);	    // Table Row and table
	page.addBreak();
	page.addRule();
	page.flush();

	// Thread.interrupted clears the flag while testing it, so the thrown exception is the only
	// remaining trace of the interrupt.
	if (Thread.interrupted()) throw new InterruptedException();

	Enumeration fields = recordFormat.entries();
	Field f = null;
	int sectionCount = 0;

	page.beginTable(null, null, 1, null, "100%", 0, 2, false);
	fields = getFieldEnumeration();
	while (fields.hasMoreElements()) {
	    if (Thread.interrupted()) throw new InterruptedException();
	    f = (Field)fields.nextElement();

	    // A section heading closes the current table and starts a new one, except before the first
	    // field. Anchors are numbered S0, S1 and so on in section order.
	    if (f.getFormat().hasSectionHeading()) {
		if (!firstField) {
		    page.endTag();
		    page.flush();
		    page.beginTable(null,null,1,null,"100%",0,2,false);
		}
		page.beginTableRow();
		page.beginTableCell("#C0C0C0",null,null,null,2,0,null,false);

		page.beginFontColor(0xFFFFFF);
		page.beginBoldText();
		page.beginItalicText();
		page.add(HtmlPage.anchor("S"+(sectionCount++),
				HtmlPage.filterText(f.getFormat().getSectionHeading())));
		// This closes the italic, bold, font, cell and row tags.
		page.endTag(5);
	    }
	    f.toHtml(page, hexDump);
	    firstField = false;
	}
	page.endTag();
	page.flush();
    }

			
    private static Class cachedDataSetClass = null;
    private static Class cachedDataSetRecordClass = null;
    private static Class cachedRecordFormatClass = null;
    /**
     * This static method dynamically instantiates a record for use with
     * the actual dataset.
     * 
     * If <CODE>dataSetRecordClass</CODE> is <CODE> sama.dataset.DataSet</CODE> 
     * or a subclass of it, this method simply returns a new
     * <CODE> sama.dataset.DataSetRecord</CODE>.
     * 
     * If <CODE>dataSetRecordClass</CODE> is a subclass of
     * <CODE> sama.dataset.DataSetRecord</CODE>, this method attempts to
     * instantiate the class by calling its public constructor.
     * 
     * If <CODE>dataSetRecordClass</CODE> has no such public constructor,
     * or if it is not a subclass of <CODE> sama.dataset.DataSetRecord</CODE>,
     * an exception is thrown.
     *
     * Any invoked constructor must take as arguments a <CODE>sama.dataset.meta.DataSetRecordFormat</CODE>
     * and a <CODE>sama.dataset.DataSet</CODE>
     * 
     * @param dataSetRecordClass The Class to load.
     * @param meta a <CODE>DataSetRecordFormat</CODE> to be interpreted by this
     * record.
     * @param dataSet The <CODE> sama.dataset.DataSet</CODE> that this record represents.
     *
     *
     * @exception java.io.InvalidClassException a record instance could not be
     * created by this instantiator.
     */
    public static DataSetRecord
    getInstance(Class dataSetRecordClass, DataSetRecordFormat meta, DataSet dataSet)
	throws InvalidClassException {
	// Class objects are looked up once and kept in static fields; concurrent callers at most
	// repeat the lookup.
	Class dataSetType = cachedDataSetClass;
	if (dataSetType == null)
	    try {
		dataSetType = Class.forName("sama.dataset.DataSet");
		cachedDataSetClass = dataSetType;
	    } catch (ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	    }
	// DataSet or any subclass of it yields a plain DataSetRecord.
	if (dataSetType.isAssignableFrom(dataSetRecordClass)) {
	    return new DataSetRecord(meta, dataSet);
	} else {
	    Class recordType = cachedDataSetRecordClass;
	    if (recordType == null)
		try {
		    recordType = Class.forName("sama.dataset.DataSetRecord");
		    cachedDataSetRecordClass = recordType;
		} catch (ClassNotFoundException e) {
		    throw new NoClassDefFoundError(e.getMessage());
		}
	    if (recordType.isAssignableFrom(dataSetRecordClass)) {
		try {
		    Class[] argTypes = { null,null };
		    Class formatType = cachedRecordFormatClass;
		    if (formatType == null)
			try {
			    formatType = Class.forName("sama.dataset.meta.DataSetRecordFormat");
			    cachedRecordFormatClass = formatType;
			} catch (ClassNotFoundException e) {
			    throw new NoClassDefFoundError(e.getMessage());
			}
		    argTypes[0] = formatType;
		    dataSetType = cachedDataSetClass;
		    if (dataSetType == null)
			try {
			    dataSetType = Class.forName("sama.dataset.DataSet");
			    cachedDataSetClass = dataSetType;
			} catch (ClassNotFoundException e) {
			    throw new NoClassDefFoundError(e.getMessage());
			}
		    argTypes[1] = dataSetType;
		    Constructor dataSetRecord = 
			dataSetRecordClass.getConstructor(argTypes);
		    Object[] args = { meta, dataSet };
		    return (DataSetRecord)dataSetRecord.newInstance(args);
		} catch (InvocationTargetException iE) {
		    // The constructor's own exception is reported rather than the reflection wrapper.
		    Throwable e = iE.getTargetException();
		    throw new InvalidClassException("Error instantiating a "
			+ dataSetRecordClass.getName()+":\n  "
			+ e.toString());
		} catch (Exception e) {
		    throw new InvalidClassException("Error instantiating a "
			+ dataSetRecordClass.getName()+":\n  "
			+ e.toString());
		}
	    } else {
		throw new InvalidClassException("" + dataSetRecordClass.getName() 
		    + " is not subclass of sama.datasetRecord");
	    }
	}
    }


    /**
     * Disables reads on this record, provided no data record has
     * been loaded yet.
     */
    protected void disableReads() {
	// This has no effect once a record is loaded. After it takes effect, setRecordIndex,
	// rewriteRecord and loadData throw IllegalArgumentException.
	if (data == null) readDisabled = true;
    }

    protected DataSetRecordFormatEntry getEntry(String fieldName) {
	return (DataSetRecordFormatEntry)recordFormat.getEntry(fieldName);
    }
    protected DataSetRecordFormatEntry getFieldEntry(int fieldIndex) {
	return recordFormat.getFieldEntry(fieldIndex);
    }
    protected DataSetRecordFormatEntry getEntry(String fieldName,
						String subFieldName) {
	// With no field name, subFieldName is used as the field name and is then also looked up as a
	// subfield of it.
	if (fieldName == null) fieldName = subFieldName;
	DataSetRecordFormatEntry f = getEntry(fieldName);
	if (subFieldName == null) return f;
	return f.getSubfieldEntry(subFieldName);
    }

    final protected Field.Reference
    getFieldReference(DataSetRecordFormatEntry f) {
	// An atom is reached through its atomised entry, which may itself be a subfield or atom, so
	// this recurses.
	if (f.isAtom()) {
	    DataSetRecordFormatEntry.Atom af =
		(DataSetRecordFormatEntry.Atom)f;
	    Field.BaseRef ref = (Field.BaseRef)getFieldReference(af.getAtomisedEntry());
	    return ref.newAtomRef(af);
	} else if (f.isSubfield()) {
	    DataSetRecordFormatEntry sf = f;
	    f = f.getParentEntry();
	    // Unlike getField, this uses the stored field instances without refreshing them.
	    return fields[f.getFieldIndex()-1].getSubfield(sf.getFieldIndex());
	} else {
	    return fields[f.getFieldIndex()-1].getField();
	}
    }


    // Sets record length
    protected void setRecordLength(int length) {
	// Fixed length data sets keep the minimum length set by the constructor.
	if (!isVariableLength()) return;

	recordLength = length;
	// A buffer of the wrong size is dropped, so loadData allocates one of the new length.
	if (data != null && data.length != length)
	    data = null;
    }

    // Reads raw data
    protected void loadData(DataInput in)
	throws java.io.IOException {
        if (readDisabled)
            throw new IllegalArgumentException(
                "A new Data Set Record must be created to read data");

        // A buffer is reused only when its length matches; one swapped in from the cache may not.
        if (data != null && data.length != recordLength)
            data = null;
	if (data == null)
	    data = new byte[recordLength];

	// readFully either fills all recordLength bytes or throws, with EOFException if the stream
	// ends first.
	in.readFully(data, 0, recordLength);
    }
    // Writes raw data
    protected void writeData(DataOutput out)
	throws java.io.IOException {
	// Exactly recordLength bytes are written, so a buffer must be loaded.
	out.write(data, 0, recordLength);
    }

    // Builds the field map
    protected void updateFieldMap()
	throws java.io.IOException {

	// For variable length data sets, the data set sets this record's field sizes before offsets
	// are computed.
	if (isVariableLength()) {
	    dataSet.setFieldSizes(this);
	}

	// Setup the field maps for variable length fields
	int dataOffset = 0;
	int totalLength = 0;
	// Fields are laid end to end in field order. Lengths 4, 2 and 10 give offsets 0, 4 and 6 and a
	// total of 16, which must equal recordLength.
	for (int i = 0; i < fields.length; i++) {
	    totalLength = fields[i].setOffset(dataOffset);
	    dataOffset += totalLength;
	}

	if (dataOffset != recordLength) {
	    Debug.println("RECORD SIZE ERROR !" + " RecLen: "+recordLength+"   Fi*Len: "+dataOffset);
	    throw new RuntimeException("Record Size mismatch. Fields" 
		+ " total " + dataOffset + " bytes,"
		+ " record length " + recordLength
		+ " bytes." + " Record Index :" + recordIndex
	    );
	}
    }

    /*** Recalculate field map without checking for errors ***/
    protected void recalculateFieldMap() {
	// This uses the same layout as updateFieldMap, but a total that differs from recordLength is
	// accepted.
	int dataOffset = 0;
	int totalLength = 0;
	/* Assumption: Fields are contained in Byte order */
	for (int i = 0; i < fields.length; i++) {
	    totalLength = fields[i].setOffset(dataOffset);
	    dataOffset += totalLength;
	}
    }

    protected void setFieldSize(Field.Reference field, int elementCount) {
	field.internals();
	Field.setElementCount(field, elementCount);
    }
    protected void setFieldSize(Field.Reference field, int parentIndex, int elementCount) {
	field.internals();
	Field.setElementCount(field, parentIndex, elementCount);
    }
    protected void setFieldType(Field.Reference field, Class fieldClass, int dataLength) {
	field.internals();
	Field.setFieldType(field, fieldClass, dataLength);
    }

    private Field freshField(int fieldIndex) {
	// fieldIndex counts from 1. A value of 0 or above the field count throws
	// ArrayIndexOutOfBoundsException.
	Field f = fields[--fieldIndex];
	// Replace the stored field (1-based index) with a refreshed instance
	f = (fields[fieldIndex] = f.freshField(this));
	return f;
    }

    private void createFieldMap() {
	fields = new Field[recordFormat.entryCount()];
	Enumeration fieldFormats = recordFormat.entries();
	// fields follows the order of entries(). Lookups subtract one from getFieldIndex, so entries
	// are expected to be numbered from 1 in that order.
	for (int i = 0; i < recordFormat.entryCount(); i++) {
	    // One field per format entry
	    this.fields[i] = new Field(this,
		(DataSetRecordFormatEntry)fieldFormats.nextElement()
	    );
	}
    }

    // ---------------------------------------------------------
    // The following two methods are used to store and locate
    // cached data records.
    // ---------------------------------------------------------
    private synchronized final boolean findCachedRecord(int recordIndex)
	throws java.io.IOException {
	if (recordIndex == this.recordIndex) return true;
	// Empty slots hold record index 0. That never matches, because setRecordIndex rejects indexes
	// below 1.
	for (int i=0;i<dataCacheSize;i++) 
	    if (dataCache[i].recordIndex == recordIndex) {
		// On a hit the current record takes the found slot's place. Nothing is evicted and
		// dataCacheNext does not move.
		dataCache[i].uncacheRecord(this);
		return true;
	    }
	return false;
    }

    // Called just before the data set is moved from record to
    // another record.	If there is no record in place, or caching
    // is disabled, this method does nothing.  Otherwise it swaps the
    // current data buffer with the one in the next cache slot and
    // advances to the following slot.
    // References to this internal data buffer will be invalid
    // after this call.
    private synchronized final void cacheCurrentRecord() {
	// Nothing is cached when the cache size is 0 or no record is current. Record index 0 means no
	// current record.
	if (dataCacheSize < 1 || recordIndex == 0) return;
	// The slot's previous buffer becomes this record's buffer. That buffer may be null or of
	// another length, so loadData must check its size before reuse.
	dataCache[dataCacheNext].cacheRecord(this);
	// Slots are filled round-robin, so the longest-held slot is replaced next. With 3 slots, next
	// goes 0, 1, 2, 0.
	dataCacheNext = ++dataCacheNext % dataCacheSize ;
    }

    // Holder Class for cached records
    private static class CacheEntry {
	private byte[] data;
	CacheEntry() {}
	protected int recordIndex = 0;
	private int recordLength = -1;
	protected void cacheRecord(DataSetRecord rec) {
	    byte[] tmpData = data;
	    recordIndex = rec.recordIndex;
	    recordLength = rec.recordLength;
	    data = rec.data;
	    rec.data = tmpData;
	    // The record is left with no current index and a buffer that belongs to no record.
	    rec.recordIndex = 0;
	    // Under per-record lengths the length is unknown until the next seek, so -1 marks it as
	    // unset.
	    if (rec.isVariableLengthPerRecord()) 
		rec.recordLength = -1;
	}
	protected void uncacheRecord(DataSetRecord rec) 
	    throws java.io.IOException {
	    byte[] tmpData = rec.data;
	    int tmpRecordIndex = rec.recordIndex;
	    int tmpRecordLength = rec.recordLength;
	    rec.recordIndex = recordIndex;
	    rec.recordLength = recordLength;
	    rec.data = data;
	    data = tmpData;
	    recordIndex = tmpRecordIndex;
	    recordLength = tmpRecordLength;
	    // The restored length may differ from the previous one, so offsets are recomputed for the
	    // restored buffer.
	    if (rec.isVariableLengthPerRecord()) 
		rec.updateFieldMap();
	}
    }

    public synchronized void removeFieldsMatchingFilter(String filter) {
        // The method only acts on a thread whose name contains "EventQueue". On any other thread
        // it returns without change.
        if (Thread.currentThread().getName().indexOf("EventQueue") == -1)
	    return;

	List newFields = new ArrayList();

	for (int i=0; i < fields.length; i++) {
	    Field field = fields[i];
	    String name = field.getName();
	    if (name.indexOf(filter) == -1) {
		// Kept fields are rebuilt bound to this record.
		newFields.add(new Field(this,field));
	    } else {
		int idx = recordFormat.indexOf(field.getFormat());
                // Every field's format must be an entry of the record format; not finding it is
                // treated as a broken state.
                if (idx == -1) 
                    throw new AssertionError();
		// The entry is removed from the record format object itself, which the constructor stored
		// without copying.
		recordFormat.removeEntry(idx);
	    }
	}

	fields = null;
	fields = new Field[newFields.size()];
	newFields.toArray(fields);
    }
}
