package sama.dataset;

import java.io.IOException;
import java.io.InvalidClassException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.NoSuchElementException;

import sama.dataset.geo.GeoLocation;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.lang.ByteRepresentation;
import sama.util.ArrayBuilder;
import sama.util.Debug;
import sama.util.HtmlPage;

/**
 * A DataSet describes one data set entry at a location in a DataFile.
 * It keeps a template DataSetRecord built from the record format meta
 * data; new records are obtained by cloning this template.
 *
 * @see #getRecordCount
 * @see DataFile
 * @see DataFileFormatEntry
 */
public class DataSet {

  protected DataSetLocation location;
  protected DataFileFormatEntry entry;
  protected DataSetRecordFormat meta;
  private DataSetRecord record;

   public static final DataSetRecordFormatEntry
     recordIndexEntry = new DataSetRecordFormatEntry(0, 0, 1, "1", null,
     "Record Index", null, null, "Record Index 1..N"),
     arrayIndexEntry = new DataSetRecordFormatEntry(0, 0, 1, "1", null,
     "Array Field Index [n]", null, null, "Array Element 1..N"),
     histogramEntry = new DataSetRecordFormatEntry(0, 0, 1, "1", null,
     "Histogram", null, null, "Histogram");

  /**
   * Create a DataSet instance or subclass thereof. If the location is
   * null, {@link #checkNoLocationAllowed} is called, which by default
   * throws an IOException.
   *
   * @param entry  The DataFile list entry describing this DataSet
   * @param location The location of this DataSet in the DataFile
   */
  public DataSet(DataFileFormatEntry entry, DataSetLocation location)
    throws IOException {

    this.location = location;
    this.entry = entry;

    // A subclass may override checkNoLocationAllowed to accept a null location. In that case meta
    // and record are never set.
    if(location == null) {
      checkNoLocationAllowed();  // will throw error if inappropriate
      return; // but not quit in case it doesn't.
    }
    meta = getMeta(entry, location);
    initDataSet();
  }

  public DataSet(DataFileFormatEntry entry, DataSetLocation location,
    DataSetRecordFormat meta, Class dsrClass)
    throws IOException {

    this.location = location;
    this.entry = entry;
    this.meta = meta;
    initDataSet(dsrClass);
  }

  /**
   * Builds an instance with every field left null and no template record.
   */
  DataSet(Key key) {
  }

  private DataSet(String name, DataSetLocation dsLocation) throws IOException,
    NoSuchElementException {
    this((DataFileFormatEntry) dsLocation.dataFile.meta.getEntry(name),
      dsLocation);
  }

  public String getUnits(String fieldName) {
    return getUnits(fieldName, null);
  }

  public String getUnits(String fieldName, String subFieldName) {
    DataSetRecordFormatEntry f = getEntry(fieldName, subFieldName);
    if(f == null) {
      return null;
    }
    return f.getUnits();
  }

  public boolean hasGeoCoordinates() {
    return findGeoCoordinates() != null;
  }

  public DataSetRecordFormat getDataSetRecordFormat() {
    return meta;
  }

  /**
   * Return a new data record suitable for receiving data from this data set.
   */
  public synchronized DataSetRecord newDataSetRecord() {
    // Callers always receive a clone, so changes to a returned record never reach the template.
    DataSetRecord record = (DataSetRecord)this.record.clone();
    return record;
  }

  /**
   * Return a new data record with the fields matching the filter removed.
   */
  public synchronized DataSetRecord newFilteredDataSetRecord(String filter) {
    DataSetRecord record = (DataSetRecord)this.record.clone();
    record.removeFieldsMatchingFilter(filter);
    return record;
  }

  /**
   * Return a new data record set to the given record index.
   */
  public synchronized DataSetRecord newDataSetRecord(int recordIndex)
    throws IOException, NoSuchElementException {
    DataSetRecord record = (DataSetRecord)this.record.clone();
    // The index is set on the clone only, leaving the template untouched.
    record.setRecordIndex(recordIndex);
    return record;
  }

  /**
   * Seek to a certain record index in this data set's location and
   * return the result of the location's seek.
   */
  public int seekRecord(int recordIndex) throws IOException, NoSuchElementException {
    return location.seekRecord(recordIndex);
  }

  //--------------------------------------------------------------
  // Retrieve globals
  //--------------------------------------------------------------

  public DataFile getDataFile() {
    return location.dataFile;
  }

  public String getDescription() {
    return entry.getDescription();
  }

  public String getName() {
    return entry.getDataSetTypeName();
  }

  public boolean isVariableLength() {
    return meta.isVariableLength();
  }

  public boolean isVariableLengthPerRecord() {
    return false;
  }

  /**
   * Return the viewer classes for this data set, or null if there are none.
   */
  public Class[] getDataViewers() {
    if (hasGeoCoordinates()) {
      String[] vw = { "sama.dataset.gui.GeoDataSetViewer" };
      return appendDataViewers(null, vw);
    }
    return null;
  }

  /**
   * Return the identifying location of this dataset in a data file.
   */
  public DataSetLocation getLocation() {
    return location;
  }

  /**
   * Get the total number of records at this location.
   */
  public int getRecordCount() {
    return location.recordCount;
  }

  /**
   * Get the record length of this data set's template record.
   */
  public int getMinimumRecordLength() {
    return record.getRecordLength();
  }

  /**
   * Indicate this DataSet will not be used.
   */
  public void dispose() {
    try {
      // Any Throwable from finalize is swallowed, so dispose never throws.
      finalize();
    }
    catch (Throwable e) {
    }
  }

  /**
   * Return a synopsis of this data set as a string.
   */
  public String toString() {
    // A synopsis is only produced for single-record sets. Record indexes are 1-based, so record 1
    // is loaded into the template.
    if(location.recordCount != 1) {
      return "Too many Records\n";
    }
    try {
      return newDataSetRecord(1).toString();
    }
    catch (IOException e) {
      return "Error reading data set\n";
    }
  }

  /**
   * Write the given record as an HTML page. Interruptions are re-thrown,
   * other errors are reported and the page is ended.
   */
  public void toHtmlPage(HtmlPage page, DataSetRecord record, boolean raw)
    throws InterruptedException {
    location.dataFile.dataSetHtmlHead(page);
    try {
      record.toHtml(page, raw);
    }
    catch(InterruptedException e) {
      // Interruption is re-thrown so cancellation propagates. Other errors are only logged, and
      // the finally block still ends the page.
      throw e;
    }
    catch(Throwable e) {   // note not a serious event but say something
      Debug.println("Error in Data Set HTML Generation");
      Debug.printStackTrace(e);
    }
    finally {
      page.end();
    }
  }

  /**
   * Find the fields of this data set holding geographic coordinates.
   *
   * @return the coordinate entries, or null if none are found
   */
  public DataSetRecordFormatEntry[] findGeoCoordinates() {
    return GeoLocation.findGeoCoordinates(meta);
  }

  /**
   * Get a DataSet instance or subclass based on a type name as defined in the
   * entry meta data for the DataFile referenced by the location.
   * If the class for the entry is a DataSetRecord a plain DataSet is created,
   * if it is a DataSet subclass it is instantiated by reflection, otherwise
   * an InvalidClassException is thrown.
   *
   * @see #entry
   */
  public static DataSet getInstance(String name, DataSetLocation location)
    throws IOException, NoSuchElementException {

    DataFileFormatEntry entry = (DataFileFormatEntry) location.dataFile.meta.getEntry(name);
    Class dataSetClass = location.dataFile.meta.getClass(entry);

    // The DataSetRecord test must come first. An entry whose class is a record type gets a plain
    // DataSet wrapping that record class, and only DataSet subclasses are built by reflection.
    // Class objects are looked up once and kept in the static caches.
    if (((cachedDataSetRecordClass == null) ? (cachedDataSetRecordClass = loadClass("sama.dataset.DataSetRecord")) :
                                              cachedDataSetRecordClass).isAssignableFrom(dataSetClass)) {
      return new DataSet(entry, location);
    }
    if (((cachedDataSetClass == null) ? (cachedDataSetClass = loadClass("sama.dataset.DataSet")) :
                                        cachedDataSetClass).isAssignableFrom(dataSetClass)) {
      try {
        Class[] argClasses = { (cachedDataFileFormatEntryClass == null) ?
                                 (cachedDataFileFormatEntryClass = loadClass("sama.dataset.meta.DataFileFormatEntry")) :
                                 cachedDataFileFormatEntryClass,
                               (cachedDataSetLocationClass == null) ?
                                 (cachedDataSetLocationClass = loadClass("sama.dataset.DataSetLocation")) :
                                 cachedDataSetLocationClass
                                };
        // getConstructor finds only a public (DataFileFormatEntry, DataSetLocation) constructor,
        // so a subclass without one fails here and is reported as an InvalidClassException.
        Constructor dataSetConstructor = dataSetClass.getConstructor(argClasses);
        Object[] args = { entry, location };
        return (DataSet)dataSetConstructor.newInstance(args);
      }
      catch (InvocationTargetException iE) {
        // unwrap and throw
        Throwable e = iE.getTargetException();
        // VariableLengthException is passed through unwrapped so callers can catch it by type. Any
        // other failure inside the constructor becomes an InvalidClassException.
        if(e instanceof VariableLengthException) {
          throw (VariableLengthException)e;
        }
        Debug.printStackTrace(e);
        throw new InvalidClassException("Error instantiating a " +
          dataSetClass.getName() + ":\n  " + e.toString());
      }
      catch (Exception e) {    // illegal access or instantiation errors
        Debug.printStackTrace(e);
        throw new InvalidClassException("Error instantiating a " +
          dataSetClass.getName() + ":\n  " + e.toString());
      }
    }
    throw new InvalidClassException(dataSetClass.getName() +
      " is not subclass of sama.dataset or DataSetRecord");
  }

  /**
   * Set the element count of a structure field and the element count of
   * its variable subfield in each structure element, read from the count
   * subfield of that element.
   */
  public static void setVarStructureSizes(DataSetRecord dsr,
    int structureElementCount, String structureFieldName, String varFieldName,
    String countFieldName) {

    Field.Reference
      structureField = dsr.getField(structureFieldName);

    dsr.setFieldSize(structureField, structureElementCount);
    // With no elements there is nothing to size, and the field map is left without a
    // recalculation.
    if(structureElementCount == 0) {
      return;
    }

    // Now find all the fields and their dependencies
    dsr.recalculateFieldMap();

    // we need to be able to move around the data
    Field.Reference
      varField = dsr.getField(structureFieldName, varFieldName),
      cntField = dsr.getField(structureFieldName, countFieldName);
    int
      offset = cntField.getOffset(),
      minStructureSize = structureField.getDataTypeSize();
    ByteRepresentation.Mutable
      value = (ByteRepresentation.Mutable)cntField.getValue(0, 0);

    // set sizes for each sub-structure
    for(int i = 0, n;  i < structureElementCount; i++) {
      // get the length
      value.setValueFromBytes(dsr.getData(), offset, cntField.getDataTypeSize());
      n = ((Number)value).intValue();
      dsr.setFieldSize(varField, i, n);
      offset += minStructureSize + n*varField.getDataTypeSize();
    }
  }

  /**
   * Raise error indicating a location is required.
   */
  protected void checkNoLocationAllowed() throws IOException {
    throw new IOException("A " + getClass().getName() + " may not be" +
      " created without a valid location");
  }

  /**
   * Return the meta entry for the relative field or indexed subfield.
   * Simplifies quite a bit of detail behind entry and meta.
   */
  protected DataSetRecordFormatEntry getEntry(String fieldName) {
    return (DataSetRecordFormatEntry)meta.getEntry(fieldName);
  }

  /**
   * Return the field entry for the relative field index.
   * Simplifies quite a bit of detail behind entry and meta.
   */
  protected DataSetRecordFormatEntry getFieldEntry(int fieldIndex) {
    return meta.getFieldEntry(fieldIndex);
  }

  /**
   * Return the meta entry for the relative field name and sub-field name.
   * If the sub-field name is null return the field itself.
   * Simplifies quite a bit of detail behind entry and meta.
   */
  protected DataSetRecordFormatEntry getEntry(String fieldName,
    String subFieldName) {
    if(fieldName == null) {
      fieldName = subFieldName;
    }
    DataSetRecordFormatEntry f = getEntry(fieldName);
    // A null sub-field name returns the top level field entry.
    if(subFieldName == null) {
      return f;
    }
    return f.getSubfieldEntry(subFieldName);
  }

  /**
   * Set the field sizes of a record of a variable length data set.
   * Subclasses must override this; by default a VariableLengthException
   * is thrown.
   */
  protected void setFieldSizes(DataSetRecord dsr)
    throws IOException {
    // getInstance re-throws this exception unwrapped when it arises in a reflected constructor.
    throw new VariableLengthException("Unimplemented setFieldSizes() in " + getClass().getName());
  }

  /**
   * Set the element count of a field.
   */
  protected void setFieldSize(Field.Reference field, int elementCount) {
    field.internals();
    Field.setElementCount(field, elementCount);
  }

  /**
   * Set the element count of a subfield within the given parent element.
   */
  protected void setFieldSize(Field.Reference field, int parentIndex,
    int elementCount) {
    field.internals();
    Field.setElementCount(field, parentIndex, elementCount);
  }

  /**
   * Set the element count and the data type of a field.
   *
   * @param field The field to change.
   * @param elementCount The number of elements of the field.
   * @param fieldClass The class of this field's representative object.
   * @param dataLength The data length of the field type.
   */
  protected void setFieldSize(Field.Reference field, int elementCount,
    Class fieldClass, int dataLength) {
    field.internals();
    Field.setElementCount(field, elementCount);
    field.internals();
    Field.setFieldType(field, fieldClass, dataLength);
  }

  protected void recalculateFieldMap(DataSetRecord dsr) {
    dsr.recalculateFieldMap();
  }

  /**
   * Setup a data set record map for data sets whose length varies per record.
   */
  protected void createRecordMap() {
    if(!isVariableLengthPerRecord()) {
      return;
    }
  }

  protected void initSubclass() throws IOException {
  }

  /**
   * Append and return a combined list of data viewers as a single array.
   *
   * @param dataViewers the current list of viewers, may be null.
   * @param dataViewerNames the class names to add, if any; unknown classes are skipped.
   */
  protected static Class[] appendDataViewers(Class[] dataViewers,
    String[] dataViewerNames) {
Debug.println("APPEND DATA VIEWERS ");
    if(dataViewerNames != null) {
      // The element class given to the builder is what lets getArray be cast to Class[].
      ArrayBuilder vwrs = new ArrayBuilder((cachedClassClass == null) ?
        (cachedClassClass = loadClass("java.lang.Class")) : cachedClassClass);
      vwrs.addElements(dataViewers);
      for(int i = 0; i < dataViewerNames.length; i++) {
        try {
Debug.println("VW " + dataViewerNames[i]);
          Class c = Class.forName(dataViewerNames[i]);
          vwrs.add(c);
        }
        catch (ClassNotFoundException e) {
        }
      }
      dataViewers = (Class[])vwrs.getArray();
    }
    return dataViewers;
  }

  protected static DataSetRecordFormat getMeta(DataFileFormatEntry entry,
    DataSetLocation location)
    throws IOException {
    return location.dataFile.meta.getDataSetRecordFormat(entry);
  }

  private void initDataSet() throws IOException {
    initDataSet(location.dataFile.meta.getClass(entry));
  }

  private void initDataSet(Class dataSetRecordClass) throws IOException {
    // initSubclass runs before the template record is built, so subclass state set there is
    // available when the record is created.
    initSubclass();
    record = DataSetRecord.getInstance(dataSetRecordClass, meta, this);
    // The template is only ever cloned, so reads are disabled on it.
    record.disableReads();
    // Here this is always false; only an overriding subclass takes the record map path. Otherwise
    // a variable length set takes its single record length from the location.
    if(isVariableLengthPerRecord()) {
      createRecordMap();
    }
    else if(isVariableLength()) {
      record.setRecordLength(location.getRecordLength());
    }
    // The field map is updated last, after the record length is fixed.
    record.updateFieldMap();
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // Turning the checked exception into an Error lets loadClass be used inside the caching
      // expressions above.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * These caches are filled lazily and without locking. A race only repeats a Class.forName lookup
   * for the same name.
   */
  static Class cachedDataSetRecordClass, cachedDataSetClass,
    cachedDataFileFormatEntryClass, cachedDataSetLocationClass,
    cachedClassClass;

//==============================================================
// Class Key
//==============================================================

  static class Key {
    protected Key() {
    }
  }

  public static class VariableLengthException extends RuntimeException {
    private VariableLengthException(String message) {
      super(message);
    }
  }

}
