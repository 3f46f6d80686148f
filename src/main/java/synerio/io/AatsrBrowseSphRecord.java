/*
 * Fixes the browse product's tie-point geometry: tie points every 8 lines and every 6.25 samples
 * (100/16), on a 128-pixel-wide image whose first tie point sits at x = -3.75.
 */
package synerio.io;

import sama.dataset.DataSet;
import sama.dataset.meta.DataSetRecordFormat;

public class AatsrBrowseSphRecord extends AatsrSphRecord
  {
  public AatsrBrowseSphRecord(DataSetRecordFormat recordFormat, DataSet dataSet)
    {
    super(recordFormat,dataSet);
    }

  public int getTiePointLineSpacing()
    {
    return(8);
    }

  public float getTiePointSampleSpacing()
    {
    return(100.F/16.F);
    }

  public int getImageWidth()
    {
    return(128);
    }

  public float getXPixelOfFirstTiePoint()
    {
    return(-3.75F);
    }

  }
