/*
 * Wraps an existing DataSet and forwards nearly every query, format lookup and sizing call to it,
 * while handing out one DataSetRecord in place of new ones. That record is built from the wrapped
 * set when the wrapper is constructed and is returned by both newDataSetRecord overloads, so every
 * caller shares it. Asking for a record at an index moves that shared record, and toString and the
 * variable-length checks read it in its current state.
 */
package sama.dataset;

import java.io.IOException;
import java.util.NoSuchElementException;

import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.util.HtmlPage;

public class SharedDataSet
   extends DataSet
{

   /**
    * Wrapped data set that answers the calls; the wrapper keeps no format, location or entry of
    * its own.
    */
   private DataSet ds;
   /**
    * The only record this wrapper ever returns, so a caller that keeps it sees it change when
    * anyone repositions it.
    */
   private DataSetRecord sharedRecord;
   
   public SharedDataSet(DataSet ds)
   {
      super(new DataSet.Key());
      this.ds = ds;
      // Built once here, so newDataSetRecord() returns the same object on every call and never
      // creates another.
      sharedRecord = ds.newDataSetRecord();
   }
   
   public final String getUnits(String fieldName) {
      // Forwards with a null sub-field name, matching the two-argument form with no sub-field.
      return ds.getUnits(fieldName, null);
   }
   public final String getUnits(String fieldName, String subFieldName) {
      return ds.getUnits(fieldName, subFieldName);
   }
   public final boolean hasGeoCoordinates()
   {
      if (ds.findGeoCoordinates() != null)
      {
         return true;
      }
      return false;
   }
   public final DataSetRecordFormat getDataSetRecordFormat()
   {
      return ds.meta;
   }
   public final DataSetRecord newDataSetRecord()
   {
      return sharedRecord;
   }
   public final DataSetRecord newDataSetRecord(int recordIndex)
    throws IOException, NoSuchElementException
   {
      // Moving the shared record also moves it for every earlier caller, so two indexes cannot be
      // read at once through this wrapper.
      sharedRecord.setRecordIndex(recordIndex);
      return sharedRecord;
   }
   public final DataFile getDataFile()
   {
      return ds.location.dataFile;
   }
   public final String getDescription()
   {
      return ds.entry.getDescription();
   }
   public final String getName()
   {
      return ds.entry.getDataSetTypeName();
   }
   public final boolean isVariableLength()
   {
      // Answered by the shared record rather than the wrapped set, so the result depends on the
      // record's current state.
      return sharedRecord.isVariableLength();
   }
   public final boolean isVariableLengthPerRecord()
   {
      return sharedRecord.isVariableLengthPerRecord();
   }
   public final Class[] getDataViewers()
   {
      return ds.getDataViewers();
   }
   public final DataSetLocation getLocation()
   {
      return ds.location;
   }
   public final int getRecordCount()
   {
      return ds.location.recordCount;
   }
   public final int getMinimumRecordLength()
   {
      return ds.getMinimumRecordLength();
   }

   public final void dispose()
   {
      // Disposes the wrapped set itself, not just this wrapper, which affects any other holder of
      // that set.
      ds.dispose();
   }
   public final String toString()
   {
      // The text reflects whichever record index was set last through newDataSetRecord(int).
      return sharedRecord.toString();
   }

   public final void toHtmlPage(HtmlPage page, DataSetRecord dsr, boolean meta)
    throws InterruptedException
   {
      ds.toHtmlPage(page, dsr, meta);
   }
   public final DataSetRecordFormatEntry[] findGeoCoordinates()
   {
      return ds.findGeoCoordinates();
   }
   protected final void checkNoLocationAllowed() throws IOException
   {
      ds.checkNoLocationAllowed();
   }
   protected final DataSetRecordFormatEntry getEntry(String name)
   {
      return ds.getEntry(name);
   }
   protected final DataSetRecordFormatEntry getFieldEntry(int index)
   {
      return ds.getFieldEntry(index);
   }
   protected final DataSetRecordFormatEntry getEntry(String name,
    String name2)
   {
      return ds.getEntry(name, name2);
   }
   protected final void setFieldSizes(DataSetRecord dsr) throws IOException
   {
      ds.setFieldSizes(dsr);
   }
   protected final void setFieldSize(Field.Reference fieldRef,
    int maxElements)
   {
      ds.setFieldSize(fieldRef, maxElements);
   }
   protected final void setFieldSize(Field.Reference fieldRef,
    int maxElements, Class datumClass, int elementPerDatum)
   {
      ds.setFieldSize(fieldRef, maxElements, datumClass, elementPerDatum);
   }
   protected void createRecordMap()
   {
      ds.createRecordMap();
   }
   protected void initSubclass() throws IOException
   {
      ds.initSubclass();
   }

}
