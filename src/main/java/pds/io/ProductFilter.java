/*
 * Filters a product's granules and data set locations, and tests individual records.
 */
package pds.io;

import java.util.Vector;

import sama.dataset.DataSetRecord;

public interface ProductFilter {

  public void apply(PdsProductFile product, Vector granules, Vector dataSetLocations);
  public boolean applyFilterPerRecord(DataSetRecord dsr);
}
