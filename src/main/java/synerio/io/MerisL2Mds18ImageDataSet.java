/*
 * Presents a MERIS level 2 record as three scaled quantities: PAR, surface pressure and cloud
 * albedo. All three share one pixel plane, and the flags data set is supplied as the companion
 * image. The constructor reads the scale factor record once and fills per-quantity scale factors,
 * offsets, units and formatters, which the accessor methods then index by quantity number. When a
 * flags plane is passed to getPixel, each quantity is shown only on pixels whose flag byte carries
 * that quantity's surface bit.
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
import sama.image.ImageData;
import sama.util.Debug;

/**  Reads MERIS L2 MDS18 dataset.
*/
public class MerisL2Mds18ImageDataSet extends MerisImageDataSet
  {

    /**
     * Single-bit masks tested against one flag byte; surfaceMask assigns one of them to each
     * quantity.
     */
    private final static int
      SM_CLOUD =        0x0040,   // Pixel inside cloudy area
      SM_LAND =         0x0080,   // Pixel from land continent; AND surf att
      SM_WATER =        0x0020;	  // Pixel over water;surface attached surf att



    //  quantity information---------------------------
    private static int quantityCount = 3;

    private static String[] quantityNames =
    //  caption in image viewer
    { "PAR", "Surf. pres.", "Cloud albedo", };

    private static String[] scaledQuantityUnits =
    //  caption in image viewer
    { "uEinstein.m-2", "hPa", "", };

    /**
     * Instance copy that starts as "-" for every quantity; an entry is replaced by its scaled unit
     * only after that quantity's scale factor and offset have been read.
     */
    private String[] quantityUnits =
    //  caption in image viewer
    { "-", "-", "-", };

    /**
     * Indexed by quantity: PAR needs the water bit, surface pressure the land bit, cloud albedo
     * the cloud bit.
     */
    private static int[] surfaceMask =
      { SM_WATER, SM_LAND, SM_CLOUD, };

    /**
     * With scale 1 and offset 0, a quantity whose factors were never read shows its raw value
     * unchanged.
     */
    private
    float[] scaleFactors =
      { 1f, 1f, 1f, };
    private
    float[] offsets =
      new float[quantityCount];
    private
    PdsImageDataSet.ScaledFormatter[] scaledFormatters =
      new PdsImageDataSet.ScaledFormatter[quantityCount];

    protected
    DecimalFormat fmt = new DecimalFormat("##########");





    private final ImageDataSet flagsDataSet;

    public MerisL2Mds18ImageDataSet(DataFileFormatEntry entry, DataSetLocation location)
      throws IOException
    {
      super(entry, location);
      getSph();
      flagsDataSet = sph.getFlagsDataSet();

      try
      {
        // Record 1 of the scale factor data set holds the sf_/off_ field pairs; any exception here
        // is only logged, leaving the quantities not yet reached at scale 1, offset 0 and unit
        // "-".
        DataSet sfGads = sph.getScaleFactorDataSet();
        DataSetRecord sfGadsr = sfGads.newDataSetRecord(1);

        fmt = new DecimalFormat("##0.###");

        scaleFactors[0] = ((Number)sfGadsr.getFieldValue("sf_photosyn_rad" )).floatValue();
        offsets[0] = ((Number)sfGadsr.getFieldValue("off_photosyn_rad" )).floatValue();
        quantityUnits[0] = scaledQuantityUnits[0];
        scaledFormatters[0] = new PdsImageDataSet.ScaledFormatter(scaleFactors[0], offsets[0],
          new DecimalFormat("####")
        );

        scaleFactors[1] = ((Number)sfGadsr.getFieldValue("sf_surf_pres")).floatValue();
        offsets[1] = ((Number)sfGadsr.getFieldValue("off_surf_pres")).floatValue();
        quantityUnits[1] = scaledQuantityUnits[1];
        scaledFormatters[1] = new PdsImageDataSet.ScaledFormatter(scaleFactors[1], offsets[1],
          new DecimalFormat("####")
        );

        scaleFactors[2] = ((Number)sfGadsr.getFieldValue("sf_cloud_albedo" )).floatValue();
        offsets[2] = ((Number)sfGadsr.getFieldValue("off_cloud_albedo" )).floatValue();
        quantityUnits[2] = scaledQuantityUnits[2];
        // Cloud albedo uses the shared fmt, now with up to three decimals; the other two
        // quantities use whole-number patterns.
        scaledFormatters[2] = new PdsImageDataSet.ScaledFormatter(scaleFactors[2], offsets[2], fmt);

      }  catch (Exception e)
      {
        Debug.println("Error occured getting scale factor. " + e);
      }
    }


    public
    ImageData getCoImageData()
    {
      return flagsDataSet;
    }

    public
    int getPixel(byte[][] data, int p, int quantity)
    {
      // A second plane is the flags data; without it every pixel is returned unmasked.
      if (data.length > 1)
      {
        // Flags are read at three bytes per pixel, testing the byte at p*3: pixel 2 for quantity 2
        // tests byte 6 against 0x40 and yields 0 if that bit is clear.
        int flags = data[1][p * 3] & surfaceMask[quantity];
        if (flags == 0) return 0;
      }
      return getPixel(data[0], p, 1, false);
    }


    protected
    ImageDataSet.ImageSpecification initImageSpecification()
      throws IOException
    {
      ImageDataSet.ImageSpecification iSpec = super.initImageSpecification();
      getSph();
      // The image is laid out from field 3 of the record, using its minimum data length and its
      // offset in the record, with sph.pixelsPerLine pixels per line.
      DataSetRecordFormatEntry f = meta.getFieldEntry(3);
      iSpec = new ImageDataSet.ImageSpecification(iSpec, sph.pixelsPerLine,
        f.getMinimumDataLength(), meta.getMinimumOffset(f));
      return iSpec;
    }




    public
    int getQuantityCount()
    {
      return quantityCount;
    }

    public
    int getQuantityPlaneIndex(int quantity)
    {
      // All quantities come from the same plane, data[0]; they differ only in mask and scaling.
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
      // Raw value times scale plus offset: raw 100 with scale 0.5 and offset 10 gives "60.0".
      return Float.toString((float)pixelValue * scaleFactors[quantity] +
                                            offsets[quantity]);
    }

    public ImageData.ValueFormatter getPixelValueFormatter(int quantity)
    {
      return scaledFormatters[quantity];
    }


  }
