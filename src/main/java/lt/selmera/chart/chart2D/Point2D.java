package lt.selmera.chart.chart2D;

import lt.selmera.chart.NormalizedPoint;

/**
 * Mutable normalized 2D point; x and y run from 0 to 1 across the projection area.
 */
public class Point2D implements NormalizedPoint {
    public double x;
    public double y;

    public Point2D() {
    }

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
