/*
 * Draws an entity's description text in a callout bubble, with a pointer to the marker's projected
 * point and a drop shadow. setEntity stores the text and walks up the parent entities to find the
 * owning Chart. prepare needs that chart and the projected location; it places the bubble inside
 * the chart bounds and computes the hit bounds. draw then paints from the bubble that prepare
 * stored. Both prepare and draw compare the text's size with that of measurePainter, which holds
 * no text, and do nothing when the widths match.
 */
package lt.selmera.chart.marker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.Chart;
import lt.selmera.chart.ChartEntity;
import lt.selmera.chart.Style;
import lt.selmera.chart.util.Graphics2DFallback;
import lt.selmera.util.TextPainter;

/**
 * Baloon marker.
 * 
 */
public class BaloonLabelMarker extends SimpleMarkerBase {

	private static final Font defaultFont = new Font("dialog", Font.PLAIN, 9);
	private static final Color defaultFillColor = new Color(250, 250, 200);

	private int pointerLength = 12;
	private int padding = 5;
	private int shadowOffset = 3;
	private Font font = defaultFont;
	private Color textColor;
	private Chart chart;
	private Rectangle bubbleBounds;
	private Rectangle hitBounds;
	private TextPainter textPainter = new TextPainter("", 1, 1);
	private TextPainter measurePainter = new TextPainter("", 1, 1);

	/**
	 * Construct a marker with balloon style.
	 */
	public BaloonLabelMarker() {
		measurePainter.setMargin(10);
		textPainter.setMargin(10);
		this.fillColor = defaultFillColor;
		this.outlineColor = Color.black;
		this.textColor = Color.black;
	}

	/**
	 * Sets the text painter alignment.
	 */
	public void setTextAlignment(int horizontalAlignment,
			int verticalAlignment) {
		// The replacement painters start with empty text and do not get the margin set in the
		// constructor, so any text from an earlier setEntity is dropped.
		this.textPainter = new TextPainter("", horizontalAlignment,
				verticalAlignment);
		this.measurePainter = new TextPainter("", horizontalAlignment,
				verticalAlignment);
	}

	public void reset() {
		this.textPainter.setText("");
	}

	public void setEntity(ChartEntity entity) {
		String text = entity.getDescription() == null ? ""
				: entity.getDescription();
		this.textPainter.setText(text);

		this.chart = null;
		for (ChartEntity ent = entity; ent != null; ent = ent
				.getParentEntity()) {
			if (ent instanceof Chart) {
				this.chart = (Chart) ent;
				break;
			}
		}
		// An entity with no Chart among its ancestors is rejected, because prepare needs the
		// chart's bounds and draw needs its style.
		if (this.chart == null) {
			throw new IllegalArgumentException(
					"Chart entity does not have a chart parent");
		}
	}

	public Rectangle getBounds() {
		return new Rectangle(this.hitBounds);
	}

	public void prepare(Graphics g) {

		Dimension size = this.textPainter.getMinimumSize(g
				.getFontMetrics(this.font));
		Dimension desiredSize = this.measurePainter.getMinimumSize(g
				.getFontMetrics(this.font));
		if (size.width == desiredSize.width) {
			this.bubbleBounds = new Rectangle(0, 0, 0, 0);
			this.hitBounds = this.bubbleBounds;
			return;
		}

		// Example: text measuring 15 by 12 is widened to 20, then grows to 22 by 14 to leave room
		// for the outline.
		size.width = size.width < 20 ? 20 : size.width;
		size.width += 2;
		size.height += 2;
		Rectangle chartBounds = this.chart.getBounds();
		Rectangle bubble = new Rectangle(this.projectedLocation.x,
				this.projectedLocation.y - size.height - this.pointerLength,
				size.width, size.height);

		// A bubble that would cross the top padding flips below the point: with the point at y 30,
		// chart top 0 and a 14-high bubble, y = 30 - 14 - 12 = 4 is under 5, so it moves to 42.
		if (bubble.y < chartBounds.y + this.padding) {
			bubble.y += size.height + this.pointerLength * 2;
		}

		if (bubble.x < chartBounds.x + this.padding) {
			bubble.x = chartBounds.x + this.padding;
		}

		if (bubble.x + bubble.width > chartBounds.x + chartBounds.width
				- this.padding) {
			bubble.x = chartBounds.x + chartBounds.width - bubble.width
					- this.padding;
		}

		this.bubbleBounds = bubble;
		this.hitBounds = new Rectangle(this.bubbleBounds);
		// The hit bounds cover the bubble and the point, then grow by shadowOffset + 1 and shift
		// up-left by one pixel so the shadow and outline fall inside them.
		this.hitBounds.add(this.projectedLocation);
		this.hitBounds.width += this.shadowOffset + 1;
		this.hitBounds.height += this.shadowOffset + 1;
		this.hitBounds.x--;
		this.hitBounds.y--;
	}

	public void draw(Graphics g) {

		Dimension size = this.measurePainter.getMinimumSize(g
				.getFontMetrics(this.font));
		Dimension desiredSize = this.textPainter.getMinimumSize(g
				.getFontMetrics(this.font));
		if (size.width == desiredSize.width) {
			return;
		}

		final Rectangle bubble = this.bubbleBounds;
		final Point p = this.projectedLocation;

		int pointerLength = this.pointerLength;
		int polyLength = 3 + 4;
		int[] xPoly = new int[polyLength];
		int[] yPoly = new int[polyLength];

		// The seven vertices are the tip, one pointer base point, the four bubble corners and the
		// second base point. The base spans pointerLength / 2 to pointerLength * 4 / 3 from the
		// point, which is 6 to 16 pixels for the default 12.
		if (p.x < bubble.x + bubble.width / 2) {
			xPoly[0] = p.x;
			xPoly[1] = p.x + pointerLength / 2;
			xPoly[2] = bubble.x;
			xPoly[3] = bubble.x;
			xPoly[4] = bubble.x + bubble.width - 1;
			xPoly[5] = bubble.x + bubble.width - 1;
			xPoly[6] = p.x + pointerLength * 4 / 3;
		} else {
			xPoly[0] = p.x;
			xPoly[1] = p.x - pointerLength / 2;
			xPoly[2] = bubble.x + bubble.width - 1;
			xPoly[3] = bubble.x + bubble.width - 1;
			xPoly[4] = bubble.x;
			xPoly[5] = bubble.x;
			xPoly[6] = p.x - pointerLength * 4 / 3;
		}

		// The pointer attaches to the bubble edge that faces the point: the top edge when the
		// point lies above the bubble, otherwise the bottom edge.
		if (p.y < bubble.y) {
			yPoly[0] = p.y;
			yPoly[1] = bubble.y;
			yPoly[2] = bubble.y;
			yPoly[3] = bubble.y + bubble.height - 1;
			yPoly[4] = bubble.y + bubble.height - 1;
			yPoly[5] = bubble.y;
			yPoly[6] = bubble.y;
		} else {
			yPoly[0] = p.y;
			yPoly[1] = bubble.y + bubble.height - 1;
			yPoly[2] = bubble.y + bubble.height - 1;
			yPoly[3] = bubble.y;
			yPoly[4] = bubble.y;
			yPoly[5] = bubble.y + bubble.height - 1;
			yPoly[6] = bubble.y + bubble.height - 1;
		}

		// The tip at index 0 is not offset, so the shadow's pointer still ends exactly at the
		// point.
		for (int i = 1; i <= 6; i++) {
			xPoly[i] += this.shadowOffset;
			yPoly[i] += this.shadowOffset;
		}

		Style style = this.chart.getStyle();
		Font font = g.getFont();

		// draw shadow
		Graphics2DFallback.strategy.setComposite(g, style
				.getObject("shadowComposite"));
		g.setFont(this.font);
		g.setColor(style.getColor("shadowColor"));
		g.fillPolygon(xPoly, yPoly, polyLength);
		Graphics2DFallback.strategy.setComposite(g, null);

		for (int i = 1; i <= 6; i++) {
			xPoly[i] -= this.shadowOffset;
			yPoly[i] -= this.shadowOffset;
		}

		// draw balloon
		g.setColor(this.fillColor);
		g.fillPolygon(xPoly, yPoly, polyLength);
		g.setColor(this.outlineColor);
		g.drawPolygon(xPoly, yPoly, polyLength);
		// draw text
		g.setColor(this.textColor);
		this.textPainter.paint(g, bubble);
		g.setFont(font);
	}

	public void setColor(Color color) {
		this.textColor = color;
	}

	public Color getColor() {
		return this.textColor;
	}
	
	public void setFont(Font font) {
		this.font = font;
	}
	
	public Font getFont() {
		return this.font;
	}
}
