package pds.io;

import synerio.io.SciaStatesDataSet;

import sama.dataset.DataSet;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataSetRecordFormat;
import sama.util.HtmlPage;

/**
 * The SPH record of a PDS Data Product.
 * 
 */
public class SphRecord extends DataSetRecord {

  public SphRecord(DataSetRecordFormat recordFormat, DataSet dataSet) {
    super(recordFormat, dataSet);
  }

  /**
   * Returns the granule at the specified index.
   * @return The granule.
   */
  public Granule getGranule(int granuleIndex) {
    // The location's data file must be a PdsProductFile.
    PdsProductFile prod = (PdsProductFile) getLocation().getDataFile();
    // Callers should keep granuleIndex below getGranuleCount, which is 0 when the product has no
    // STATES ADS.
    SciaStatesDataSet statesAds = (SciaStatesDataSet)prod.getAds("STATES");
    return statesAds.getGranule(granuleIndex);
  }

  /**
   * Returns the number of granules defined in this SPH.
   * @return The number of granules in the STATES ADS, or 0 if the product
   * has no STATES ADS.
   */
  public int getGranuleCount() {
    PdsProductFile prod = (PdsProductFile) getLocation().getDataFile();
    SciaStatesDataSet statesAds = (SciaStatesDataSet)prod.getAds("STATES");
    if (statesAds != null) {
      return statesAds.getGranuleCount();
    } else {
      return 0;
    }
  }

  /**
   * Adds the SPH information to an html page.
   * 
   * @param page The html page.
   * @param hexDump If the hexDump should be included or not.
   */
  public void toHtml(HtmlPage page, boolean hexDump)
                        throws InterruptedException {

    super.toHtml(page, hexDump);
    // The base record part is written first, so it appears even when the product is not open.
    PdsProductFile prod = (PdsProductFile) getLocation().getDataFile();

    if (prod ==  null) // Prod is not open, dsd not available.
      return;

    page.addBreak();
    prod.dsdToHtml(page);
  }
}
