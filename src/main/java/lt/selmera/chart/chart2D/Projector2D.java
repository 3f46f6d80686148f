/*
 * A projector that can also map a pixel back to a Point2D.
 */
package lt.selmera.chart.chart2D;

import java.awt.Point;

import lt.selmera.chart.Projector;

public interface Projector2D extends Projector {
	public abstract Point2D projectBack(Point p);

	public abstract Point2D projectBack(Point p, Point2D ret);
}
