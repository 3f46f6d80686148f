/*
 * Draws a horizontal line across the full plot width at the height of the level value, plus an
 * optional text label placed along it. The level, label text and label position and alignment come
 * from MarkerLine and its style. Nothing is drawn when the level is unset or maps outside the
 * vertical range.
 */
package lt.selmera.chart.chart2D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.Projector;
import lt.selmera.chart.util.Graphics2DFallback;
import lt.selmera.util.TextPainter;

public class HorizontalMarkerLine extends MarkerLine
{
	public HorizontalMarkerLine(PlaneMapper mapper, AxisMapper axisMapper)
	{
		super(mapper, axisMapper);
	}
	
	public HorizontalMarkerLine(Axis2DY axis)
	{
		this(new PlaneMapper2D(), axis.getMapper());
	}

	public void draw(Graphics g)
	{
		// Hints and stroke are applied before the early returns, so they are set even when nothing
		// is drawn.
		Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
		Graphics2DFallback.strategy.setStroke(g, style.getStroke());
		if (level == null)
			return;
		double y = axisMapper.map(level);
		if (y < 0 || y > 1)
			return;
		Projector projector = chart().projector();
		Point p1 = projector.project(mapper.map(0.0, y));
		Point p2 = projector.project(mapper.map(1.0, y));
		g.setColor(style.getForeground());
		g.drawLine(p1.x, p1.y, p2.x, p2.y);
		if (label != null)
		{
			g.setFont(style.getFont());
			// A label needs a position stored under label/position, as setLabelPosition does. The
			// value is unboxed without a null check.
			Double xpos = (Double)style.getObject("label", "position");
			// The label is centred on this point. The position is a normalized x value along the
			// line.
			Point p = projector.project(mapper.map(xpos.doubleValue(), y));
			TextPainter painter = new TextPainter(label);
			painter.setVerticalMargin(0);
			painter.setHorizontalMargin(40);
			Dimension d = painter.getMinimumSize(g);
			Rectangle rect = new Rectangle(p.x - d.width / 2, p.y - d.height / 2, d.width, d.height);
			int alignment = style.getFlag("label", "alignment");
			// Keeps the label between the line's ends. For example, a label 100 wide centred at
			// p.x = 30 with p1.x = 0 starts at -20 and is moved to 0. When the label is wider than
			// the line, the right-edge check runs second and wins.
			if (rect.x < p1.x)
				rect.x = p1.x;
			if ((rect.x + rect.width) > p2.x)
				rect.x = p2.x - rect.width;
			switch (alignment)
			{
				// ALIGN_TOP moves the label up by half its height plus 2, and ALIGN_BOTTOM moves it
				// down. With d.height 14 the shift is 9 pixels. In fallback layout the upward shift
				// is undone.
				case ALIGN_TOP:
					rect.y -= (d.height / 2 + 2);
					if (Axis2D.fallbackLayout)
						rect.y += (d.height / 2 + 2);
					break;
				case ALIGN_BOTTOM:
					rect.y += (d.height / 2 + 2);
					break;
			}
			// The background box is filled only when the style gives the label a background color.
			Color bgColor = style.getBackground("label");
			if (bgColor != null)
			{
				g.setColor(bgColor);
				g.fillRect(rect.x, rect.y, rect.width, rect.height);
			}
			g.setColor(style.getForeground("label"));
			painter.paint(g, rect);	
		}
	}
}
