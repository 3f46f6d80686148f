package sama.hdf;

import java.awt.Rectangle;
import java.awt.image.IndexColorModel;
import java.io.IOException;

import ncsa.hdf.hdflib.HDFConstants;
import ncsa.hdf.hdflib.HDFException;
import ncsa.hdf.hdflib.HDFLibrary;

import sama.image.ImageData;

/**
 * Writes one cropped ImageData region to an HDF file as a GR raster image, with an optional
 * 256-entry palette.
 */
public class GeneralRasterImage extends HdfObject
{
  /**
   * Stays -1 unless writeImage reaches GRidtoref.
   */
  private int ref = -1;
  private final int iPLANE = 0;

  /**
   Create an HDF-GR image (version 4)
   @param hdfFile The target HDF file
   @param name The name by which the object will be referenced
   @param id The data to be stored
   @param area The cropping rectangle

   @exception IOException
   */

  public GeneralRasterImage(HdfFile hdfFile, String name, ImageData id, Rectangle area)
      throws IOException
  {
    super(hdfFile);
    writeImage(name, id, null, area);
  } // End of GeneralRasterImage constructor (1)

  /**
   Create an HDF-GR image (version 4)
   @param hdfFile The target HDF file
   @param name The name by which the object will be referenced
   @param id The data to be stored
   @param cm The palette to store if id is supplied as a PseudoColor image
   @param area The cropping rectangle

   @exception IOException
   */

  public GeneralRasterImage(HdfFile hdfFile, String name, ImageData id, IndexColorModel cm, Rectangle area)
      throws IOException
  {
    super(hdfFile);
    writeImage(name, id, cm, area);
  } // End of GeneralRasterImage constructor (2)

  public final int getRef()
  {
    return ref;
  } // End of getRef


  public void close()
      throws IOException
  {
    id = -1;
  } // end of close method

  private void writeImage(String name, ImageData id, IndexColorModel cm, Rectangle area)
      throws IOException
  {
    checkOpen();

    // Band 0 decides the component count, byte width and signedness for the whole image.
    int N_comps = id.getComponentCount(0);
    int bytesPerComponent = id.getBytesPerComponent(0);
    int dataType = Hdf.hdfIntegerDataType(id.getSigned(0), bytesPerComponent);
    int[] imageSize = new int[2];
    imageSize[0] = area.width;
    imageSize[1] = area.height;
    // For example, 100 pixels wide with 3 components of 2 bytes each gives 600 bytes per line.
    int bytesPerLine = imageSize[0] * N_comps * bytesPerComponent;
    if (imageSize[0] <= 0 || imageSize[1] <= 0)
    {
      throw new IllegalArgumentException("Invalid Image size : (" +
          imageSize[0] + ", " + imageSize[1] + ")");
    }
    // One buffer holds every cropped row, height times bytesPerLine, starting at offset 0.
    byte[] data = new byte[imageSize[1] * bytesPerLine];

    id.getPixels(area, data, 0, bytesPerLine, 0);
    // The pixels come big endian; HDF takes the buffer in the platform's order.
    Hdf.Swapper swapper = Hdf.getHdfEndianSwapper(dataType);
    if (swapper != null)
      swapper.swap(data, 0, data.length / bytesPerComponent);

    // Create the GR interface
    int gr_id;
    try
    {
      gr_id = Hdf.lib.GRstart(getFileId());
      if (gr_id == HDFConstants.FAIL)
      {
        throw new IOException("Error initialising HDF-GR interface");
      }
    } // end of try
    catch (HDFException e)
    {
      throw new IOException(e.getMessage());
    } // end of catch

    // Allocate space in the file for the image
    int ri_id;
    try
    {
      // The image is declared pixel-interlaced with the cropped width and height.
      ri_id = Hdf.lib.GRcreate(gr_id, name, N_comps, dataType,
          HDFConstants.MFGR_INTERLACE_PIXEL, imageSize);
      if (ri_id == HDFConstants.FAIL)
      {
        throw new HDFException("Error creating HDF-GR image object");
      }
    } // end of try
    catch (HDFException e)
    {
      try
      {
        // The GR interface opened above is ended before rethrowing so the file is not left with it
        // open.
        Hdf.lib.GRend(gr_id);
      } // end of try
      catch (HDFException ce)
      {
      }
      throw new IOException(e.getMessage());
    } // end of catch

    // Write the image data
    try
    {
      boolean ok;
      int[] origin =
      { 0, 0};
      int[] stride =
      { 1, 1};
      // Writes the full cropped area in one call: from (0,0), step 1, extent equal to the image
      // size.
      int[] edge = imageSize;

      ok = Hdf.lib.GRwriteimage(ri_id, origin, stride, edge, data);
      if (!ok)
      {
        throw new HDFException("Error writing HDF-GR image");
      }

      ref = Hdf.lib.GRidtoref(ri_id);
      if (ref == HDFConstants.FAIL)
      {
        throw new HDFException("Error obtaining HDF-GR image reference");
      }

      // Write RGB palette
      if (cm != null)
      {
        int NC = 256;
        // The palette buffer is always 256 RGB triples, 768 bytes, whatever the map size.
        data = new byte[3 * NC]; // 3 bytes per rgb entry
        NC = Math.min(cm.getMapSize(), 256);
        int p = 0;
        int i;

        for (i = 0; i < NC; i++)
        {
          data[p++] = (byte) cm.getRed(i);
          data[p++] = (byte) cm.getGreen(i);
          data[p++] = (byte) cm.getBlue(i);
        }

        // in case there's less than 256 rgb samples, repeat the last one
        int j = NC - 1;
        // A map of 16 entries fills triples 0..15 and repeats entry 15 in triples 16..255.
        for (i = NC; i < 256; i++)
        {
          data[p++] = (byte) cm.getRed(j);
          data[p++] = (byte) cm.getGreen(j);
          data[p++] = (byte) cm.getBlue(j);
        }

        // Index 0 selects the image's first palette.
        int pal_id = Hdf.lib.GRgetlutid(ri_id, 0);
        if (pal_id == HDFConstants.FAIL)
        {
          throw new HDFException("Error creating HDF-GR palette");
        }

        // Three uint8 components per entry and 256 entries, matching the 768-byte buffer built
        // above.
        ok = Hdf.lib.GRwritelut(pal_id, 3,
            HDFConstants.DFNT_UINT8, HDFConstants.MFGR_INTERLACE_PIXEL, 256, data);
        if (!ok)
        {
          throw new HDFException("Error writing HDF-GR palette");
        }
      } // palette not null


      ok = Hdf.lib.GRendaccess(ri_id);
      if (!ok)
      {
        throw new HDFException("Error closing HDF-GR image");
      }
    } // end of try
    catch (HDFException e)
    {
      // When a library call throws, both the image access and the interface are released, in that
      // order, before rethrowing. Secondary failures are ignored so the first error is reported.
      try
      {
        Hdf.lib.GRendaccess(ri_id);
      } // end of try
      catch (HDFException ce)
      {
      }
      try
      {
        Hdf.lib.GRend(gr_id);
      } // end of try
      catch (HDFException ce)
      {
      }
      throw new IOException(e.getMessage());
    } // end of catch

    try
    {
      // The interface is ended only after the image access has been ended above.
      boolean ok = Hdf.lib.GRend(gr_id);
      if (!ok)
      {
        throw new IOException("Error closing HDF-GR interface");
      }
    } // end of try
    catch (HDFException e)
    {
      throw new IOException(e.getMessage());
    } // end of catch
  } // end of writeImage method

  private void testHDif(int bytesPerComponent, int N_comps, int[] imageSize, byte[] data)
  {
    if (bytesPerComponent == 1)
    {
      if (N_comps == 3)
      {
        System.out.println("Testing DR24");
        try
        {
          boolean ok = Hdf.lib.DF24addimage("Test24.hdf", data,
              imageSize[0], imageSize[1]);
          System.out.println("Testing DR : " + ok);
        }
        catch (HDFException e)
        {
          e.printStackTrace();
        }
      }
      else if (N_comps == 1)
      {
        System.out.println("Testing DR8");
        try
        {
          boolean ok = Hdf.lib.DFR8addimage("Test24.hdf", data, imageSize[0], imageSize[1],
              (short) 0);
          System.out.println("Testing DR : " + ok);
        }
        catch (HDFException e)
        {
          e.printStackTrace();
        }
      }
    }
  } // end of testHDif method

} // end of GeneralRasterImage class
