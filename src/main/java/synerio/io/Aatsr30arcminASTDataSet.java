/*
 * Reuses the 10 arcmin dataset unchanged except for the radius, which it overrides to 1/4 degree
 * to match the coarser 30 arcmin grid.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.geo.GeographicRadius;
import sama.dataset.meta.DataFileFormatEntry;

public class Aatsr30arcminASTDataSet extends Aatsr10arcminASTDataSet implements GeographicRadius
  {
  public Aatsr30arcminASTDataSet(DataFileFormatEntry entry, DataSetLocation location) throws IOException
    {
    super(entry,location);
    }

  public double getGeographicRadius()
    {
    // 15 arcmin radius - half of the 30 arcmin grid spacing
    return (1./4.);
    }

  }
