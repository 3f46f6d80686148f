/*
 * Maps integer pixel values of a given byte width and signedness onto color index bytes, linearly
 * from a darkest value to a lightest value, and maps indices back to values. Every setRange
 * overload ends in setRange(int,int), which clamps the pair, reruns the inherited threshold setup,
 * takes the first and last thresholds as the end indices and sets scale, the state both mappings
 * read.
 */
package sama.image;

import java.awt.Color;

import sama.lang.IntegerUtils;
import sama.util.Debug;

/**
 * Implementation of ColorScale that just relies on IntegerUtils
 * to handle signed and unsigned conversions based on byte width.
 */
class IntegerColorScale extends ColorScale
{
	private   int[] colorIndexValues;
	private   int darkestValue;
	private   int darkestIndex;
	private   int lightestValue;
	private   int lightestIndex;
	private   int range;
	private   float scale;
	protected int datumSize;
	protected boolean signed;

	protected IntegerColorScale(Color[] colorTable, int bytes, boolean signed) {
		this(colorTable, IntegerUtils.getRange(bytes, signed), bytes, signed);
	}

	protected IntegerColorScale(Color[] colorTable, int[] range, int bytes, boolean signed)
	{
		super(colorTable);
		this.datumSize  = bytes;
		this.signed     = signed;
		// One slot per inherited threshold, filled by updateColorValues.
		this.colorIndexValues  = new int[thresholdCount];

		setRange(range[0], range[1]);

		// Populate the lookup table
		createColorMap();
	}

	public boolean isDirectIndex() {
		if (datumSize == 1) return true;
		return false;
	}

	public boolean isIntegerValue() { return true; }

	public double getTotalRange() {
		return range;
	}

	public double[] getRange()
	{
		double[] dRange = new double[2];
		dRange[0] = darkestValue;
		dRange[1] = lightestValue;
		return dRange;
	}

	public void setRange(double[] range)
	{
		setRange(range[0], range[1]);
	}

	public void setRange(int[] range)
	{
		setRange(range[0], range[1]);
	}

	public void setRange(double minValue, double maxValue)
	{
		setRange((int)Math.round(minValue),
					(int)Math.round(maxValue));
	}

	public void setRange(int minValue, int maxValue)
	{
		darkestValue  = minValue;
		lightestValue = maxValue;
		validateRange();
		setEvenThresholds();
		darkestIndex  = colorIndexThresholds[0];
		lightestIndex = colorIndexThresholds[thresholdCount-1];
		updateRange();
	}

	/**
	 * This returns the colorIndex that is appropriate for
	 * the given pixel value, predicting the color mapping that
	 * will be used.
	 */
	public byte getColorIndex(int value)
	{
		// Long arithmetic keeps value minus darkestValue from overflowing int when the two are far
		// apart.
		long offset = (long)value - darkestValue;
		if (offset < 0) {
			return (byte)darkestIndex;
		}

		if (scale != 0.0) {
			// With scale 0.255 (span 1000), an offset of 500 becomes 128; with scale 0 the offset
			// is used unchanged.
			offset = Math.round(offset * scale);
		}

		offset += darkestIndex;
		// Clamp at the top: with darkestValue 0, darkestIndex 10, lightestIndex 200 and scale 0,
		// value 50 gives 60, but 250 gives 260 and returns 200.
		if (offset > lightestIndex){
			return (byte)lightestIndex;
		}

		return (byte) (offset & 0xff);
	}

	public byte getColorIndex(float value) {
		return getColorIndex(Math.round(value));
	}

	public byte getColorIndex(double value) {
		return getColorIndex((int)Math.round(value));
	}
	
	public int getIntegerColorValue(int index)
	{
		// One-byte data uses the index as the value itself, matching isDirectIndex.
		if (datumSize == 1) return index;

		int value = index - darkestIndex;

		if (scale != 0.0) {
			// Inverts getColorIndex: index 138 with darkestIndex 10 and scale 0.255 gives
			// round(128/0.255) = 502 plus darkestValue, so a round trip from 500 comes back
			// slightly off.
			value = Math.round(value / scale);
		}

		return value + darkestValue;
	}

	public float getFloatColorValue(int index) { return getIntegerColorValue(index); }
	public double getDoubleColorValue(int index) { return getIntegerColorValue(index); }

	public int getIntegerThresholdValue(int thresholdIndex)
	{
		// Returns the value that updateColorValues cached for that threshold.
		return colorIndexValues[thresholdIndex];
	}

	public float getFloatThresholdValue(int thresholdIndex) { return getIntegerThresholdValue(thresholdIndex); }
	public double getDoubleThresholdValue(int thresholdIndex) { return getIntegerThresholdValue(thresholdIndex); }

	protected void updateColorValues()
	{
		for (int i = 0; i < thresholdCount; i++) {
			colorIndexValues[i] = getIntegerColorValue(colorIndexThresholds[i]);
			Debug.println(new StringBuffer("C[").append(i).append("] : ").append(colorIndexValues[i])
				.append("->").append(colorIndexThresholds[i]).toString());
		}
	}

	private void validateRange()
	{
		int minPixel = IntegerUtils.minPixel(datumSize, signed);
		int maxPixel = IntegerUtils.maxPixel(datumSize, signed);

		Debug.println(new StringBuffer("LV").append(lightestValue).toString());
		// Lightest is clamped into minPixel+1..maxPixel, then darkest into minPixel..lightest-1,
		// so darkest stays strictly below lightest; a reversed pair 100, 50 becomes 49, 50.
		lightestValue = Math.min(lightestValue, maxPixel);
		Debug.println(new StringBuffer("LV").append(lightestValue).toString());
		lightestValue = Math.max(lightestValue, minPixel + 1);
		Debug.println(new StringBuffer("LV").append(lightestValue).toString());

		Debug.println(new StringBuffer("DV").append(darkestValue).toString());
		darkestValue  = Math.min(darkestValue, lightestValue-1);
		Debug.println(new StringBuffer("DV").append(darkestValue).toString());
		darkestValue  = Math.max(darkestValue, minPixel);
		Debug.println(new StringBuffer("DV").append(darkestValue).append(",").append(minPixel).append(",").append(maxPixel).toString());

		// Computed in long because the span between two ints can exceed int; range is then capped
		// at Integer.MAX_VALUE.
		long fullRange = (long)lightestValue - darkestValue;
		range = (int)Math.min(fullRange, Integer.MAX_VALUE);
		Debug.println(new StringBuffer("range").append(range).toString());

		// Spans under 256 map one value per index with no scaling; wider spans are compressed by
		// 255/span, so the lightest value lands 255 indices past darkestIndex.
		if (fullRange < 256) scale = 0;
		else scale = 255/(float)fullRange;
	}
}
