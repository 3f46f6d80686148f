/*
 * Base for lines drawn at a single axis value. It holds the plane mapper, the axis mapper, the
 * level value and the label text. The label position is stored as a Double under label/position,
 * and the alignment and orientation are stored as style flags, where subclasses such as
 * HorizontalMarkerLine read them at draw time.
 */
package lt.selmera.chart.chart2D;

import java.awt.Color;

import lt.selmera.chart.AbstractChartObject;
import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.StylesheetConstants;

public abstract class MarkerLine extends AbstractChartObject implements StylesheetConstants
{
	protected final PlaneMapper mapper; 
	protected final AxisMapper axisMapper;
	/**
	 * Stays null until setLevel is called. A null level draws nothing in HorizontalMarkerLine.
	 */
	protected Object level;
	protected String label;
	
	public MarkerLine(PlaneMapper mapper, AxisMapper axisMapper)
	{
		style.setTag("markerLine");
		this.mapper = mapper;
		this.axisMapper = axisMapper;
	}

	public void setLabel(String text)
	{
		label = text;
	}

	public void setLabelPosition(double position, int alignment)
	{
		style.setObject("label", "position", new Double(position));
		style.setFlag("label", "alignment", alignment);
	}
	
	public void setLabelPosition(double position, int alignment, int orientation)
	{
		style.setObject("label", "position", new Double(position));
		style.setFlag("label", "alignment", alignment);
		style.setFlag("label", "orientation", orientation);
	}

	public void setLevel(Object level)
	{
		this.level = level;
	}

	public void setColor(Color color)
	{
		style.setForeground(color);
	}

	public Color getColor()
	{
		return style.getForeground();
	}	
}
