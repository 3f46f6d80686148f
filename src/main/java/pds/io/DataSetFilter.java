/*
 * Keeps only the data set locations whose file offset matches one of the selected descriptors,
 * removing the rest from the caller's vector in place. Records are never filtered individually,
 * and a null selection turns filtering off.
 */
package pds.io;

import java.util.Enumeration;
import java.util.Vector;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.util.Debug;

public class DataSetFilter implements ProductFilter {

  Dsd[] selectedDataSets;
  
  public DataSetFilter(Dsd[] selectedDataSets) {
    this.selectedDataSets = selectedDataSets;
  }
  public Dsd[] getSelectedDataSets() {
    return selectedDataSets;
  }
  
    public void apply(PdsProductFile childProduct, Vector dataGranuleLocations,
      Vector dataSetLocations) {
        
    if (selectedDataSets == null) return;
    
    // Enumerate a copy so that removing entries from the caller's vector does not disturb the
    // iteration.
    Vector dataSetLocations2 = (Vector)dataSetLocations.clone();
    
    Enumeration e = dataSetLocations2.elements();
    while (e.hasMoreElements()) {
      DataSetLocation dsl = (DataSetLocation) e.nextElement();
      if (!allow(dsl)) {
        Debug.println("DataSetFilter.apply removing element");
        dataSetLocations.removeElement(dsl);
      }
    }
    Debug.println("DataSetFilter.apply : dataSetLocations size :" + dataSetLocations.size());
  }


    public boolean applyFilterPerRecord(DataSetRecord dsr) {
      return true;
    }
  
  private boolean allow(DataSetLocation dsl) {
    if (selectedDataSets == null) return true;
    for (int i=0; i<selectedDataSets.length; i++) {
      if (selectedDataSets[i] == null) continue;
      // Matching is by file offset alone; null entries are skipped, so an empty array or one
      // holding only nulls removes every location.
      if (selectedDataSets[i].offset == dsl.getFileOffset()) return true;
    }
    return false;
  }

}
