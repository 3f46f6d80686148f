/*
 * Maps normalized points, where 0..1 spans the projection area, to pixel positions and back, with
 * y flipped so 0 is the bottom edge. setProjectionArea must be called before projecting; the area
 * is copied on both set and get, so callers cannot change it through the rectangle.
 */
package lt.selmera.chart.chart2D;

import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.NormalizedPoint;

/**
 * Simple implementation for Projector2D interface.
 */
public class SimpleProjector2D implements Projector2D {

    private Rectangle projectionArea;

    public void setProjectionArea(Rectangle projectionArea) {
        this.projectionArea = new Rectangle(projectionArea);
    }

    public Rectangle getProjectionArea() {
        return new Rectangle(this.projectionArea);
    }

    /**
     * Needs no preparation; the mapping depends only on the area.
     */
    public void prepare() {
    }

    public Point project(NormalizedPoint point) {
        Point2D p2d = (Point2D) point;
        // For area x=10, y=20, w=200, h=100 and point (0.25, 0.75): x = 50+10 = 60 and y =
        // round(100-75)+20 = 45.
        return new Point(
                (int) Math.round(projectionArea.width * p2d.x) + projectionArea.x,
                (int) Math.round(projectionArea.height - projectionArea.height * p2d.y) + projectionArea.y
        );
    }

    public Point project(NormalizedPoint point, Point outPoint) {
        Point2D p2d = (Point2D) point;
        // Same mapping as project, written into the caller's point to avoid allocating.
        outPoint.x = (int) Math.round(projectionArea.width * p2d.x) + projectionArea.x;
        outPoint.y = (int) Math.round(projectionArea.height - projectionArea.height * p2d.y) + projectionArea.y;
        return outPoint;
    }

    public Point2D projectBack(Point point) {
        return projectBack(point, new Point2D());
    }

    public Point2D projectBack(Point point, Point2D outPoint) {
        outPoint.x = (double) (point.x - projectionArea.x) / projectionArea.width;
        // Inverse of project; pixel (60, 45) in the example area gives (0.25, 0.75) before
        // rounding loss.
        outPoint.y = (double) (projectionArea.y + projectionArea.height - point.y) / projectionArea.height;
        return outPoint;
    }
}
