/*
 * Draws a diamond centred on the projected location, filled and then outlined; a missing colour
 * falls back to the Graphics colour, which is restored after each step. The half-size is dotSize /
 * 2 in integer division, so the default 9 puts the vertices 4 pixels out, while getBounds starts 4
 * pixels before the centre and spans 10 pixels, which covers the outline.
 */
package lt.selmera.chart.marker;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Diamond-shaped marker.
 */
public class DiamondMarker extends SimpleMarkerBase {

	int dotSize = 9;

	/**
	 * Sets the diamond size.
	 * 
	 * @param dotSize
	 *            diamond size
	 */
	public void setDotSize(int dotSize) {
		this.dotSize = dotSize;
	}

	public Rectangle getBounds() {
		Point toDraw = this.projectedLocation;
		return new Rectangle(toDraw.x - this.dotSize / 2, toDraw.y
				- this.dotSize / 2, this.dotSize + 1, this.dotSize + 1);
	}

	public void draw(Graphics g) {

		Point p = this.projectedLocation;

		int x = p.x;
		int y = p.y;

		Polygon diamond = new Polygon();
		diamond.addPoint(x, y - this.dotSize / 2);
		diamond.addPoint(x + this.dotSize / 2, y);
		diamond.addPoint(x, y + this.dotSize / 2);
		diamond.addPoint(x - this.dotSize / 2, y);

		Color bgColor = g.getColor();
		// paint fill
		if (this.fillColor != null) {
			g.setColor(this.fillColor);
		}
		g.fillPolygon(diamond.xpoints, diamond.ypoints, diamond.npoints);

		g.setColor(bgColor);

		// paint outline
		if (this.outlineColor != null) {
			g.setColor(this.outlineColor);
		}
		g.drawPolygon(diamond.xpoints, diamond.ypoints, diamond.npoints);

		g.setColor(bgColor);
	}
}
