/*
 * Restricts a child product to chosen record ranges of chosen data sets. Each addDataSetToFilter
 * call registers one range in a ProductSubset. apply then drops data set locations with no
 * registered range, and applyFilterPerRecord passes a record only when its index falls inside a
 * range registered for its location. When nothing is registered, apply leaves the locations
 * untouched.
 */
package pds.io;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import sama.dataset.DataFile;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.ProductSubset;
import sama.util.Debug;

public class DataSetRecordFilter implements ProductFilter {

  ProductSubset products;
  
  public DataSetRecordFilter(DataFile product) {
    products = new ProductSubset(product);
  }
  
  
  /**
   * 
   * @param dsd
   * @param firstRecord 1-based
   * @param recordCount
   * @throws java.io.IOException
   */
  public void addDataSetToFilter(Dsd dsd, int firstRecord, int recordCount) throws java.io.IOException {
      // firstRecord and recordCount should be checked in calling routine
      if (firstRecord > dsd.dsrCount) throw new IOException(
          "1st record selected in dataset "+dsd.name+" is greater than total records\n"
            + "NOT ADDING THIS DATASET TO CHILD PRODUCT");
      // Integer.MAX_VALUE means "through the end of the data set"; it is widened to dsrCount here,
      // and the clamp below trims it.
      if (recordCount==Integer.MAX_VALUE) recordCount = dsd.dsrCount; // for EOF
      // Clamp to the last record. For example, with dsrCount 10 and firstRecord 4, a count of
      // MAX_VALUE becomes 10, then 4+10 > 10 gives 10-4+1 = 7 (records 4..10). A count of 6 is
      // kept because 4+6 is not greater than 10.
      if (firstRecord + recordCount > dsd.dsrCount) 
        recordCount = dsd.dsrCount - firstRecord + 1;
      products.addDataSet(dsd.getLocation(), dsd.name, firstRecord, recordCount);
    
  }
  
  
    public void apply(PdsProductFile childProduct, Vector dataGranuleLocations,
      Vector dataSetLocations) {
        
    if (products.getNumDatasets() == 0) return;
    
    // Enumerate a copy so that removing entries from the caller's vector does not disturb the
    // iteration.
    Vector dataSetLocations2 = (Vector)dataSetLocations.clone();
    
    Enumeration e = dataSetLocations2.elements();
    while (e.hasMoreElements()) {
      DataSetLocation dsl = (DataSetLocation) e.nextElement();
      if (!allow(dsl)) {
        Debug.println("DataSetRecordFilter.apply removing element");
        dataSetLocations.removeElement(dsl);
      }
    }
    Debug.println("DataSetRecordFilter.apply : dataSetLocations size :" + dataSetLocations.size());
  }


    public boolean applyFilterPerRecord(DataSetRecord dsr) {
      Enumeration e = products.getDataSets(dsr.getLocation());
      int recNum = dsr.getRecordIndex();
      while (e.hasMoreElements()) {
        ProductSubset.DataSetDetails dd = (ProductSubset.DataSetDetails) e.nextElement();
        
        // The range is half-open, [first, first+count), and the record index is compared with the
        // stored first record without any base conversion. With first 4 and count 7, indices 4
        // through 10 pass.
        if (recNum >= dd.getFirstRecord() && recNum < dd.getFirstRecord() + dd.getRecordCount())
          return true; // passes
      }
      return false; // fails to pass
    }
  
  private boolean allow(DataSetLocation dsl) {
    Enumeration e = products.getDataSets(dsl);
    // A location is kept if any range at all was registered for it; record bounds are checked only
    // per record.
    if (e.hasMoreElements()) return true; // if it has any datasets, then it's allowed
    else return false;
  }

}
