/*
 * Exposes a MERIS level-2 water vapour field in g.cm-2. Construction checks the product type, then
 * reads the wvapour scale factor and offset from the first scale-factor GADS record via the SPH.
 * It builds a formatter with up to three decimals from them. initImageSpecification takes the line
 * width from the SPH and the pixel length and offset from field 3.
 */
package synerio.io;

import java.io.IOException;
import java.text.DecimalFormat;

import pds.io.PdsImageDataSet;
import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.ImageDataSet;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.util.Debug;

/**
 * Handles the Meris Image records.
 */
public class MerisL2VapourImageDataSet extends MerisImageDataSet
{
  private boolean isExtractedProduct = false;
  private final DecimalFormat fmt = new DecimalFormat("##0.###");

  public MerisL2VapourImageDataSet(
    DataFileFormatEntry entry,
    DataSetLocation location)
    throws IOException
  {
    super(entry, location);
    String productType = ((PdsProductFile) getDataFile()).getMph().getProductType();
    // True only for product types starting with MER_RRC_2 or MER_LRC_2, and false for any other
    // type.
    isExtractedProduct = productType.startsWith("MER_RRC_2") || productType.startsWith("MER_LRC_2");
    getFieldEntry(3);
    quantityName = "Water Vapour";
    pixelUnits = "g.cm-2";
    // A failed lookup is only logged, so scaleFactor and offsetValue keep their earlier values and
    // the formatter below is still built from them.
    try
    {
      getSph();
      DataSet sfGads = sph.getScaleFactorDataSet();
      DataSetRecord sfGadsr = sfGads.newDataSetRecord(1);
      scaleFactor = ((Number)sfGadsr.getFieldValue("sf_wvapour")).floatValue();
      offsetValue = ((Number)sfGadsr.getFieldValue("off_wvapour")).floatValue();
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
    iSpec =
      new ImageDataSet.ImageSpecification(
        iSpec,
        sph.pixelsPerLine,
        f.getMinimumDataLength(),
        meta.getMinimumOffset(f));
    return iSpec;
  }
}
