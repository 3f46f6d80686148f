/*
 * Draws a horizontal rule box whose width comes from a fixed size or a percentage of the available
 * width, and whose height, fixed on the first layout, leaves space around the line from the
 * current font.
 */
package ice.iblite;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A horizontal rule
 * 
 */
class BoxHorRule extends Box {
	private boolean filled;
	private int widthSpec;
	private int thickness;
	private int font_idx;

	BoxHorRule(DocContainer doc, int widthSpec, int thickness, boolean filled,
			int font_idx) {
		super(doc);
		this.font_idx = font_idx;
		this.filled = filled;
		this.widthSpec = widthSpec;
		this.thickness = thickness;
		this.height = -1;
	}

	void setColor(Color color) {
		// A white colour is darkened twice and black is drawn as white, so the rule still shows
		// against a page of the same colour.
		if (color.equals(Color.white)) {
			color = color.darker().darker();
		}
		if (color.equals(Color.black)) {
			color = Color.white;
		}
		super.setColor(color);
	}

	void paint(Graphics g) {
		g.setColor(color);
		// Centres the line vertically within the box height.
		int y = (height - thickness) / 2;
		if (filled)
			g.fillRect(0, y, width, thickness);
		else
			g.draw3DRect(0, y, width - 1, thickness - 1, false);
	}

	void layout(int maxWidth, boolean referLeft) {
		int w = maxWidth;
		// A negative width is a percentage, e.g. -50 with maxWidth 400 gives 200; zero keeps the
		// full width.
		if (widthSpec < 0)
			w = -w * widthSpec / 100;
		else if (widthSpec > 0)
			w = widthSpec;
		if (height < 0) {

			/*
			 * We do not want the hr to touch the adjacent text.
			 */
			doc.getFont(font_idx);
			// Height is font height plus 2, raised to thickness plus 4 when the line is thicker,
			// and is computed only once.
			int h = doc.getFontMetrics(font_idx).getHeight() + 2;
			if (thickness > h - 4)
				h = thickness + 4;
			height = h;
		}
		resize(w, height);
	}
}
