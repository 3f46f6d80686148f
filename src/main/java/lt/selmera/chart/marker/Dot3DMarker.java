/*
 * Draws a filled, outlined circle whose radius depends on depth under a 3D projector and is fixed
 * at 4 otherwise. getBounds and draw both use the radius set by the last setLocation call, so
 * setLocation must run first.
 */
package lt.selmera.chart.marker;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.Projector;
import lt.selmera.chart.chart3D.Projector3D;
import lt.selmera.chart.chart3D.engine.Point3D;

/**
 * Marker that has dynamic size.
 * 
 */
public class Dot3DMarker extends SimpleMarkerBase {

	double scaleFactor = 1.8;
	int radius;

	@Override
	public void setLocation(Projector projector, NormalizedPoint loc) {
		if (projector instanceof Projector3D) {
			Projector3D p3d = (Projector3D) projector;
			// The location must be a Point3D for this cast; the transform and projection act on
			// the new point np.
			Point3D np = new Point3D((Point3D) loc);
			p3d.transform(np);
			p3d.projectTo2D(np, projectedLocation);
			// The radius shrinks as the transformed y grows: y 0.5 gives (int) (1.8 * 1.5) = 2,
			// and y 0 gives 3.
			this.radius = (int) (scaleFactor * (2 - np.y));
		} else {
			radius = 4;
			super.setLocation(projector, loc);
		}
	}

	public Rectangle getBounds() {
		Point toDraw = this.projectedLocation;
		int radius = this.radius;
		return new Rectangle(toDraw.x - radius, toDraw.y - radius, radius * 2
				+ 1, radius * 2 + 1);
	}

	public void draw(Graphics g) {

		Point p = this.projectedLocation;
		int radius = this.radius;

		Color bgColor = g.getColor();
		// paint fill
		if (this.fillColor != null) {
			g.setColor(this.fillColor);
		}
		g.fillOval(p.x - radius, p.y - radius, radius * 2, radius * 2);

		g.setColor(bgColor);

		// paint outline
		if (this.outlineColor != null) {
			g.setColor(this.outlineColor);
		}
		g.drawOval(p.x - radius, p.y - radius, radius * 2, radius * 2);

		g.setColor(bgColor);
	}
}
