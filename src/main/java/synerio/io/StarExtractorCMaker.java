package synerio.io;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

import pds.io.ChildMaker;
import pds.io.Dsd;
import pds.io.Granule;
import pds.io.MphRecord;
import pds.io.PdsProductFile;
import pds.io.ProductFilter;
import pds.io.SphRecord;

import sama.dataset.DataSetLocation;
import sama.dataset.Field;
import sama.dataset.ProductSubset;
import sama.io.parser.DataSetLogicalStatement;
import sama.lang.IntegerNumber;
import sama.util.ProgressWatcher;

/**
  * This class is responsible for creating the child product by extracting
  * the star records that match the user criteria from a given product.
  */
public class StarExtractorCMaker extends ChildMaker {

   private DataSetLogicalStatement criteria;
   private OutputStreamWriter      logFile;
   private StarExtractorSortedList sortedList;
   private int                     records;
   private String                  childProductName;
   private boolean                 error;

   /**
     * Constructor
     * <BR>
     * @param product the parent product.
     * @param filters the list of filters.
     * @param criteria a DataSetLogicalStatement to determine whether a star
     * record should be copied.
     */
   public StarExtractorCMaker(PdsProductFile product,
                              ProductFilter[] filters,
                              DataSetLogicalStatement criteria,
                              OutputStreamWriter logFile,
                              StarExtractorSortedList sortedList,
                              String childProductName) {
      super(product,filters);

      this.criteria = criteria;
      this.logFile = logFile;
      this.sortedList = sortedList;
      this.childProductName = childProductName;
   }

   /**
     * Write a copy of the CAT_STAR_INFORMATION data set.
     * <BR>
     * @param outFile the OutputFile to which to write the CAT_STAR_INFORMATION.
     * @param allDsds ALL the DSD's for the given product. Used because parent
     * filtering may not have run.
     * @return always 0.
     */
   public int writeAdditionalDataSets(RandomAccessFile outFile,
                                      ProgressWatcher pw,
                                      PdsProductFile product,
                                      Dsd[] allDsds,
                                      ProductFilter[] filters) {

      try {
         error = false;
         pw.setHeading("Checking records against User Criteria");
         // The star data set starts at the current output position. This position becomes the
         // CAT_STAR_INFORMATION offset once all accepted records are written.
         long startFilePos = outFile.getFilePointer();
         int totalRecords = criteria.getTotalRecords();
         pw.setCompletedValue(totalRecords);
         // The field buffers exist only when sorting. One array is reused for every record because
         // the sorted list copies the values it is given.
         String[] fieldNames = (String[])null;
         double[] fieldValues = (double[])null;
         if (sortedList != null) {
            fieldNames = sortedList.getFieldNames();
            fieldValues = new double[sortedList.getNumberOfFields()];
         }
         // This stays -1 when no record passes the criteria, and -1 is then reported as the
         // initial star id.
         int starId = -1;

         records = 0;
         // Record indexes given to the criteria are 1-based, running from 1 to totalRecords
         // inclusive.
         for(int i=1;i<=totalRecords;i++) {
            criteria.setRecordIndex(i);
            // Any result other than the string "false" counts as a match.
            String result = criteria.execute(null);
            if (result.equals("false")) {
               if (logFile != null) {
                  logFile.write(criteria.getFieldValueAsString("cat_star_id") + "\n");
               }
            }
            else {
               records++;
               if (sortedList != null) {
                  for (int j=0; j<fieldValues.length; j++) {
                     fieldValues[j] = criteria.getFieldValueAsDouble(fieldNames[j]);
                  }
                  // Matching records are stored by index rather than written, so their data is
                  // read again in sorted order below.
                  sortedList.add(i, fieldValues);
               }
               else {
                  outFile.write(criteria.getRecordData());
                  if (records == 1) {
                     starId = (int)criteria.getFieldValueAsDouble("cat_star_id");
                  }
               }
            }
            pw.setProgress(i-1);
         }

         if (sortedList != null) {
            pw.setHeading("writing sorted records");
            pw.setCompletedValue(records);
            sortedList.resetNextRecordNumber();
            // This loops exactly once per add call, so getNextRecordNumber never runs past the end
            // of the list.
            for (int i=0; i<records; i++) {
               criteria.setRecordIndex(sortedList.getNextRecordNumber());
               outFile.write(criteria.getRecordData());
               if (i == 0) {
                  starId = (int)criteria.getFieldValueAsDouble("cat_star_id");
               }
               pw.setProgress(i);
            }
         }

         // fix data sets information for CAT_STAR_INFORMATION and CAT_GENERAL
         for(int i=0;i<allDsds.length;i++) {
            if (allDsds[i].name.equals("CAT_STAR_INFORMATION")) {
               allDsds[i].offset = startFilePos;
               // The size is the record count times the record size; e.g. 250 stars of 100 bytes
               // give 25000.
               allDsds[i].totalSize = records * allDsds[i].dsrSize;
               allDsds[i].dsrCount = records;
            } else if (allDsds[i].name.equals("CAT_GENERAL")) {
               // The accepted star count overwrites the first four bytes at the CAT_GENERAL
               // offset; e.g. 300 is written as 00 00 01 2C. The pointer is restored afterwards so
               // the file position stays after the star records.
               long numStarFilePosition = allDsds[i].offset;
               byte[] data = new byte[4];
               IntegerNumber.toBigEndianInteger(records,data,0);
               long oldPos = outFile.getFilePointer();
               outFile.seek(numStarFilePosition);
               outFile.write(data);
               outFile.seek(oldPos);
            }
         }

         PrintWriter printWriter = pw.getErrorWriter();
         printWriter.println("The total number of stars in the new catalogue = " + records + " of " + totalRecords);
         printWriter.println("The initial star has star id = " + starId);
         return(0);
      }
      catch (Exception e) {
         error = true;
         pw.getErrorWriter().println("ERROR :- " + e.getMessage());
         return(0);
      }
   }

   public boolean isError() {
      return(error);
   }

   /**
     * Get the subset of data sets that should be written to the file,
     * excluding CAT_STAR_INFORMATION.
     * <BR>
     * @param product the parent product.
     * @param locations the locations of the parent's data sets.
     */
   protected ProductSubset getProductSubset(PdsProductFile product,
                                            Granule[] granules,
                                            DataSetLocation[] locations) {
      ProductSubset productSubset = new ProductSubset(product);
      for(int i=0;i<locations.length;i++) {
         Dsd dsd = product.getDsd(locations[i]);
         // CAT_STAR_INFORMATION is left out because writeAdditionalDataSets writes its filtered
         // records itself.
         if (!dsd.name.equals("CAT_STAR_INFORMATION")) {
            productSubset.addDataSet(dsd.getLocation(),dsd.name);
         }
      }

      return(productSubset);
   }

   /**
     * The SPH record from the parent product is left unchanged.
     * <BR>
     * @param sph the Specific Product Header.
     */
   protected void updateSph(SphRecord sph) {
   }

   /**
     * Update the MPH record from the parent product with information on the
     * child product.
     * <BR>
     * @param mph the Main Product Header.
     */
   protected void updateMph(MphRecord mph,
                            long fileSize,
                            int numDs) {
      // Only the total size, data set count and product name change. These fields must be mutable
      // references or the cast throws.
      Field.MutableReference f = (Field.MutableReference)mph.getField("tot_size");
      f.setValue(Long.toString(fileSize));
      f = (Field.MutableReference)mph.getField("num_data_sets");
      f.setValue(Integer.toString(numDs));
      f = (Field.MutableReference)mph.getField("product");
      f.setValue(childProductName);
   }
}
