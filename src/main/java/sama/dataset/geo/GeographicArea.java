/*
 * Describes a geographic region by a rectangle given by its top-left and bottom-right
 * GeoLocations. Bounds either takes those corners directly or grows them to enclose a set of
 * points. Any area is compared through the rectangle its getBounds returns, and two rectangles
 * overlap unless one lies wholly north or wholly east of the other.
 */
package sama.dataset.geo;

/**
 * This implementation only works for geographic regions near the equator
 * where up to 180 degrees does not present an issue.
 */
 
public interface GeographicArea {
	public boolean overlap(GeographicArea area);
	public Bounds getBounds();
	
	static public class Bounds implements GeographicArea {
		private GeoLocation topLeft, bottomRight;
		
		public Bounds(GeoLocation topLeft, GeoLocation bottomRight) {
			this.topLeft = topLeft;
			this.bottomRight = bottomRight;
		}
		public GeoLocation getTopLeft() {
			return topLeft;
		}
		public GeoLocation getBottomRight() {
			return bottomRight;
		}
		/**
		 * Needs at least one point, since points[0] is read first; both corners start as copies so
		 * the caller's points are not changed.
		 */
		public Bounds(GeoLocation[] points) {
			topLeft = (GeoLocation)points[0].clone();
			bottomRight = (GeoLocation)points[0].clone();
			// Each later point can raise the top latitude or move the left longitude west, and can
			// lower the bottom latitude or move the right longitude east.
			for (int i = 1; i < points.length; i++) {
				if (points[i].isNorthOf(topLeft)) {
					topLeft.latitude = points[i].latitude;
			   	}
				if (points[i].isEastOf(topLeft) == false) {
					topLeft.longitude = points[i].longitude;
				}
				if (points[i].isNorthOf(bottomRight) == false) {
					bottomRight.latitude = points[i].latitude;
				}
				if (points[i].isEastOf(bottomRight)) {
					bottomRight.longitude = points[i].longitude;
				}
			}
		}
		public boolean overlap(GeographicArea area) {
			// The argument's static type is Bounds, so this calls the rectangle test below rather
			// than itself.
			return overlap(area.getBounds());
		}
		public Bounds getBounds() {
			return this;
		}
		public boolean overlap(Bounds bounds) {
			// Each pair of checks covers one direction, this box past the other and the other past
			// this one, so the test is symmetric.
			if (
			 (bottomRight.isNorthOf(bounds.topLeft) == true) ||
			 (topLeft.isEastOf(bounds.bottomRight) == true) ||
			 (bounds.bottomRight.isNorthOf(topLeft) == true) ||
			 (bounds.topLeft.isEastOf(bottomRight) == true) ) {
				return false;
			}
			return true;	
		}

		public String toString() {
			return new StringBuffer("TopLeft:")
			 .append(topLeft)
			 .append(" BotRight:")
			 .append(bottomRight)
			 .toString();
		}
		
	} // Bounds 
}
