/*
 * A mutable polar coordinate, an angle in radians and a radius, that PolarProjector turns into
 * pixels; package code sets the fields directly.
 */
package lt.selmera.chart.chart2D;

import lt.selmera.chart.NormalizedPoint;

public class PolarPoint implements NormalizedPoint {
	double radius, angle;

	public PolarPoint() {
	}

	/**
	 * Takes the angle first and the radius second.
	 */
	public PolarPoint(double alpha, double radius) {
		this.radius = radius;
		this.angle = alpha;
	}

	public PolarPoint(PolarPoint src) {
		this.radius = src.radius;
		this.angle = src.angle;
	}

	public double getRadius() {
		return radius;
	}

	public double getAngle() {
		return angle;
	}

}
