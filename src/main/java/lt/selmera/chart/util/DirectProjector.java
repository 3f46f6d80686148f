package lt.selmera.chart.util;

import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.Projector;
import lt.selmera.chart.chart2D.Point2D;

/**
 * Projects <code>Point2D</code> to <code>Point</code>. This is
 * equivalent to keep the position unchanged but to transform the
 * data type.
 *
 */
public class DirectProjector implements Projector {

  /**
   * Stateless singleton. The projection area is ignored, and an empty rectangle is reported.
   */
  public static final DirectProjector instance = new DirectProjector();

  private DirectProjector() {}

  public void setProjectionArea(Rectangle area) {}

  public Rectangle getProjectionArea() {
    return new Rectangle();
  }

  /**
   * Prepare this object to project a set of points.
   */
  public void prepare() {}

  /**
   * Accepts only Point2D; any other NormalizedPoint throws ClassCastException. Coordinates are
   * truncated toward zero, so 3.9 becomes 3 and -3.9 becomes -3.
   */
  public Point project(NormalizedPoint toBeProjected) {
    Point2D p = (Point2D) toBeProjected;
    return new Point((int) p.x, (int) p.y);
  }

  /**
   * Writes into target and returns it, so no new Point is allocated.
   */
  public Point project(NormalizedPoint toBeProjected, Point target) {
    Point2D p = (Point2D) toBeProjected;
    target.x = (int) p.x;
    target.y = (int) p.y;
    return target;
  }
}
