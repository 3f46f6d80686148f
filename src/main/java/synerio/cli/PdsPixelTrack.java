/*
 * Extracts pixel values at listed points from the image datasets of a product and writes them as
 * delimited text, one file per dataset and quantity. process chooses the output directory and
 * hands over to childProcess, which opens the product and either lists its datasets and stops, or
 * loops over the chosen datasets, their quantities and the points. The argument fields are only
 * set in getDefaultOptionArgumentGroup, so that method must run before process. Each output row
 * holds the pixel value (or "#" outside the image), the point's x and y, and its interpolated
 * latitude and longitude.
 */
package synerio.cli;

import synerio.io.EnviViewVersion;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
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
import sama.image.ImageData;
import sama.io.DelimitedTextWriter;

/**
 * This is a class to write an ascii output of a the quantities of a pixel in an Image dataset.
 * The pixels are read from a list of points given in a text file.
 *
 */
public final class PdsPixelTrack extends ChildMakerCommandLine {

  private static final boolean DEBUG = false;

  /**
   * Read once when the class loads and returned unchanged by getVersion.
   */
  private static final String version = EnviViewVersion.versionString();

  /**
   * These five fields stay null until getDefaultOptionArgumentGroup runs; process and childProcess
   * dereference them without checks.
   */
  private Argument.OutputDirArgument outputDirArg;
  private PdsPixelsArgument.DataSetArgument dataSetArg;
  private PdsPixelsArgument.ListDataSetArgument listDataSetArg;
  private PdsPixelsArgument.QuantityArgument quantityArg;
  private PdsPixelsArgument.SinglePixelFileArgument inputFileArg;

  /**
   * Constructor for when the command line object does not know
   * whether it has options or files yet.
   */
  public PdsPixelTrack(String[] args){
    super(args);
  }

  /**
   * The main method.
   * <br> command line arguments:<br>
   * use -help for a list
   */ 
  public static void main(String[] args) {

    new PdsPixelTrack(args);

  }

  public void printUsage(PrintStream outputStream) {
    outputStream.println("\nUsage: PdsPixelTrack [options] [ProductFile]\n");
    outputStream.println("Where options include:");
    outputStream.println("     -out                the directory to place the created files in");
    outputStream.println("     -ds                 the image dataset(s) to extract the pixels from");
    outputStream.println("     -list               list the image datasets and quantities in the product");
    outputStream.println("     -q                  the quantities to extract");
    outputStream.println("     -input              the file listing the pixels to extract");
    outputStream.println("     -help               print an extended help");
  }


  /**
   * Method to return the tool name, <code>PdsPixelTrack</code> in this case,
   * which is used in error messages
   */
  public final String getToolName() {
    return "PdsPixelTrack";
  }

  public String getVersion(){
    return version;
  }

  public void printHelp(PrintStream outputStream) {
    outputStream.println("PdsPixelTrack extracts individual pixels from an Image dataSet from an Synerio product.");
	outputStream.println("The list of pixels to extract are listed in a text file which is passed as an argument");
	outputStream.println("It can be called via the command line or in a batch mode where commands");
    outputStream.println("are written in a file.");
    outputStream.println("\r\n\ne.g.:  PdsPixelTrack <options> <data files> ");
	outputStream.println("\t<data files> is the file(s) containing the data sets for conversion.");
	outputStream.println("\r\n or \tPdsPixelTrack -b <batch file>");
	outputStream.println("\t<batch file> is the file containing a list of commands will be .");
	outputStream.println("\texecuted sequentially. e.g. each line would look like.");
	outputStream.println("\r\n\t <options> <data files> \r\n");
	outputStream.println("\r\n or \tPdsPixelTrack -h(elp) <option>\r\n");
    outputStream.println("\tHelp information and examples. No product name has to be specified");
    outputStream.println("\tInformation about an option can also be requested by adding the name");
    outputStream.println("\tof the option e.g. PdsPixels -help ds \n");
  }

   /**
   * Method to get the file extension.
   * This tool get the file extension ".txt" which indicates an ascii file.
   * @returns the file extension including the '.'
   */
  public String getFileExtension() {
    return ".txt";
  }

  /**
   * Each call builds new argument objects and overwrites the fields, so the values read later come
   * from the group returned by the latest call.
   */
  public ArgumentGroup getDefaultOptionArgumentGroup(){
	outputDirArg = new Argument.OutputDirArgument();
    dataSetArg = new PdsPixelsArgument.DataSetArgument();
    listDataSetArg = new PdsPixelsArgument.ListDataSetArgument();
    quantityArg = new PdsPixelsArgument.QuantityArgument();
    inputFileArg = new PdsPixelsArgument.SinglePixelFileArgument();

    return new ArgumentGroup.OptionsArgumentGroup(new Argument[] {outputDirArg,
						  dataSetArg,listDataSetArg,quantityArg,inputFileArg});
  }

  public void process(File file, ArgumentGroup[] argumentGroups)
                      throws Exception {
    File outputdir;

    // Without -out, files go to the JVM's current working directory.
    if(outputDirArg.getValues() != null){
      outputdir = (File)outputDirArg.getValues();
    } else {
	outputdir = new File(System.getProperty("user.dir"));
    }
	childProcess(file, outputdir, argumentGroups);
  }

  public void childProcess(File file, File outFile, ArgumentGroup[] argumentGroups)
                    throws Exception {
    // get output stream
    PrintStream outStream = getOutputStream();

	outStream.println("Processing file " + file.getAbsolutePath());
    PdsProductFile product = openPdsFile(file);

    // Listing ends the run for this file, so neither -input nor -ds is needed with -list.
    if (listDataSetArg.getValues() != null) {
      listDataSetArg.listDataSets(product, outStream);
      return;
    }

    if (inputFileArg.getValues() == null) {
	  throw new IllegalArgumentException("No Input file has been provided");
    }

    // dsds stays null when -ds is absent, and the check below turns that into an error.
    Dsd[] dsds = null;
    if (dataSetArg.getValues() != null) {
      dsds = dataSetArg.addVerifyDataSets(product);
    }

    if (dsds == null) {
      throw new IllegalArgumentException("There are no datasets provided");
    }

    // This loop over the image datasets.
    for(int i = 0; i < dsds.length; i++){
      // The cast requires every selected dataset to be an ImageDataSet; any other kind fails with
      // ClassCastException.
      ImageDataSet image = (ImageDataSet)dsds[i].getDataSet();	    
	  ImageTiePointDataSet tp = image.getTiePointDataSet();

      ImageData coImage = image.getCoImageData();

	  // Origin 0,0 with the image's width and height; for 100 pixels by 50 lines it contains x
	  // 0..99 and y 0..49.
	  Rectangle imageArea = new Rectangle(image.getPixelsPerLine(), image.getLineCount());

      // Points are read again for each dataset, because they depend on that dataset's tie points.
      Point[] points = inputFileArg.getPoints(tp, outStream);

      if (points == null) {
	    throw new IllegalArgumentException("There are no points in the provided file");
      }

	  Integer[] quantities;

      if (quantityArg.getValues() != null) {
        quantities = quantityArg.verifyQuantities(image);
      } else {
        // Without -q, only quantity 0 is extracted.
        quantities = new Integer[] {new Integer(0)};
      }

      // this loop over the quantities in this image.
      for(int q = 0; q < quantities.length; q++){

        int quantityPlaneIndex = image.getQuantityPlaneIndex(quantities[q]);
        image.getBytesPerPixel(quantityPlaneIndex);
        int numberOfPlanes = image.getPlaneCount();

	    // The product type must be at least ten characters long; its first ten characters become
	    // the file-name prefix.
	    String productName = product.getMph().getProductType().substring(0, 10);

        String fileName = productName + "_" + image.getName() + "_"
		+ image.getQuantityName(quantities[q].intValue()) +
		getFileExtension();
	    File pdsPixelFile = new File(outFile, fileName);
	
        // Buffers to read the pixel value 
	    Rectangle pixelArea = new Rectangle(1,1);

	    int extraPlanes = 0;
	    if (coImage != null) {
	      extraPlanes = coImage.getPlaneCount();
	    }

        // One buffer per plane, each sized for a single pixel because pixelArea is 1 by 1;
        // co-image planes come after the image planes and share their arrays with coData.
        byte[][] data = new byte[numberOfPlanes + extraPlanes][];
        int[] offsets = new int[numberOfPlanes];
        int[] bufferWidths = new int[numberOfPlanes];

        for(int planes = 0; planes < numberOfPlanes; planes++){
	      data[planes] = new byte[image.getBytesPerPixel(planes)];
	      offsets[planes] = 0;
	      bufferWidths[planes] = image.getBytesPerPixel(planes);
        }

	    byte[][] coData = new byte[extraPlanes][];
	    int[] coOffsets = new int[extraPlanes];
	    int[] coBufferWidths = new int[extraPlanes];
  
	    for (int planes = 0; planes < extraPlanes; planes++) {
	      coData[planes] = new byte[coImage.getBytesPerPixel(planes)];
	      coOffsets[planes] = 0;
	      coBufferWidths[planes] = coImage.getBytesPerPixel(planes);
	      data[numberOfPlanes + planes] = coData[planes];
	    }

	    outStream.println("writing file " + pdsPixelFile.getAbsolutePath());

		// The file is opened before the try block, so the finally clause closes it even when a
		// later write throws.
		DelimitedTextWriter out = new DelimitedTextWriter(new OutputStreamWriter(new       FileOutputStream(pdsPixelFile)));
		try {

		// Header columns appear in the same order as the values written for each point.
		out.write("#value");
		out.write("x");
		out.write("y");
		out.write("latitude");
		out.write("longitude");
		out.flush();

	    // loop over points within each image

	    for(int p = 0; p < points.length; p++){

		  // Translate the point position to the java coordinate of the image.
		  Point translatedP = image.getJavaCoordinate(points[p]);


		  // Moving the 1 by 1 area onto the translated point makes getPixels read exactly one
		  // pixel per plane.
		  pixelArea.setLocation(translatedP.x, translatedP.y);
                  
		  // The bounds test uses the translated coordinate, while the x and y columns below record
		  // the original point.
		  if ( imageArea.contains(translatedP)) {

		    image.getPixels(pixelArea, data, offsets, bufferWidths);
		    // Decodes the selected quantity from the one-pixel buffers filled just above, starting
		    // at index 0.
		    int pixelValue = image.getPixel(data, 0, quantities[q].intValue());
		    out.write(image.getPixelValueString(pixelValue, quantities[q].intValue()));
		   
		  } else {

			// point lies outside the image
			out.write("#");
		  }

		  out.write(Integer.toString(points[p].x));
		  out.write(Integer.toString(points[p].y));
		  // The location is interpolated from the untranslated point through the tie points, and
		  // it is written even for points outside the image.
		  GeoLocation geo = (GeoLocation)(tp.interpolatedLocation(points[p]));
		  out.write(geo.getLatitude().toString());
		  out.write(geo.getLongitude().toString());
		  out.flush();
		  
   
        }

        } finally {
          // Closes this quantity's file before the next quantity opens a new one.
          out.close();
        }

      }

	}
  }
}
