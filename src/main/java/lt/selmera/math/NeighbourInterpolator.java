package lt.selmera.math;

/**
 * An inverse-distance-weighted interpolator. <br>
 *
 * @see Interpolator2D
 */
public class NeighbourInterpolator implements Interpolator2D {
	/**
	 * Constructs a NeighbourInterpolator object with the setup points
	 *
	 * @param pointArray the points to interpolate
	 */
	public NeighbourInterpolator(Point[] pointArray) {
        points = new Point[0];
        points = pointArray;
	}

	/**
	 * Weights are 1/d^4, the squared distance squared. Points at distances 1 and 2 weigh 1 and
	 * 1/16. An exact hit returns its z. An empty array gives 0/0, which is NaN.
	 */
	public double interpolateAt(double posX, double posY) {
        double nominator = 0;
        double denominator = 0;
        int i = points.length - 1;

        while (i >= 0) {
            Point point = points[i];

            double distX = point.x - posX;
            double distY = point.y - posY;

            if (distX == 0 && distY == 0) {
                return point.z;
            }

            double distance2 = distX * distX + distY * distY;
            double factor = distance2 * distance2;

            denominator += 1 / factor;
            nominator += point.z / factor;
            i--;
        }

		return nominator / denominator;
	}

	private Point[] points;
}
