/*
 * Presents an AATSR image dataset as an RGB image with three components per pixel. The pixel array
 * field (index 5) holds three values per pixel, so the superclass image specification is rebuilt
 * from that field's array size divided by three. Record field sizes are set to match, either as
 * one nested three-element channel per pixel or as a flat run of three values per pixel. Packed
 * pixel ints are shown as decimal red, green, blue triples.
 */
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

public class AatsrRGBImageDataSet extends AatsrImageDataSet
{
	private final static int pixelFieldIndex = 5;
	
	public AatsrRGBImageDataSet(DataFileFormatEntry dsf, DataSetLocation dsl)
		throws IOException
	{
		super(dsf, dsl);
		Debug.println("AATSR Image " + pixelSize + " bpp");
	}
	
	public ColorScale getDefaultColorScale()
	{
		return ColorScale.newRGBScale();
	}
	
	protected ImageDataSet.ImageSpecification initImageSpecification()
		throws IOException
	{
		ImageDataSet.ImageSpecification iSpec = super.initImageSpecification();
		DataSetRecordFormatEntry f = meta.getFieldEntry(pixelFieldIndex);
		// Divides the pixel field's array size by three, so an array of 1536 values yields 512,
		// passed with the component count 3.
		iSpec = new ImageDataSet.ImageSpecification(iSpec, f.getArraySize()/3, 3);
		return iSpec;
	}
	
	public int getComponentCount(int q) { return 3; }

	public boolean isVariableLength() { return true; }

	protected void setFieldSizes(DataSetRecord dsr)
	{
		Field.Reference pixelField = dsr.getField(pixelFieldIndex);

		// Try getting the channel sub-field at index 1
		Field.Reference channelField = pixelField.getSubField(1);
		if(channelField != null)
		{
			// Set size of the channel sub-field to the 3 RGB components
			setFieldSize(pixelField.getSubField(1), 3);
			// Set size of the pixel field to one entry per pixel
			setFieldSize(pixelField, getPixelsPerLine());
		}
		else
		{
			// With no nested channel field the values lie flat, three per pixel, so 512 pixels per
			// line gives a field of 1536 values.
			setFieldSize(pixelField, getPixelsPerLine() * 3);
		}
	}

	public String getPixelValueString(int pixelValue, int quantity)
	{
		// Bits 16–23 are red, 8–15 green and 0–7 blue, and the top byte is ignored; 0x00FF8000
		// gives "255, 128, 0".
		int
			red   = (pixelValue & 0x00ff0000) >> 16,
			green = (pixelValue & 0x0000ff00) >>  8;
		int blue  = (pixelValue & 0x000000ff);

		return red + ", " + green + ", " + blue;
	}
	
	public String getPixelUnits(int q) { return "RGB"; }
}
