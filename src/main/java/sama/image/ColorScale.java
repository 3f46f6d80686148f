package sama.image;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import sama.lang.IntegerUtils;

/**
 * A ColorScale maps data values to the 256 indices of an 8-bit color map.
 * The color map is built from a small table of colors: color i of the table
 * sits at the color index colorIndexThresholds[i], and the indices between two
 * thresholds are interpolated between their colors. The thresholds inside the
 * first and last can be moved (setColorThreshold), which reshapes the map
 * without changing the mapping of values to indices.
 * <p>
 * Registered Colored objects are told through updatedColorScale when the value
 * range changes, and through updatedColorMap when the color map changes.
 */
public abstract class ColorScale
{
	/** number of thresholds, one per color of the color table */
	protected int thresholdCount;
	/** color index at which each color of the table sits */
	protected int[] colorIndexThresholds;
	/** color model built by createColorMap */
	protected ColorModel cm;
	/** the colors between which the map is interpolated */
	protected Color[] colorTable;

	private Vector coloredObjects = new Vector();

	/** the number of color indices of the map */
	protected static final int INDEX_COUNT = 256;

	/** standard deviations on each side of the mean for the statistical grey scales */
	private static final double SIGMA = 2.0;

	private static final Color[] greyTable = {
		Color.black,
		new Color(64, 64, 64),
		new Color(128, 128, 128),
		new Color(192, 192, 192),
		Color.white
	};

	private static final Color[] thermalTable = {
		Color.blue,
		Color.cyan,
		Color.green,
		Color.yellow,
		Color.red
	};

	protected ColorScale(Color[] colorTable)
	{
		this.colorTable = colorTable;
		thresholdCount = colorTable.length;
		colorIndexThresholds = new int[thresholdCount];
		setEvenThresholds();
	}

	// ---- static factories

	/** grey scale over the whole value range of the integer pixel type */
	public static ColorScale newGreyScale(int bytes, boolean signed)
	{
		return new IntegerColorScale(greyTable, bytes, signed);
	}

	/** grey scale over the given range of integer pixels */
	public static ColorScale newGreyScale(int[] range, int bytes, boolean signed)
	{
		return new IntegerColorScale(greyTable, range, bytes, signed);
	}

	/**
	 * grey scale for integer pixels over the mean plus or minus two standard
	 * deviations, clamped to the pixel type.
	 */
	public static ColorScale newGreyScale(int bytes, boolean signed, double mean, double standardDeviation)
	{
		return new IntegerColorScale(greyTable, IntegerUtils.getRange(mean, standardDeviation, SIGMA), bytes, signed);
	}

	/** grey scale over a range of (possibly fractional) values */
	public static ColorScale newGreyScale(double[] range)
	{
		return new DoubleColorScale(greyTable, range);
	}

	/** grey scale of the magnitude of complex integer pixels */
	public static ColorScale newComplexGreyScale(int bytes, boolean signed)
	{
		return new ComplexIntegerColorScale(greyTable, bytes, signed);
	}

	/**
	 * grey scale of the magnitude of complex integer pixels over the mean plus
	 * or minus two standard deviations; a magnitude is never negative.
	 */
	public static ColorScale newComplexGreyScale(int bytes, boolean signed, double mean, double standardDeviation)
	{
		int[] range = IntegerUtils.getRange(mean, standardDeviation, SIGMA);
		range[0] = Math.max(range[0], 0);
		return new ComplexIntegerColorScale(greyTable, range, bytes, signed);
	}

	/** scale for pixels that are packed 24 bit rgb values */
	public static ColorScale newRGBScale()
	{
		return new RGBColorScale();
	}

	/** blue (low) to red (high) scale over a range of values */
	public static ColorScale newThermalScale(double[] range)
	{
		return new DoubleColorScale(thermalTable, range);
	}

	/** scale through the given colors over a range of values */
	public static ColorScale newCustomScale(Color[] colorTable, double[] range)
	{
		return new DoubleColorScale(colorTable, range);
	}

	// ---- the mapping, implemented by the subclasses

	/** true if the pixel values are the color indices themselves */
	public abstract boolean isDirectIndex();

	/** true if the pixel values are packed rgb values */
	public boolean isDirectRGB() { return false; }

	/** true if the data values are integers */
	public abstract boolean isIntegerValue();

	/** number of representable data values in the range */
	public abstract double getTotalRange();

	/** range of contributing data values: [minValue, maxValue] */
	public abstract double[] getRange();

	public abstract void setRange(double[] range);

	public abstract byte getColorIndex(int value);
	public abstract byte getColorIndex(float value);
	public abstract byte getColorIndex(double value);

	/** data value of the given color index */
	public abstract int getIntegerColorValue(int index);
	public abstract float getFloatColorValue(int index);
	public abstract double getDoubleColorValue(int index);

	/** data value at the given threshold */
	public abstract int getIntegerThresholdValue(int thresholdIndex);
	public abstract float getFloatThresholdValue(int thresholdIndex);
	public abstract double getDoubleThresholdValue(int thresholdIndex);

	/** recomputes the data values at the thresholds */
	protected abstract void updateColorValues();

	/** rgb color of a data value */
	public int getRGB(int value) { return cm.getRGB(getColorIndex(value) & 0xff); }
	public int getRGB(float value) { return cm.getRGB(getColorIndex(value) & 0xff); }
	public int getRGB(double value) { return cm.getRGB(getColorIndex(value) & 0xff); }

	public ColorModel getColorModel() { return cm; }

	// ---- thresholds

	public int getThresholdCount() { return thresholdCount; }

	/** color index of the threshold */
	public int getThresholdIndex(int thresholdIndex) { return colorIndexThresholds[thresholdIndex]; }

	/**
	 * Returns the color index y limited to lie between the neighbours of the
	 * threshold, or within the map for the first and last thresholds.
	 */
	public int limitColorThreshold(int thresholdIndex, int y)
	{
		int low = (thresholdIndex > 0) ? colorIndexThresholds[thresholdIndex - 1] : 0;
		int high = (thresholdIndex < thresholdCount - 1) ? colorIndexThresholds[thresholdIndex + 1] : INDEX_COUNT - 1;
		return Math.max(low, Math.min(y, high));
	}

	/** moves a threshold to color index y (limited by its neighbours) and rebuilds the color map */
	public void setColorThreshold(int thresholdIndex, int y)
	{
		colorIndexThresholds[thresholdIndex] = limitColorThreshold(thresholdIndex, y);
		updateColorValues();
		createColorMap();
		fireColorMapChanged();
	}

	/** spreads the thresholds evenly and rebuilds the color map, without notifying */
	public void setDefaultThresholds()
	{
		setEvenThresholds();
		updateColorValues();
		createColorMap();
	}

	/** spreads the thresholds evenly again and notifies the colored objects */
	public void resetColorThresholds()
	{
		setDefaultThresholds();
		fireColorMapChanged();
	}

	/**
	 * Spreads the thresholds evenly over the color indices used by the range:
	 * one index per value when the range has fewer than 256 values, else all 256.
	 */
	protected void setEvenThresholds()
	{
		int top = INDEX_COUNT - 1;
		double total = getTotalRange();
		if (total > 0 && total < top) top = (int)total;
		int n = thresholdCount - 1;
		for (int i = 0; i < thresholdCount; i++)
			colorIndexThresholds[i] = (n == 0) ? 0 : (int)Math.round((double)i * top / n);
	}

	/**
	 * Builds the 256 entry color model: below the first threshold the first
	 * color, above the last the last color, linear in between.
	 */
	protected void createColorMap()
	{
		byte[] r = new byte[INDEX_COUNT];
		byte[] g = new byte[INDEX_COUNT];
		byte[] b = new byte[INDEX_COUNT];
		int last = thresholdCount - 1;
		for (int index = 0, t = 0; index < INDEX_COUNT; index++) {
			while (t < last && index > colorIndexThresholds[t + 1]) t++;
			Color c0 = colorTable[t];
			Color c1 = colorTable[Math.min(t + 1, last)];
			int i0 = colorIndexThresholds[t];
			int i1 = colorIndexThresholds[Math.min(t + 1, last)];
			double f = (index <= i0 || i1 <= i0) ? ((index <= i0) ? 0 : 1) : (double)(index - i0) / (i1 - i0);
			if (t == last) f = 0;
			r[index] = (byte)Math.round(c0.getRed() + f * (c1.getRed() - c0.getRed()));
			g[index] = (byte)Math.round(c0.getGreen() + f * (c1.getGreen() - c0.getGreen()));
			b[index] = (byte)Math.round(c0.getBlue() + f * (c1.getBlue() - c0.getBlue()));
		}
		cm = new IndexColorModel(8, INDEX_COUNT, r, g, b);
	}

	/** called by the subclasses when the range has changed */
	protected void updateRange()
	{
		updateColorValues();
		fireColorScaleChanged();
	}

	// ---- colored objects

	public void addColoredObject(Colored c)
	{
		if (!coloredObjects.contains(c)) coloredObjects.addElement(c);
	}

	public void removeColoredObject(Colored c)
	{
		coloredObjects.removeElement(c);
	}

	protected void fireColorScaleChanged()
	{
		Object[] list = coloredObjects.toArray();
		for (int i = 0; i < list.length; i++) ((Colored)list[i]).updatedColorScale();
	}

	protected void fireColorMapChanged()
	{
		Object[] list = coloredObjects.toArray();
		for (int i = 0; i < list.length; i++) ((Colored)list[i]).updatedColorMap();
	}

	/**
	 * Scale for real valued data: the range is mapped linearly onto the color
	 * indices 0 to 255.
	 */
	static class DoubleColorScale extends ColorScale
	{
		private double minValue;
		private double maxValue;
		private double[] colorIndexValues;

		DoubleColorScale(Color[] colorTable, double[] range)
		{
			super(colorTable);
			colorIndexValues = new double[thresholdCount];
			setRange(range);
			createColorMap();
		}

		public boolean isDirectIndex() { return false; }
		public boolean isIntegerValue() { return false; }

		/** always the full map: fractional values have no natural count */
		public double getTotalRange() { return INDEX_COUNT - 1; }

		public double[] getRange() { return new double[] { minValue, maxValue }; }

		public void setRange(double[] range)
		{
			minValue = range[0];
			maxValue = range[1];
			setEvenThresholds();
			updateRange();
		}

		public byte getColorIndex(int value) { return getColorIndex((double)value); }
		public byte getColorIndex(float value) { return getColorIndex((double)value); }

		public byte getColorIndex(double value)
		{
			int first = colorIndexThresholds[0];
			int last = colorIndexThresholds[thresholdCount - 1];
			if (!(maxValue > minValue) || !(value > minValue)) return (byte)first;
			if (value >= maxValue) return (byte)last;
			return (byte)(first + (int)Math.round((value - minValue) / (maxValue - minValue) * (last - first)));
		}

		public double getDoubleColorValue(int index)
		{
			int first = colorIndexThresholds[0];
			int last = colorIndexThresholds[thresholdCount - 1];
			if (last == first) return minValue;
			return minValue + (index - first) * (maxValue - minValue) / (last - first);
		}

		public float getFloatColorValue(int index) { return (float)getDoubleColorValue(index); }
		public int getIntegerColorValue(int index) { return (int)Math.round(getDoubleColorValue(index)); }

		public double getDoubleThresholdValue(int thresholdIndex) { return colorIndexValues[thresholdIndex]; }
		public float getFloatThresholdValue(int thresholdIndex) { return (float)colorIndexValues[thresholdIndex]; }
		public int getIntegerThresholdValue(int thresholdIndex) { return (int)Math.round(colorIndexValues[thresholdIndex]); }

		protected void updateColorValues()
		{
			for (int i = 0; i < thresholdCount; i++)
				colorIndexValues[i] = getDoubleColorValue(colorIndexThresholds[i]);
		}
	}
}
