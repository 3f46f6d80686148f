/*
 * Presents MERIS image records as packed RGB pixels. initImageSpecification describes one plane
 * whose lines are pixelsPerLine wide with three components each, taking the line count from the
 * location's record count. setFieldSizes trims the pixel field to one such line, and
 * getPixelValueString unpacks a pixel into its three 8-bit channels for display.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.dataset.ImageDataSet;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.image.ColorScale;
import sama.util.Debug;

/**
 * Handles the Meris RGB Image records.
 */
public class MerisRGBImageDataSet extends MerisImageDataSet
{

  public MerisRGBImageDataSet(
    DataFileFormatEntry entry,
    DataSetLocation location)
    throws IOException
  {
    super(entry, location);
    Debug.println("MERIS Image " + pixelSize + " bpp");
  }
  public ColorScale getDefaultColorScale() {
    return ColorScale.newRGBScale();
  }

  protected ImageDataSet.ImageSpecification initImageSpecification()
    throws IOException
  {
    getSph();
    DataSetRecordFormatEntry f = meta.getFieldEntry(3);
    // Built from scratch rather than from the superclass spec, so the line count comes straight
    // from the location's record count.
    ImageSpecification iSpec =
      new ImageDataSet.ImageSpecification(
        1, sph.pixelsPerLine, 3, location.getRecordCount(),
        meta.getMinimumOffset(f),
        false, //interLine
	false //linesWithNoData
	);
    return iSpec;
  }

  public int getComponentCount(int plane) {
    return 3;
  }

  public boolean isVariableLength() {
    return true;
  }

  /*
   * Sizes the pixel field to one line of RGB triplets, using the channel
   * sub-field when the record has one.
   */
  protected void setFieldSizes(DataSetRecord dsr) {
    getSph();
    Field.Reference pixelField = dsr.getField(3);
    Field.Reference channelField = pixelField.getSubField(1);
    // With a channel sub-field each element holds 3 channels, so 100 pixels give a 100-element
    // field. Without one, the flat field takes 3 entries per pixel, 300 for the same line.
    if (channelField != null) {
      setFieldSize(pixelField.getSubField(1), 3);
      setFieldSize(pixelField, sph.pixelsPerLine);
    } else {
      setFieldSize(pixelField, sph.pixelsPerLine * 3);
    }
  }
  /**
   * Example: 0x00FF8000 gives "255, 128, 0". Bits above bit 23 are dropped by the masks.
   */
  public String getPixelValueString(int pixelValue, int quantity) {
    int red = (pixelValue & 0x00ff0000) >> 16;
    int green = (pixelValue & 0x0000ff00) >> 8;
    int blue = (pixelValue & 0x000000ff);
    return red+", "+green+", "+blue;
  }
  public String getPixelUnits(int quantity) {
    return "RGB";
  }

}
