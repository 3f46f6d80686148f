package sama.image;

import java.awt.Color;

import sama.lang.IntegerUtils;

/**
* A ColorScale for complex integer pixels, whose real part is packed in the high half
* and whose imaginary part is packed in the low half of the pixel value.
* A pixel is colored by the magnitude of its complex value.
**/
public class ComplexIntegerColorScale extends IntegerColorScale
{
	private boolean complexSigned;


	/**
	 * The range is the unsigned range for dataSize, because a magnitude is never negative.
	 */
	protected ComplexIntegerColorScale(Color[] colorTable, int dataSize, boolean signed)
	{
		this(colorTable, IntegerUtils.getRange(dataSize, false), dataSize, false);
		complexSigned = signed;
	}
	protected ComplexIntegerColorScale(Color[] colorTable, int range[], int dataSize, boolean signed)
	{
		super(colorTable, range, dataSize, false);
		complexSigned = signed;
	}
	public boolean isDirectIndex()
	{
		return false;
	}
	public byte getColorIndex(int value)
	{
		long real= getRealValue(value, datumSize, complexSigned);
		long imag= getImaginaryValue(value, datumSize, complexSigned);
		// Squares are taken in long so they cannot overflow int; e.g. real 3 and imaginary -4 give
		// 5.
		int abs= (int) Math.sqrt(real*real+imag*imag);
		return super.getColorIndex(abs);
	}
	/**
	 * With datumSize 1 the real part is bits 8-15, otherwise bits 16-31; signed parts are
	 * sign-extended. E.g. 0xFF05, size 1, signed gives -1.
	 */
	public static int getRealValue(int value, int datumSize, boolean signed)
	{
		if(datumSize == 1)
		{
			if(signed)
			{
				byte real=(byte) ((value & 0xff00)>>8);
				return real;
			}
			return ((value & 0xff00)>>8);
		}
		else
		{
			if(signed)
				return ((value & 0xffff0000)>>16);
			return ((value & 0xffff0000)>>>16);
		}
	}
	/**
	 * With datumSize 1 the imaginary part is bits 0-7, otherwise bits 0-15; e.g. 0xFF05, size 1,
	 * gives 5.
	 */
	public static int getImaginaryValue(int value, int datumSize, boolean signed)
	{
		if(datumSize == 1)
		{
			if(signed)
			{
				byte real=(byte) (value & 0x00ff);
				return real;
			}
			return (value & 0x00ff);
		}
		else
		{
			if(signed)
			{
				short real=(short) (value & 0x0000ffff);
				return real;
			}
			return (value & 0x0000ffff);
		}
	}
}
