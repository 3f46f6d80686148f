/*
 * Maps plane coordinates onto Point2D; the three-argument form overwrites and returns the given
 * point, which must be a Point2D.
 */
package lt.selmera.chart.chart2D;

import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.PlaneMapper;

public final class PlaneMapper2D implements PlaneMapper {

	public NormalizedPoint map(double x, double y) {
		return new Point2D(x, y);
	}

	public NormalizedPoint map(double x, double y, NormalizedPoint op) {
		Point2D p = (Point2D) op;
		p.x = x;
		p.y = y;
		return p;
	}
}
