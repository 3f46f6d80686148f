/*
 * Presents a brightness-temperature image with exactly one quantity, plane 0 in kelvin, on top of
 * the reading done by AatsrImageDataSet. The static tables are indexed by quantity number, so any
 * index other than 0 throws ArrayIndexOutOfBoundsException.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.meta.DataFileFormatEntry;
import sama.image.ColorScale;

public class AatsrBTImageDataSet extends AatsrImageDataSet
  {
  public AatsrBTImageDataSet(DataFileFormatEntry entry, DataSetLocation location) throws IOException
    {
    super(entry,location);
    }

  public int getQuantityCount()
    {
    return(quantityCount);
    }

  public int getQuantityPlaneIndex(int quantity)
    {
    return(quantityPlanes[quantity]);
    }

  public String getQuantityName(int quantity)
    {
    return(quantityNames[quantity]);
    }

  public String getPixelUnits(int quantity)
    {
    return(quantityUnits[quantity]);
    }

  public ColorScale getDefaultColorScale()
    {
    // The grey scale is sized from plane 0's pixel size and signedness, and then its lower bound
    // is set to zero while the computed upper bound is kept.
    ColorScale scale = ColorScale.newGreyScale(pixelSize[0],signed[0]);
    double[] range = scale.getRange();
    range[0] = 0.0;
    scale.setRange(range);
    return(scale);
    }

  private static int quantityCount = 1;

  private static int[]    quantityPlanes  = { 0 };
  private static String[] quantityNames   = { "Brightness temp." };
  private static String[] quantityUnits   = { "K" };
  }
