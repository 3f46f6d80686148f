package sama.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.StringTokenizer;

/**
 * A lightweight label designed to be non-flickering.
 * It is not double-buffered.
 * @see Label
 */
public class LightweightLabel extends Component
{
	/**
	 * Align the text to the LEFT when drawn.
	 */
	public static final int LEFT = 0;
	/**
	 * Center the text when drawn.
	 */
	public static final int CENTER = 1;
	/**
	 * Align the text to the RIGHT when drawn.
	 */
	public static final int RIGHT = 2;


	/** The text being displayed. */
	protected String text;
	/** The text, as an array of separate lines. */
	private String[] lines;
	/** The length of each line of text, in pixels. */
	private int[] lineWidths;
	/** The number of lines in the String. */
	private int lineCount;

	private int minColumns =  0;
	private int alignment  =  LEFT;
	private boolean opaque =  true;
	private boolean indented = false;
	private boolean elasticWidth = true;
	private BetterInsets insets = new BetterInsets(0);
	private static final BetterInsets borderInsets = new BetterInsets(5);
	private Font font;
	/** Cached metrics of the current font; reset whenever the font or text changes. */
	private FontMetrics fontM;

	private int maxStringWidth = 0;
	private int lineHeight;



	private final static String base = "lightweightLabel";
	private static int nameCounter = 0;




	/**
	 * Constructs a label with the text "Label", a left alignment and a default
	 * font.
	 */
	public LightweightLabel()
	{
		this("Label", LEFT);
	}


	/**
	 * Constructs a label with the specified text, a left alignment and a
	 * default font.
	 * @param   text     the text of this <code>Label</code>
	 */
	public LightweightLabel(final String text)
	{
		this(text, LEFT);
	}


	/**
	 * Constructs a label with the specified text, alignment, and a default
	 * font.
	 * @param   text      the text of this <code>Label</code>
	 * @param   alignment   the alignment value.
	 * @see LightweightLabel#LEFT
	 * @see LightweightLabel#CENTER
	 * @see LightweightLabel#RIGHT
	 */
	public LightweightLabel(final String text, final int alignment)
	{
		this(text, null, alignment);
		// super.getFont() bypasses this class's override, which returns the field. If it yields
		// null here, calculateSizes asks super.getFont() again when sizes are first needed.
		font = super.getFont();
	}


	/**
	 * Constructs a label with the specified text and font, a left alignment.
	 * @param   text     the text of this <code>Label</code>
	 * @param   font     the font of this <code>Label</code>
	 */
	public LightweightLabel(final String text, final Font font)
	{
		this(text, font, LEFT);
	}


	/**
	 * Constructs a label with the specified text, alignment, and font.
	 * @param   text      the text of this <code>Label</code>
	 * @param   font     the font of this <code>Label</code>
	 * @param   alignment   the alignment value.
	 * @see LightweightLabel#LEFT
	 * @see LightweightLabel#CENTER
	 * @see LightweightLabel#RIGHT
	 */
	public LightweightLabel(final String text, final Font font, final int alignment)
	{
		// Each instance gets the base name plus a running counter, e.g. lightweightLabel0, then
		// lightweightLabel1.
		setName(new StringBuffer(base).append(nameCounter++).toString());
		extractText(text);
		// The text is already stored when an invalid alignment throws here.
		setAlignment(alignment);
		this.font = font;
	}




	/**
	 * <p>This is a LightweightLabel subclass that has a fixed width.</p>
	 */
	public static class Fixed extends LightweightLabel
	{
		public Fixed()
		{
			super.setElasticWidth(false);
		}

		public Fixed(String text)
		{
			this(text, LEFT);
			super.setElasticWidth(false);
		}

		public Fixed(String text, int alignment)
		{
			super(text, alignment);
			super.setElasticWidth(false);
		}

		public Fixed(String text, Font font)
		{
			super(text, font);
			super.setElasticWidth(false);
		}

		public Fixed(String text, Font font, int alignment)
		{
			super(text, font, alignment);
			super.setElasticWidth(false);
		}
	}



	/**
	 * Gets the font of this label.
	 * @return    The font of this label.
	 * @see         Label#setFont
	 */
	public Font getFont()
	{
		return font;
	}


	/**
	 * Sets the font for this label to the specified font.
	 * @param f the font to be set
	 * @see        Label#getFont
	 */
	public void setFont(Font f)
	{
		// A null font is ignored and the current font stays.
		if(f == null) return;

		// Only a different font object clears the cached metrics. The new font is used at the next
		// size query or paint. This method neither repaints nor invalidates the layout.
		if(font != f)
		{
			font = f;
			fontM = null;
		}
	}



	/**
	 * Determines whether or not the background of the label is painted.
	 * If the label is non-opaque, then the background is not painted when
	 * <code>paint</code> is called, which allows any component images that
	 * lie 'underneath' the label to be visible.
	 * @return whether the background of the label is painted
	 */
	public boolean getOpaque()
	{
		return opaque;
	}


	/**
	 * Determines whether or not the background of the label is painted.
	 * If the label is non-opaque, then the background is not painted when
	 * <code>paint</code> is called, which allows any component images that
	 * lie 'underneath' the label to be visible.
	 * @param opaque whether the background of the label is painted
	 */
	public void setOpaque(boolean opaque)
	{
		this.opaque = opaque;
	}


	/**
	 * Determines whether the label's size can change in order to accommodate new text.
	 * If the text being displayed changes, it can sometimes grow bigger.
	 * If elasticWidth is turned off, this growth will be limited to a maximum height and width.
	 * If elasticWidth is turned on, the width will be allowed to freely expand - the height will still be constant.
	 * @return whether the text can get longer
	 */
	public boolean getElasticWidth()
	{
		return elasticWidth;
	}


	/**
	 * Determines whether the label's size can change in order to accommodate new text.
	 * If the text being displayed changes, it can sometimes grow bigger.
	 * If elasticWidth is turned off, this growth will be limited to a maximum height and width.
	 * If elasticWidth is turned on, the width will be allowed to freely expand - the height will still be constant.
	 * @param elasticWidth whether the text can get longer
	 */
	public void setElasticWidth(boolean elasticWidth)
	{
		this.elasticWidth = elasticWidth;
	}


	/**
	 * If the label is indented to help make it more visible, a border
	 * is drawn around it and its text is indented slightly.
	 * @return whether the label is indented or not.
	 */
	public boolean getIndented()
	{
		return indented;
	}


	/**
	 * If the label is indented to help make it more visible, a border
	 * is drawn around it and its text is indented slightly.
	 * @param indented whether the label should be indented or not.
	 */
	public void setIndented(boolean indented)
	{
		this.indented = indented;
		if(indented)
		{
			insets.setValue(borderInsets);
		}
		else
		{
			insets.setValue(0);
		}
	}


	/**
	 * Gets the minimum number of columns that the label should have in order to compensate for various formatting techniques/fonts.
	 * @return the minimum number of columns.
	 */
	public int getMinColumns()
	{
		return minColumns;
	}


	/**
	 * Sets the minimum number of columns that the label should have in order to compensate for various formatting techniques/fonts.
	 * @param minColumns the minimum number of columns.
	 */
	public void setMinColumns(int minColumns)
	{
		// Negative values clamp to 0, which turns the column minimum off. The new minimum is
		// applied only when calculateSizes next measures, which happens after a text or font
		// change.
		if(minColumns < 0) minColumns = 0;
		this.minColumns = minColumns;
	}



	/**
	 * Get the current alignment of the label's text.
	 * @return the alignment value.
	 * @see LightweightLabel#LEFT
	 * @see LightweightLabel#CENTER
	 * @see LightweightLabel#RIGHT
	 */
	public int getAlignment()
	{
		return alignment;
	}


	/**
	 * Set the alignment of the label's text.
	 * @param   alignment   the alignment value.
	 * @see LightweightLabel#LEFT
	 * @see LightweightLabel#CENTER
	 * @see LightweightLabel#RIGHT
	 */
	public void setAlignment(int alignment)
	{
		switch(alignment)
		{
			case LEFT:
			case CENTER:
			case RIGHT:
			this.alignment = alignment;
			break;

			default:
			// On an unknown value the previous alignment is kept.
			throw new IllegalArgumentException(new StringBuffer("improper alignment: ").append(alignment).toString());
		}
	}



	/**
	 * Gets the label's text.
	 * @return    the text of this <code>Label</code>
	 * @see        LightweightLabel#setText
	 */
	public synchronized String getText()
	{
		return text;
	}


	/**
	 * Sets the label's text with the specified text.
	 * @param text the new text to be set
	 * @see        LightweightLabel#getText
	 */
	public void setText(String text)
	{
		synchronized(this)
		{
			// Same or equal text returns early, so there is no relayout or repaint. Two nulls are
			// caught by the reference test.
			if(text == this.text) return;
			if((this.text != null) && (text != null) && (this.text.equals(text))) return;
			extractText(text);
		}

		// If the current size is too small for the new text, the layout is redone so the label can
		// grow. Otherwise only a repaint is done, so shrinking text never gives space back.
		Dimension size = getSize();
		Dimension minSize = getMinimumSize();
		if((size.width < minSize.width) || (size.height < minSize.height))
		{
			invalidate();
			Container c = getParent();
			if(c != null) c.validate();
		}
		else
		{
			repaint();
		}
	}




	/**
	 * Gets the minimum size for this label.
	 * @return a dimension object indicating this label's minimum size
	 * @see LayoutManager
	 */
	public Dimension getMinimumSize()
	{
		calculateSizes();
		// Example: lines 80 and 120 pixels wide with a 15-pixel line height give 120 x 30.
		// Indented with 5 on each side, that becomes 130 x 40. Empty text gives a height of only
		// the insets.
		return new Dimension(maxStringWidth + insets.left + insets.right,
		lineHeight * lineCount + insets.top + insets.bottom);
	}


	/**
	 * Gets the preferred size for this label.
	 * @return a dimension object indicating this label's preferred size
	 * @see LayoutManager
	 */
	public Dimension getPreferredSize()
	{
		// Preferred equals minimum, so layouts size the label exactly to its text.
		return getMinimumSize();
	}


	/**
	 * Gets the maximum size for this label.
	 * @return a dimension object indicating this label's maximum size
	 * @see LayoutManager
	 */
	public Dimension getMaximumSize()
	{
		if(elasticWidth)
		{
			// The width is effectively unbounded while the height stays at the minimum.
			return new Dimension(Short.MAX_VALUE, getMinimumSize().height);
		}
		else
		{
			return getMinimumSize();
		}
	}


	/**
	 * Overrides the default update() method so that it doesn't clear the background.
	 */
	public void update(Graphics g)
	{
		// The background is not cleared first, which avoids flicker. When not opaque, earlier
		// pixels under the label remain.
		paint(g);
	}


	/**
	 * Paints the current label to screen.
	 * @param g the specified component area.
	 * @see     Component#update
	 */
	public synchronized void paint(Graphics g)
	{
		Dimension size = getSize();
		Rectangle r = new Rectangle(size);
		int y;
		// Fill in the background.
		if(opaque) Shaded.insetFill(g, size, indented? Shaded.panelBevels() : Shaded.zero(), getBackground());

		if(indented) Shaded.drawPanelInnerBorder(g, size);
		if(insets != null)
		{
			r = insets.shrinkRect(r);									// Inset the boundary of the drawable area.
			size = r.getSize();
		}

		// Clip out the area outside the object.
		g.clipRect(r.x, r.y, r.width, r.height);
		// With null text only the background and border are drawn.
		if(text == null) return;

		if(isEnabled())
		{
			g.setColor(getForeground());
		}
		else
		{
			g.setColor(Shaded.getDisabledTextColor());
		}
		g.setFont(font);
		calculateSizes();									// Recalculate the size of the label.

		// With no font available nothing is drawn. The text block is centred vertically: for a
		// height of 40, two 15-pixel lines and a descent of 3, the first baseline is
		// (40-30)/2+15-3 = 17, plus r.y.
		if(fontM == null) return;

		// Calculate the y bounds.
		y = ((size.height - (lineHeight * lineCount)) / 2) + lineHeight - fontM.getDescent() + r.y;

		// This local shadows the text field for the rest of the loop.
		String text;
		int   w;
		int   x;
		for(int i = 0; i < lineCount; i++)					// Draw the aligned lines of text.
		{
			text = lines[i];
			w = lineWidths[i];
			// Calculate the x bound.
			switch(alignment)
			{
				case LEFT:
				x = 0;
				break;

				case CENTER:
				// x is relative to r.x. For example, a width of 100 and a 60-pixel line give 20.
				x = (size.width - w) / 2;
				break;

				case RIGHT:
				// A line wider than the area gets a negative x, and the clip cuts off its start.
				x = size.width - w;
				break;

				default:
				x = 0;
				break;
			}
			g.drawString(text, r.x + x, y); // Actually draw the text.
			y += lineHeight;
		}
	}


	/**
	 * Returns a String of debugging information.
	 */
	protected String paramString()
	{
		String str = ",align=";

		switch(alignment)
		{
			case LEFT:
			str += "left"; break;

			case CENTER:
			str += "center"; break;

			case RIGHT:
			str += "right"; break;
		}

		return super.paramString() + str + ",text=" + text;
	}


	/**
	 * Each CR and each LF is a delimiter and empty lines are dropped. So "a\r\n\r\nb" gives 2
	 * lines, and "" gives 0 lines and zero text height.
	 */
	private synchronized void extractText(final String text)
	{
		// Splits the text into separate lines and invalidates the cached metrics.
		this.text = text;
		if(text == null)
		{
			lineCount = 0;
			lines = null;
			lineWidths = null;
			lines = null;
			fontM = null;
			return;
		}
		StringTokenizer st = new StringTokenizer(text, "\r\n");
		lineCount = st.countTokens();
		lines = new String[lineCount];
		// Widths are filled in later by calculateSizes.
		lineWidths = new   int[lineCount];
		for(int i = 0; i < lineCount; i++)
		{
			lines[i] = st.nextToken();
		}
		// Clearing the metrics makes the next calculateSizes remeasure the new lines.
		fontM = null;
	}


	private synchronized void calculateSizes()
	{
		// The results stay cached until setFont or extractText clears fontM.
		if(fontM != null) return;
		// A font found this way is stored in the field, so later font changes on the parent are
		// not followed.
		if(font == null) font = super.getFont();
		if(font == null) return;
		fontM = getFontMetrics(font);
		// These fallbacks remain if no font metrics are returned.
		lineHeight = 12;
		maxStringWidth = 100;

		if(fontM == null) return;
		// The line pitch is height plus leading. For example, height 15 and leading 2 give 17.
		lineHeight = fontM.getHeight() + fontM.getLeading();
		// Measure the width of the text.
		maxStringWidth = 0;
		// After this loop, a positive minColumns widens the result to that many 'Z' widths. For
		// example, 10 columns of a 7-pixel Z give 70.
		for(int i = 0; i < lineCount; i++)
		{
			lineWidths[i] = fontM.stringWidth(lines[i]);
			maxStringWidth = Math.max(lineWidths[i], maxStringWidth);
		}

		// Calculate the smallest width that will give the minimum # of columns.
		if(minColumns > 0) maxStringWidth = Math.max(fontM.charWidth('Z') * minColumns, maxStringWidth);
	}
}
