/*
 * Exposes a MERIS level-2 image field as a top-of-atmosphere vegetation index. The constructor
 * reads a scale factor and offset through the SPH and wraps them, with a six-decimal format, in
 * the formatter that turns raw pixels into displayed values. initImageSpecification takes each
 * image line's width from the SPH.
 */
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
import sama.util.Debug;

public class MerisL2TOAVIDataSet extends MerisImageDataSet
{
  private boolean isExtractedProduct = true;
  private final DecimalFormat fmt = new DecimalFormat("0.######");

  public MerisL2TOAVIDataSet(
    DataFileFormatEntry entry,
    DataSetLocation location)
    throws IOException
  {
    super(entry, location);
    getFieldEntry(3);
    quantityName = "TOA Veg. Ind.";
    pixelUnits = "";
    // Any failure in the SPH or GADS lookup is only logged, so scaleFactor and offsetValue keep
    // whatever they held before and the formatter below is still built from them.
    try
    {
      getSph();
      DataSet sfGads = sph.getScaleFactorDataSet();
      DataSetRecord sfGadsr = sfGads.newDataSetRecord(1);
      scaleFactor = ((Number)sfGadsr.getFieldValue("sf_toa_veg_ind")).floatValue();
      offsetValue = ((Number)sfGadsr.getFieldValue("off_toa_veg_ind")).floatValue();
    } catch (Exception e)
    {
      Debug.println("Error occured getting scale factor. " + e);
    }
    scaledFormatter = new PdsImageDataSet.ScaledFormatter(scaleFactor, offsetValue, fmt);
    Debug.println("MERIS Image " + pixelSize + " bpp");
    Debug.println("     Scale :" + scaleFactor + " Offset:" + offsetValue + " L2:");
  }

  protected ImageDataSet.ImageSpecification initImageSpecification()
    throws IOException
  {
    ImageSpecification iSpec = super.initImageSpecification();
    getSph();
    DataSetRecordFormatEntry f = meta.getFieldEntry(3);
    // Rebuilds the superclass spec with the SPH line width and with field 3's minimum data length
    // and offset.
    iSpec =
      new ImageDataSet.ImageSpecification(
        iSpec,
        sph.pixelsPerLine,
        f.getMinimumDataLength(),
        meta.getMinimumOffset(f));
    return iSpec;
  }
}
