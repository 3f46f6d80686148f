/*
 * Reads a gridded SST product whose records hold three 2-byte planes, an unsigned flag plane 0 and
 * signed value planes 1 and 2, and maps twenty quantities onto them. initImageSpecification lays
 * out the planes from the array size of field 6. getPixel then returns either one flag bit from
 * plane 0, or a plane 1 or 2 value only when the land and cloud flags allow it, and 0 otherwise.
 * Static tables indexed by quantity supply the names, units, scaling and bit masks.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.ImageDataSet;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.image.ColorScale;
import sama.image.ImageData;

public class AatsrGSSTImageDataSet extends AatsrImageDataSet
  {
  public AatsrGSSTImageDataSet(DataFileFormatEntry entry, DataSetLocation location) throws IOException
    {
    super(entry,location);
    }

  protected ImageDataSet.ImageSpecification initImageSpecification() throws IOException
    {
    int planeCount = 3;
    // The array size of field 6 gives the number of pixels in each plane.
    DataSetRecordFormatEntry fieldEntry = meta.getFieldEntry(6);
    int pixelsPerPlane = fieldEntry.getArraySize();
    int[] pixelSize      = { 2, 2, 2 };
    // Planes start 20 bytes into the record and follow each other at 2 bytes per pixel; with 512
    // pixels the offsets are 20, 1044 and 2068.
    int[] planeDistance  = { 20,
                             pixelsPerPlane * 2 + 20,
                             pixelsPerPlane * 4 + 20
                           };
    boolean[] isSigned = { false, true, true };
    ImageDataSet.ImageSpecification spec = new ImageDataSet.ImageSpecification(getRecordCount(),
                                                     pixelsPerPlane,
                                                     1,
                                                     planeCount,
                                                     true,
                                                     pixelSize,
                                                     planeDistance,
                                                     isSigned
                                                    );
    return(spec);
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

  public String getPixelValueString(int pixelValue, int quantity)
    {
    // Only quantities 0 to 4 are scaled; all others print as plain integers.
    if (quantityScaled[quantity]) return(scaledFormatter.intToString(pixelValue));
    return(Integer.toString(pixelValue));
    }

  public ImageData.ValueFormatter getPixelValueFormatter(int quantity)
    {
    if (quantityScaled[quantity]) return(scaledFormatter);
    return(null);
    }

  public int getPixel(byte[][] data, int offset, int quantity)
    {
    int value = super.getPixel(data,offset,quantity);
    int plane = quantityPlanes[quantity];
    if (plane == 0)
      {
      // Flag quantities are single bits: "Land" (quantity 10, mask 16) gives 1 when value & 16 is
      // nonzero.
      return(((value & mask[quantity]) != 0) ? 1 : 0);
      }
    // Reads the pixel for quantity LAND_FLAG, a plane-0 quantity, to get the flag word tested
    // below.
    int flags = super.getPixel(data,offset,LAND_FLAG);
    if (plane == 1)
      {
      // SST nadir needs the land and nadir-cloud bits (16|32) both clear. Cloud top temp needs the
      // cloud bit set. Land surface temp needs land set and cloud clear.
      if (quantity == 0)
        {
        // SST Nadir
        if ((flags & (mask[LAND_FLAG] | mask[NADIR_CLOUD_FLAG])) == 0) return(value);
        }
      else if (quantity == 1)
        {
        // Cloud top temp
        if ((flags & mask[NADIR_CLOUD_FLAG]) != 0) return(value);
        }
      else
        {
        // Land Surface temp
        if (((flags & mask[NADIR_CLOUD_FLAG]) == 0) &&
            ((flags & mask[LAND_FLAG]) != 0))
          {
          return(value);
          }
        }
      }
    else
      {
      // Plane 2 follows the same pattern, but combined SST also needs the forward-cloud bit (256)
      // clear.
      if (quantity == 3)
        {
        // SST combined
        if ((flags & (mask[LAND_FLAG] | mask[NADIR_CLOUD_FLAG] | mask[FORWARD_CLOUD_FLAG])) == 0)
          {
          return(value);
          }
        }
      else if (quantity == 4)
        {
        // Cloud top height
        if ((flags & mask[NADIR_CLOUD_FLAG]) != 0) return(value);
        }
      else
        {
        // NDVI
        if (((flags & mask[NADIR_CLOUD_FLAG]) == 0) &&
            ((flags & mask[LAND_FLAG]) != 0))
          {
          return(value);
          }
        }
      }
    // Values rejected by the flag tests come back as 0.
    return(0);
    }

  /**
   * These are quantity indices, not bits; mask turns them into 16, 32 and 256.
   */
  private static final int NADIR_CLOUD_FLAG   = 11;
  private static final int FORWARD_CLOUD_FLAG = 14;
  private static final int LAND_FLAG          = 10;

  public ColorScale getDefaultColorScale(int quantity)
    {
    // Flag quantities get a fixed 0 to 1 range, and value quantities get their plane's default
    // range with the minimum set to 0.
    if (quantityPlanes[quantity] == 0)
      {
      int[] range = { 0, 1 };
      ColorScale scale = ColorScale.newGreyScale(range,
                                                 pixelSize[quantityPlanes[quantity]],
                                                 signed[quantityPlanes[quantity]]
                                                );
      return(scale);
      }
    else
      {
      ColorScale scale = ColorScale.newGreyScale(pixelSize[quantityPlanes[quantity]],
                                                 signed[quantityPlanes[quantity]]
                                                );
      double[] range = scale.getRange();
      range[0] = 0.0;
      scale.setRange(range);
      return(scale);
      }
    }

  /**
   * The four tables below must each keep twenty entries in this quantity order, because the
   * accessors index them directly.
   */
  private static int quantityCount = 20;

  private static int[] quantityPlanes = {
    1,  1,  1,  2,  2,  2,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0
    };

  private static String[] quantityNames = {
    "SST Nadir",
    "Cloud top temp",
    "Land Surface temp",
    "SST combined",
    "Cloud top height",
    "NDVI",
    "Nadir SST valid",
    "Nadir SST 3.7mi",
    "Dual SST valid",
    "Dual SST 3.7mi",
    "Land",
    "Nadir cloud",
    "Nadir blanking",
    "Nadir fill",
    "Forward cloud",
    "Forward blanking",
    "Forward fill",
    "1.6 mi cloud",
    "11_12mi cloud",
    "IR hist cloud"
    };

  private static String[] quantityUnits = {
    "K", "K", "K", "K", "m", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };

  private static boolean[] quantityScaled = {
    true, true, true, true, true, false, false, false, false, false,
    false, false, false, false, false, false, false, false, false, false
    };

  /**
   * Quantities 0 to 5 have no bit, and quantities 6 to 19 take bits 1 to 8192 in order.
   */
  private static int[] mask = {
    0,  0,  0,  0,  0,  0,  1,  2,  4,  8,
    16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192
    };

  }
