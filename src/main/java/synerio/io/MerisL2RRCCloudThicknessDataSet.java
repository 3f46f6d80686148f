package synerio.io;

import java.io.IOException;
import java.text.DecimalFormat;

import pds.io.PdsImageDataSet;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.ImageDataSet;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.image.ColorScale;
import sama.image.ImageData;
import sama.util.Debug;

/**
 * Cloud optical thickness and cloud type share one two-byte pixel in a single plane, and getPixel
 * picks the byte for each quantity.
 */
public class MerisL2RRCCloudThicknessDataSet extends MerisImageDataSet
{
  private static int quantityCount = 2;
  private static String[] quantityNames = new String[]
                {"Cloud opt. thick", "Cloud type"};
  private static String[] quantityUnits = new String[] { "", "" };

  private boolean isExtractedProduct = true;
  private float[] scaleFactors = { 1f, 1f };
  private float[] offsets = new float[quantityCount];
  private PdsImageDataSet.ScaledFormatter[] scaledFormatters = new PdsImageDataSet.ScaledFormatter[quantityCount];
  protected DecimalFormat fmt = new DecimalFormat("##########");

  public MerisL2RRCCloudThicknessDataSet(
    DataFileFormatEntry entry,
    DataSetLocation location)
    throws IOException
  {
    super(entry, location);
    // You'd think this should go in the quantity bit but we need to wait for the sph
    // to be able to read the gads.
    getSph();
    // If any GADS read fails, the factors not yet set stay 1 and the offsets 0, so
    // getPixelValueString returns the raw values. If the failure comes before fmt is replaced, fmt
    // keeps its integer pattern.
    try
    {
      DataSet sfGads = sph.getScaleFactorDataSet();
      DataSetRecord sfGadsr = sfGads.newDataSetRecord(1);
      fmt = new DecimalFormat("#.######");
      scaleFactors[0] = ((Number)sfGadsr.getFieldValue("sf_cl_opt_thick")).floatValue();
      offsets[0] = ((Number)sfGadsr.getFieldValue("off_cl_opt_thick")).floatValue();
      // What about cloud type? No scale or offset?
      scaleFactors[1] = 1.0f;
      offsets[1] = 0.0f;
    } catch (Exception e)
    {
      Debug.println("Error occured getting scale factor. " + e);
    }

    scaledFormatters[0] = new PdsImageDataSet.ScaledFormatter(scaleFactors[0], offsets[0], fmt);
    scaledFormatters[1] = new PdsImageDataSet.ScaledFormatter(scaleFactors[1], offsets[1], new DecimalFormat("###"));
  }

  protected ImageDataSet.ImageSpecification initImageSpecification()
    throws IOException
  {
    ImageSpecification iSpec = super.initImageSpecification();
    getSph();
    DataSetRecordFormatEntry f = meta.getFieldEntry(3);
    // Two bytes per pixel, one for each quantity.
    iSpec =
      new ImageDataSet.ImageSpecification(
        iSpec,
        sph.pixelsPerLine,
        2,
        meta.getMinimumOffset(f));
    return iSpec;
  }

  protected void setFieldSizes(DataSetRecord dsr)
  {
    getSph();
    setFieldSize(dsr.getField(3), sph.pixelsPerLine);
  }

  public int getQuantityCount()
  {
    return quantityCount;
  }

  public int getQuantityPlaneIndex(int quantity)
  {
    // Both quantities live in plane 0.
    return 0;
  }

  public String getQuantityName(int quantity)
  {
    return quantityNames[quantity];
  }

  public String getPixelUnits(int quantity)
  {
    return quantityUnits[quantity];
  }

  public String getPixelValueString(int pixelValue, int quantity)
  {
    // For example, pixel 200 with scale 0.05 and offset 0 gives "10.0", and cloud type with scale
    // 1 and offset 0 gives "200.0".
    return Float.toString(pixelValue * scaleFactors[quantity] + offsets[quantity]);
  }

  public ImageData.ValueFormatter getPixelValueFormatter(int quantity)
  {
    return scaledFormatters[quantity];
  }

  public ColorScale getDefaultColorScale()
  {
    return ColorScale.newGreyScale(1, false);
  }

  public int getPixel(byte[][] data, int offset, int quantity) {
    // Just return one or other of the values depending on 
    // which field has been offered...
    if ( (quantity & 1) == 0 )
      offset++;
    // Masking turns the signed byte into 0..255.
    return (int)data[0][offset] & 0xff;
  }
}
