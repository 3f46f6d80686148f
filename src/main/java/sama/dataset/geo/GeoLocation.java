package sama.dataset.geo;

import java.util.Enumeration;

import sama.dataset.Units;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.dataset.types.AsciiFloatNumber;
import sama.lang.FloatNumber;
import sama.lang.IntegerNumber;
import sama.lang.StringValue;
import sama.util.Debug;

/**
 * Class <b>GeoLocation</b><br>
 * 
 * <br>
 * This class models a latitude/longitude pair and provides various
 * interpolation functions.<br>
 * Latitude and longitude values are in degrees.<br>
 * <br>
 * Note: This class makes extensive use of the following relationships between
 * latitude
 * and colatitude :
 * <ul>
 * <li>latitude = 90 - colatitude
 * <li>colatitude = 90 - latitude
 * </ul>
 * <br>
 * 
 */

public class GeoLocation implements Cloneable {
    /**
     * By default the <code>GeoLocation()</code> constructor creates a GeoLocation
     * object where
     * both the latitude and the longitude are set to 0.
     */

    protected Coordinate latitude;
    protected Coordinate longitude;

    /**
     * Constructor <b>GeoLocation </b><br>
     * <p>
     * Creates an interpolated <code>GeoLocation</code> object within the
     * rectangle described by the top left, bottom left and bottom right points,
     * using the given horizontal and vertical ratios.
     */
    protected GeoLocation(GeoLocation tl, GeoLocation bl, GeoLocation br,
            double xF, double yF) {
        // One point on the tl–bl edge at yF from tl, one on the bl–br edge at xF from bl; both
        // ratios are measured from the first point.
        GeoLocation tlbl = getPointWithRatio(tl, bl, yF);
        GeoLocation blbr = getPointWithRatio(bl, br, xF);

        // Completes the parallelogram in degrees as tlbl + blbr - bl. For example bl (0,0), tlbl
        // about (2,0) and blbr about (0,5) give about (2,5). Longitudes are added without
        // wrapping.
        latitude = new Coordinate(
                tlbl.latitude.coord + blbr.latitude.coord - bl.latitude.coord);
        longitude = new Coordinate(
                tlbl.longitude.coord + blbr.longitude.coord - bl.longitude.coord);
    }

    /**
     * Constructor <b>GeoLocation </b><br>
     * <p>
     * Creates a <code>GeoLocation()</code> object where both the latitude and
     * the longitude are set to 0.
     *
     */
    protected GeoLocation() {
        latitude = new Coordinate(0.0);
        longitude = new Coordinate(0.0);
    }

    public GeoLocation(Coordinate latitude, Coordinate longitude) {
        // Copies the arguments so a caller's Coordinate is never shared.
        this.latitude = new Coordinate(latitude);
        this.longitude = new Coordinate(longitude);
    }

    public GeoLocation(double latitude, double longitude) {
        this.latitude = new Coordinate(latitude);
        this.longitude = new Coordinate(longitude);
    }

    /**
     * Returns the live Coordinate, so changing it changes this location.
     */
    public Coordinate getLatitude() {
        return latitude;
    }

    public Coordinate getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        // Mutates in place, so a Coordinate obtained from the getter sees the change; clones do
        // not.
        this.latitude.coord = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude.coord = longitude;
    }

    /**
     * Method <b>isNorthOf</b><br>
     * Returns <code>true</code> if this <code>GeoLocation()</code> object is at the
     * north of another
     * GeoLocation.
     */
    public boolean isNorthOf(GeoLocation p) {
        // Strict comparison, so equal latitudes are not north.
        return p.latitude.getValue() < latitude.getValue();
    }

    /**
     * Method <b>isEastOf</b><br>
     * Returns <code>true</code> if this <code>GeoLocation()</code> object is at the
     * east of another
     * GeoLocation.
     */
    public boolean isEastOf(GeoLocation p) {
        double L = p.longitude.getValue() - longitude.getValue();

        // L = (L + 360) % 360 is used below to reduce the value of L within the
        // [0,360) set.
        return ((L + 360) % 360) > 180;
    }

    /**
     * Method <b>isWithinPoints</b><br>
     * Returns <code>true</code> if this <code>GeoLocation()</code> object described
     * by the top left and bottom
     * right given coordinates.
     * <br>
     * The default algorithm only works when the <code>topLeft</code> point is
     * really at the
     * top left
     * of the rectangle and that the <code>bottomRight</code> point is at the bottom
     * right of the
     * rectangle.
     */
    public boolean isWithinPoints(GeoLocation topLeft, GeoLocation bottomRight) {
        // We need these <br>
        // - not north of top-left <br>
        // - north of bottom-right <br>
        // - east of top-left <br>
        // - not east of bottom-right <br>
        return !(isNorthOf(topLeft) || !(isNorthOf(bottomRight)) || !(isEastOf(topLeft)) || isEastOf(bottomRight));
    }

    public String longitudeToString() {
        // Longitude gets three integer digits and latitude two. The suffix is fixed whatever the
        // sign.
        return AsciiFloatNumber.toString(this.longitude.coord, 3, 3, 0) + " E";
    }

    public String latitudeToString() {
        return AsciiFloatNumber.toString(this.latitude.coord, 2, 3, 0) + " N";
    }

    public String toString() {
        return "" + latitudeToString() + " " + longitudeToString();
    }

    public Object clone() {
        try {
            // super.clone copies only the references; both are replaced below.
            GeoLocation copy = (GeoLocation) super.clone();
            // the coordinates are mutable, so the copy gets its own
            copy.latitude = new Coordinate(latitude);
            copy.longitude = new Coordinate(longitude);
            return copy;
        } catch (CloneNotSupportedException c) {
            // Not reached while this class implements Cloneable.
            throw new RuntimeException("Unable to clone a GeoLocation");
        }
    }

    public static final double colatitude(double latitude) {
        return 90.0 - latitude;
    }

    public static final double radians(double degrees) {
        return degrees * Math.PI / 180.0;
    }

    public static final double degrees(double radians) {
        return radians * 180.0 / Math.PI;
    }

    /**
     * Method <b>getBearing</b><br>
     * Uses a formula based on the spherical law of cosines.
     */
    public static double getBearing(GeoLocation p1, GeoLocation p2) {
        double A = radians(colatitude(p2.latitude.coord)); // A is the colatitude
        // for latitude 2
        double B = radians(colatitude(p1.latitude.coord)); // B is the colatitude
        // for latitude 1
        double gamma = radians(p1.longitude.coord - p2.longitude.coord); // gamma is
        // the
        // differential
        // longitude
        double cosA = Math.cos(A);
        double sinA = Math.sin(A);
        double cosB = Math.cos(B);
        double sinB = Math.sin(B);
        double cosY = Math.cos(gamma);
        // C is the central angle. Coincident or antipodal points make sin(C) zero, and rounding
        // can push an acos argument past 1, giving NaN.
        double C = Math.acos((cosA * cosB) + (sinA * sinB * cosY));
        double alpha = Math.acos((cosA * sinB - sinA * cosB * cosY) / Math.sin(C));
        // alpha is the bearing from p1 to p2 measured from north, in [0, pi]. It is negated when
        // the raw, unwrapped longitude difference is zero or positive, so the result lies in
        // -180..180 degrees.
        if (gamma >= 0)
            alpha = -alpha;

        // These strings are built on every call, whatever Debug does with them.
        Debug.println("Point 1 :" + p1);
        Debug.println("Point 2 :" + p2);
        Debug.println("A :" + degrees(A) + "\nB :" + degrees(B) + "\ngamma :"
                + degrees(gamma));
        Debug.println("Bearing :" + degrees(alpha) + "\n");

        return degrees(alpha);
    }

    /**
     * Method <b>isGeoCoordinate</b><br>
     * Determines if the specified intem is a geographic coordinate item.
     * 
     */
    public static boolean isGeoCoordinate(DataSetRecordFormat meta,
            DataSetRecordFormatEntry f) {
        if (f.isSpareField())
            return false;
        if (f.isComplexField())
            return false;
        Class c = meta.getClass(f, null);
        if (c == null)
            return false;

        // Cached on first use. The classes are resolved by name, so renaming either one makes
        // classForName throw NoClassDefFoundError.
        Class crd = coordinateClass == null ? (coordinateClass = classForName(
                "sama.dataset.geo.GeoLocation$Coordinate")) : coordinateClass;
        Class loc = geoLocationClass == null ? (geoLocationClass = classForName(
                "sama.dataset.geo.GeoLocation")) : geoLocationClass;

        // A whole GeoLocation counts only when atomised, because its latitude and longitude are
        // then taken from atoms 0 and 1.
        if (crd.isAssignableFrom(c)
                || (f.isAtomised() && loc.isAssignableFrom(c)))
            return true;
        return false;
    }

    /**
     * Method <b>findGeoCoordinates</b><br>
     * Finds good measures of geographic coordinates in a dataset. It returns an
     * array of length two containing the latitude and longitude entries. If none
     * could be found it returns <code>null</code>.
     * 
     * @param meta
     */
    public static DataSetRecordFormatEntry[] findGeoCoordinates(
            DataSetRecordFormat meta) {
        DataSetRecordFormatEntry latf = null, lonf = null;
        for (Enumeration fields = meta.entries(); fields.hasMoreElements();) {
            DataSetRecordFormatEntry f =
                    (DataSetRecordFormatEntry) fields.nextElement();
            if (f.isSpareField())
                continue;
            if (f.isComplexField())
                continue;
            if (!isGeoCoordinate(meta, f))
                continue;

            String itemName = f.getFieldName();
            if (f.isAtomised()) {
                // Atom 0 is taken as latitude and atom 1 as longitude. When both are set, the name
                // checks below are skipped.
                latf = f.getAtom(0);
                lonf = f.getAtom(1);
            }
            // Case-sensitive substring match where the first match wins. A name containing both
            // "lat" and "lon" fills latitude first.
            if (latf == null && itemName.indexOf("lat") >= 0) {
                latf = f;
            } else if (lonf == null && itemName.indexOf("lon") >= 0) {
                lonf = f;
            }
            if (latf != null && lonf != null)
                break;
        }

        // A half-found pair is dropped, so top-level and subfield matches are never mixed.
        if (latf == null || lonf == null) {
            latf = null;
            lonf = null;
            for (Enumeration fields = meta.entries(); fields.hasMoreElements();) {
                DataSetRecordFormatEntry f =
                        (DataSetRecordFormatEntry) fields.nextElement();
                if (!f.isComplexField())
                    continue;
                // Subfields are numbered from 1 up to the count, inclusive.
                for (int i = 1; i <= f.getSubfieldCount(); i++) {
                    DataSetRecordFormatEntry sf = f.getSubfieldEntry(i);
                    if (!isGeoCoordinate(meta, sf))
                        continue;

                    String itemName = sf.getFieldName();
                    // Check if the super-field is atomised...
                    if (f.isAtomised()) {
                        latf = f.getAtom(0);
                        lonf = f.getAtom(1);
                    }
                    // Check if the subfield contains lat or lon in its names...
                    if (latf == null && itemName.indexOf("lat") >= 0) {
                        latf = sf;
                    } else if (lonf == null && itemName.indexOf("lon") >= 0) {
                        lonf = sf;
                    }
                    if (latf != null && lonf != null)
                        break;
                }
                // Leave the outer loop as soon as a pair is complete.
                if (latf != null && lonf != null)
                    break;
            }
        }
        if (latf != null && lonf != null) {
            DataSetRecordFormatEntry[] result =
                    new DataSetRecordFormatEntry[] { latf, lonf };
            return result;
        }
        // null means no complete pair was found.
        return null;
    }

    /**
     * static method <b>validateAsGeoLocation</b><br>
     * Check two Strings to ensure that they are valid latitude and longitude<br>
     * values.
     * 
     * @param latitude  A latitude to valiate
     * @param longitude A longitude to validate
     * 
     * @exception IllegalArgumentException If one of the param is out of its valid
     *                                     range
     */
    public static GeoLocation validateAsGeoLocation(String latitude,
            String longitude) {

        double longi;
        double lat;
        try {
            // Both strings are parsed before any range check. A null string raises
            // NullPointerException rather than IllegalArgumentException, and surrounding
            // whitespace is accepted.
            longi = Double.valueOf(longitude).doubleValue();
            lat = Double.valueOf(latitude).doubleValue();

        } catch (NumberFormatException n) {
            throw new IllegalArgumentException(
                    "Invalid latitude or longitude given");
        }

        // The bounds are inclusive, so ±90 and ±180 pass.
        if (!(Math.abs(lat) <= 90))
            throw new IllegalArgumentException("Invalid latitude given");
        if (!(Math.abs(longi) <= 180))
            throw new IllegalArgumentException("Invalid longitude given");
        return new GeoLocation(lat, longi);
    }

    /**
     * static method <b>getDistanceRadians</b><br>
     * Compute the distance between two points.<br>
     * <p>
     * 
     * This method computes the distance between two point. It's sufficient with
     * small values of x_i and y_i to satisfactory distance between 2 points.<br>
     * The result is the angular distance in radians between the two points.<br>
     * 
     * REMEMBER TO PERFORM AN ELLIPSOIDAL CORRECTION !!
     * 
     * <br>
     * 
     * @param the latitude in radians for point 1
     * @param the longitude in radians for point 1
     * @param the latitude in radians for point 2
     * @param the longitude in radians for point 2
     * 
     */
    public static double getDistanceRadians(double lat1, double long1,
            double lat2, double long2) {
        double gamma = long2 - long1;
        double a = (Math.PI / 2) - (lat1);
        double b = (Math.PI / 2) - (lat2);
        double parm1 = Math.cos(a) * Math.cos(b);
        double parm2 = Math.sin(a) * Math.sin(b) * Math.cos(gamma);
        double stProd = parm1 + parm2;
        // Spherical law of cosines on the colatitudes a and b. For example, two equator points
        // pi/2 apart give a cosine of 0, so pi/2.
        return Math.acos(stProd);
    }

    /**
     * static method <b>getAzimuth</b><br>
     * This method gets the azimuth between two points.<br>
     * Azimuth is the angle between the tangent line of the
     * head of the azimuth and a plane running from point p1 northwards
     * <p>
     * 
     * 
     * <br>
     * 
     * @param the latitude in radians for point 1
     * @param the longitude in radians for point 1
     * @param the latitude in radians for point 2
     * @param the longitude in radians for point 2
     * @param the length in radians of the line from R1 to R2
     * 
     */
    public static double getAzimuth(double lat1, double long1, double lat2,
            double long2, double length) {
        double gamma = long2 - long1;
        double b = (Math.PI / 2) - lat2;
        double parm1 = Math.sin(b) * Math.sin(gamma);
        // asin only yields -pi/2..pi/2, so the branches below pick the quadrant from the
        // latitudes. A zero length divides by zero. For example, from (0,0) to (0,pi/2) with
        // length pi/2 gives pi/2, due east.
        double angle = Math.asin((parm1 / Math.sin(length)));
        // Heading south: mirror about the east-west line.
        if (lat1 > lat2) {
            return Math.PI - angle;
        } else { // pt2 lat > pt1 lat
            if (angle < 0) {
                if (lat1 < lat2) {
                    // Heading north and west: shift into [0, 2pi). Equal latitudes keep a negative
                    // angle.
                    return ((2 * Math.PI) + angle);
                }
                return angle;
            }
        }
        return angle;
    }

    /**
     * static method <b>getRadiusOfCurvature</b><br>
     * This method computes a radius of curvature factor of the Earth's ellipsoid
     * for the given latitude and azimuth.<br>
     * <p>
     * 
     * <br>
     * 
     * @param the latitude in radians for the origin point
     * @param the azimuth in radians for the point
     * 
     */
    public static double getRadiusOfCurvature(double lat, double beta) {

        double A = (Math.PI / 2) - lat;
        double a = 6378.1370; // equatorial axis of the Earth's ellipsoid
        double b = 6356.7523142; // polar axis
        // Second eccentricity squared, about 0.00674, from the semi-axes in km.
        double eSquared = ((a * a) - (b * b)) / (b * b);
        double param = 1 + (eSquared * Math.pow(Math.sin(A), 2));
        // A is the colatitude, so sin(A) is cos(latitude) and param is 1 + e'^2 cos^2 lat. m and n
        // are the reciprocals of the meridian and prime-vertical radii in 1/km; at the equator m
        // is about 1/6335 km.
        double m = (b * Math.pow(param, 1.5)) / (a * a);
        double n = (b * Math.pow(param, 0.5)) / (a * a);

        // Euler's blend gives the reciprocal of the radius along azimuth beta, with cos^2
        // weighting the meridian term.
        return (Math.pow(Math.cos(beta), 2) * m)
                + (Math.pow(Math.sin(beta), 2) * n);
    }

    /**
     * static method <b>getGeoLocationOfPoint2</b><br>
     * This method gets the GeoLocation of a point 2 given a point 1, the azimuth
     * beta and the distance between both points.
     * <p>
     * 
     * <br>
     * 
     * @param beta azimuth in radians
     */
    public static GeoLocation getGeoLocationOfPoint2(double latitude,
            double longitude, double beta, double length) {
        double a = (Math.PI / 2) - latitude;
        double b = Math.acos((Math.cos(a) * Math.cos(length))
                + (Math.sin(a) * Math.sin(length) * Math.cos(beta)));
        // asin folds the longitude offset into -pi/2..pi/2. A b of 0 or pi, a pole, divides by
        // zero.
        double gamma = Math.asin(
                (Math.sin(length) * Math.sin(beta)) / (Math.sin(b)));

        double pt2Latitude = (Math.PI / 2) - b;
        double pt2Longitude = longitude + gamma;

        // Inputs are radians but the result is built in degrees, and the longitude is not wrapped
        // to ±180.
        return new GeoLocation(degrees(pt2Latitude), degrees(pt2Longitude));
    }

    /**
     * static method <b>linearInterpolation</b><br>
     * Compute a linear interpolation between two values<br>
     * <p>
     * 
     * This method computes a simple interpolation between two values. It is
     * calculated using the following law :<br>
     * <ul>
     * linear_interpolation = a + (b - (a)) * f<br>
     * </ul>
     * 
     * <br>
     * 
     * @param the min value to interpolate between
     * @param the max value to interpolate between
     * @param the interpolation factor
     * 
     * @see interpolationFactor
     */

    protected static double linearInterpolation(double a, double b, double f) {
        // An f outside 0..1 extrapolates.
        return a + (b - a) * f;
    }

    /**
     * static method <b>interpolationFactor</b><br>
     * Compute the factor used to interpolate between two numbers with
     * the <code>linearInterpolation</code><br>
     * <p>
     * 
     * This method computes the factor used to interpolate between two numbers
     * with
     * the <code>linearInterpolation</code><br>
     * The factor is obtained byt dividing the difference between the two limit
     * values
     * provided and the difference between one of that limit and the value for which
     * the factor is to be set aka the value you want to interpolate.<br>
     * 
     * <ul>
     * f = (avg-min)/(max-min)
     * </ul>
     * 
     * <br>
     * 
     * @param the min value to interpolate between
     * @param the max value to interpolate between
     * @param the value to use as pivot.
     * 
     * @see linearInterpolation
     */

    protected static double interpolationFactor(int a, int b, int c) {
        // The casts avoid integer division. If a equals b the result is Infinity or NaN. For
        // example, a 10, b 20 and c 15 give 0.5.
        return ((double) (c - a)) / ((double) (b - a));
    }

    /**
     * method <b>getPointWithRatio</b><br>
     * Compute the geographic location between two other geographic locations
     * lying at the given ratio of the distance from the 1st point to the 2nd.<br>
     * <p>
     * 
     * <br>
     * 
     * @param the 1st point to interpolate between
     * @param the 2nd point to interpolate between
     * 
     * 
     */
    private GeoLocation getPointWithRatio(GeoLocation point1, GeoLocation point2,
            double ratio) {
        double length = getDistanceRadians(radians(point1.latitude.coord),
                radians(point1.longitude.coord), radians(point2.latitude.coord),
                radians(point2.longitude.coord));
        double angle = getAzimuth(radians(point1.latitude.coord),
                radians(point1.longitude.coord), radians(point2.latitude.coord),
                radians(point2.longitude.coord), length);
        double rad = getRadiusOfCurvature(radians(point1.latitude.coord),
                angle);

        // The curvature cancels: distBig times ratio times rad is just length * ratio, so the
        // point lies at that fraction of the arc along the starting azimuth.
        double distBig = length / rad;
        double dist1 = distBig * ratio;
        double c = dist1 * rad;

        return getGeoLocationOfPoint2(radians(point1.latitude.coord),
                radians(point1.longitude.coord), angle, c);
    }

    static Class coordinateClass;
    static Class geoLocationClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Rethrown as an Error so callers need not handle a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * The implementation of a geographical coordinate value.
     * This enables correct estimation of distances and bearings.
     */
    public static class Coordinate extends FloatNumber
            implements
            sama.lang.ByteRepresentation.Mutable,
            Units.Natural,
            StringValue.Mutable {
        /**
         * The constructor <b>Coordinate</b><br>
         */
        public Coordinate() {
            setValue(0.0);
        }

        public Coordinate(float v) {
            setValue(v);
        }

        public Coordinate(double v) {
            setValue(v);
        }

        public Coordinate(String v) {
            setValue(v);
        }

        public Coordinate(Coordinate v) {
            setValue(v);
        }

        // Instance
        public void setValue(Coordinate v) {
            this.coord = v.coord;
        }

        /**
         * A float widens to double exactly.
         */
        public void setValue(float v) {
            this.coord = v;
        }

        public void setValue(double v) {
            this.coord = v;
        }

        public void setValue(String v) {
            // A NumberFormatException from the parse propagates unchanged.
            setValue(Double.valueOf(v).doubleValue());
        }

        public final double getValue() {
            return coord;
        }

        private double coord;

        public double doubleValue() {
            return coord;
        }

        /** Fetches the String representation of this Item. */
        public String stringValue() {
            return toString();
        }

        /** The implementation class for the Item. */
        public final Class getNumberClass() {
            return Double.TYPE;
        }

        public Units getUnits() {
            return Units.DEGREES;
        }

        public int getByteValueLength() {
            return 8;
        }

        public int getValueAsBytes(byte[] data, int offset, int maxLength) {
            sama.lang.ByteRepresentation.Utils.checkArguments(this, data, offset, maxLength);
            // Eight bytes of big-endian IEEE 754 bits; NaN payloads collapse to the canonical NaN.
            long bits = Double.doubleToLongBits(coord);
            IntegerNumber.toBigEndianLong(bits, data, offset);
            return 8;
        }

        // ByteRepresentation

        /** @see ByteRepresentation#setValueFromBytes() */
        public void setValueFromBytes(byte[] data, int offset, int length) {
            // Always reads eight bytes at offset; length is not consulted.
            long bits = IntegerNumber.fromBigEndianLong(data, offset);
            coord = Double.longBitsToDouble(bits);
        }
    }

}
