/*
 * Treats a 10 arcmin gridded product as a plain DataSet that also implements GeographicRadius,
 * reporting 1/12 degree as the radius each grid value covers.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.geo.GeographicRadius;
import sama.dataset.meta.DataFileFormatEntry;

public class Aatsr10arcminASTDataSet extends DataSet implements GeographicRadius
  {
  public Aatsr10arcminASTDataSet(DataFileFormatEntry entry, DataSetLocation location) throws IOException
    {
    super(entry,location);
    }

  public double getGeographicRadius()
    {
    // 5 arcmin radius - half of the 10 arcmin grid spacing
    return (1./12.);
    }

  }
