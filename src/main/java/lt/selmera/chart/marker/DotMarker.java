/*
 * Draws a circle of diameter dotSize centred on the projected location, filled and then outlined;
 * when the fill or outline colour is null, the current Graphics colour is used, and it is restored
 * afterwards. getBounds is one pixel larger than the diameter because drawOval covers width + 1
 * pixels, so for the default 8 the bounds span x - 4 to x + 4.
 */
package lt.selmera.chart.marker;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Point marker.
 * 
 * 
 */
public class DotMarker extends SimpleMarkerBase {

	int dotSize = 8;

	/**
	 * Sets the dot size.
	 * 
	 * @param dotSize
	 *            dot size
	 */
	public void setDotSize(int dotSize) {
		this.dotSize = dotSize;
	}

	/**
	 * Gets the dot size.
	 * 
	 * @return dot size.
	 */
	public int getDotSize() {
		return this.dotSize;
	}


	public Rectangle getBounds() {

		Point toDraw = this.projectedLocation;
		return new Rectangle(toDraw.x - this.dotSize / 2, toDraw.y
				- this.dotSize / 2, this.dotSize + 1, this.dotSize + 1);
	}

	public void draw(Graphics g) {

		Point p = this.projectedLocation;

		Color bgColor = g.getColor();
		// paint fill
		if (this.fillColor != null) {
			g.setColor(this.fillColor);
		}
		g.fillOval(p.x - this.dotSize / 2, p.y - this.dotSize / 2,
				this.dotSize, this.dotSize);

		g.setColor(bgColor);

		// paint outline
		if (this.outlineColor != null) {
			g.setColor(this.outlineColor);
		}
		g.drawOval(p.x - this.dotSize / 2, p.y - this.dotSize / 2,
				this.dotSize, this.dotSize);

		g.setColor(bgColor);
	}
}
