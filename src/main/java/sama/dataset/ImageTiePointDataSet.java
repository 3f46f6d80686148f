package sama.dataset;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

import sama.dataset.geo.GeoLocation;
import sama.dataset.meta.DataFileFormatEntry;

/**
 * Extension of DataSet specialising in data having 2D tie-point geolocation grids.
 *
 */

public abstract class ImageTiePointDataSet extends DataSet {

	/**
	 * Only subclasses construct this, and they supply the interpolation methods below.
	 */
	protected ImageTiePointDataSet( DataFileFormatEntry dffe, DataSetLocation dsloc )
		throws IOException {
		super( dffe , dsloc );
	}

	/**
	 * Provide base interface to both interpolated and non-interpolated geo locations.
	 */
	public interface Location {
		public Point getCoordinate();
		public String xToString();
		public String yToString();
		public String toString();
	}

	/**
	 * Get interpolated location in product from image coordinates.
	 * This is not implemented in this class, but is implemented in subclasses.
	 *
	 * @param x x coordinate
	 * @param y y coordinate
	 */
	public abstract Location interpolatedLocation( int x, int y );

	/**
	 * Get interpolated location in product from image coordinates.
	 * This is implemented in terms of the x,y interpolated method above.
	 *
	 * @param point Image coordinate point
	 *
	 * @return      Interpolated Location at specified image coordinate
	 */
	public Location interpolatedLocation( java.awt.Point point ) {
		// Passes the point's x and y unchanged to the subclass's interpolation.
		return interpolatedLocation( point.x, point.y );
	}

	/**
	 * Get subclass's interpolated point (image (x,y)) for the passed in location.
	 *
	 * @param lat     Latitude (decimal degrees)
	 * @param lon     Longitude (decimal degrees)
	 * @return        Point or image coordinates within this dataset
	 */
	public abstract java.awt.Point interpolatedPoint( double lat, double lon );

	/**
	 * Overloaded specialisation for interpolatedPoint, allowing the more general
	 * GeoLocation type to be used for the location lookup
	 *
	 * @param location   Location for which an image x,y point is required
	 * @return           Point of image coordinates for specified location
	 */
	public java.awt.Point interpolatedPoint( GeoLocation location ) {
		// Latitude comes first, matching the abstract method's parameter order. Both values are
		// unboxed, so neither may be null.
		return interpolatedPoint(
			location.getLatitude().doubleValue() ,
			location.getLongitude().doubleValue()
		);
	}

	/**
	 * Additional interface method to return the <code>Rectangle</code> based on
	 * the image area bounded by the products start and end locations
	 *
	 * @return        Rectangle representation of location pixel values
	 */
	public abstract java.awt.Rectangle getImageSizePixels() ;

	/**
	 * Additional interface method to return an array of the <code>Point</code>s this product
	 * represents.  Points will be returned between start and end locations.
	 *
	 * @param start     Start location
	 * @param end       End location
	 */
	public abstract java.awt.Point[] interpolatedArea( GeoLocation start, GeoLocation end );

	/**
	 * Utility class allowing the capture of a tie point, and the
	 * possibility of retrieving other tie-points
	 */
	protected class TiePoint extends java.awt.Point {

		/**
		 * An inner, non-static class, so each tie point needs an enclosing dataset instance.
		 */
		TiePoint(int x, int y) {
			super( x, y );
		}

		TiePoint() {
		}

		/**
		 * No bounds check is made. At the grid's top or left edge this yields a coordinate of -1,
		 * which callers must handle.
		 */
		TiePoint nextUpAndLeft() {
			TiePoint tl = new TiePoint();
			tl.x = x - 1; tl.y = y - 1;
			return tl;
		}

		/**
		 * Same row, one column left. The x coordinate can become -1 at the left edge.
		 */
		TiePoint nextLeft() {
			TiePoint bl = new TiePoint();
			bl.x = x - 1; bl.y = y;
			return bl;
		}
	}
}
