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
 * A MERIS image data set subclass which covers RGB (recombined)
 * images of the FRS (Full Resolution) product family.
 */
public class MerisFRSRGBImageDataSet extends MerisImageDataSet
{
	/**
	 * Constructor.
	 */
	public MerisFRSRGBImageDataSet(DataFileFormatEntry theEntry, DataSetLocation theLocation)
		throws IOException
	{
		super(theEntry, theLocation);

		Debug.println("MERIS Image " + pixelSize + " bpp");
	}

	/**
	 * Returns a new instance of a RGB color scale.
	 */
		public ColorScale getDefaultColorScale()
		{
			return ColorScale.newRGBScale();
		}

	/**
	 * Creates a new <code>ImageSpecification</code> object & initialise its
	 * parameters using the data of the product's structure, such as
	 * record count and record length.
	 */
	protected ImageDataSet.ImageSpecification initImageSpecification()
		throws IOException
	{
		// Loads and caches the SPH in the inherited field.
		getSph();

		// Get field that cover the image data

		final DataSetRecordFormatEntry fieldEntry = meta.getFieldEntry(3);

		// Compute image dims from data set dims.

		final int samplesPerLine = 1120;
		// 1120 samples of 3 bytes each give 3360 bytes per line, the size used in setFieldSizes.
		final int samplesPerPixel = 3;
		final int numberOfImages = 1;
		final boolean signed = false;
		final boolean interleaved = false;

		final int firstSample = meta.getMinimumOffset(fieldEntry);
		// Each record holds one image line.
		final int numberOfLines = location.getRecordCount();

		// Create new ImageSpecification object

		ImageSpecification iSpec =
			new ImageSpecification(numberOfImages, samplesPerLine,
								   samplesPerPixel, numberOfLines,
								   firstSample, signed, interleaved);

		return iSpec;
	} // initImageSpecification

	/**
	 * Returns the number of image planes this data set contains, which is
	 * always 3.
	 */
	public int getComponentCount(int plane)
	{
		return 3;
	}

	/**
	 * Returns a value indicating that the image data are stored as
	 * variable size records. This method always returns <code>true</code>.
	 *
	 * @see #getComponentCount
	 */
	public boolean isVariableLength()
	{
		return true; // FRS records are variable size
	}

	/**
	 * Sets the sizes of fields of interest in the given record. In our case,
	 * field sizes will be set to the actual number of image columns.
	 */
	protected void setFieldSizes(DataSetRecord dsr)
	{
		getSph();

		// Get data component field

		final Field.Reference imageField = dsr.getField(3);
		
		// Get first sub-field. If it exists, it is assumed to contain
		// the color components each of width 1 byte.

		Field.Reference subField = imageField.getSubField(1);

		// With a sub-field, the line is 1120 elements of 3 bytes. Without one, it is a flat 3360
		// bytes, the same 1120 * 3 total.
		if (subField != null) {

			// Image field contains 3 bytes for each RGB component

			setFieldSize(imageField.getSubField(1), 3);

			// Image field contains 1120 color components

			setFieldSize(imageField, 1120);
		} else {
			setFieldSize(imageField, 3360);
		}
	}

	/**
	 * Computes the string of a pixel value for the given quantity which is
	 * the corresponding RGB components.
	 */
		public String getPixelValueString(int v, int quantity)
		{
			// The low 24 bits hold the components: v = 0x00123456 gives red 18, green 52 and blue
			// 86.
			int red   = (v & 0x00ff0000) >> 16;
			int green = (v & 0x0000ff00) >> 8;
			int blue  = (v & 0x000000ff);

			return red + ", " + green + ", " + blue;
		}	// getPixelValueString

		/**
		 * Returns the RGB value as the units of the "pixel values which are
		 * the RGB components".
		 */
	public String getPixelUnits(int quantity)
	{
		return "RGB";
	}
} // class MerisFRSRGBImageDataSet
