package sama.gui.plot;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import sama.gui.glyph.GlyphBlock;
import sama.image.ColorBarProducer;
import sama.image.ColorScale;
import sama.util.Debug;

/**
 * Base of the plot components: it places the plot area inside the margins
 * (positionPlot), keeps the annotation text shown below the plot (left and
 * right blocks), draws the color bar of color scaled data, and paints
 * through an offscreen image. The subclasses draw their axes and data
 * (draw) and tell which axis a point belongs to (selectAxis); once
 * enableAxisDialog is called, a click on an axis opens the AxisDialog for it.
 */
public abstract class GraphCanvas extends java.awt.Container
{
	/** upper left corner of the plot area, as set by positionPlot (subclasses move it) */
	protected Point origin = new Point();
	/** size of the plot area */
	protected Dimension graphSize = new Dimension();

	private GlyphBlock annotationLeft = new GlyphBlock();
	private GlyphBlock annotationRight = new GlyphBlock();

	private boolean axisDialogEnabled = false;
	private AxisDialog axisDialog;

	private Image offscreen;
	private Dimension offscreenSize;

	private Image colorBar;
	private ColorScale colorBarScale;

	private static final int ANNOTATION_MARGIN = 6;
	private static final int COLOR_BAR_GAP = 8;
	private static final int COLOR_BAR_WIDTH = 12;

	protected GraphCanvas()
	{
		setForeground(Color.black);
	}

	/** draws the whole graph in the given size */
	protected abstract void draw(Graphics g, Dimension size);

	/** the axis at a point of the component, or null */
	public abstract GraphAxis selectAxis(Point p);

	// ---- annotation

	/** the lines of text shown below the plot on the left */
	public GlyphBlock getAnnotationLeft() { return annotationLeft; }

	/** the lines of text shown below the plot on the right */
	public GlyphBlock getAnnotationRight() { return annotationRight; }

	/** height of the annotation, the taller of the two blocks */
	public int getAnnotationHeight(Graphics g)
	{
		int h = 0;
		if (annotationLeft.size() > 0) h = annotationLeft.getSize(g).height;
		if (annotationRight.size() > 0) h = Math.max(h, annotationRight.getSize(g).height);
		return (h > 0) ? h + ANNOTATION_MARGIN : 0;
	}

	/** draws the annotation along the bottom of the component */
	protected void drawAnnotation(Graphics g, Dimension size)
	{
		Color c = g.getColor();
		g.setColor(getForeground());
		if (annotationLeft.size() > 0) {
			int y = size.height - ANNOTATION_MARGIN / 2 - annotationLeft.getSize(g).height + annotationLeft.getBaseline(g);
			annotationLeft.draw(g, ANNOTATION_MARGIN, y);
		}
		if (annotationRight.size() > 0) {
			int y = size.height - ANNOTATION_MARGIN / 2 - annotationRight.getSize(g).height + annotationRight.getBaseline(g);
			annotationRight.drawOnLeft(g, size.width - ANNOTATION_MARGIN, y);
		}
		g.setColor(c);
	}

	// ---- layout

	/**
	 * Places the plot area inside the margins: origin becomes its upper left
	 * corner, graphSize its size.
	 * @return the plot area
	 */
	public Rectangle positionPlot(Dimension size, int top, int left, int bottom, int right)
	{
		origin.setLocation(left, top);
		graphSize.setSize(Math.max(size.width - left - right, 1), Math.max(size.height - top - bottom, 1));
		return new Rectangle(origin, graphSize);
	}

	// ---- color bar

	/** makes the image of the color bar of the scale (kept while the scale stays the same) */
	protected void loadColorBar(ColorScale scale)
	{
		if (scale == colorBarScale && colorBar != null) return;
		if (colorBar != null) colorBar.flush();
		colorBarScale = scale;
		colorBar = (scale == null) ? null : createImage(new ColorBarProducer(scale));
	}

	/**
	 * Draws the color bar right of the plot (the Graphics origin is the lower
	 * left corner of the plot), with the axis of the colors beside it.
	 */
	protected void drawColorBar(Graphics g, GraphAxis axis)
	{
		int x = graphSize.width + COLOR_BAR_GAP;
		if (colorBar != null)
			g.drawImage(colorBar, x, -graphSize.height, COLOR_BAR_WIDTH, graphSize.height, this);
		g.setColor(getForeground());
		g.drawRect(x - 1, -graphSize.height - 1, COLOR_BAR_WIDTH + 1, graphSize.height + 1);
		if (axis == null) return;
		g.translate(x + COLOR_BAR_WIDTH, 0);
		axis.draw(g, new Dimension(COLOR_BAR_WIDTH, graphSize.height));
		g.translate(-x - COLOR_BAR_WIDTH, 0);
	}

	// ---- axis dialog

	/** a click on an axis opens the axis dialog */
	public void enableAxisDialog()
	{
		axisDialogEnabled = true;
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	protected void processMouseEvent(MouseEvent evt)
	{
		if (axisDialogEnabled && evt.getID() == MouseEvent.MOUSE_CLICKED) {
			GraphAxis axis = selectAxis(evt.getPoint());
			if (axis != null) axisDialog = AxisDialog.show(axisDialog, axis, this, evt.getPoint());
		}
		super.processMouseEvent(evt);
	}

	// ---- painting

	public void update(Graphics g)
	{
		paint(g);
	}

	/** paints through an offscreen image */
	public void paint(Graphics g)
	{
		Dimension size = getSize();
		if (size.width <= 0 || size.height <= 0) return;
		if (offscreen == null || !size.equals(offscreenSize)) {
			if (offscreen != null) offscreen.flush();
			offscreen = createImage(size.width, size.height);
			offscreenSize = size;
		}
		if (offscreen == null) {
			paintGraph(g, size);
			return;
		}
		Graphics og = offscreen.getGraphics();
		try {
			og.setFont(getFont());
			paintGraph(og, size);
		} finally {
			og.dispose();
		}
		g.drawImage(offscreen, 0, 0, this);
	}

	/** prints directly, at the size of the component */
	public void print(Graphics g)
	{
		paintGraph(g, getSize());
	}

	private void paintGraph(Graphics g, Dimension size)
	{
		try {
			g.setColor(getBackground() != null ? getBackground() : Color.white);
			g.fillRect(0, 0, size.width, size.height);
			g.setColor(getForeground());
			synchronized (this) {
				draw(g, size);
			}
		} catch (Throwable e) {
			Debug.printStackTrace(e);
		}
	}

	public Dimension getPreferredSize() { return new Dimension(400, 300); }

	public Dimension getMinimumSize() { return new Dimension(100, 80); }
}
