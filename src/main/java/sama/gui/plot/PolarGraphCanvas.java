package sama.gui.plot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import sama.gui.glyph.StyledText;
import sama.image.ColorScale;
import sama.lang.MathUtils;

/**
 * A polar plot: a circle of radius axis ("R") around the centre, gridded
 * polar data colored through a color scale shown as a color bar on the right
 * (with its axis, the color axis), reference rings, and arrows naming the x
 * and y directions (the compass).
 * <p>
 * Angles are counter-clockwise from the x direction for the data;
 * getRTheta reports the angle counter-clockwise from the y direction.
 */
public class PolarGraphCanvas extends GraphCanvas
{
	private PolarGraphAxis rAxis = new PolarGraphAxis();
	private GraphAxis cAxis = new GraphAxis(GraphAxis.RIGHT);
	private AbstractGraphData data;
	private double[] rings;
	private StyledText[] ringText;
	private StyledText xTitle, yTitle;

	private Point centre = new Point();
	private int radius = 0;
	private Rectangle colorBarArea = new Rectangle();

	public PolarGraphCanvas()
	{
		cAxis.setSpacing(0);
		cAxis.setName("Colour");
		rAxis.setSpacing(0);
		setBackground(Color.white);
	}

	public GraphAxis getRAxis() { return rAxis; }

	/** the axis of the color bar */
	public GraphAxis getCAxis() { return cAxis; }

	/** names of the x and y directions, drawn as arrows in the lower left corner */
	public void setCompassNames(String xName, String yName)
	{
		if (xName == null || yName == null) {
			xTitle = yTitle = null;
			return;
		}
		xTitle = new StyledText(xName);
		yTitle = new StyledText(yName);
	}

	/**
	 * Circles drawn over the data.
	 * @param rings radii in units of the radial axis
	 * @param text  labels of the rings, or null
	 */
	public void setRings(double[] rings, StyledText[] text)
	{
		this.rings = rings;
		this.ringText = text;
	}

	public void setData(AbstractGraphData data)
	{
		this.data = data;
		if (data instanceof GriddedPolarGraphData) ((GriddedPolarGraphData)data).setRAxis(rAxis);
		if (data != null) data.setCAxis(cAxis);
	}

	/**
	 * The polar coordinates of a point of the component: the radius in units
	 * of the radial axis and the angle in degrees (0 to 360) counter-clockwise
	 * from the y direction; null outside the circle.
	 */
	public double[] getRTheta(Point p)
	{
		if (radius <= 0) return null;
		double dx = p.x - centre.x;
		double dy = centre.y - p.y;
		double r = Math.sqrt(dx * dx + dy * dy);
		if (r > radius) return null;
		double rValue = rAxis.getRangeMin() + r / radius * (rAxis.getRangeMax() - rAxis.getRangeMin());
		double theta = Math.toDegrees(Math.atan2(dy, dx)) - 90;
		theta = ((theta % 360) + 360) % 360;
		return new double[] { rValue, theta };
	}

	/** the radial axis inside the circle, the color axis at the color bar */
	public GraphAxis selectAxis(Point p)
	{
		if (colorBarArea.contains(p)) return cAxis;
		double dx = p.x - centre.x, dy = p.y - centre.y;
		if (radius > 0 && dx * dx + dy * dy <= (double)radius * radius) return rAxis;
		return null;
	}

	protected void draw(Graphics g, Dimension size)
	{
		int annotationHeight = getAnnotationHeight(g);
		Rectangle r = positionPlot(size,
			Math.max(MathUtils.pcent(size.height, 5), 20),
			Math.max(MathUtils.pcent(size.width, 10), 20),
			Math.max(MathUtils.pcent(size.height, 10) + annotationHeight, 20),
			Math.max(MathUtils.pcent(size.width, 20), 60));

		radius = Math.max(Math.min(r.width, r.height) / 2, 1);
		centre.setLocation(r.x + r.width / 2, r.y + r.height / 2);

		// color bar and its axis, right of the plot area
		ColorScale scale = (data == null) ? null : data.getColorScale();
		if (scale != null) {
			if (cAxis.isAutoRange()) cAxis.setRange(scale.getRange());
			else {
				double[] a = cAxis.getRange(), s = scale.getRange();
				if (a[0] != s[0] || a[1] != s[1]) scale.setRange(a);
			}
			g.translate(origin.x, origin.y + graphSize.height);
			loadColorBar(scale);
			drawColorBar(g, cAxis);
			g.translate(-origin.x, -origin.y - graphSize.height);
			colorBarArea.setBounds(origin.x + graphSize.width, origin.y, size.width - origin.x - graphSize.width, graphSize.height);
		} else {
			colorBarArea.setBounds(0, 0, 0, 0);
		}

		Graphics pg = g.create();
		try {
			pg.translate(centre.x, centre.y);
			rAxis.setLength(radius);
			pg.setClip(-radius - 1, -radius - 1, 2 * radius + 2, 2 * radius + 2);
			if (data != null) data.draw(pg);
			pg.setClip(null);

			pg.setColor(getForeground());
			pg.drawOval(-radius, -radius, 2 * radius, 2 * radius);
			pg.drawLine(-radius, 0, radius, 0);
			pg.drawLine(0, -radius, 0, radius);
			if (rings != null) {
				for (int i = 0; i < rings.length; i++) {
					int rr = rAxis.screenPointFromValue(rings[i]);
					if (rr <= 0 || rr > radius) continue;
					pg.drawOval(-rr, -rr, 2 * rr, 2 * rr);
					if (ringText != null && i < ringText.length && ringText[i] != null)
						ringText[i].draw(pg, (int)(rr * 0.7071) + 2, -(int)(rr * 0.7071) - 2);
				}
			}
			rAxis.draw(pg, new Dimension(radius, radius));
		} finally {
			pg.dispose();
		}

		drawAnnotation(g, size);
		if (xTitle != null && yTitle != null) {
			int arrow = Math.max(origin.x / 2, 10);
			Plot.drawNEDirection(g, 0, new Point(origin.x / 2 + 4, r.y + r.height - 4), arrow, xTitle, yTitle);
		}
	}
}
