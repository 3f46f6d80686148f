/*
 * Presents a MERIS level 2 record as four quantities: aerosol optical thickness, aerosol epsilon,
 * cloud optical thickness and cloud type. They are read from one plane with two bytes per pixel,
 * and the flags data set is supplied as the companion image. The constructor reads scale factors
 * and offsets for the first three from the scale factor record. It then builds a formatter for
 * each quantity whether or not that read succeeded. getPixel picks the byte for a quantity and
 * blanks pixels whose flag byte lacks that quantity's surface bits, so aerosol values are kept on
 * land or water and cloud values on cloud.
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
import sama.image.ColorScale;
import sama.image.ImageData;
import sama.util.Debug;

/**  Reads MERIS L2 MDS19 dataset.
*/
public class MerisL2Mds19ImageDataSet extends MerisImageDataSet
  {
    private final static int
      SM_CLOUD =        0x0040,   // Pixel inside cloudy area
      SM_LAND =         0x0080,   // Pixel from land continent; AND surf att
      SM_WATER =        0x0020	  // Pixel over water;surface attached surf att
    , SM_LAND_WATER   = SM_LAND | SM_WATER;



    //  quantity information---------------------------
    private static int quantityCount = 4;

    private static String[] quantityNames =
    //  caption in image viewer
    { "Aero. opt. thick"
    , "Aero. epsilon"
    , "Cloud opt. thick"
    , "Cloud type"
    };

    private static String[] quantityUnits =
    //  caption in image viewer
    { ""
    , ""
    , ""
    , ""
    };

    /**
     * Quantities 0 and 1 need land or water; quantities 2 and 3 need the cloud bit.
     */
    private static int[] surfaceMask =
      { SM_LAND_WATER
      , SM_LAND_WATER
      , SM_CLOUD
      , SM_CLOUD
      };

    /**
     * These stay 1, and the offsets 0, if the scale factor record cannot be read.
     */
    private
    float[] scaleFactors =
      { 1, 1, 1, 1 };
    private
    float[] offsets =
      new float[quantityCount];
    private
    PdsImageDataSet.ScaledFormatter[] scaledFormatters =
      new PdsImageDataSet.ScaledFormatter[quantityCount];

    protected
    DecimalFormat fmt = new DecimalFormat("##########");





    private final ImageDataSet flagsDataSet;

    public MerisL2Mds19ImageDataSet(DataFileFormatEntry entry, DataSetLocation location)
      throws IOException
    {
      super(entry, location);
      getSph();
      flagsDataSet = sph.getFlagsDataSet();

      try
      {
        DataSet sfGads = sph.getScaleFactorDataSet();
        DataSetRecord sfGadsr = sfGads.newDataSetRecord(1);

        // Up to six fraction digits, shared by the three scaled quantities.
        fmt = new DecimalFormat("#.######");

        scaleFactors[0] = ((Number)sfGadsr.getFieldValue("sf_aer_opt_thick")).floatValue();
        offsets[0] = ((Number)sfGadsr.getFieldValue("off_aer_opt_thick")).floatValue();

        scaleFactors[1] = ((Number)sfGadsr.getFieldValue("sf_aero_epsilon")).floatValue();
        offsets[1] = ((Number)sfGadsr.getFieldValue("off_aero_epsilon")).floatValue();

        scaleFactors[2] = ((Number)sfGadsr.getFieldValue("sf_cl_opt_thick")).floatValue();
        offsets[2] = ((Number)sfGadsr.getFieldValue("off_cl_opt_thick")).floatValue();

        // Cloud type is not scaled, so the raw value is shown as is.
        scaleFactors[3] = 1;
        offsets[3] = 0;

      }  catch (Exception e)
      {
        Debug.println("Error occured getting scale factor. " + e);
      }
      // Built after the try, so every quantity gets a formatter even when the read failed, using
      // whatever factors were set by then.
      scaledFormatters[0] = new PdsImageDataSet.ScaledFormatter(scaleFactors[0], offsets[0], fmt);
      scaledFormatters[1] = new PdsImageDataSet.ScaledFormatter(scaleFactors[1], offsets[1], fmt);
      scaledFormatters[2] = new PdsImageDataSet.ScaledFormatter(scaleFactors[2], offsets[2], fmt);
      // Cloud type is shown as a whole number with no decimals.
      scaledFormatters[3] = new PdsImageDataSet.ScaledFormatter(scaleFactors[3], offsets[3], new DecimalFormat("###"));
    }


    protected
    ImageDataSet.ImageSpecification initImageSpecification()
      throws IOException
    {
      ImageDataSet.ImageSpecification iSpec = super.initImageSpecification();
      getSph();
      // Field 3 gives the image's offset in the record; each pixel takes 2 bytes, with
      // sph.pixelsPerLine pixels per line.
      DataSetRecordFormatEntry f = meta.getFieldEntry(3);
      iSpec = new ImageDataSet.ImageSpecification(iSpec, sph.pixelsPerLine,
        2, meta.getMinimumOffset(f));
      return iSpec;
    }


    public
    ImageData getCoImageData()
    {
      return flagsDataSet;
    }

    protected
    void setFieldSizes(DataSetRecord dsr)
    {
      getSph();
      // Field 3 is sized to pixels per line, matching the image specification above.
      setFieldSize(dsr.getField(3), sph.pixelsPerLine);
    }




    public
    int getQuantityCount()
    {
      return quantityCount;
    }

    public
    int getQuantityPlaneIndex(int quantity)
    {
      // All quantities share plane 0; getPixel chooses the byte within each pixel.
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
      // Raw value times scale plus offset: raw 3 with scale 0.5 and offset 1 gives "2.5".
      return Float.toString((float)pixelValue * scaleFactors[quantity] +
                                            offsets[quantity]);
    }

    public ImageData.ValueFormatter getPixelValueFormatter(int quantity)
    {
      return scaledFormatters[quantity];
    }

    public
    ColorScale getDefaultColorScale()
    {
      return ColorScale.newGreyScale(1, false);
    }


    /** Returns the pixel value, or 0 where the flags data
    does not match the quantity's surface mask.
    */
    public
    int getPixel(byte[][] data, int offset, int quantity)
    {
      if (data.length > 1)
      {
        // The flag byte index is 1.5 times the data offset, rounded down: offset 4 tests flag byte
        // 6, and offset 5 gives 15>>1 = 7.
        int flags = data[1][offset * 3 >> 1] & surfaceMask[quantity];
        // A masked pixel returns 0, the same value as a raw zero.
        if (flags == 0) return 0;
      }
      // even quantities are read from the following byte
      if ((quantity & 1) == 0) offset++;
      // Masking with 0xFF gives 0 to 255; at offset 4, quantity 0 reads byte 5 and quantity 1
      // reads byte 4.
      return data[0][offset] & 0xFF;  // unsigned value
    }


  }
