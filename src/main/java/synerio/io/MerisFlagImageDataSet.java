package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.ImageDataSet;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.image.ColorScale;

/**
 * An image data set subclass that reads the flag information from MERIS
 * products.
 */
public class MerisFlagImageDataSet extends MerisImageDataSet
{
	/**
	 * quantityNames, quantityPlanes and mask are parallel tables indexed by quantity.
	 * quantityCount must equal their length.
	 */
	private static int quantityCount = 9;
	private static int[] quantityPlanes = {1, 0, 0, 0, 0, 0, 0, 0, 0};
	private static String[] quantityNames = {
		"Detector Index" , "Cosmetic Fill", "Duplicated", "Glint Risk",
		"Suspect", "Land_Ocean", "Bright", "Coastline", "Invalid"
	};
	/**
	 * Quantities on plane 0 are single flag bits. mask[0] is never applied, because quantity 0 is
	 * on plane 1 and getPixel returns its value unmasked.
	 */
	private static int[] mask = {
		0xFFFF,
		0x0001,
		0x0002,
		0x0004,
		0x0008,
		0x0010,
		0x0020,
		0x0040,
		0x0080
	};

	/**
	 * Constructor. Constructs an image data set with the specified format
	 * and location.
	 *
	 * @param theEntry the entry describing this class' virtual
	 *                 table-of-contents (TOC)
	 * @param theLocation the location of the data set on some file
	 *
	 * @exception IOException when some I/O error occurs
	 */
	public MerisFlagImageDataSet(DataFileFormatEntry theEntry, DataSetLocation theLocation)
		throws IOException
	{
		super(theEntry, theLocation);
	}

	/**
	 * Creates a new <code>ImageSpecification</code> object & initialise its
	 * parameters using the data of the product's structure, such as
	 * record count and record length.
	 */
	protected ImageDataSet.ImageSpecification initImageSpecification()
		throws IOException
	{
		final MerisSphRecord sph = getSph();

		// Get field that cover the image data

		final DataSetRecordFormatEntry fieldEntry = meta.getFieldEntry(3);

		// Compute image dims from data set dims.

		final int samplesPerPixel = 1;
		final int numberOfImages = 2;
		final boolean interleaved = true;

		final int firstSample = meta.getMinimumOffset(fieldEntry);
		final int samplesPerLine = sph.pixelsPerLine;
		final int numberOfLines = getRecordCount();
		int[] componentSize = {1, 2};
		// Flag bytes come first, followed by the detector index. With firstSample 12 and 1121
		// pixels, the index starts at offset 1133.
		int[] componentOffset = {firstSample, firstSample + samplesPerLine};
		boolean[] componentIsSigned = {false, true};

		return new ImageSpecification(
			numberOfLines, samplesPerLine, samplesPerPixel,
			numberOfImages, interleaved, 
			componentSize, componentOffset, componentIsSigned
		);
	} // initImageSpecification

	/**
	 * Adjusts the sizes of fields of interest in the given record. In our case,
	 * field sizes will be set to the actual number of image columns.
	 */
	protected void setFieldSizes(DataSetRecord dsr)
	{
		final MerisSphRecord sph = getSph();

		int columns = sph.pixelsPerLine;

		// This is the field with the classification bits

		setFieldSize(dsr.getField(3), sph.pixelsPerLine);

		// Only records with a fourth field carry the detector index, so only they get it sized.
		if (dsr.getFieldCount() > 3) {
			// This is the field with the detector index

			setFieldSize(dsr.getField(4), columns);
		}
	}

	public int getQuantityCount()
	{
		return quantityCount;
	}

	public int getQuantityPlaneIndex(int quantityIndex)
	{
		return quantityPlanes[quantityIndex];
	}

	public String getQuantityName(int quantityIndex)
	{
		return quantityNames[quantityIndex];
	}

	public String getPixelUnits(int quantityIndex)
	{
		return "";
	}

	/**
	 * Returns the default gray color scale for flag data sets.
	 */
	public ColorScale getDefaultColorScale()
	{
		int[] range = {0, 1};
		return ColorScale.newGreyScale(range, pixelSize[0], signed[0]);
	}

	public ColorScale getDefaultColorScale(int quantityIndex)
	{
		int plane = quantityPlanes[quantityIndex];
		if (plane == 1) {
			// The detector index plane is a signed 2-byte value, displayed over the fixed range -1
			// to 3000.
			ColorScale scale = ColorScale.newGreyScale(2, true);
			double[] range = scale.getRange();
			range[0] = -1.0;
			range[1] = 3000.0;
			scale.setRange(range);
			return scale;
		}

		return getDefaultColorScale();
	}

	public int getPixel(byte[][] samples, int sampleIndex, int quantityPlaneIndex)
	{
		int p = super.getPixel(samples, sampleIndex, quantityPlaneIndex);
		int plane = quantityPlanes[quantityPlaneIndex];
		if (plane == 0) {
			// Flag quantities yield 0 or 1, matching the {0, 1} grey scale. With p = 0x14,
			// quantity 3 (mask 0x04) gives 1 and quantity 2 (mask 0x02) gives 0.
			return ((p & mask[quantityPlaneIndex]) != 0) ? 1 : 0;
		} else {
			return p;
		}
	}
}
