/*
 * A lightweight component that draws one Glyph, vertically centred inside its insets, over an
 * optional shaded fill. Its minimum, preferred and maximum sizes are all the glyph's size plus the
 * insets.
 */
package sama.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import sama.gui.glyph.Glyph;
import sama.gui.glyph.GlyphBlock;

public class GlyphLabel extends Component
{
	private Glyph text;
	private int minColumns = 0;
	private boolean opaque = true;
	private BetterInsets insets = new BetterInsets(0);
	private static final BetterInsets borderInsets = new BetterInsets(5);

	private static final String base = "lightweightLabel";
	private static int nameCounter = 0;
            

	public GlyphLabel()
	{
		this(new GlyphBlock());
	}
            
	public GlyphLabel(Glyph text)
	{
		// Each instance gets a name from a static counter: lightweightLabel0, lightweightLabel1,
		// and so on.
		setName(base + nameCounter++);
		this.text = text;
	}

	// Bean stuff

	public boolean getOpaque()
	{
		return opaque;
	}

	public void setOpaque(boolean opaque)
	{
		this.opaque = opaque;
	}

	public int getMinColumns()
	{
		return minColumns;
	}

	public void setMinColumns(int minColumns)
	{
		// Negative column counts are clamped to zero.
		if (minColumns < 0)
			minColumns = 0;
		this.minColumns = minColumns;
	}

	// TextLabel stuff

	public Glyph getGlyph()
	{
		return text;
	}

	public void setGlyph(Glyph text)
	{
		// Setting the same instance again skips the repaint.
		if (text == this.text)
			return;
		this.text = text;
		repaint();
	}

	public Dimension getMinimumSize()
	{
		// A label with no glyph takes no space.
		if (text == null)
			return new Dimension(0, 0);
		Dimension size = text.getSize(getGraphics());
		return new Dimension(size.width + insets.left + insets.right,
							 size.height + insets.top + insets.bottom);
	}

	public Dimension getPreferredSize()
	{
		return getMinimumSize();
	}

	public Dimension getMaximumSize()
	{
		return getMinimumSize();
	}

	public void update(Graphics g)
	{
		paint(g);
	}

	public synchronized void paint(Graphics g)
	{
		Dimension size = getSize();
		Rectangle r = new Rectangle(size);
		// Filling before the insets shrink r means the background covers the whole component.
		if (opaque)
			Shaded.insetFill(g, size, Shaded.zero(), getBackground());
		if (insets != null) {
			r = insets.shrinkRect(r);
			size = r.getSize();
		}
		// Clipping to the inset rectangle keeps the glyph out of the insets.
		g.clipRect(r.x, r.y, r.width, r.height);
		if (text == null)
			return;
		// A disabled label draws only its background, not the glyph.
		if (!isEnabled())
			return;
		int xo = 0;
		// Centres the glyph's line in the inset height: height 20 with line spacing 12 gives yo =
		// 4, plus the baseline.
		int yo = (size.height - text.getLineSpacing(g)) / 2;
		text.draw(g, xo, yo + text.getBaseline(g));
	}

	protected String paramString()
	{
		return super.paramString() + ",text=" + text;
	}
}
