package sama.gui.plot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.lang.reflect.Method;

import sama.lang.DoubleValue;

/**
 * An axis of a plot: the range of values it shows, the mapping of values to
 * screen points along it, and the drawing of the axis line, its ticks, tick
 * labels and title.
 * <p>
 * The location says where the axis stands: 1 above the plot, 2 below it (the
 * usual X axis), 3 on its left (the usual Y axis), 4 on its right. An axis is
 * drawn with the Graphics origin at the start of the axis, the lower left
 * corner of the plot (the lower right one for location 4, the upper left for
 * 1). Screen points along horizontal axes run from 0 to length - 1, along
 * vertical axes from -1 up to -length, as the y of the Graphics: the columns
 * and rows of a plot of that size.
 * <p>
 * In auto range the range follows the data range (setDataRange), rounded to
 * tick values. Every change of the axis gets a new touch id, so users can
 * check whether their screen points are still valid (isTouchedSince).
 */
public class GraphAxis
{
	public static final int TOP = 1;
	public static final int BOTTOM = 2;
	public static final int LEFT = 3;
	public static final int RIGHT = 4;

	/** true for a horizontal axis */
	protected boolean isX;
	/** true if the labels are below (horizontal) or left (vertical) of the axis line */
	protected boolean isBottomLeft;
	/** name of the axis, shown in the axis dialog */
	protected String name;
	/** draws data in the coordinates of this axis */
	protected AxisGraphics gr;

	private int location;
	private String title = "";
	private boolean visible = true;
	private Color background;
	private int spacing = 4;

	private double rangeMin = 0, rangeMax = 1;
	private int tickCount = 0;
	private double[] dataRange;
	private double minRange = 0;
	private boolean autoRange = true;

	private Class dataType;
	private Method doubleToString;
	private DoubleValue.StringFormatter formatter;

	private int length = 100;
	private int touchId;
	/** tick step of the last drawing, which sets the decimals of the labels */
	private double labelStep = 0;

	private static int touchCounter = 0;
	private static final int TICK_LENGTH = 4;

	public GraphAxis(int location)
	{
		setLocation(location);
		touch();
	}

	/** sets location, orientation and default name */
	void setLocation(int location)
	{
		this.location = location;
		switch (location) {
			case TOP:    isX = true;  isBottomLeft = false; name = "X"; break;
			case LEFT:   isX = false; isBottomLeft = true;  name = "Y"; break;
			case RIGHT:  isX = false; isBottomLeft = false; name = "Y2"; break;
			case BOTTOM: default: isX = true; isBottomLeft = true; name = "X"; break;
		}
		gr = isX ? (AxisGraphics)new XAxisGraphics() : new VerticalAxisGraphics();
		touch();
	}

	// ---- change tracking

	private static synchronized int nextTouchId() { return ++touchCounter; }

	protected void touch() { touchId = nextTouchId(); }

	public int getTouchId() { return touchId; }

	/** true if the axis changed after the given touch id was read */
	public boolean isTouchedSince(int id) { return touchId != id; }

	// ---- appearance

	public void setTitle(String title)
	{
		this.title = (title == null) ? "" : title;
		touch();
	}

	public void setName(String name) { this.name = name; }

	public String getName() { return name; }

	/** gap in pixels between the plot and the axis line */
	public void setSpacing(int spacing)
	{
		this.spacing = spacing;
		touch();
	}

	public int getSpacing() { return spacing; }

	public void setVisible(boolean visible)
	{
		this.visible = visible;
		touch();
	}

	/** color filled behind the labels before they are drawn; null for none */
	public void setBackground(Color background) { this.background = background; }

	// ---- range

	public double[] getRange() { return new double[] { rangeMin, rangeMax }; }
	public double getRangeMin() { return rangeMin; }
	public double getRangeMax() { return rangeMax; }

	/** sets the range exactly */
	public void setRange(double[] range) { setRange(range[0], range[1]); }

	public void setRange(double min, double max) { setRange(min, max, 0); }

	/**
	 * sets the range exactly, divided into the given number of tick intervals
	 * (0 to choose them from the length of the axis)
	 */
	public void setRange(double min, double max, int tickCount)
	{
		if (max < min) { double t = min; min = max; max = t; }
		if (max == min) { min -= 0.5; max += 0.5; }
		rangeMin = min;
		rangeMax = max;
		this.tickCount = Math.max(tickCount, 0);
		touch();
	}

	/** sets a range that holds the given one, rounded out to tick values and at least the minimum range wide */
	public void setApproximateRange(double[] range)
	{
		double min = Math.min(range[0], range[1]);
		double max = Math.max(range[0], range[1]);
		if (max - min < minRange) {
			double c = (min + max) / 2;
			min = c - minRange / 2;
			max = c + minRange / 2;
		}
		if (max == min) {
			double d = (min == 0) ? 1 : Math.abs(min) / 10;
			min -= d;
			max += d;
		}
		double step = niceStep((max - min) / 5);
		if (isIntegerType() && step < 1) step = 1;
		setRange(Math.floor(min / step) * step, Math.ceil(max / step) * step, 0);
	}

	/** the smallest width of ranges set from data */
	public void setMinRange(double minRange)
	{
		this.minRange = minRange;
		if (autoRange && dataRange != null) setApproximateRange(dataRange);
	}

	/** the range of the data along this axis; in auto range it sets the range */
	public void setDataRange(double[] range)
	{
		setDataRange(range[0], range[1], dataType);
	}

	public void setDataRange(double[] range, Class type)
	{
		setDataRange(range[0], range[1], type);
	}

	public void setDataRange(double min, double max, Class type)
	{
		if (type != null) setDataType(type);
		dataRange = new double[] { min, max };
		if (autoRange) setApproximateRange(dataRange);
		else touch();
	}

	/** the data values along this axis (arrays of numbers or arrays of arrays); their range becomes the data range, null clears it */
	public void setValues(Object values)
	{
		if (values == null) {
			clearData();
			return;
		}
		double[] r = { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
		extendRange(values, r);
		if (r[0] <= r[1]) setDataRange(r[0], r[1], null);
	}

	private static void extendRange(Object values, double[] r)
	{
		if (values == null || !values.getClass().isArray()) return;
		int n = java.lang.reflect.Array.getLength(values);
		for (int i = 0; i < n; i++) {
			Object o = java.lang.reflect.Array.get(values, i);
			if (o instanceof Number) {
				double v = ((Number)o).doubleValue();
				if (Double.isNaN(v) || Double.isInfinite(v)) continue;
				if (v < r[0]) r[0] = v;
				if (v > r[1]) r[1] = v;
			} else extendRange(o, r);
		}
	}

	/** forgets the data range; in auto range the range goes back to 0 to 1 */
	public void clearData()
	{
		dataRange = null;
		if (autoRange) setRange(0, 1, 0);
		else touch();
	}

	/** in auto range, the range follows the data range */
	public void setAutoRange(boolean autoRange)
	{
		this.autoRange = autoRange;
		if (autoRange && dataRange != null) setApproximateRange(dataRange);
		else touch();
	}

	public boolean isAutoRange() { return autoRange; }

	// ---- values and text

	/** the class of the values: a DoubleValue.ToString class formats them, integer types show no fractions */
	public void setDataType(Class type)
	{
		dataType = type;
		doubleToString = DoubleValue.ToString.Handler.doubleToStringMethod(type);
		touch();
	}

	public void setFormatter(DoubleValue.StringFormatter formatter)
	{
		this.formatter = formatter;
		touch();
	}

	private boolean isIntegerType()
	{
		return dataType == int.class || dataType == long.class || dataType == short.class || dataType == byte.class
			|| dataType == Integer.class || dataType == Long.class || dataType == Short.class || dataType == Byte.class;
	}

	public String valueToString(double value)
	{
		return valueToString(value, 0);
	}

	/**
	 * The text of a value: through the formatter or the data type if set, else
	 * with as many decimals as the tick step needs, plus extraDigits.
	 */
	public String valueToString(double value, int extraDigits)
	{
		if (formatter != null) return formatter.doubleToString(value);
		if (doubleToString != null) return DoubleValue.ToString.Handler.doubleToString(value, doubleToString);
		if (isIntegerType()) return Long.toString(Math.round(value));
		double step = (labelStep > 0) ? labelStep : tickStep(5);
		int decimals = Math.max(0, -(int)Math.floor(Math.log10(step) + 1e-9)) + Math.max(extraDigits, 0);
		if (Math.abs(value) < step * 1e-6) value = 0;
		double a = Math.abs(value);
		if (a != 0 && (a >= 1e7 || a < 1e-4)) {
			return String.format("%." + Math.min(decimals, 6) + "e", new Object[] { new Double(value) });
		}
		return String.format("%." + Math.min(decimals, 10) + "f", new Object[] { new Double(value) });
	}

	/** the value of a text, read through the formatter or the data type if set */
	public double valueFromString(String text)
	{
		text = text.trim();
		if (formatter != null) return formatter.stringToDouble(text);
		if (dataType != null && doubleToString != null) {
			try {
				Method m = dataType.getMethod("stringToDouble", new Class[] { String.class });
				return ((Number)m.invoke(null, new Object[] { text })).doubleValue();
			} catch (NoSuchMethodException e) {
				// read as a plain number below
			} catch (Exception e) {
				throw new NumberFormatException(text);
			}
		}
		return Double.parseDouble(text);
	}

	// ---- screen mapping

	/** length of the axis in pixels, as last drawn */
	public int getLength() { return length; }

	public void setLength(int length)
	{
		if (length != this.length) {
			this.length = Math.max(length, 1);
			touch();
		}
	}

	/** the screen point of a value: 0..length-1 for horizontal axes, -1..-length for vertical ones */
	public int screenPointFromValue(double value)
	{
		double s = (value - rangeMin) / (rangeMax - rangeMin) * (length - 1);
		if (s > 1e6) s = 1e6;
		else if (s < -1e6) s = -1e6;
		int p = (int)Math.round(s);
		return isX ? p : -p - 1;
	}

	/** the value of a screen point (see screenPointFromValue) */
	public double valueFromScreenPoint(int point)
	{
		double s = isX ? point : -point - 1;
		return rangeMin + s / (length - 1) * (rangeMax - rangeMin);
	}

	/** draws data of this axis (as first coordinate) into the Graphics */
	public AxisGraphics getAxisGraphics(Graphics g)
	{
		gr.setGraphics(g);
		return gr;
	}

	// ---- ticks and drawing

	private static double niceStep(double rough)
	{
		if (!(rough > 0) || Double.isInfinite(rough)) return 1;
		double e = Math.pow(10, Math.floor(Math.log10(rough)));
		double f = rough / e;
		if (f <= 1) return e;
		if (f <= 2) return 2 * e;
		if (f <= 5) return 5 * e;
		return 10 * e;
	}

	/** step between ticks, for at most maxTicks intervals */
	private double tickStep(int maxTicks)
	{
		if (tickCount > 0) return (rangeMax - rangeMin) / tickCount;
		double step = niceStep((rangeMax - rangeMin) / Math.max(maxTicks, 1));
		if (isIntegerType() && step < 1) step = 1;
		return step;
	}

	/**
	 * Draws the axis line, ticks, labels and title; the Graphics origin is the
	 * start of the axis, the size is that of the plot (its width is the length
	 * of a horizontal axis, its height that of a vertical one).
	 */
	public void draw(Graphics g, Dimension size)
	{
		setLength(isX ? size.width : size.height);
		if (!visible) return;

		Font oldFont = g.getFont();
		Color color = g.getColor();
		g.setFont(Plot.getAxisTickFont());
		FontMetrics fm = g.getFontMetrics();
		int side = isBottomLeft ? 1 : -1;           // label side: +y below / -x left
		int labelSpace = isX ? fm.getHeight() : 0;

		double step;
		if (isX) {
			int w = Math.max(fm.stringWidth(valueToString(rangeMax)), fm.stringWidth(valueToString(rangeMin))) + 12;
			step = tickStep(Math.max(1, length / Math.max(w, 30)));
		} else {
			step = tickStep(Math.max(1, length / Math.max(2 * fm.getHeight(), 20)));
		}
		labelStep = step;
		double first = (tickCount > 0) ? rangeMin : Math.ceil(rangeMin / step - 1e-9) * step;

		// label area background
		if (background != null) {
			g.setColor(background);
			int d = spacing + TICK_LENGTH + 2;
			if (isX) g.fillRect(-2, isBottomLeft ? d : -d - labelSpace, length + 4, labelSpace);
		}
		g.setColor(color);

		if (isX) {
			int y = side * spacing;
			g.drawLine(0, y, length, y);
			for (double v = first; v <= rangeMax + step * 1e-6; v += step) {
				int x = screenPointFromValue(v);
				g.drawLine(x, y, x, y + side * TICK_LENGTH);
				String s = valueToString(v).replace('\n', ' ');
				int base = isBottomLeft ? y + TICK_LENGTH + fm.getAscent() : y - TICK_LENGTH - fm.getDescent();
				g.drawString(s, x - fm.stringWidth(s) / 2, base);
			}
		} else {
			int x = -side * spacing;
			g.drawLine(x, 0, x, -length);
			int widest = 0;
			for (double v = first; v <= rangeMax + step * 1e-6; v += step) {
				int y = screenPointFromValue(v);
				g.drawLine(x, y, x - side * TICK_LENGTH, y);
				String s = valueToString(v).replace('\n', ' ');
				int w = fm.stringWidth(s);
				widest = Math.max(widest, w);
				int base = y + fm.getAscent() / 2;
				if (isBottomLeft) {
					if (background != null) { g.setColor(background); g.fillRect(x - TICK_LENGTH - 2 - w, y - fm.getAscent() / 2, w, fm.getAscent()); g.setColor(color); }
					g.drawString(s, x - TICK_LENGTH - 2 - w, base);
				} else {
					if (background != null) { g.setColor(background); g.fillRect(x + TICK_LENGTH + 2, y - fm.getAscent() / 2, w, fm.getAscent()); g.setColor(color); }
					g.drawString(s, x + TICK_LENGTH + 2, base);
				}
			}
		}

		if (title.length() > 0) {
			g.setFont(Plot.getAxisTitleFont());
			FontMetrics tm = g.getFontMetrics();
			int tw = tm.stringWidth(title);
			if (isX) {
				int y = isBottomLeft ? spacing + TICK_LENGTH + labelSpace + tm.getAscent() + 2
				                     : -spacing - TICK_LENGTH - labelSpace - tm.getDescent() - 2;
				g.drawString(title, (length - tw) / 2, y);
			} else {
				int y = -length - fm.getHeight() / 2 - tm.getDescent() - 2;
				g.drawString(title, isBottomLeft ? -spacing - tw / 2 : spacing - tw / 2, y);
			}
		}
		g.setFont(oldFont);
	}

	/** for data whose first coordinate runs along a vertical axis */
	private static class VerticalAxisGraphics extends AxisGraphics
	{
		protected int x(int a, int b) { return b; }
		protected int y(int a, int b) { return a; }
	}
}
