package lt.selmera.chart.chart3D.engine;

import lt.selmera.chart.NormalizedPoint;

/**
 * Mutable normalized 3D point used by the 3D engine; Vector3D is its direction sibling.
 */
public class Point3D implements NormalizedPoint {
    /**
     * Raised only by Bar3D when it is already set; false by default.
     */
    public static boolean switchFlag;

    public double x;
    public double y;
    public double z;

    public Point3D() {
    }

    public Point3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Point3D(Point3D src) {
        this.x = src.x;
        this.y = src.y;
        this.z = src.z;
    }
}
