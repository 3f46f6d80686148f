package sama.gui.plot;

import java.awt.Color;
import java.awt.Graphics;

import sama.gui.symbol.Symbol;
import sama.image.ColorScale;

/**
 * Base of the data sets drawn in a GraphCanvas: one or more plots (arrays of
 * values), drawn as lines and/or symbols in a line color, or, with color
 * values, each point in the color its value has in a color scale.
 */
public abstract class AbstractGraphData
{
	/** true to connect the points by lines */
	protected boolean connectPoints = true;
	/** color values, bound to the color axis */
	protected AxisData cData = new AxisData();
	/** color of each point of each plot, null without color values */
	protected Color[][] colors;
	/** number of plots drawn */
	protected int plotCount;
	protected Symbol symbol;
	protected boolean symbolFill;
	protected Color lineColor = Color.black;
	/** screen points of each plot */
	protected int[][] xScreenPoints, yScreenPoints;

	private ColorScale colorScale;

	/** draws the data; the Graphics origin is the origin of the axes */
	public abstract void draw(Graphics g);

	public void setColor(Color c)
	{
		lineColor = c;
	}

	/**
	 * @param symbol the symbol drawn at each point, or null for none
	 * @param fill   true to fill the symbols
	 */
	public void setSymbol(Symbol symbol, boolean fill)
	{
		this.symbol = symbol;
		this.symbolFill = fill;
	}

	public void setConnectedPoints(boolean connectPoints) { this.connectPoints = connectPoints; }

	/** the axis of the color values */
	public void setCAxis(GraphAxis cAxis) { cData.setAxis(cAxis); }

	public ColorScale getColorScale() { return colorScale; }

	/** the scale coloring the points by their color values */
	public void setColorScale(ColorScale colorScale)
	{
		this.colorScale = colorScale;
		colors = null;
		cData.touch();
	}

	/**
	 * Computes the color of each point from the color values, unless they
	 * are known already. Without a color scale a thermal scale over the
	 * range of the color axis (or of the values) is used.
	 */
	protected void prepareColors(Object[] cValues)
	{
		if (cValues == null) {
			colors = null;
			return;
		}
		cData.checkTouchedAxis();
		if (colors != null && colors.length == plotCount && !cData.touched) return;
		cData.untouch();
		ColorScale scale = colorScale;
		if (scale == null) {
			double[] range = (cData.axis != null) ? cData.axis.getRange() : valueRange(cValues);
			scale = ColorScale.newThermalScale(range);
		}
		colors = new Color[plotCount][];
		for (int i = 0; i < plotCount && i < cValues.length; i++) {
			Object values = cValues[i];
			if (values == null) continue;
			int n = java.lang.reflect.Array.getLength(values);
			colors[i] = new Color[n];
			for (int j = 0; j < n; j++) {
				double v = value(values, j);
				colors[i][j] = Double.isNaN(v) ? null : new Color(scale.getRGB(v));
			}
		}
	}

	private static double[] valueRange(Object[] values)
	{
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) continue;
			int n = java.lang.reflect.Array.getLength(values[i]);
			for (int j = 0; j < n; j++) {
				double v = value(values[i], j);
				if (Double.isNaN(v)) continue;
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		return (min <= max) ? new double[] { min, max } : new double[] { 0, 1 };
	}

	/** element j of a numeric array (of primitives or Numbers) as a double */
	protected static double value(Object array, int j)
	{
		if (array instanceof double[]) return ((double[])array)[j];
		if (array instanceof float[]) return ((float[])array)[j];
		if (array instanceof int[]) return ((int[])array)[j];
		Object o = java.lang.reflect.Array.get(array, j);
		return (o instanceof Number) ? ((Number)o).doubleValue() : Double.NaN;
	}

	/**
	 * Computes the screen points along the axis of each plot's values times
	 * the scale factor.
	 *
	 * @param dPoints      the value arrays, one per plot
	 * @param type         their class (see AxisData.setArrayType)
	 * @param scaleFactor  factor applied to the values
	 * @param screenPoints receives the screen points, one array per plot
	 * @param axis         the axis the values are drawn along
	 */
	protected void computeScreenPoints(Object[] dPoints, Class type, double scaleFactor, int[][] screenPoints, GraphAxis axis)
	{
		for (int i = 0; i < plotCount && i < screenPoints.length; i++) {
			Object values = dPoints[i];
			if (values == null) {
				screenPoints[i] = null;
				continue;
			}
			int n = java.lang.reflect.Array.getLength(values);
			int[] s = screenPoints[i];
			if (s == null || s.length != n) s = screenPoints[i] = new int[n];
			if (values instanceof double[]) {
				double[] v = (double[])values;
				for (int j = 0; j < n; j++) s[j] = axis.screenPointFromValue(v[j] * scaleFactor);
			} else if (values instanceof float[]) {
				float[] v = (float[])values;
				for (int j = 0; j < n; j++) s[j] = axis.screenPointFromValue(v[j] * scaleFactor);
			} else {
				for (int j = 0; j < n; j++) s[j] = axis.screenPointFromValue(value(values, j) * scaleFactor);
			}
		}
	}
}
