package sama.image;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageProducer;
import java.io.IOException;

import sama.lang.DoubleValue;

/**
	<p>
	ImageData is an interface to binary image data.
	No image formatting is stipulated here.  Instead,
	ImageData is a platform to get data as efficiently as possible.
   So there are a host of byte level access methods provided, and only one Java level access method.</p><p>
   ImageData provides an interface to a stack of raster quantities.  Each quantity shares the same
   number of pixels per line, and the same number of lines.  These dimensions define the size of the quantities.
	Each quantity can be located in its coordinates through an implementation of the Point getCoordinate(Point origin) method.
*</p>*/
public interface ImageData{

	/**
	 * Implemented by objects that can hand out an ImageData.
	 */
	interface Source{

		public ImageData getImageData();
	}
	/**
	* A QuantitySource is "an ImageData with a plane": it gives access to a single quantity
	* of an ImageData.
	* Also, a QuantitySource provides a simple pixel access method (getPixel) that
	* returns the pixel as an int.
	*/
	interface QuantitySource extends Source {

		/**
		 * Index of the quantity this source exposes within its ImageData.
		 */
		public int getQuantityIndex();
		/**
		 * Name of the quantity this source exposes.
		 */
		public String getQuantityName();
		/**
		 * Returns the raw pixel value as an int; points outside the image may throw
		 * IndexOutOfBoundsException.
		 */
		public int getPixel(int x, int y) throws IndexOutOfBoundsException;
		/**
		 * Point form of getPixel(int, int).
		 */
		public int getPixel(Point p)throws IndexOutOfBoundsException;

		/**
		* Returns a value for the pixel at (x, y) separated from the unit by a space
		*/
		public String getPixelValueString(int x, int y) throws IndexOutOfBoundsException;
		/**
		* Returns the pixel value and unit as a string separated by a space
		*/
		public String getPixelValueString(Point p) throws IndexOutOfBoundsException;
		/**
		* Allow the ImageData to tell each of its quantities how to represent a pixel value, as a string
		*/
		public ImageData.ValueFormatter getPixelValueFormatter();

		/**
		 * The ImageData this quantity belongs to; redeclared from Source.
		 */
		public ImageData getImageData();

		/**
		* Returns an ImageProducer for displaying the quantity
		*/
		public ImageProducer getImageProducer();	
	}
	/**
	 * Gets Number of pixels per line.
	 */
	public int getPixelsPerLine();

	/**
	 * Gets Number of lines.
	 */
	public int getLineCount();

	/**
	 *Gets the number of quantities.
	 */
	public int getQuantityCount();

	/**
	 * Gets the index of the plane that contains the quantity.
	 * @param i The index of the quantity of interest.
	 * @return The plane index.
	 */
	public int getQuantityPlaneIndex(int i);

	/**
	 * Gets Number of planes in the stack of images.
	 * These may or may not be encoded independently or interleaved in the data.
	 * @return The number of planes.
	 */
	public int getPlaneCount();

	/**
  	* Determines whether planes are line interleaved.
	*/
	public boolean isLineInterleaved(); 

	/**
	 * Bytes one pixel occupies in the plane planeIndex.
	 */
	public int getBytesPerPixel(int planeIndex);

	/**
	 * Gets Number of components (e.g. color channels) in a plane.
	 * @param planeIndex The index of the plane of interest.
	 * @return The number of components.
	 */
	public int getComponentCount(int planeIndex);

	/**
	 * Gets The number of bytes per pixel per component.
	 * @param planeIndex The index of the plane of interest.
	 * @return The number of bytes per sample.
	 */
    public int getBytesPerComponent(int planeIndex);

	/**
	 * Gets The sign of the plane
	 * @return true if signed, otherwise unsigned
	 */
	public boolean getSigned(int planeIndex);

	/**
	 * Gets bottom-up flag.  This flag indicates the order the pixel data is to be read.
	 */
	public boolean getBottomUp();

	/**
	* The ColorScale object that provides a default mapping from component values
	* to (r,b,g) values, and provides access to the corresponding color table if indexed
	 */
	public ColorScale getColorScale(int planeIndex);

    /**
    * Gets the name of the specified quantity
    */
	public String getQuantityName(int index);

	/**
	* Returns the map coordinate, where the origin is the lower left pixel
	*/
	public Point getCoordinate(Point p);

    /*
	* Returns the coordinate in Java's coordinate system, where the origin is the upper left hand corner
	*/
	public Point getJavaCoordinate(Point p);

    /**
     * Units of quantity i; getPixelValueString puts them after the value, separated by a space.
     */
    public String getPixelUnits(int i);

	/**
	** Gets the pixel value string for a specific quantity at a pixel.
	**/
	public String getPixelValueString(int pixelIndex, int quantityIndex);

	/**
	** Returns a formatter for a pixel value.
	**/
	public ValueFormatter getPixelValueFormatter(int i);

	public ImageData getCoImageData();
	
	/**
	* Gets a pixel from planar data, with the specified offset and index.
	* Returns the int representation of the specified pixel.
	*/
	public int getPixel(byte[][] pixels, int pixel, int plane);
	
	/**
	* Reads a region of pixel data into planar arrays.
	 * @param area	The area of pixels to read. It is the
	 * caller's responsibility to crop the area to the limits of the image size.
	 * @exception IOException Thrown when the pixel data cannot be read
	 * for whatever reason.
   */
	public void getPixels(Rectangle area, byte[][] planes, int[] planeOrder, int[] lineOrder) throws IOException;

    /**
	 * Gets a rectangular region of pixel data into the Java-canonical pixels array.
	 * @param boundRect	The area of pixels to read. It is the
	 * caller's responsibility to crop the area to the limits of the image size.
	 * @param pixels To be addressed <code>pixels[y * scansize + x]</code>
	 * @param offset The offset into the returned array at which requested pixel data begins.
	 * @param scansize The distance between two lines in the pixels array
	 * @param quantityMask	The mask of channels to be read. To read
	 * channel "Q", set the "Q"<sup>th</sup> bit of quantityMask.
	 * @exception IOException Thrown when the pixel data cannot be read
	 * for whatever reason.
    */
	public void getPixels(Rectangle boundRect, byte[] pixels, int offset, int scansize, int quantityMask) throws IOException;

	/** 
	* Interface to access images by quantity
	*/
	interface QuantityArbiter{
	
		/**
		* Returns a QuantitySource to access an image by quantity index.
		*/
		public QuantitySource getQuantitySource(int i);
	}
	/**
	* Converts pixel values to and from Strings.
	*/
	interface ValueFormatter extends DoubleValue.StringFormatter{

		/**
		 * Formats a raw int pixel value as a string.
		 */
		public String intToString(int value);
		/**
		 *Matches the double value offered in the DoubleValue.StringFormatter interface
		**/
		public double doubleValue(double value);
		/**
		* Converts a double value to a string
		**/
		public String doubleToString(double value);
		/**
		 * Parses a string back to a double; the counterpart of doubleToString.
		 */
		public double stringToDouble(String expression);
	}
}
