/*
 * Wraps the Graphics of a printed page and forwards each drawing, state and clip call to it. When
 * no target was given, every call is skipped: getters return null and drawImage returns true. The
 * three-argument constructor narrows the target's clip to the page size once. create copies the
 * target through its own create and copies the page size and the clearRect switch without clipping
 * again. disableClearRect affects this object and any copies that create makes afterwards, but not
 * copies made earlier.
 */
package sama.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PrintGraphics;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

/**
 * The Graphics of a printed page: it passes all drawing to the Graphics of
 * the page, clipped to the page size, and can be told to ignore clearRect
 * (which blanks the whole page on some printers, e.g. under MacOS).
 * <p>
 * Made without a target Graphics it draws nothing, so subclasses that give
 * the font can use it just to measure text.
 */
public class GraphicsPage extends Graphics implements PrintGraphics
{
	/**
	 * The target Graphics; when it is null, every forwarding method does nothing.
	 */
	private Graphics g;
	private PrintJob job;
	/**
	 * Only read by create, which hands it to the copy; the clip itself is held by the target.
	 */
	private Dimension pageSize;
	/**
	 * Read only by clearRect; create copies it into each new copy.
	 */
	private boolean clearRectEnabled = true;

	/** a Graphics that draws nothing */
	public GraphicsPage()
	{
	}

	/**
	 * @param g        the Graphics of the page
	 * @param job      the print job the page belongs to
	 * @param pageSize the size of the page; drawing is clipped to it
	 */
	public GraphicsPage(Graphics g, PrintJob job, Dimension pageSize)
	{
		this.g = g;
		this.job = job;
		this.pageSize = pageSize;
		// clipRect intersects the target's current clip with the page rectangle at the origin;
		// with a null target or size, no clip is added.
		if (g != null && pageSize != null) g.clipRect(0, 0, pageSize.width, pageSize.height);
	}

	/** makes clearRect do nothing */
	public void disableClearRect()
	{
		clearRectEnabled = false;
	}

	public PrintJob getPrintJob() { return job; }

	public Graphics create()
	{
		// Passing null as the size skips the constructor's clipRect, because the copy from
		// g.create already carries the target's clip; the size and the switch are then copied
		// field by field.
		GraphicsPage p = new GraphicsPage(g == null ? null : g.create(), job, null);
		p.pageSize = pageSize;
		p.clearRectEnabled = clearRectEnabled;
		return p;
	}

	public void translate(int x, int y)
	{
		if (g != null) g.translate(x, y);
	}

	public Color getColor() { return (g != null) ? g.getColor() : null; }

	public void setColor(Color c) { if (g != null) g.setColor(c); }

	public void setPaintMode() { if (g != null) g.setPaintMode(); }

	public void setXORMode(Color c1) { if (g != null) g.setXORMode(c1); }

	public Font getFont() { return (g != null) ? g.getFont() : null; }

	public void setFont(Font f) { if (g != null) g.setFont(f); }

	public FontMetrics getFontMetrics(Font f)
	{
		// Without a target, metrics come from the default toolkit, so text can still be measured
		// while nothing is drawn.
		if (g != null) return g.getFontMetrics(f);
		return Toolkit.getDefaultToolkit().getFontMetrics(f);
	}

	public Rectangle getClipBounds() { return (g != null) ? g.getClipBounds() : null; }
	public void clipRect(int x, int y, int width, int height) { if (g != null) g.clipRect(x, y, width, height); }
	public void setClip(int x, int y, int width, int height) { if (g != null) g.setClip(x, y, width, height); }
	public Shape getClip() { return (g != null) ? g.getClip() : null; }
	public void setClip(Shape clip) { if (g != null) g.setClip(clip); }

	public void copyArea(int x, int y, int width, int height, int dx, int dy) { if (g != null) g.copyArea(x, y, width, height, dx, dy); }
	public void drawLine(int x1, int y1, int x2, int y2) { if (g != null) g.drawLine(x1, y1, x2, y2); }
	public void fillRect(int x, int y, int width, int height) { if (g != null) g.fillRect(x, y, width, height); }

	public void clearRect(int x, int y, int width, int height)
	{
		// Needs both a target and the enabled switch; after disableClearRect every request is
		// dropped without notice.
		if (g != null && clearRectEnabled) g.clearRect(x, y, width, height);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { if (g != null) g.drawRoundRect(x, y, width, height, arcWidth, arcHeight); }
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { if (g != null) g.fillRoundRect(x, y, width, height, arcWidth, arcHeight); }
	public void drawOval(int x, int y, int width, int height) { if (g != null) g.drawOval(x, y, width, height); }
	public void fillOval(int x, int y, int width, int height) { if (g != null) g.fillOval(x, y, width, height); }
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) { if (g != null) g.drawArc(x, y, width, height, startAngle, arcAngle); }
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) { if (g != null) g.fillArc(x, y, width, height, startAngle, arcAngle); }
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) { if (g != null) g.drawPolyline(xPoints, yPoints, nPoints); }
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) { if (g != null) g.drawPolygon(xPoints, yPoints, nPoints); }
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) { if (g != null) g.fillPolygon(xPoints, yPoints, nPoints); }
	public void drawString(String str, int x, int y) { if (g != null) g.drawString(str, x, y); }
	public void drawString(java.text.AttributedCharacterIterator iterator, int x, int y) { if (g != null) g.drawString(iterator, x, y); }

	public boolean drawImage(Image img, int x, int y, ImageObserver observer)
	{
		// With no target this returns true, the value Graphics.drawImage uses to report a fully
		// drawn image; every other drawImage overload follows the same rule.
		return (g == null) || g.drawImage(img, x, y, observer);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer)
	{
		return (g == null) || g.drawImage(img, x, y, width, height, observer);
	}

	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer)
	{
		return (g == null) || g.drawImage(img, x, y, bgcolor, observer);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer)
	{
		return (g == null) || g.drawImage(img, x, y, width, height, bgcolor, observer);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer)
	{
		return (g == null) || g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer)
	{
		return (g == null) || g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
	}

	public void dispose()
	{
		// Disposes only the target this object holds, which is the page Graphics given to the
		// constructor or the copy that create made.
		if (g != null) g.dispose();
	}
}
