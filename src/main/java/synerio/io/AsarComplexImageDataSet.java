/*
 * Complex ASAR image whose samples store interleaved i and q integers in the first data plane.
 * getPixel reads the pair at a byte index and derives one of five quantities: amplitude,
 * intensity, phase in degrees, i or q. The Q_ constants select that quantity and also index the
 * quantity names, the formatters and the default grey scale ranges. Every quantity maps to plane
 * 0.
 */
package synerio.io;

import sama.dataset.DataSetLocation;
import sama.dataset.meta.DataFileFormatEntry;
import sama.image.ColorScale;
import sama.image.ImageData;

public class AsarComplexImageDataSet extends AsarImageDataSet
{
 	// QUANTITIES
	private final static int quantityCount = 5;
	private final static String quantityNames[] =
		{ "Amplitude", "Intensity", "Phase", "i", "q" };
	public final static int Q_AMP = 0, Q_INT = 1, Q_PHA = 2, Q_I = 3, Q_Q = 4;

	private static final ImageData.ValueFormatter pixelValueFormatters[] =
	{
		null, null, null,
		null, null
	};

	public AsarComplexImageDataSet(DataFileFormatEntry dsf, DataSetLocation dsl) 
		throws Throwable
	{
		super(dsf, dsl);
		complexData = true;
	}	
	
	public int getComponentCount(int q) { return 2; }

	public String getAcquisitionTimeString()
	{
		return super.getAcquisitionTimeString() + " (Zero Doppler)";
	}

	protected ColorScale getDefaultColorScale(int quantity)
	{
		int
			rPH[] = { -180, 180 },
			rINT[]= { 0, 1000000 },
			rAMP[]= { 0, 1000 },
			rIQ[] = { -1000, 1000 },
			range[] = rIQ;
		// Q_I, Q_Q and any unmatched quantity keep the -1000..1000 range.
		switch(quantity) {
			case Q_AMP:
				range = rAMP;
				break;
			case Q_INT:
				range = rINT;
				break;
			case Q_PHA:
				range = rPH;
				break;
			default:
		};
		return ColorScale.newGreyScale(range, pixelSize, signed);
	}

	public String getPixelValueString(int pixelValue, int quantity)
	{
		return Integer.toString(pixelValue);
	}

	public int getPixel(byte[][] data, int index, int quantity)
	{
		byte b[] = data[0];
	
		// One-byte samples are i at index and q at index+1, sign-extended. Two-byte samples are
		// big-endian, i at index and index+1 and q at index+2 and index+3. The low byte is masked
		// so its sign does not spread.
		int i = b[index++];
		int q = b[index];
		if(bytesPerSample == 2) {
			i = i << 8 | q & 0xff;
			q = b[++index];  // Advance index up to q most significant byte
			q = q << 8 | b[++index] & 0xff;
		}
		switch(quantity)
		{
			case Q_AMP:
				// i = 3 and q = 4 give an amplitude of 5 and an intensity of 25.
				return (int)Math.sqrt((i*i) +(q*q));

			case Q_INT:
				return (i*i) + (q*q);

			case Q_PHA:
				// q is passed as the y argument; the result lies in -180..180 degrees, matching
				// the phase colour range.
				return (int)(180 * Math.atan2(q, i) / Math.PI);
			case Q_I:
				return i;

			case Q_Q:
				return q;
		}
		// Reached only for quantities outside 0..4.
		return i;
	}

	public int getQuantityCount() { return quantityCount; }
	public int getQuantityPlaneIndex(int quantity) { return 0; }
	public String getQuantityName(int n) { return quantityNames[n]; }
	public String getPixelUnits(int q)
	{
		if(q == Q_PHA) return "degrees";
		return "";
	}
	public ImageData.ValueFormatter getPixelValueFormatter(int q) {
		return pixelValueFormatters[q];
	}
}
