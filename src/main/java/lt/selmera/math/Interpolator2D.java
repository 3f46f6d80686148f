package lt.selmera.math;

import java.io.Serializable;

/**
* An interface that represents a general 2D interpolator
*/
public interface Interpolator2D {
    /**
    * Interpolates the Point Z value at (x, y) provided.
    * If no suitable value is found, the implementation
    * may return Double.NaN to indicate that, or a suitable
    * default (usually zero)
    * @param x the X coordinate of the point
    * @param y the Y coordinate of the point
    */
    public double interpolateAt(double x, double y);

    /**
    * A representation of a single 3D point
    */
    public static class Point implements Serializable {
        public final double x, y, z;

        public Point(double posx, double posy, double posz) {
            this.x = posx;
            this.y = posy;
            this.z = posz;
        }

        /**
         * Only x and y are printed, not z.
         */
        public String toString() {
            return "(" + x + ", " + y + ")";
        }

        public static int mode;
    }

    /**
     * A growable point list in which count tracks the used slots.
     */
    public static class PointSet {
        public PointSet(Point[] pointS) {
            this.points = pointS;
            // The given array is kept as it is and is already full, so the first addPoint copies
            // it into a larger array.
            this.count = this.points.length;
        }
        public PointSet() {
            this.points = new Point[0];
            this.count = 0;
        }

        public void addPoint(Point point) {
            if (this.points.length == this.count) {
                // Grows by 50 slots at a time.
                this.points = realloc(this.points, this.count + 50);
            }
            this.points[this.count++] = point;
        }

        public Point[] getPoints() {
            // Returns a new array trimmed to count, so no spare null slots are exposed.
            return this.realloc(this.points, this.count);
        }

        protected static Point[] realloc(Point[] pointS, int newSize) {
            Point[] rv = new Point[newSize];
            System.arraycopy(pointS, 0, rv, 0, Math.min(newSize, pointS.length));
            return rv;
        }
        private Point[] points;
        private int count;
    }
}
