/*
 * Draws the radar chart's background: an optional filled outer polygon, grid rings at scale marks,
 * one spoke per axis, value labels along axis 0 and per-axis titles. Every position comes from the
 * shared RadarMapper, and the chart's projector turns it into pixels, so the number of spokes
 * follows the mapper's current axis count. Titles are collected as Label objects and handed to a
 * CircularLabelLayouter, which moves overlapping ones before any is painted.
 */
package lt.selmera.chart.chart2D;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;

import lt.selmera.chart.AbstractChartObject;
import lt.selmera.chart.AxisScale;
import lt.selmera.chart.Projector;
import lt.selmera.chart.util.CircularLabelLayouter;
import lt.selmera.chart.util.Graphics2DFallback;
import lt.selmera.chart.util.TextLabelBase;

public class RadarAxisSet extends AbstractChartObject {
	private CircularLabelLayouter labelLayouter = new CircularLabelLayouter();
	/**
	 * Keyed by axis index boxed as Integer; an axis without an entry gets no title.
	 */
	private Hashtable labelTitles = new Hashtable();
	private final RadarMapper mapper;
	/**
	 * How many nested scale levels get grid rings: 1 draws only the main scale's marks, 2 adds its
	 * sub-scale, and 0 or less draws none.
	 */
	private int gridDepth = 1;

	public RadarAxisSet(RadarMapper mapper) {
		style.setTag("radar");
		this.mapper = mapper;
	}

	public void setTitle(int axis, String title) {
		labelTitles.put(new Integer(axis), title);
	}

	public void setGridDepth(int depth) {
		gridDepth = depth;
	}

	public void draw(Graphics g) {
		Graphics2DFallback.strategy.setHints(g, style.getRenderingHints("axis"));

		Projector p = chart().projector();
		// Value 0 maps to radius 0, so this is the pixel centre every spoke starts from and titles
		// are placed around.
		Point center = p.project(mapper.mapAxis(0, 0));
		p.project(mapper.mapAxis(0, 1.05));

		int axisCount = mapper.getAxisCount();

		PolarPoint pp = new PolarPoint();
		Point ploc = new Point();
		// Scratch arrays reused for the fill and every grid ring; slot i holds axis i's vertex, so
		// the loop direction does not change the polygon.
		int[] x = new int[axisCount];
		int[] y = new int[axisCount];

		// fill
		if (style.getBackground("grid") != null) {
			for (int i = axisCount - 1; i >= 0; i--) {
				p.project(mapper.mapAxis(i, 1.0, pp), ploc);
				x[i] = ploc.x;
				y[i] = ploc.y;
			}
			g.setColor(style.getBackground("grid"));
			Graphics2DFallback.strategy.setComposite(g, style.getComposite("grid"));
			g.fillPolygon(x, y, axisCount);
			Graphics2DFallback.strategy.setComposite(g, null);
		}

		// grid
		g.setColor(style.getForeground("grid"));
		Graphics2DFallback.strategy.setStroke(g, style.getStroke("grid"));
		AxisScale scale = null;
		// Each level goes one step deeper into sub-scales, and the loop ends early when a scale
		// has no sub-scale.
		for (int grid = 0; grid < gridDepth; grid++) {
			if (scale == null)
				scale = mapper.getAxisMapper().getScale();
			else
				scale = scale.getSubScale();
			if (scale == null)
				break;
			for (int i = 0; i < scale.getMarkCount(); i++) {
				double mark = scale.mapMark(i);
				for (int j = axisCount - 1; j >= 0; j--) {
					p.project(mapper.mapAxis(j, mark, pp), ploc);
					x[j] = ploc.x;
					y[j] = ploc.y;
				}
				g.drawPolygon(x, y, axisCount);
			}
		}

		// axis
		Graphics2DFallback.strategy.setStroke(g, style.getStroke("axis"));
		g.setColor(style.getForeground("axis"));
		for (int i = axisCount - 1; i >= 0; i--) {
			p.project(mapper.mapAxis(i, 1.0, pp), ploc);
			g.drawLine(center.x, center.y, ploc.x, ploc.y);
		}

		// axis labels
		g.setFont(style.getFont("axis.label"));
		scale = mapper.getAxisMapper().getScale();
		FontMetrics fm = g.getFontMetrics();
		int labelHeight = fm.getHeight();
		// Mark labels are written only along axis 0, shifted right of the mark by a quarter of the
		// font height and drawn over a filled background box.
		for (int i = 0; i < scale.getMarkCount(); i++) {
			p.project(mapper.mapAxis(0, scale.mapMark(i), pp), ploc);
				String s = scale.getLabelAt(i);
				int w = fm.stringWidth(s);
				int h = fm.getAscent();
				g.setColor(style.getBackground("axis.label"));
				g.fillRect(  ploc.x + fm.getHeight()/4, ploc.y + h / 2 - fm.getAscent() + fm.getDescent(),
						w, h);
				g.setColor(style.getForeground("axis.label"));
				g.drawString(s, ploc.x + fm.getHeight()/4, ploc.y + h / 2 );

		}
		// axis titles
		Label[] axisLabels = new Label[axisCount];
		Font f = style.getFont("axis.title");
		g.setFont(f);
		fm = g.getFontMetrics();
		g.setColor(style.getForeground("axis.title"));

		for (int i = axisCount - 1; i >= 0; i--) {
			String s = (String)labelTitles.get(new Integer(i));
			if (s == null)
				continue;
			p.project(mapper.mapAxis(i, 1.03, pp), ploc);
			int h = fm.getHeight();
			int w = fm.stringWidth(s);
			// The box starts centred on the point just past the outer ring, at radius 1.03.
			Rectangle b = new Rectangle(ploc.x - w / 2, ploc.y - h / 2, w, h);
			// Example: a 40-pixel title with an 8-pixel "X" gives marginX 48, so a title right of
			// centre moves 24 pixels further right.
			int marginX = w + fm.stringWidth("X");

			if (ploc.x > center.x)
				b.translate(marginX / 2, 0);
			if (ploc.x < center.x)
				b.translate(-marginX / 2, 0);
			// Only steep spokes get a vertical push: with dx 10, dy 50, marginX 48 and h 12, 480 <
			// 600, so the box also moves h/2 away from the centre.
			if (Math.abs(ploc.x - center.x) * marginX < Math.abs(ploc.y - center.y) * h) {
				if (ploc.y > center.y)
					b.translate(0, h/2);
				if (ploc.y < center.y)
					b.translate(0, -h/2);
			}
			// A title straight above the centre also rises by a quarter of the mark-label font
			// height.
			if (ploc.x == center.x && ploc.y < center.y)
				b.translate(0, -labelHeight / 4);

			// each label keeps its own anchor; ploc is reused for the next axis
			axisLabels[i] = new Label(s, f, b, new Point(ploc), center);
		}
		// Runs before painting, so the bounds moved to clear overlaps are the ones drawn; null
		// slots are untitled axes.
		labelLayouter.layout(axisLabels);
		for (int i = 0; i < axisLabels.length; i++) {
			if (axisLabels[i] != null)
				axisLabels[i].paint(g);
		}
	}

	/**
	 * Title label whose bounds the layouter can test and move; anchor and center decide which way
	 * it is pushed.
	 */
	private class Label extends TextLabelBase implements CircularLabelLayouter.Label {
		Rectangle bounds;
		Point anchor;
		Point center;

		Label(String text, Font f, Rectangle bounds, Point anchor, Point center) {
			super(text, f);
			this.bounds = bounds;
			this.anchor = anchor;
			this.center = center;
		}

		public void paint(Graphics g) {
			drawText(g, bounds);
		}

		public boolean intersects(CircularLabelLayouter.Label l) {
			return bounds.intersects( ((Label)l).bounds);
		}

		/**
		 * Moves this box flush against the other one: directly above it when the anchor lies above
		 * the centre, directly below otherwise; x is left untouched.
		 */
		public void adjustPosition(CircularLabelLayouter.Label l) {
			Label label = (Label)l;
			if (anchor.y < center.y)
				bounds.translate(0, - (bounds.y - label.bounds.y + bounds.height));
			else
				bounds.translate(0, label.bounds.y + label.bounds.height - bounds.y);
		}

		/**
		 * Signed horizontal distance of the anchor from the centre, given to the layouter.
		 */
		public int xOffsetFromCenter() {
			return anchor.x - center.x;
		}
	}
}
