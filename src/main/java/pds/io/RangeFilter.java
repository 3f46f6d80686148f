package pds.io;

import java.util.Enumeration;
import java.util.Vector;

import sama.dataset.DataSetRecord;

public abstract class RangeFilter
        implements ProductFilter {

  public abstract boolean isInRange(Granule granule);

  /**
   * Checks each granule against the reference range and removes
   * it from the vector d if it does not lie within range.
   * @param d Vector containing granules to be tested
   */
  public void apply(PdsProductFile product, Vector d, Vector dataSetLocations) {
    // Iterates over a clone so that removing granules from d does not disturb the enumeration.
    Enumeration enumeration = ((Vector) d.clone()).elements();

    while (enumeration.hasMoreElements()) {
      Granule granule = (Granule) enumeration.nextElement();

      if (!isInRange(granule)) {
        d.removeElement(granule);
      }
    }
  }

  /**
   * Range filters work only on granules, so every record passes.
   */
  public boolean applyFilterPerRecord(DataSetRecord dsr) {
    return true;
  }

}
