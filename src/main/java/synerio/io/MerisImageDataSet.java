package synerio.io;

import java.io.IOException;

import pds.io.PdsImageDataSet;
import pds.io.PdsProductFile;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.ImageTiePointDataSet;
import sama.dataset.meta.DataFileFormatEntry;
import sama.image.ColorScale;
import sama.image.ImageData;

/**
 * An image data set contained in a MERIS Synerio Product.
 */
public abstract class MerisImageDataSet extends PdsImageDataSet
{
	/** The product's SPH record. */
	protected MerisSphRecord sph;

	/**
	 * A displayed value is raw * scaleFactor + offsetValue, so these defaults show the raw value.
	 * Raw 200 with scale 0.5 and offset 10 gives 110.0.
	 */
	protected float offsetValue = 0.0f;
	protected float scaleFactor = 1.0f;

	private boolean isExtractedProduct = false;

	protected String pixelUnits = "";
	protected String quantityName = "Pixels";

	/**
	 * Not assigned in this class; getPixelValueFormatter returns whatever a subclass stores here.
	 */
	protected ImageData.ValueFormatter scaledFormatter;

	/**
	 * Constructor. Constructs an image data set with the specified format
	 * and location.
	 *
	 * @param theEntry    the entry describing this class' virtual
	 *                    table-of-contents (TOC)
	 * @param theLocation the location of the data set on some file
	 *
	 * @exception IOException when some I/O error occurs
	 */
	public MerisImageDataSet(DataFileFormatEntry theEntry, DataSetLocation theLocation)
		throws IOException
	{
		super(theEntry, theLocation);
	}

	/**
	 * Returns the related tie point data set.
	 *
	 * @return the tie point data set of the SPH record
	 */
	public ImageTiePointDataSet getTiePointDataSet()
	{
		// The sph field may still be null until getSph has run.
		getSph();
		return sph.getTiePointDataSet();
	}

	public String getPixelValueString(int value, int quantityPlaneIndex)
	{
		return Float.toString(value * scaleFactor + offsetValue);
	}

	public ImageData.ValueFormatter getPixelValueFormatter(int quantityPlaneIndex)
	{
		return scaledFormatter;
	}

	public String getPixelUnits(int quantityPlaneIndex)
	{
		return pixelUnits;
	}

	public String getQuantityName(int quantityPlaneIndex)
	{
		return quantityName;
	}

	public ColorScale getDefaultColorScale()
	{
		return ColorScale.newGreyScale(pixelSize[0], signed[0]);
	}

	/**
	 * Fetches the SPH from the product file on first use and caches it. Subclass code should go
	 * through this method rather than the field.
	 */
	protected final MerisSphRecord getSph()
	{
		if (sph == null) {
			PdsProductFile prod = (PdsProductFile) getDataFile();
			sph = (MerisSphRecord) prod.getSph();
		}

		return sph;
	}

	/**
	 * Sets the sizes of fields of interest in the given record. In our case,
	 * field sizes will be set to the actual number of image columns.
	 */
	protected void setFieldSizes(DataSetRecord dsr)
	{
		final MerisSphRecord sph = getSph();

		// This must be the field with the pixel data

		setFieldSize(dsr.getField(3), sph.pixelsPerLine);
	}
}
