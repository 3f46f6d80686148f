/*
 * Projects polar points to pixels inside a square centered in the given rectangle. Radius 0.5
 * reaches the square's edge, and angle zero points straight up with angles growing clockwise.
 */
package lt.selmera.chart.chart2D;

import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.Projector;

public class PolarProjector implements Projector {

	private Rectangle projectionArea;
	private boolean roundingEnabled = true;

	public void setRoundingEnabled(boolean roundingEnabled) {
		this.roundingEnabled = roundingEnabled;
	}

	/**
	 * Trims the longer side to make a square and shifts by half the difference to center it;
	 * 300x200 at 0,0 gives 200x200 at 50,0.
	 */
	public void setProjectionArea(Rectangle rect) {
		int delta = rect.width - rect.height;
		if (delta < 0) {
			projectionArea = new Rectangle(rect.x, rect.y - delta / 2,
					rect.width, rect.height + delta);
		} else {
			projectionArea = new Rectangle(rect.x + delta / 2, rect.y,
					rect.width - delta, rect.height);
		}

	}

	public Rectangle getProjectionArea() {
		return projectionArea;
	}

	/**
	 * Screen y is flipped so that a larger yy moves up. With a 200x200 area, angle π/2 and radius
	 * 0.3 give (160,100). Without rounding, the int cast truncates the doubles.
	 */
	public Point project(NormalizedPoint p) {
		PolarPoint pp = (PolarPoint) p;
		double radius = pp.radius;
		double alpha = pp.angle;
		double xx = 0.5 + Math.sin(alpha) * radius;
		double yy = 0.5 + Math.cos(alpha) * radius;
		double x = projectionArea.width * xx + projectionArea.x;
		double y = projectionArea.height - projectionArea.height * yy
				+ projectionArea.y;
		if (roundingEnabled) {
			x = Math.round(x);
			y = Math.round(y);
		}
		return new Point((int) x, (int) y);
	}

	/**
	 * Same computation as project(p), but written into ret so that callers can reuse one Point.
	 */
	public Point project(NormalizedPoint p, Point ret) {
		PolarPoint pp = (PolarPoint) p;
		double radius = pp.radius;
		double alpha = pp.angle;
		double xx = 0.5 + Math.sin(alpha) * radius;
		double yy = 0.5 + Math.cos(alpha) * radius;
		double x = projectionArea.width * xx + projectionArea.x;
		double y = projectionArea.height - projectionArea.height * yy
				+ projectionArea.y;
		if (roundingEnabled) {
			x = Math.round(x);
			y = Math.round(y);
		}
		ret.x = (int) x;
		ret.y = (int) y;
		return ret;
	}

	public void prepare() {
	}
}
