package synerio.io;

import java.io.IOException;

import pds.io.PdsImageDataSet;
import pds.io.PdsProductFile;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.ImageDataSet;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.image.ColorScale;

/**
 * Shows the pixel field (field 3) under the name "Unscaled Pixels", with "-" as its units.
 */
public class MerisL2RawImageDataSet extends PdsImageDataSet
{
  protected String pixelUnits = "";

  protected MerisSphRecord sph;

  public MerisL2RawImageDataSet(
    DataFileFormatEntry entry,
    DataSetLocation location)
    throws IOException
  {
    super(entry, location);
    // Field 3 is the pixel field, and its units are read once here.
    DataSetRecordFormatEntry fEntry = getFieldEntry(3);
    // Store the units from the field entry for later side display
    pixelUnits=fEntry.getUnits();
  }

  /**
   * Adds a reference to the default image specification for this MERIS image data
   */
  protected ImageDataSet.ImageSpecification initImageSpecification()
    throws IOException
  {
    ImageSpecification iSpec = super.initImageSpecification();
    getSph();
    DataSetRecordFormatEntry f = meta.getFieldEntry(3);

    /* Description on how the image data source should be decomposed 
     * into planes. The MERIS size is obtained from the SPH */
    iSpec =
      new ImageDataSet.ImageSpecification(
        iSpec,
        sph.pixelsPerLine,
        f.getMinimumDataLength(),
        meta.getMinimumOffset(f));
    return iSpec;
  }
  protected void setFieldSizes(DataSetRecord dsr)
  {
    // Limit the pixel field to one image line (taken from the SPH) so the
    // image source doesn't allocate the whole record length.
    getSph();
    setFieldSize(dsr.getField(3), sph.pixelsPerLine);
  }
  public ColorScale getDefaultColorScale() {
  	// The grey scale follows the first plane's pixel size and signedness.
  	return ColorScale.newGreyScale(pixelSize[0], signed[0]);
  }
  public String getQuantityName(int quantity)
  {
    // Standard name for MerisL2 Products as there is already a unit name.
    return "Unscaled Pixels";
  }
  protected final MerisSphRecord getSph()
  {
      // The SPH is fetched on first use and cached. The data file must be a PdsProductFile whose
      // SPH is a MerisSphRecord, or the casts throw ClassCastException.
      if (sph == null)
      {
          sph = (MerisSphRecord)((PdsProductFile) getDataFile()).getSph();
      }
      return sph;
  }
  public String getPixelUnits(int quantity)
  {
    return ("-");
  }
}
