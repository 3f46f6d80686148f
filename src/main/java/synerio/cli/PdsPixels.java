package synerio.cli;

import synerio.EnviViewVersion;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;

import pds.cli.ChildMakerCommandLine;
import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.cli.Argument;
import sama.cli.ArgumentGroup;
import sama.dataset.ImageDataSet;
import sama.dataset.ImageTiePointDataSet;
import sama.dataset.geo.GeoLocation;
import sama.hdf.Hdf;
import sama.hdf.HdfFile;
import sama.hdf.ImageDataSds;
import sama.image.ImageData;
import sama.io.DelimitedTextWriter;

public final class PdsPixels extends ChildMakerCommandLine
{

  /**
   * Debug flag.
   */

  private static final boolean DEBUG = false;

  /**
   * The version string is read once, when the class loads.
   */
  private static final String version = EnviViewVersion.versionString();

  private Argument.OutputDirArgument outputDirArg;
  //the output directory

  private Argument.BooleanArgument floatingPointOutputArg;
  //if the output should be floating point

  private Argument.BooleanArgument asciiTabOutputArg;
  //if the output should be ascii format, tab separated

  private Argument.BooleanArgument asciiCommaOutputArg;
  //if the output should be ascii format, comma separated

  private Argument.BooleanArgument hdfOutputArg;
  //if the output should be hdf format

  private Argument.BooleanArgument littleEndianArg;
  //if the output files should be in little endian format

  private PdsPixelsArgument.DataSetArgument dataSetArg;
  //the image dataset to extract

  private PdsPixelsArgument.ListDataSetArgument listDataSetArg;
  //lists the image datasets and quantities in the product

  private PdsPixelsArgument.CoordinateArgument coordArg;
  //all the coordinate arguments
  private Argument.BooleanArgument pixelCoordArg;
  //if the coordinates are going to be pixels

  private Argument.BooleanArgument geoArg;
  //if the pixel geolocations should be outputted

  private PdsPixelsArgument.QuantityArgument quantityArg;
  //the quantities to get;

  private boolean prodGeo = false;
  // if the pixels geolocations should be output;

  //the current mode for outputting the pixel data
  private int outputMode;
  /**
   * These codes select the file extension and which writer, open and close branches run. They must
   * stay distinct.
   */
  private final int RAW = 0;
  private final int ASCII_TAB = 1;
  private final int ASCII_COMMA = 2;
  private final int FLOAT = 3;
  private final int HDF = 4;

  /**
   * The constructor simply sets up the argument list
   */
  public PdsPixels(String[] args)
  {
    super(args);

  }

  public static void main(String[] args)
  {
    // main only constructs the tool, so any processing has to start from the ChildMakerCommandLine
    // constructor.
    new PdsPixels(args);

  }

  /**
   * Get the tool name - used in the usage message
   *
   * @returns The string describing this tool
   */
  public final String getToolName()
  {
    return "PdsPixels";
  }

  /**
   * Print the usage message to the given PrintStream.
   *
   * @param out The stream on which to write the string.
   */
  public void printUsage(PrintStream out)
  {
    out.println(
        "\nUsage: PdsPixels [options] [ProductFile]\n");
    out.println("Where options include:");
    out.println(
        "     -out                the directory to place the created files in");
    out.println("     -f                  output the pixels in floating point format");
    out.println("     -at                 output the pixels in ascii tab separated format");
    out.println("     -ac                 output the pixels in ascii comma separated format");
    out.println("     -hdf                output the pixels in hdf format");
    out.println("     -le                 outputted binary pixels stored in little endian format");
    out.println(
        "     -list               list the image datasets and quantities in the product " );
    out.println("     -help               print an extended help");
    out.println("     -p                  use pixel coordinates");
    out.println("     -q                  use quantity");
    out.println("     -topleft            the topLeft coordinate to be extracted");
    out.println("     -bottomright        the bottomright coordinate to be extracted");
    out.println("     -centre             the centre coordinate to be extracted");
    out.println("     -radius             the radius coordinate to be extracted");
    out.println("     -geo                if the pixel geolocation file is to be produced");

  }

  /**
   * Get the analysis version as a string - used in the usage message.
   *
   * @return A String description of the version number of this tool.
   */
  public String getVersion()
  {
    return version;
  }

  /**
   * Print the help message to the given PrintStream.
   *
   * @param out The stream on which to write the help message.
   */
  public void printHelp(PrintStream out)
  {
    out.println(
        "PdsPixels extracts an area from an Image dataSet from an Synerio product.");
    out.println("It can be called via the command line or in a batch mode where commands");
    out.println("are written in a file.");
    out.println("\r\n\ne.g.:  PdsPixels <options> <data files> ");
    out.println("\t<data files> is the file(s) containing the data sets for conversion.");

    out.println("\r\n or \tPdsPixels -b <batch file>");
    out.println("\t<batch file> is the file containing a list of commands will be .");
    out.println("\texecuted sequentially. e.g. each line would look like.");
    out.println("\r\n\t <options> <data files> \r\n");
    out.println("\r\n or \tPdsPixels -h(elp) <option>\r\n");
    out.println("\tHelp information and examples. No product name has to be specified");
    out.println("\tInformation about an option can also be requested by adding the name");
    out.println("\tof the option e.g. PdsPixels -help ds \n");
  }

  /**
   * gets the file extension that will be appended to the new file
   */
  public String getFileExtension()
  {
    // outputMode starts at 0, which is RAW, until additionalValidation sets it, so an earlier call
    // returns ".raw".
    switch (outputMode)
    {
      case RAW:
        return ".raw";
      case ASCII_TAB:
        return ".txt";
      case ASCII_COMMA:
        return ".csv";
      case FLOAT:
        return ".dbl";
      case HDF:
        return ".hdf";
      default:
        return "";
    }

  }

  /**
   * Get the options argument group for this tool.
   * This simply returns the default option argument group.
   */
  public ArgumentGroup getDefaultOptionArgumentGroup()
  {
    outputDirArg = new Argument.OutputDirArgument();

    floatingPointOutputArg =
        new Argument.BooleanArgument(new String[]
        {
        "f", "floatingPoint"
    },
        "use to create the output file with binary floating point output\n" +
        "cannot be used with option \"asciiTab\", \"asciiComma\" or \"hdf\", " +
        "if none of those options is set will use raw pixels as output format");

    asciiTabOutputArg =
        new Argument.BooleanArgument(new String[]
        {
        "at", "asciiTab"
    },
        "use to create the output file with ascii output, tab delimited\n" +
        "cannot be used with option \"floatingPoint\", \"asciiComma\" or \"hdf\", " +
        "if none of those options is set will use raw pixels as output format");

    asciiCommaOutputArg =
        new Argument.BooleanArgument(new String[]
        {
        "ac", "asciiComma"
    },
        "use to create the output file with ascii output, comma delimited\n" +
        "cannot be used with option \"floatingPoint\", \"asciiTab\" or \"hdf\", " +
        "if none of those options is set will use raw pixels as output format");

    hdfOutputArg =
        new Argument.BooleanArgument(new String[]
        {
        "hdf"
    },
        "use to create the output file in hdf format\n" +
        "cannot be used with option \"floatingPoint\", \"asciiTab\" or \"asciiComma\", " +
        "if none of those options is set will use raw pixels as output format");

    littleEndianArg = new Argument.BooleanArgument(
        new String[]
        {
        "le", "littleEndian"
    },
        "to use Little Endian Format, if not set pdsPixels will use Big" +
        " Endian Format.\nis only used with option \"floatingPoint\"" +
        " or raw pixels.");

    geoArg = new Argument.BooleanArgument(
            new String[]{"geo", "geolocation"},
    "to output pixel Geolocation information , if not set no pixel " +
            "geolocation will be produced .\nProduces a file with the same " +
                    "name except with a 'geo' prefix.\n"+
                    " In the HDF format an SDS is created with the information");

    dataSetArg = new PdsPixelsArgument.DataSetArgument();

    listDataSetArg = new PdsPixelsArgument.ListDataSetArgument();

    coordArg = new PdsPixelsArgument.CoordinateArgument();

    pixelCoordArg = new Argument.BooleanArgument(new String[]
        {
        "p", "pixelcoord"
    },
        "use to specify that the co-ordinates are defined as pixels\n"
        +
        "If not defined will use geoLocation co-ordinates");

    quantityArg = new PdsPixelsArgument.QuantityArgument();

    return new ArgumentGroup.OptionsArgumentGroup(
        new Argument[]
        {
        outputDirArg, floatingPointOutputArg, asciiTabOutputArg, asciiCommaOutputArg,
            hdfOutputArg, littleEndianArg, dataSetArg, listDataSetArg,
        coordArg, pixelCoordArg, quantityArg, geoArg}
    );
  }

  /**
   * Process the single input product file
   */
  public void process(File file, ArgumentGroup[] argGroup)
      throws Exception
  {

    File outputdir = null; //the output directory

    // With no output directory option, files are written to the current working directory.
    if (outputDirArg.getValues() != null)
    {
      outputdir = (File) outputDirArg.getValues();

    }
    else //get the working directory
    {
      outputdir = new File(System.getProperty("user.dir"));
    }

    childProcess(file, outputdir, argGroup);
  }

  /**
   * does the extraction for the working file
   */
  public void childProcess(File file, File outFile, ArgumentGroup[]
                           argGroup) throws Exception
  {
    //output file and stream
    PrintStream out = getOutputStream();

    //do additional validation for this argument news
    additionalValidation();

    //open the product
    out.println("Processing file " + file.getAbsolutePath());

    final PdsProductFile product = openPdsFile(file);

    //now do all the work
    //first check to see if listDataSet, otherwise check dataset
    if (listDataSetArg.getValues() != null)
    {
      // Listing mode only prints the datasets and quantities, then returns without extracting
      // anything.
      listDataSetArg.listDataSets(product, out);
      return;
    }

    Dsd[] dsds = null;
    //check whether this argument was set
    if (dataSetArg.getValues() != null)
    {
      dsds = dataSetArg.addVerifyDataSets(product);
    }

    // Extraction needs at least one verified dataset; without the dataset option this always
    // throws.
    if (dsds == null)
    {
      throw new IllegalArgumentException("There are no datasets provided");
    }

    //convert each dataset
    for (int i = 0; i < dsds.length; i++)
    {
      out.println("Getting dataset");

      //get the dataset
      ImageDataSet image = (ImageDataSet) dsds[i].getDataSet();

      // get the tiepoint and coImage, this may be null
      ImageTiePointDataSet tp = image.getTiePointDataSet();
      ImageData coImage = image.getCoImageData();

      //the areas of pixels to extract
      Rectangle[] area = null;
      // No coordinate options stops the run before any file is created.
      if (coordArg.getValues() == null)
      {
        area = new Rectangle[]
          {
          new Rectangle()};
        //then there was no co-ordinates provided, then throw and exception
        throw new IllegalArgumentException("There are no geolocation or " +
            "pixel coordinates provided. \n" +
            "Please provide the coordinates of the area you wish to extract " +
            "\nfrom the image. ");
      }

      // Pixel coordinates need no tie points or image to be converted, so nulls are passed.
      if (pixelCoordArg.getValues() != null) //use pixel-coordinates
      {
        coordArg.createPixels(true, null, null, out);
      }
      else
      {
        coordArg.createPixels(false, tp, image, out);
      }

      area = coordArg.getArea(image, out, tp);

      //get the quantities to extract;
      Integer[] quantities = null;
      if (quantityArg.getValues() != null)
      {
        quantities = quantityArg.verifyQuantities(image);
      }
      else
      {
        // With no quantity option, quantity 0 is extracted.
        quantities = new Integer[]
            { new Integer(0)};
      }

      for (int q = 0; q < quantities.length; q++)
      {
        //get the properties of this quantity in the image
        int planeIndex = image.getQuantityPlaneIndex(quantities[q]);
        int bytesPerPixel = image.getBytesPerPixel(planeIndex);
        int nPlanes = image.getPlaneCount();
        int nComponents = image.getComponentCount(planeIndex);
        boolean signed = image.getSigned(planeIndex);

        out.println("\nImage Data Information for Quantity " +
                              image.getQuantityName(quantities[q].intValue()));
        out.println("\tBytes per pixel = " + bytesPerPixel
                    + (signed ? " (signed)" : " (unsigned)"));
        out.println("\tComponents per pixel = " + nComponents);
        out.println("\tBytes per component = " +
                           image.getBytesPerComponent(planeIndex));
        out.println();

        //write whether the file was written in Little ir Big Endian
        if(outputMode == RAW || outputMode == FLOAT)
          out.println("\tFile stored in" + (littleEndianArg.getValues() != null
                                         ?
                                         " Little Endian Format" :
                                         " Big Endian Format"));
        //get the name of the file to be written;
        String productName=product.getMph().getProductType().substring(0,10);
        String fileName = (productName + "_"
                           + image.getName() + "_" +
                           image.getQuantityName(quantities[q].intValue()));

        // The geolocation file has the same name as the pixel file, with a "geo" prefix.
        String geoFileName = "geo"+productName +"_" +
                             image.getName() + "_" +
                             image.getQuantityName(quantities[q].intValue());

        //check if its the hdf format
        //output stream
        File pdsPixelFile = null; //the file to write the data out to
        File geoPixelFile = null; //if the geolocations are to be written to

        // A three-component image in HDF mode goes down a separate path. All its areas are written
        // as images into one file, with no area number in the file name.
        if(outputMode == HDF && nComponents ==3 )
        {
          pdsPixelFile = new File(
              outFile, fileName + getFileExtension());

          //if the geolocations are to be stored
          HdfFile geoHdfFile = null;

          if(prodGeo)
          {
            geoPixelFile = new File(
                outFile, geoFileName + getFileExtension());

            //create the hdfFile for the geo product
            geoHdfFile = new HdfFile(geoPixelFile);
          }

          //write the raster file
          writeHdfRasterImage(pdsPixelFile,out, image, area, planeIndex,
                              geoHdfFile);

          if(prodGeo)//close the geolocation file
          {
            geoHdfFile.close();
          }
        }
        else
        {
          //write the other files in other formats
          FileOutputStream fs = null; //for writing binary and floating point
          FileOutputStream geoFs = null; //for writing binary geo
          DelimitedTextWriter out2 = null; //for writing ascii
          DelimitedTextWriter geoOut = null; //for writing ascii
          HdfFile hdfFile = null;
          HdfFile geoHdfFile = null;
          ImageDataSds sds = null;
          ImageDataSds geoSds = null;

          // Returning here leaves the whole method, so any remaining quantities and datasets are
          // not processed.
          if (area == null)
          {
            return;
          }

          for (int j = 0; j < area.length; j++)
          {

            // Every area gets its own file, numbered from 1; e.g. the second area of quantity "x"
            // becomes fileName + "2" + extension.
            pdsPixelFile = new File(outFile, fileName + (j +
                                                         1) +
                                    getFileExtension());

            if(prodGeo)
            {
              geoPixelFile =
                  new File(outFile, geoFileName + (j + 1) + getFileExtension());
            }

            //depending on the output format set up the stream to be written to
            switch (outputMode)
            {
              case RAW: //set up the output stream for binary
              case FLOAT:
              {
                fs = new FileOutputStream(pdsPixelFile);
                if(prodGeo) //if the geolocations need to be calculated
                {
                  geoFs = new FileOutputStream(geoPixelFile);
                }
              }
              break;

              case ASCII_TAB:

                out2 = new DelimitedTextWriter(new OutputStreamWriter(
                    new
                    FileOutputStream(pdsPixelFile)));
                if(prodGeo) //if the geolocations need to be calculated
                {
                  geoOut = new DelimitedTextWriter(new OutputStreamWriter(
                    new
                    FileOutputStream(geoPixelFile)));
                }
                break;

              case ASCII_COMMA:

                out2 = new DelimitedTextWriter(new OutputStreamWriter(
                    new
                    FileOutputStream(pdsPixelFile)), ",");
                if(prodGeo) //if the geolocations need to be calculated
                {
                  geoOut = new DelimitedTextWriter(new OutputStreamWriter(
                      new
                      FileOutputStream(geoPixelFile)), ",");
                }
                break;
              case HDF:

                try
                {

                  if (nComponents != 3) //if not an rgb ,if rgb, must be set
                  //above, as it is a special case
                  {

                    //get the hdf type from the bytes per component
                    int bpc = image.getBytesPerComponent(planeIndex);
                    int hdfType = getHdfType(bpc, signed);

                    int[] dim = null;
                    // Two-component images are stored as height by width by components, while all
                    // others are stored as height by width.
                    if (nComponents == 2) //then a component image
                    {
                      dim = new int[]
                          { area[j].height, area[j].width, nComponents};
                    }
                    else
                    {
                      dim = new int[]
                          { area[j].height, area[j].width
                      };
                    }
                    //create the hdfFile
                    hdfFile = new HdfFile(pdsPixelFile);
                    //create the sds
                    sds = new ImageDataSds(
                        hdfFile, image.getQuantityName(quantities[q]),
                        image.getPixelUnits(quantities[q].intValue()),
                        dim, hdfType);
                    if (prodGeo) //if the user has requested a geolocation sds
                    {
                      // Latitude and longitude are stored side by side in each row, so the row
                      // length is twice the area width.
                      int[] geoDim = new int[]
                          {area[j].height, ((area[j].width) * 2)};

                      geoSds = new ImageDataSds (
                            hdfFile, "Geolocations",
                            null, geoDim, Hdf.HDF_DOUBLE);

                    }
                  }
                }
                catch (IOException e)
                {
                  throw new IllegalArgumentException(
                      "Unable to create HDF file, " + e.getMessage());
                }
                break;
            }
            //now calculate the arrays for planar offsets, buffers etc
            int widthOfBuffer = area[j].width;
            int nCoPlanes = 0;
            if (coImage != null)
            {
              nCoPlanes = coImage.getPlaneCount();
            }

            // The image planes come first and the co-image planes after them. The co-image arrays
            // are shared with this array, so pixels read into _data are also seen through data.
            byte[][] data = new byte[nPlanes + nCoPlanes][];
            int[] planeOffsets = new int[nPlanes];
            int[] rowBytes = new int[nPlanes];
            for (int k = 0; k < nPlanes; k++)
            {
              // The row buffers hold one scanline, sized width times the bytes per pixel of each
              // plane. The offsets stay at 0 because every scanline refills them from the start.
              data[k] = new byte[widthOfBuffer * image.getBytesPerPixel(k)];
              planeOffsets[k] = 0;
              rowBytes[k] = area[j].width * image.getBytesPerPixel(k);
            }
            //now do the same for the co-planes

            byte[][] _data = new byte[nCoPlanes][];
            int[] _planeOffsets = new int[nCoPlanes];
            int[] _rowBytes = new int[nCoPlanes];
            for (int k = 0; k < nCoPlanes; k++)
            {
              _data[k] = new byte[widthOfBuffer * coImage.getBytesPerPixel(k)];
              _planeOffsets[k] = 0;
              _rowBytes[k] = area[j].width * coImage.getBytesPerPixel(k);
              data[nPlanes + k] = _data[k];
            }

            //get the rectangle of information for each scanline
            Rectangle dataRect = new Rectangle(area[j]);
            // Pixels are read one scanline at a time, so the writers see an area that is one row
            // high.
            dataRect.setSize(area[j].width, 1);

            out.println("writing file " + pdsPixelFile.getAbsolutePath());
            //pixel point fors retrieving
            Point p = null;

            // loop through the lines of the area to get the data
            for (int y = 0; y < area[j].height; y++)
            {

              //set the location first
              if (image.getBottomUp()) //if bottom up then set up the rects
              {
                dataRect.setLocation(area[j].x, area[j].y + y);
              }
              else
              {
                dataRect.setLocation(area[j].x, area[j].y + y);
              }
              //set the pixel point;
              p = area[j].getLocation();

              // The starting point used for geolocation is worked out again on every row and
              // passed to the writer together with that row.
              if (image.getBottomUp()) //if bottom up then set up the rect
              {
                p.setLocation(area[j].x, area[j].y + area[j].height);
                p.setLocation(image.getJavaCoordinate(p));
                // For bottom-up images the point starts from the area's bottom edge and is
                // converted with getJavaCoordinate; row y is read from the top, so its line
                // lies height - y lines above that edge.
                p.setLocation(p.x + 2, p.y + area[j].height - y);
              }
              else
              {
                p.setLocation(area[j].x + 1, area[j].y + y);
              }

              // get the pixel data into the array, for all the planes
              image.getPixels(dataRect, data, planeOffsets, rowBytes);

              //if this image has a co-image then get those pixels as well
              if (coImage != null)
              {
                // Co-image pixels land in the shared arrays at data[nPlanes + k].
                coImage.getPixels(dataRect, _data, _planeOffsets, _rowBytes);
              }

              switch (outputMode) //call a different output depending on op
              {
                case RAW:
                case FLOAT:
                  writeBinaryPixelData(geoFs, fs,
                      quantities[q].intValue(),
                                       image, dataRect, data, p);
                  break;
                case ASCII_TAB:
                case ASCII_COMMA:
                  writeAsciiPixelData(geoOut, out2,
                      quantities[q].intValue(),
                      image, dataRect, data, p);
                  break;
                case HDF:
                  if (nComponents != 3) //only for this case, for rgb file
                  //handled seperately
                  {
                    writeHdfPixelData(geoSds, sds,
                        quantities[q].intValue(), image,
                        dataRect, data, p);
                  }
                  break;
              }
            }
            //now do the close stuff if its the close data
            switch (outputMode) //close the writing streams
            {
              case RAW:
              case FLOAT:
                fs.close();
                if(prodGeo) geoFs.close();
                break;
              case ASCII_TAB:
              case ASCII_COMMA:
                out2.close();
                if(prodGeo) geoOut.close();
                break;
              case HDF:
                // For three-component images no writer or SDS was opened in this loop, so there is
                // nothing to close.
                if (nComponents != 3) //only for this case, for rgb file
                //handled seperately
                {
                  sds.close();
                  if(prodGeo) geoSds.close();
                  hdfFile.close();
                }
                break;
            }
          }
        }
      }
    }
  }

  /**
   * does additional validation of command line input to ensure
   * only one of the options is used
   * sets the conversion types flag
   */
  private void additionalValidation() throws IllegalArgumentException
  {
    //test to ensure that only one of the options is set
    int nSet = 0;
    if (floatingPointOutputArg.getValues() != null) nSet++;
    if (asciiTabOutputArg.getValues() != null) nSet++;
    if (asciiCommaOutputArg.getValues() != null) nSet++;
    if (hdfOutputArg.getValues() != null) nSet++;
    // At most one of the output format options may be given, because outputMode can hold only one
    // format.
    if (nSet > 1)
    {
      throw new IllegalArgumentException(
          "Only one of the following options can be set:- floatPoint, " +
          "asciitab and asciicomma, hdf");
    }

    //set up the output mode depending on what option was selected
    if (floatingPointOutputArg.getValues() != null)
    {
      outputMode = FLOAT;
    }
    else if (asciiTabOutputArg.getValues() != null)
    {
      outputMode = ASCII_TAB;

    }
    else if (asciiCommaOutputArg.getValues() != null)
    {
      outputMode = ASCII_COMMA;
    }
    else if (hdfOutputArg.getValues() != null)
    {
      outputMode = HDF;
    }
    else
    {
      // With no format option the output is the raw pixel bytes.
      outputMode = RAW;
    }

    //determine if the pixel geolocations should be written
    prodGeo = geoArg.getValues() != null;


    //test that there are only two co-ordinate arguments  entered
    Object[][] values = (Object[][])coordArg.getValues();
    if (values != null)
    {
      // Exactly two coordinate options are needed: a corner pair, or a centre and a radius.
      if (values.length != 2)
      {
        throw new IllegalArgumentException(
            "There must only be 2 geoLocation options not " + values.length);
      }

      //test that the options entered match up
      String option1 = (String) values[0][0];
      String option2 = (String) values[1][0];

      // && binds tighter than ||, so each topleft/bottomright or centre/radius pairing is tested
      // as one unit.
      if (option1.equals("-topleft") &&
          !option2.equals("-bottomright") ||
          option1.equals("-bottomright") &&
          !option2.equals("-topleft") ||
          option1.equals("-centre") &&
          !option2.equals("-radius") ||
          option1.equals("-radius") &&
          !option2.equals("-centre")
          )
      {
        throw new IllegalArgumentException(
            "The geoLocation options must only be in the follow pairs, " +
            "topleft and bottomright or center and radius");
      }

      //if it gets here then its ok
      coordArg.convertToCornerCoordinates();
    }

  }

  /**
   * method to write out the ascii pixel data for the line indicated
   *
   * @param out   the outputstream
   * @param quantity int the quantity being extracted
   * @param image    ImageDataSet tthe image data set
   * @param area     Rectangle the area for extraction
   * @param data     byte the details pertaining to each layer
   * @param p        Point the pixel position of the first point on the top line
   *
   * @throws java.lang.Exception writes out the data to file
   */
  private void writeAsciiPixelData(DelimitedTextWriter geoOut,
                                   DelimitedTextWriter out, int quantity,
                                   ImageDataSet image, Rectangle area,
                                   byte[][] data, Point p) throws Exception
  {
    int offset = 0;

    ImageTiePointDataSet tp = image.getTiePointDataSet();

    int planeIndex = image.getQuantityPlaneIndex(quantity);
    int bytesPixel = image.getBytesPerPixel(planeIndex);

    //set up a point for geolocation
    Point dataPointInKM = new Point(p);

    for (int y = 0; y < area.height; y++)
    {
      for (int x = 0; x < area.width; x++)
      {
        // offset moves through the row buffer by bytesPixel for every pixel.
        int pixel = image.getPixel(data, offset, quantity);
        //get the ascii value of this pixel and write it to file
        out.write(image.getPixelValueString(pixel, quantity));

        dataPointInKM.setLocation(p.x + x, p.y + y);

        //get the geolocation information
        GeoLocation geo = null;
        if(prodGeo)
          geo = (GeoLocation) tp.interpolatedLocation(dataPointInKM);

        offset += bytesPixel;
        //write the geolocation information to file if necessary
        if(prodGeo)
          geoOut.write(geo.getLatitude().toString());
        if(prodGeo)
        geoOut.write(geo.getLongitude().toString());
      }
      // Flushed once per row, because each call handles a single scanline.
      out.flush();
      if(prodGeo) geoOut.flush();
    }
  }

  /**
   * writes out binary pixel data and its geolocation information,
   * in little endian order if requested
   *
   * @param geoFs    the file outout stream to write the binary geolocation data
   * @param out      the file output stream for writing the image pixel values
   * @param quantity the quantity to be extracted
   * @param image    ImageDataSet the image
   * @param area     Rectangle the rectangle to be alaysed
   * @param data     byte[][] the pixel data
   *
   * @throws java.lang.Exception writes out the data to file
   */
  private void writeBinaryPixelData(FileOutputStream geoFs,
                                    FileOutputStream out, int quantity,
                                    ImageDataSet image, Rectangle area,
                                    byte[][] data, Point p) throws Exception
  {
    int offset = 0; //offset in the image data
    int rawOffset = 0; //offset in the binary pixel data
    int geoOffset = 0; //offset in the binary data information
    int SIZE_OF_DOUBLE = 8;//the size of a double used here

    ImageTiePointDataSet tp = image.getTiePointDataSet();

    int planeIndex = image.getQuantityPlaneIndex(quantity);

    int bytesPixel = image.getBytesPerPixel(planeIndex);
    int nComponents = image.getComponentCount();

    int rawPixelBpc; //raw bytes per written value
    //the length of the buffer to store the data before writing it out
    int bufferlength;
    if (outputMode == FLOAT) //each component is written as a double
    {
      rawPixelBpc = SIZE_OF_DOUBLE;
      // In floating point mode every component becomes an 8-byte double; e.g. a row of 100 pixels
      // with 2 components needs 1600 bytes.
      bufferlength = nComponents * rawPixelBpc * area.width;
    }
    else
    {
      rawPixelBpc = bytesPixel;
      // Raw output keeps the stored pixel size, so a row of 100 two-byte pixels needs 200 bytes.
      bufferlength = rawPixelBpc * area.width;
    }
    //the number of raw bytes per pixels
    int rawBpp = rawPixelBpc;

    //buffer initialised to correct length
    byte[] buffer = new byte[bufferlength];
    byte[] geoBuffer = null;

    //get the pixel value formatter to determine what kind of value this is
    ImageData.ValueFormatter vf = image.getPixelValueFormatter(quantity);

    //if necessary flip the order of stored information in buffer
    boolean flip = false;

    // flip selects little-endian output. Raw and floating point files are big-endian unless -le is
    // given.
    if (littleEndianArg.getValues() != null)
    {
      flip = true;
    }

    if(prodGeo)
    {
      // Each pixel gets a latitude double followed by a longitude double, 16 bytes per pixel in
      // total.
      geoBuffer = new byte[SIZE_OF_DOUBLE * 2 * area.width];
    }

    //set up a point for geolocation
    Point dataPointInKM = new Point(p);

    for (int y = 0; y < area.height; y++)
    {
      rawOffset = 0; //set the rawOffset for writing to the buffer
      geoOffset = 0; //set up the geoOffset for writing geolocation to buffer

      for (int x = 0; x < area.width; x++)
      {
        //first access the geo stuff and convert to double if necessary
        dataPointInKM.setLocation(p.x + x, p.y + y);
        // The tie-point dataset is used only when geolocation output is produced.
        GeoLocation geo = null;
        if(prodGeo)
          geo = (GeoLocation) tp.interpolatedLocation(dataPointInKM);

        //get the pixel value for the image to be written
        int pixel = image.getPixel(data, offset, quantity);
        // convert to floating point if required
        if (outputMode == FLOAT) //write floating point
        {
          //need to get the double values of each component for each pixel
          //in the image. so handle each pixel by component seperately
          double component = 0;
          if (nComponents > 1)
          {
            for (int i = 0; i < nComponents; i++)
            {
              int compPixel = image.getComponentPixelValue(pixel, i);

              if (vf != null) //use formatter to get double value
              {
                component = vf.doubleValue(compPixel);
              }
              else //just cast the value as a double.
              {
                component = compPixel;
              }
              //fill the buffer with the double value
              if (flip)
              {

                convertLongToBytesLittleEndian(Double.doubleToLongBits(
                component), buffer, rawOffset);
              }
              else
              {
                convertLongToBytes(Double.doubleToLongBits(component), buffer,
                                   rawOffset);
              }
              rawOffset += rawPixelBpc; ///move the data offset on
            }
          }
          else
          {
            //just want to handle component as the overall pixel
            if (vf != null) //use formatter to get double value
            {
              component = vf.doubleValue(pixel);
            }
            else //just cast the value as a double.
            {
              component = pixel;
            }
            //fill the buffer with the double value
            if (flip)
            {
              convertLongToBytesLittleEndian(Double.doubleToLongBits(
                  component), buffer,
                  rawOffset);
            }
            else
            {
              convertLongToBytes(Double.doubleToLongBits(component), buffer,
                                 rawOffset);
            }
            rawOffset += rawPixelBpc; //move the data offset on
          }

          //binary double only
          if (flip)
          {
            if(prodGeo) convertLongToBytesLittleEndian(Double.doubleToLongBits(
                geo.getLatitude().doubleValue()), geoBuffer,
                geoOffset);
            if(prodGeo) convertLongToBytesLittleEndian(Double.doubleToLongBits(
                geo.getLongitude().doubleValue()), geoBuffer,
                (geoOffset + SIZE_OF_DOUBLE));

          }
          else
          {

            if(prodGeo) convertLongToBytes(Double.doubleToLongBits(
                geo.getLatitude().doubleValue()), geoBuffer,
                geoOffset);
            if(prodGeo) convertLongToBytes(Double.doubleToLongBits(
                geo.getLongitude().doubleValue()), geoBuffer,
                (geoOffset + SIZE_OF_DOUBLE));
          }
          // The geolocation offset moves by one latitude/longitude pair, 16 bytes, per pixel.
          geoOffset += (2 * SIZE_OF_DOUBLE); //move onto next set in geolocation buffer
        }
        else //write binary values
        {
          if (flip)
          {
            // With several components, each one is written into its own equal share of the pixel
            // slot; e.g. rawBpp 4 with 2 components puts component 0 at bytes 0-1 and component 1
            // at bytes 2-3 of the slot.
            if( nComponents > 1)
            {
              int compPixel = 0;
              for (int i = 0; i < nComponents; i++)
              {
                compPixel = image.getComponentPixelValue(pixel, i);
                // convert the component and write it to the buffer
                convertIntToBytesLittleEndian(
                    compPixel, buffer,
                rawBpp / nComponents,
                (rawOffset + (rawBpp / nComponents) * i));

              }
            }
            else
            convertIntToBytesLittleEndian(
                      pixel, buffer,
                      rawBpp, rawOffset);

            if(prodGeo) convertLongToBytesLittleEndian(
                Double.doubleToLongBits(geo.getLatitude().doubleValue()),
                geoBuffer, geoOffset);
            if(prodGeo) convertLongToBytesLittleEndian(
                Double.doubleToLongBits(geo.getLongitude().doubleValue()),
                geoBuffer, (geoOffset + SIZE_OF_DOUBLE));
          }
          else
          {
            // In big-endian order the packed pixel value is written whole, as rawBpp bytes,
            // without splitting it into components.
            convertIntToBytes(pixel, buffer,
                              rawBpp, rawOffset);
            if(prodGeo)convertLongToBytes(
                Double.doubleToLongBits(geo.getLatitude().doubleValue()),
                geoBuffer, geoOffset);
            if(prodGeo)convertLongToBytes(
                Double.doubleToLongBits(geo.getLongitude().doubleValue()),
                geoBuffer,
                (geoOffset + SIZE_OF_DOUBLE));
          }
          rawOffset += rawBpp;
          geoOffset += (2 * SIZE_OF_DOUBLE);

        }
        offset += bytesPixel;
      }
      //write out to the stream
      out.write(buffer);
      if(prodGeo) geoFs.write(geoBuffer);
    }
  }

  /**
   * method to write out the hdf pixel data for the line indicated
   *
   * @param geoSds      ImageDataSds
   * @param sds         ImageDataSds the data sds
   * @param quantity    int the quantity being extracted
   * @param image       ImageDataSet the image being extracted
   * @param area        Rectangle the area being extracted
   * @param data        byte the data
   * @param geoposition Point the p of the line to get the geolocation info
   *
   * @throws java.lang.Exception writes out to Hdf file for the pixel location
   */
  private void writeHdfPixelData(ImageDataSds geoSds, ImageDataSds sds,
                                 int quantity, ImageDataSet image,
                                 Rectangle area,
                                 byte[][] data, Point geoposition)
      throws Exception
  {
    int offset = 0; //offset in the image data
    int rawOffset = 0; //offset in the binary pixel data
    int geoOffset = 0; //offset in the binary data information
    int SIZE_OF_DOUBLE = 8;//the size of a double used here

    ImageTiePointDataSet tp = image.getTiePointDataSet();

    int planeIndex = image.getQuantityPlaneIndex(quantity);

    int bytesPixel = image.getBytesPerPixel(planeIndex);
    int nComponents = image.getComponentCount();

    // Integer division splits the pixel evenly across its components; e.g. a 4-byte pixel with 2
    // components gives 2 bytes per component. Any remainder bytes are not written.
    int rawPixelBpc = (bytesPixel) / nComponents; //raw bytes per component
    //the number of raw bytes per pixels
    int rawBpp = bytesPixel;

    //the length of the buffer to store the data before writing it out
    int bufferlength = rawBpp * area.width;

    //buffer initialised to correct length
    byte[] buffer = new byte[bufferlength];
    byte[] geoBuffer = null;

    if(prodGeo)
    {
      geoBuffer = new byte[SIZE_OF_DOUBLE * 2 * area.width];
    }

    //set up a p for geolocation
    Point dataPointInKM = new Point(geoposition);

    for (int y = 0; y < area.height; y++)
    {
      rawOffset = 0; //set the rawOffset for writing to the buffer
      geoOffset = 0; //set up the geoOffset for writing geolocation to buffer

      for (int x = 0; x < area.width; x++)
      {
        //first access the geo stuff and convert to double if necessary
        dataPointInKM.setLocation(geoposition.x + x, geoposition.y + y);

        GeoLocation geo = null;
        if(prodGeo)
          geo = (GeoLocation) tp.interpolatedLocation(dataPointInKM);

        //get the pixel value for the image to be written
        int pixel = image.getPixel(data, offset, quantity);

        //handle each pixel by component separately
        int compPixel = 0;
        if (nComponents > 1)
        {
          for (int i = 0; i < nComponents; i++)
          {
            compPixel = image.getComponentPixelValue(pixel, i);

            //fill the buffer with the component value
            convertIntToBytesLittleEndian(
                compPixel, buffer, rawPixelBpc,
                rawOffset + (rawPixelBpc * i));

          }
        }
        else
        {
          //just want to handle component as the overall pixel
          convertIntToBytesLittleEndian(
            pixel, buffer, rawPixelBpc, rawOffset);
        }

        if(prodGeo)
          convertLongToBytesLittleEndian(
            Double.doubleToLongBits(geo.getLatitude().doubleValue()),
            geoBuffer, geoOffset);
        if(prodGeo)
         convertLongToBytesLittleEndian(
            Double.doubleToLongBits(geo.getLongitude().doubleValue()),
            geoBuffer, (geoOffset + SIZE_OF_DOUBLE));

        // Each pixel takes rawBpp bytes in the buffer, while the components were placed at
        // rawPixelBpc steps inside that slot.
        rawOffset += rawBpp;
        offset += bytesPixel;
        geoOffset += (2 * SIZE_OF_DOUBLE);

      }
      //write out to the sds
      sds.write(buffer);
      // The geolocation row is written only when prodGeo is set, because geoSds exists only then.
      if(prodGeo) geoSds.write(geoBuffer);
    }
  }

  /**
   * creates and writes out an rgb hdf image to the file
   *
   * @param file           File the file to write to
   * @param out            PrintStream the outputstream for writing the file log
   * @param image          ImageDataSet the image being extracted
   * @param area           Rectangle[] the area being extracted
   * @param quantity       int the plane to be retrieved
   * @param geoHdfFile     HdfFile the hdf file to write the image geolocation
   *
   * @throws java.lang.Exception writes out the rgb image to the specifieed
   * hdf file
   */
  private void writeHdfRasterImage(File file,
                                   PrintStream out, ImageDataSet image,
                                   Rectangle[] area,
                                   int quantity, HdfFile geoHdfFile) throws
      Exception
  {
    // Raster images are written as three bytes per pixel.
    int nc = 3;

    // The quantity parameter receives a plane index from childProcess, so it is used here as a
    // plane index.
    int bytesPixel = image.getBytesPerPixel(quantity);

    ImageTiePointDataSet tp = image.getTiePointDataSet();

    int SIZE_OF_DOUBLE = 8; //the size of a double

    // The old file is removed first, so the images added below start a new file instead of being
    // appended to an existing one.
    file.delete();

    //output that file is being written
    out.println("writing file " + file.getAbsolutePath());
    for (int i = 0; i < area.length; i++)
    {
      //set up the byte data to fill the image with
      byte[] data = null;
      try
      {
        if(prodGeo) //if the geolocation information is also to be stored
        {
          int geoOffset = 0;
          // Each row holds width latitude/longitude pairs; e.g. an area 100 wide gives 200 doubles
          // per row.
          int[] geoDim =  new int[] {area[i].height, ((area[i].width) * 2)};
          // One geolocation SDS is made per area, with the area index added to its name to keep
          // the names apart.
          ImageDataSds geoRasterSds = new ImageDataSds (
                geoHdfFile, ("Geolocations" + i), null, geoDim,
                  Hdf.HDF_DOUBLE);

          Point p = null;
          byte[] geobuffer = null;
          for (int y = 0; y < area[i].height; y++)
          {
            // A new buffer is made for each row, holding width latitude/longitude pairs.
            geobuffer = new byte[2 * SIZE_OF_DOUBLE * area[i].width];
            geoOffset = 0;
            for (int x = 0; x < area[i].width; x++)
            {
              //first access the geo stuff and convert to double if necessary
              p = new Point(((area[i].x) + x), (area[i].y + y));

              // Geolocation is looked up directly at the area coordinates, without the row offsets
              // used by the other writers.
              GeoLocation geo = (GeoLocation) tp.interpolatedLocation(p);

              //fill the buffer, latitude then longitude
              convertLongToBytesLittleEndian(Double.doubleToLongBits(
                                             geo.getLatitude().
                                     doubleValue()), geobuffer, geoOffset);
              convertLongToBytesLittleEndian(
                                             Double.doubleToLongBits(geo.
                                     getLongitude().doubleValue()),
                                             geobuffer,
                                             (geoOffset + SIZE_OF_DOUBLE));
              geoOffset += 2 * SIZE_OF_DOUBLE;
            }
            geoRasterSds.write(geobuffer);
          }
          geoRasterSds.close();
        }

        // Sized for three bytes per pixel across the whole area; e.g. an area of 100 by 50 needs
        // 15000 bytes.
        data = new byte[(area[i].width) * (area[i].height) * nc];

        // The row stride is width times the bytes per pixel of the plane.
        image.getPixels(area[i], data, 0, ((area[i].width) * bytesPixel),
                        quantity);

        //write out to the hdfFile
        Hdf.lib.DF24addimage(file.getPath(), data, area[i].width,
                             area[i].height);

      }
      catch (OutOfMemoryError e)
      {
        throw new IOException("Out of Memory, when trying to create byte array" +
                              " of size " + (area[i].width) * (area[i].height) * nc +
                              " to store image pixels for HDF file");
      }
    }
  }

  /**
   * used to convert an int into a group of bytes
   *
   * @param v      int the pixel to convert
   * @param bytes  byte[] the byte array to put the value
   * @param size   int the size of the bytes to convert
   * @param offset int the offset in the byte array
   */
  private void convertIntToBytesLittleEndian(int v, byte[] bytes,
                                             int size, int offset)
  {
    for (int i = 0; i < size; i++)
    {
      // Writes the lowest byte first and keeps only the low size bytes of v; e.g. v = 0x1234 with
      // size 2 yields 0x34 then 0x12, and any higher bytes are dropped.
      bytes[offset + i] = (byte) ( (v >> (i * 8)) & 0xFF);
    }
  }

  /**
   * used to convert an int into a group of bytes
   *
   * @param v      int the pixel to convert
   * @param bytes  byte[] the byte array to put the value
   * @param size   int the size of the bytes to convert
   * @param offset int the offset in the byte array
   */
  private void convertIntToBytes(int v, byte[] bytes,
                                 int size, int offset)
  {
    // Size is turned into the index of the last byte so that the first byte gets the highest
    // shift, giving big-endian order; e.g. v = 0x1234 with size 2 yields 0x12 then 0x34.
    size--;
    for (int i = 0; i <= size; i++)
    {
      bytes[offset + i] = (byte) ( (v >> (((size) - i) * 8)) & 0xFF);
    }
  }

  /**
   * used to convert a long value into a group of bytes
   *
   * @param v      long the pixel to convert
   * @param bytes  byte[] the byte array to put the value
   * @param offset int the offset in the byte array
   */
  private void convertLongToBytesLittleEndian(long v, byte[] bytes,
      int offset)
  {
    // Always writes all eight bytes, least significant first; used for doubles after
    // Double.doubleToLongBits.
    for (int i = 0; i < 8; i++)
    {
      bytes[offset + i] = (byte) ( (v >> (i * 8)) & 0xFF);
    }
  }

  /**
   * used to convert a long value into a group of bytes
   *
   * @param v      long the pixel to convert
   * @param bytes  byte[] the byte array to put the value
   * @param offset int the offset in the byte array
   */
  private void convertLongToBytes(long v, byte[] bytes,
                                  int offset)
  {
    // Always writes all eight bytes of the long, most significant first, so the target needs 8
    // free bytes from offset.
    for (int i = 0; i <= 7; i++)
    {
      bytes[offset + i] = (byte) ( (v >> (((7 - i) * 8))) & 0xFF);

    }
  }

  /**
   * Maps bytes per component to an HDF number type. Three-byte components use the four-byte types,
   * and any other size falls back to double.
   */
  private int getHdfType(int nBytes, boolean signed)
  {
    switch (nBytes)
    {
      case 1:
        if (signed)
        {
          return 20;
        }
        else
        {
          return 21;
        }
      case 2:
        if (signed)
        {
          return Hdf.HDF_SHORT;
        }
        else
        {
          return Hdf.HDF_USHORT;
        }
      case 3:
      case 4:
        if (signed)
        {
          return Hdf.HDF_INTEGER;
        }
        else
        {
          return Hdf.HDF_UINTEGER;
        }
      default:
        return Hdf.HDF_DOUBLE;
    }
  }
}
