/*
 * Converts between image pixels and latitude/longitude using a grid of tie points held in four
 * parallel row-major arrays, with index = column + row * tiedSamplesPerLine. For pixel to geo,
 * findTiePoint binary-searches the tie cell that holds the pixel and interpolatedLocation
 * interpolates inside a triangle of three of its corners. For geo to pixel, interpolatedPoint
 * walks bands of tie rows, keeps those whose corner latitudes bracket the target, and findPoint
 * estimates the pixel from spherical edge ratios and then refines it within the tie cell around
 * that estimate. interpolatedArea combines both directions with great-circle edge intersections to
 * return one or two pixel bounding boxes. The inner TiedGeoLocation reads the shared tie arrays
 * directly, so they must be filled before any lookup.
 */
package sama.dataset;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

import sama.dataset.geo.GeoLocation;
import sama.dataset.meta.DataFileFormatEntry;
import sama.util.Debug;

/**
 * Abstract base that owns the tie grid and all the geometry. It never assigns the tie arrays or
 * counts itself, so until they are set every lookup reads null arrays and throws
 * NullPointerException.
 */
public abstract class GeographicTiePointDataSet
        extends ImageTiePointDataSet {
    /**
     * Latitude of each tie point, indexed by column + row * tiedSamplesPerLine. The ±90 sentinels
     * in the min/max helpers and the radians() conversions before spherical maths treat these
     * values as degrees.
     */
    protected double[] latitudeTie;
    protected double[] longitudeTie;
    /**
     * Pixel coordinates of each tie point, with the same indexing. findTiePoint binary-searches
     * these, so yTie must not decrease along the index and xTie must increase within each row. The
     * pixel spacing is read from the first two rows and the first two columns.
     */
    protected int[] xTie;
    protected int[] yTie;
    /**
     * Number of tie columns per row. interpolatedPoint and findPointsAlongLine also use it as the
     * height, in tie rows, of each band they scan.
     */
    protected int tiedSamplesPerLine;
    /**
     * Number of tie rows. Together with tiedSamplesPerLine it bounds every index into the tie
     * arrays.
     */
    protected int tiedLineCount;
    /**
     * Image extent in pixels. It is used to reject out-of-image estimates and to clamp band
     * corners into the image.
     */
    protected Rectangle pixelArea;

    /**
     * Only records the pixel area after the superclass has been set up. The tie data has to be
     * supplied separately before any interpolation method is called.
     */
    protected GeographicTiePointDataSet(DataFileFormatEntry entry,
                                        DataSetLocation location,
                                        Rectangle area)
            throws IOException {
        super(entry, location);
        pixelArea = area;
    }

    public boolean hasGeoCoordinates() {
        return true;
    }

    /**
     * Compares the geo location of tie (0,0) with the tie built from (0, tiedSamplesPerLine), the
     * same first-column, band-height step that interpolatedPoint uses for its band corners. The
     * grid therefore needs more than tiedSamplesPerLine rows, or TiedGeoLocation reads past the
     * arrays.
     */
    public double getBearing() {
        return GeoLocation.getBearing(
                new TiedGeoLocation(
                        new TiePoint(0, 0)),
                new TiedGeoLocation(
                        new TiePoint(0, tiedSamplesPerLine)));
    }

    /**
     * Pixel to geo. With tie pixels every 10 in x and y, pixel (15,12) gives tie cell (2,2) at
     * pixel (20,20). Its up-left (1,1), left (1,2) and itself become tl, bl and br. The
     * interpolation factors come from bl.x to br.x (10 to 20) and tl.y to bl.y (10 to 20).
     */
    public Location interpolatedLocation(
            int x, int y) {
        TiedGeoLocation tl, bl, br;
        // Normally the result is the bottom-right corner of the cell containing (x,y), because
        // findTiePoint picks the first tie at or just past the pixel. At row or column 0 it is a
        // top or left corner instead.
        TiePoint tp = findTiePoint(x, y);
        // Only when both the column and the row are non-zero can the triangle reach up and left.
        // The other branches reach right or down so that every neighbour index stays inside the
        // grid.
        if (tp.x != 0) {
            if (tp.y != 0) {
                /*
                 *  point right and down 1.
                 *  TL = left diagonal
                 *  BL = point left
                 *  BR = point
                 */
                tl = new TiedGeoLocation(tp.nextUpAndLeft());
                bl = new TiedGeoLocation(tp.nextLeft());
                br = new TiedGeoLocation(tp);
            } else {
                /*
                 *  point right 1, down 0.
                 *  TL = point left
                 *  BL = left diagonal
                 *  BR = point down
                 */
                tl = new TiedGeoLocation(tp.nextLeft());
                bl = new TiedGeoLocation(
                        new TiePoint(tp.x - 1, tp.y + 1));
                br = new TiedGeoLocation(new TiePoint(tp.x, tp.y + 1));
            }
        } else {
            if (tp.y != 0) {
                /*
                 *  point right 0, down 1.
                 *  TL = point up
                 *  BL = point
                 *  BR = point right.
                 */
                tl = new TiedGeoLocation(
                        new TiePoint(tp.x, tp.y - 1));
                bl = new TiedGeoLocation(tp);
                br = new TiedGeoLocation(
                        new TiePoint(tp.x + 1, tp.y));
            } else {
                /*
                 *  point right 0, down 0.
                 *  TL = point
                 *  BL = point down
                 *  BR = right diagonal
                 */
                tl = new TiedGeoLocation(tp);
                bl = new TiedGeoLocation(
                        new TiePoint(tp.x, tp.y + 1));
                br = new TiedGeoLocation(
                        new TiePoint(tp.x + 1, tp.y + 1));
            }
        }

        // The result is always a TiedGeoLocation, which is why callers elsewhere in this class can
        // cast it to TiedGeoLocation or GeoLocation.
        return new TiedGeoLocation(tl, bl, br, x, y);
    }

    /**
     * Delegates entirely to interpolatedLocation, so every precondition of findTiePoint applies
     * here too.
     */
    public String interpolatedLocationString(
            int x, int y) {
        return interpolatedLocation(x, y).toString();
    }

    /**
     * Yields null rather than the inherited text when no format entry was supplied.
     */
    public String toString() {
        if (entry != null) {
            return super.toString();
        }
        return null;
    }

    /**
     * Locate the pixel at latitude, longitude.
     *
     * @param latitude  the Latitude.
     * @param longitude the Longitude.
     * @return pixel location, null if no pixel
     * within the tiepoints is "close enough".
     */
    public Point interpolatedPoint(
            double latitude, double longitude) {
        // Splits the tie rows into bands of tiedSamplesPerLine rows, rounding up. For example, 10
        // rows with 4 per band gives 2 remainder 2, so 3 bands covering rows 0–4, 4–8 and 8–9.
        Point p = null;
        int boxes = tiedLineCount / tiedSamplesPerLine;
        int remainder = tiedLineCount % tiedSamplesPerLine;
        if (remainder != 0) {
            boxes++;
        }
        // Stops at the first band that yields a pixel, so where bands overlap at a shared row the
        // upper band wins.
        for (int i = 0; i < boxes && p == null; i++) {
            TiedGeoLocation topLeft
                    = new TiedGeoLocation(
                    new TiePoint(0, i * tiedSamplesPerLine));
            TiedGeoLocation topRight
                    = new TiedGeoLocation(
                    new TiePoint(
                            tiedSamplesPerLine - 1,
                            i * tiedSamplesPerLine));
            TiedGeoLocation bottomLeft, bottomRight;
            // Bands before the last end on the next band's first row. The last band ends on row
            // tiedLineCount - 1, so the bottom corners never index past the grid.
            if (i != boxes - 1) {
                bottomLeft
                        = new TiedGeoLocation(
                        new TiePoint(
                                0,
                                (i + 1) * tiedSamplesPerLine));
                bottomRight
                        = new TiedGeoLocation(
                        new TiePoint(
                                tiedSamplesPerLine - 1,
                                (i + 1) * tiedSamplesPerLine));
            } else {
                bottomLeft
                        = new TiedGeoLocation(
                        new TiePoint(0, tiedLineCount - 1));
                bottomRight
                        = new TiedGeoLocation(
                        new TiePoint(
                                tiedSamplesPerLine - 1,
                                tiedLineCount - 1));
            }
            // Only latitude is screened here. Longitude and distance are left to findPoint, which
            // may still return null for a band that passes.
            double maxLat = getMaximumLatitude(
                    topLeft, topRight, bottomLeft, bottomRight);
            double minLat = getMinimumLatitude(
                    topLeft, topRight, bottomLeft, bottomRight);
            // Both bounds are inclusive, so a target exactly on a shared band-edge latitude is
            // tested in the upper band first.
            if (latitude <= maxLat && latitude >= minLat) {
                p = findPoint(
                        topLeft, topRight, bottomLeft, bottomRight,
                        latitude, longitude);
            }
        }
        return p;
    }

    public Rectangle getImageSizePixels() {
        return pixelArea;
    }

    /**
     * Area of dataset within points in the area
     *
     * @param topLeft     the top left corner
     * @param bottomRight the bottom right corner
     * @return the pixel area.
     */
    public Point[] interpolatedArea(
            GeoLocation topLeft, GeoLocation bottomRight) {
        // Completes the geographic rectangle. The top-right corner takes the top-left latitude and
        // the bottom-right longitude, and the bottom-left corner the reverse.
        GeoLocation topRight
                = new GeoLocation(
                topLeft.getLatitude(),
                bottomRight.getLongitude());
        GeoLocation bottomLeft
                = new GeoLocation(
                bottomRight.getLatitude(),
                topLeft.getLongitude());
        // Each corner maps to a pixel, or to null when no band finds it close enough or inside the
        // image.
        Point pTopLeft = interpolatedPoint(topLeft);
        Point pTopRight = interpolatedPoint(topRight);
        Point pBottomLeft = interpolatedPoint(bottomLeft);
        Point pBottomRight = interpolatedPoint(bottomRight);
        // Crossings of each rectangle edge with band boundaries, in the north/east order that
        // findPointsAlongLine produces, or null when there are none.
        TiedGeoLocation[] pTop = findPointsAlongLine(
                topLeft, topRight);
        TiedGeoLocation[] pLeft = findPointsAlongLine(
                topLeft, bottomLeft);
        TiedGeoLocation[] pRight = findPointsAlongLine(
                topRight, bottomRight);
        TiedGeoLocation[] pBottom = findPointsAlongLine(
                bottomLeft, bottomRight);
        // Pixels are collected into at most two groups, each buffered in ten slots. count1 and
        // count2 give the number used, and unused slots stay null, which isPointInArea1 relies on.
        Point[] area1 = new Point[10];
        Point[] area2 = new Point[10];
        Point currentPoint = null, lastPoint = null;
        // inArea1 selects the group for the next pixel. inside tracks whether the walk along the
        // rectangle boundary is currently within the image, toggling at each crossing.
        boolean inArea1 = true;
        int count1 = 0, count2 = 0, i = 0;
        boolean inside = false;
        // A resolvable top-left corner means the walk starts inside the image, so the first
        // crossing is taken as an exit.
        if (pTopLeft != null) {
            area1[count1++] = pTopLeft;
            inside = true;
        }
        if (pTop != null) {
            for (i = 0; i < pTop.length; i++) {
                currentPoint = pTop[i].getCoordinate();
                // The top edge is walked in array order. A re-entry whose pixel x equals the last
                // exit's x is treated as crossing into another set of tie points, so the walk
                // switches group.
                if (inside == false
                        && lastPoint != null) {
                    /*
                     *  have crossed
                     *  new set of tiepoints
                     *  vertically.
                     */
                    if (lastPoint.x == currentPoint.x) {
                        /*
                         *  last point is above current in
                         *  same tiepoint set.
                         *  therefore we should now add
                         *  all points to alternate area.
                         */
                        inArea1 = !inArea1;
                    }
                }
                if (inArea1) {
                    area1[count1++] = currentPoint;
                } else {
                    area2[count2++] = currentPoint;
                }
                // On each exit the group flips and the exit pixel is remembered. lastPoint is only
                // updated in this loop, so the later edges compare against the last top-edge exit.
                if (inside) {
                    inArea1 = !inArea1;
                    lastPoint = currentPoint;
                }
                inside = !inside;
            }
        }
        // The corner between two edges joins whichever group the walk is currently filling.
        if (pTopRight != null) {
            if (inArea1) {
                area1[count1++] = pTopRight;
            } else {
                area2[count2++] = pTopRight;
            }
        }
        // The right edge is walked from the end of its array back to the start, continuing the
        // boundary walk around the rectangle.
        if (pRight != null) {
            for (i = pRight.length - 1; i >= 0; i--) {
                // At this test currentPoint still holds the pixel stored on the previous pass, or
                // the last top-edge pixel, because it is reassigned only after the test.
                if (inside == false
                        && lastPoint != null) {
                    /*
                     *  have crossed
                     *  new set of tiepoints
                     *  vertically.
                     */
                    if (lastPoint.x == currentPoint.x) {
                        /*
                         *  last point is above current in
                         *  same tiepoint set.
                         *  therefore we should now add
                         *  all points to alternate area.
                         */
                        inArea1 = !inArea1;
                    }
                }
                currentPoint = pRight[i].getCoordinate();
                if (inArea1) {
                    area1[count1++] = currentPoint;
                } else {
                    area2[count2++] = currentPoint;
                }
                if (inside) {
                    inArea1 = !inArea1;
                }
                inside = !inside;
            }
        }
        if (pBottomRight != null) {
            if (inArea1) {
                area1[count1++] = pBottomRight;
            } else {
                area2[count2++] = pBottomRight;
            }
        }
        // The bottom edge is also walked from the end of its array back, with the same toggling as
        // the other edges.
        if (pBottom != null) {
            for (i = pBottom.length - 1; i >= 0; i--) {
                if (inside == false
                        && lastPoint != null) {
                    /*
                     *  have crossed
                     *  new set of tiepoints
                     *  horizontally.
                     */
                    if (lastPoint.x == currentPoint.x
                            && lastPoint.y < currentPoint.y) {
                        /*
                         *  last point is above
                         *  current in same tiepoint set.
                         *  therefore we should now add
                         *  all points to alternate area.
                         */
                        inArea1 = !inArea1;
                    }
                }
                currentPoint = pBottom[i].getCoordinate();
                if (inArea1) {
                    area1[count1++] = currentPoint;
                } else {
                    area2[count2++] = currentPoint;
                }
                if (inside) {
                    inArea1 = !inArea1;
                }
                inside = !inside;
            }
        }
        if (pBottomLeft != null) {
            if (inArea1) {
                area1[count1++] = pBottomLeft;
            } else {
                area2[count2++] = pBottomLeft;
            }
        }
        // The left edge is walked in array order to close the loop back toward the top-left
        // corner.
        if (pLeft != null) {
            for (i = 0; i < pLeft.length; i++) {
                if (inside == false
                        && lastPoint != null) {
                    /*
                     *  have crossed
                     *  new set of tiepoints
                     *  vertically.
                     */
                    if (lastPoint.x == currentPoint.x) {
                        /*
                         *  last point is above current in
                         *  same tiepoint set.
                         *  therefore we should now add
                         *  all points to alternate area.
                         */
                        inArea1 = !inArea1;
                    }
                }
                currentPoint = pLeft[i].getCoordinate();
                if (inArea1) {
                    area1[count1++] = currentPoint;
                } else {
                    area2[count2++] = currentPoint;
                }
                if (inside) {
                    inArea1 = !inArea1;
                }
                inside = !inside;
            }
        }
        // The four image corners are converted to geo so that the corners of the image inside the
        // requested rectangle can be added to the groups.
        GeoLocation imageTopLeft
                = (GeoLocation) interpolatedLocation(
                pixelArea.x, pixelArea.y);
        GeoLocation imageTopRight
                = (GeoLocation) interpolatedLocation(
                pixelArea.x + pixelArea.width - 1,
                pixelArea.y);
        GeoLocation imageBottomLeft
                = (GeoLocation) interpolatedLocation(
                pixelArea.x,
                pixelArea.y + pixelArea.height - 1);
        GeoLocation imageBottomRight
                = (GeoLocation) interpolatedLocation(
                pixelArea.x + pixelArea.width - 1,
                pixelArea.y + pixelArea.height - 1);
        Point p;
        // An image corner inside the rectangle marks an extreme of the visible area, so it joins
        // the group whose stored pixels are nearest to it.
        if (imageTopLeft.isWithinPoints(
                topLeft, bottomRight)) {
            p = new Point(pixelArea.x, pixelArea.y);
            if (isPointInArea1(p, area1, area2)) {
                area1[count1++] = p;
            } else {
                area2[count2++] = p;
            }
        }
        if (imageTopRight.isWithinPoints(
                topLeft, bottomRight)) {
            p = new Point(
                    pixelArea.x + pixelArea.width - 1,
                    pixelArea.y);
            if (isPointInArea1(p, area1, area2)) {
                area1[count1++] = p;
            } else {
                area2[count2++] = p;
            }
        }
        if (imageBottomLeft.isWithinPoints(
                topLeft, bottomRight)) {
            p = new Point(
                    pixelArea.x,
                    pixelArea.y + pixelArea.height - 1);
            if (isPointInArea1(p, area1, area2)) {
                area1[count1++] = p;
            } else {
                area2[count2++] = p;
            }
        }
        if (imageBottomRight.isWithinPoints(
                topLeft, bottomRight)) {
            p = new Point(
                    pixelArea.x + pixelArea.width - 1,
                    pixelArea.y + pixelArea.height - 1);
            if (isPointInArea1(p, area1, area2)) {
                area1[count1++] = p;
            } else {
                area2[count2++] = p;
            }
        }
        // Each group shrinks to its bounding box. With two groups the result is four points: group
        // 1 min, group 1 max, group 2 min, group 2 max. With one group it is two points, and with
        // none it is null.
        Point[] p1 = constructArea(area1, count1);
        Point[] p2 = constructArea(area2, count2);
        if (p1 != null && p2 != null) {
            return new Point[]{
                    p1[0], p1[1], p2[0], p2[1]};
        } else if (p1 != null && p2 == null) {
            return p1;
        } else if (p1 == null && p2 != null) {
            return p2;
        }
        return null;
    }

    /**
     * Simple container class to hold one latitude, longitude pair with
     * its associated pixel coordinate.
     */
    public class TiedGeoLocation
            extends GeoLocation
            implements Location {

        private int x, y;

        /**
         * Reads the tie arrays at index x + y * tiedSamplesPerLine. For example, with 4 columns,
         * tie (2,3) reads index 14.
         */
        protected TiedGeoLocation(TiePoint p) {
            int t = p.x + p.y * tiedSamplesPerLine;
            setLatitude(latitudeTie[t]);
            setLongitude(longitudeTie[t]);
            x = xTie[t];
            y = yTie[t];
        }

        /**
         * Sets only the pixel. findPointsAlongLine sets latitude and longitude right after calling
         * this.
         */
        private TiedGeoLocation(int x, int y) {
            this.x = x;
            this.y = y;
        }

        /**
         * The horizontal factor places x between the bottom-left and bottom-right pixel columns,
         * and the vertical factor places y between the top-left and bottom-left pixel rows. The
         * superclass constructor blends the three geo positions with these factors.
         */
        private TiedGeoLocation(
                TiedGeoLocation tl, TiedGeoLocation bl,
                TiedGeoLocation br, int x, int y) {
            super(
                    tl, bl, br,
                    interpolationFactor(bl.x, br.x, x),
                    interpolationFactor(tl.y, bl.y, y));
            this.x = x;
            this.y = y;
        }

        /**
         * A new Point is built on each call, so callers such as getPointInImage can change the
         * returned point without touching this location.
         */
        public Point getCoordinate() {
            return new Point(x, y);
        }

        /**
         * Through the Location interface, x is reported as longitude and y as latitude.
         */
        public String xToString() {
            return longitudeToString();
        }

        public String yToString() {
            return latitudeToString();
        }
    }

    /**
     * Interpolate longitude, latitude pair.  Linear interpolation within
     * the area defined by three tie-points.
     *
     * @param tl tie point at interpolate point top, left.
     * @param bl tie point at interpolate point bottom, left.
     * @param br tie point at interpolate point bottom, right.
     * @param x  location x.
     * @param y  location y.
     * @return interpolated latitude and longitude.
     */
    protected TiedGeoLocation interpolate(
            TiedGeoLocation tl, TiedGeoLocation bl,
            TiedGeoLocation br, int x, int y) {
        // Gives subclasses access to the private interpolating constructor with the same
        // three-point triangle.
        return new TiedGeoLocation(tl, bl, br, x, y);
    }

    /**
     * Given a particular x,y image pair, binary search for the tie point
     * to interpolate from.
     *
     * @param x location x.
     * @param y location y.
     */
    private TiePoint findTiePoint(int x, int y) {
        // Example with 3×3 ties at pixels 0, 10 and 20: for (15,12), the row search runs t=4, then
        // t=6, and stops with yTie[6]-12=8 within the spacing, so the row is 2. The column search
        // over 6–8 runs t=7, then t=8, so the column is 2.
        TiePoint p = new TiePoint();
        int t;
        // Row and column spacing come from the first two rows and columns. The grid needs at least
        // two of each, and spacing is assumed regular.
        int ydistance = yTie[tiedSamplesPerLine] -
                yTie[0];
        int xdistance = xTie[1] - xTie[0];
        int lower = 0;
        int upper = tiedLineCount * tiedSamplesPerLine - 1;
        // The search continues while the range is non-empty and the probed tie is either above y
        // (past the first row) or more than one row spacing below it. It stops on the first row
        // whose y lies 0 to ydistance below the pixel.
        do {
            t = (lower + upper) / 2;
            if (y < yTie[t]) {
                upper = t - 1;
            } else {
                lower = t + 1;
            }
        } while ((lower <= upper) &&
                (((t >= tiedSamplesPerLine) && (yTie[t] - y) < 0) ||
                (yTie[t] - y) > ydistance));
        // Integer division turns the flat index into a row. The guard clamps the row to the last
        // valid one.
        p.y = t / tiedSamplesPerLine;
        if (p.y == tiedLineCount) {
            p.y = tiedLineCount - 1;
        }
        // The second search is restricted to the flat indices of the chosen row only.
        lower = p.y * tiedSamplesPerLine;
        upper = lower + tiedSamplesPerLine - 1;
        do {
            t = (lower + upper) / 2;
            if (x < xTie[t]) {
                upper = t - 1;
            } else {
                lower = t + 1;
            }
        } while ((lower <= upper) &&
                ((xTie[t] - x) < 0 ||
                        (xTie[t] - x) > xdistance));
        // The remainder gives the column within the row. The guard clamps the column to the last
        // valid one.
        p.x = t % tiedSamplesPerLine;
        if (p.x == tiedSamplesPerLine) {
            p.x = tiedSamplesPerLine - 1;
        }
        return p;
    }

    /**
     * Calculate the ratio between two points along a line of intersecting
     * surface.  A value of 0 shows that the specified point is coincident
     * with the first point and a value of 1 shows that the point is
     * coincident with the second point.  A value of 0.5 shows that the
     * point lies halfway between the two points passed in this method.
     * If the point is not within the rectangle then values outside of 0
     * to 1 will be returned.
     * <p>
     * Here we take into account the surface of curvature of the earth by
     * viewing the point as a point lying within the line of sight of two
     * surface points.  This method is used to interpolate between points
     * which may be widely separated.
     * </p>
     *
     * @param point1    the first point.
     * @param point2    the second point.
     * @param latitude  the latitude of the specified point.
     * @param longitude the longitude of the specified point.
     * @return the ratio of the specified point between the two geographic
     * locations.
     */
    private double calculateRatio(
            TiedGeoLocation point1, TiedGeoLocation point2,
            double latitude, double longitude) {
        /*
         *  convert to radians.
         */
        double point1Lat
                = GeoLocation.radians(point1.getLatitude().doubleValue());
        double point1Long
                = GeoLocation.radians(point1.getLongitude().doubleValue());
        double point2Lat
                = GeoLocation.radians(point2.getLatitude().doubleValue());
        double point2Long
                = GeoLocation.radians(point2.getLongitude().doubleValue());
        double newPointLat = GeoLocation.radians(latitude);
        double newPointLong = GeoLocation.radians(longitude);
        /*
         *  get surfaces distances.
         */
        double length1 = GeoLocation.getDistanceRadians(
                point1Lat, point1Long,
                newPointLat, newPointLong);
        // A target exactly at point1 has ratio 0, which also skips the azimuth calls that would
        // divide by a zero length.
        if (length1 == 0) {
            return 0;
        }
        double length2 = GeoLocation.getDistanceRadians(
                point1Lat, point1Long,
                point2Lat, point2Long);
        /*
         *  get azimuths (angle subtended to north).
         */
        double azimuth1 = GeoLocation.getAzimuth(
                point1Lat, point1Long,
                newPointLat, newPointLong,
                length1);
        double azimuth2 = GeoLocation.getAzimuth(
                point1Lat, point1Long,
                point2Lat, point2Long,
                length2);
        double azimuth3 = GeoLocation.getAzimuth(
                newPointLat, newPointLong,
                point1Lat, point1Long,
                length1);
        double azimuth4 = GeoLocation.getAzimuth(
                point2Lat, point2Long,
                point1Lat, point1Long,
                length2);
        // The angle at point1 between the great circles toward the target and toward point2.
        double azimuth = Math.abs(azimuth1 - azimuth2);
        /*
         *  get radii of curvature of the earth at
         *  each point along these directions
         */
        double radius1 = GeoLocation.getRadiusOfCurvature(
                point1Lat, azimuth1);
        double radius2 = GeoLocation.getRadiusOfCurvature(
                point1Lat, azimuth2);
        double radius3 = GeoLocation.getRadiusOfCurvature(
                newPointLat, azimuth3);
        double radius4 = GeoLocation.getRadiusOfCurvature(
                point2Lat, azimuth4);
        // The radii of curvature at each end of each path are averaged to scale the angular
        // lengths.
        double averRad1 = (radius1 + radius3) / 2.0;
        double averRad2 = (radius2 + radius4) / 2.0;
        double dist1 = length1 / averRad1;
        double dist2 = length2 / averRad2;
        // The target is projected onto the point1–point2 great circle using the right spherical
        // triangle relation tan(adjacent) = tan(hypotenuse)·cos(angle).
        double side
                = Math.atan(Math.tan(length1) * Math.cos(azimuth));
        double sideDist = side / radius2;
        // For a target halfway along the great circle, the angle is 0 and side equals length2/2.
        // The ratio is then (length2/2/radius2)/(length2/averRad2), about 0.5 when radius2 and
        // radius4 agree.
        return sideDist / dist2;
    }

    private double getMaximumLatitude(
            TiedGeoLocation topLeft, TiedGeoLocation topRight,
            TiedGeoLocation bottomLeft,
            TiedGeoLocation bottomRight) {
        // The value starts at the lowest valid latitude so that any corner replaces it. For
        // example, corners 10, 12, 9 and 11 give 12.
        double maxLat = -90;
        if (topLeft.getLatitude().doubleValue() > maxLat) {
            maxLat = topLeft.getLatitude().doubleValue();
        }
        if (topRight.getLatitude().doubleValue() > maxLat) {
            maxLat = topRight.getLatitude().doubleValue();
        }
        if (bottomLeft.getLatitude().doubleValue() > maxLat) {
            maxLat = bottomLeft.getLatitude().doubleValue();
        }
        if (bottomRight.getLatitude().doubleValue() > maxLat) {
            maxLat = bottomRight.getLatitude().doubleValue();
        }
        return maxLat;
    }

    private double getMinimumLatitude(
            TiedGeoLocation topLeft, TiedGeoLocation topRight,
            TiedGeoLocation bottomLeft,
            TiedGeoLocation bottomRight) {
        // The value starts at the highest valid latitude so that any corner replaces it. The same
        // corners 10, 12, 9 and 11 give 9.
        double minLat = 90;
        if (topLeft.getLatitude().doubleValue() < minLat) {
            minLat = topLeft.getLatitude().doubleValue();
        }
        if (topRight.getLatitude().doubleValue() < minLat) {
            minLat = topRight.getLatitude().doubleValue();
        }
        if (bottomLeft.getLatitude().doubleValue() < minLat) {
            minLat = bottomLeft.getLatitude().doubleValue();
        }
        if (bottomRight.getLatitude().doubleValue() < minLat) {
            minLat = bottomRight.getLatitude().doubleValue();
        }
        return minLat;
    }

    /**
     * Find the pixel point within the tiepoints, then refine it once
     * against the tiepoints surrounding that first estimate.
     */
    private Point findPoint(
            TiedGeoLocation topLeft, TiedGeoLocation topRight,
            TiedGeoLocation bottomLeft, TiedGeoLocation bottomRight,
            double latitude, double longitude) {
        Point p = null;
        // First a coarse estimate against the whole band, attempted only when the target lies
        // within 1.5 band diagonals of its top-left corner.
        if (checkDistances(topLeft, bottomRight, latitude, longitude)) {
            p = calculatePixelPoint(
                    topLeft, topRight, bottomLeft, bottomRight, latitude, longitude);
            if (p != null) {
                // The coarse pixel selects a tie cell. Its four corners replace the band corners
                // for a finer second estimate.
                TiePoint tp = findTiePoint(p.x, p.y);
                // As in interpolatedLocation, the tie found is normally the bottom-right corner.
                // At row or column 0 the cell is built rightward or downward so that no index goes
                // negative.
                if (tp.x != 0) {
                    if (tp.y != 0) {
                        /*
                         *  point right and down 1.
                         *  TL = left diagonal
                         *  TR = up point
                         *  BL = point left
                         *  BR = point
                         */
                        topLeft = new TiedGeoLocation(tp.nextUpAndLeft());
                        topRight = new TiedGeoLocation(
                                new TiePoint(tp.x, tp.y - 1));
                        bottomLeft = new TiedGeoLocation(tp.nextLeft());
                        bottomRight = new TiedGeoLocation(tp);
                    } else {
                        /*
                         *  point right 1, down 0.
                         *  TL = point left
                         *  TR = point
                         *  BL = left diagonal
                         *  BR = point down
                         */
                        topLeft = new TiedGeoLocation(tp.nextLeft());
                        topRight = new TiedGeoLocation(tp);
                        bottomLeft = new TiedGeoLocation(
                                new TiePoint(tp.x - 1, tp.y + 1));
                        bottomRight = new TiedGeoLocation(
                                new TiePoint(tp.x, tp.y + 1));
                    }
                } else {
                    if (tp.y != 0) {
                        /*
                         *  point right 0, down 1.
                         *  TL = up point
                         *  TR = up point right
                         *  BL = point
                         *  BR = right point
                         */
                        topLeft = new TiedGeoLocation(
                                new TiePoint(tp.x, tp.y - 1));
                        topRight = new TiedGeoLocation(
                                new TiePoint(tp.x + 1, tp.y - 1));
                        bottomLeft = new TiedGeoLocation(tp);
                        bottomRight = new TiedGeoLocation(
                                new TiePoint(tp.x + 1, tp.y));
                    } else {
                        /*
                         *  point right 0, down 0.
                         *  TL = point
                         *  TR = point right
                         *  BL = point down
                         *  BR = point right diagonal.
                         */
                        topLeft = new TiedGeoLocation(tp);
                        topRight = new TiedGeoLocation(
                                new TiePoint(tp.x + 1, tp.y));
                        bottomLeft = new TiedGeoLocation(
                                new TiePoint(tp.x, tp.y + 1));
                        bottomRight = new TiedGeoLocation(
                                new TiePoint(tp.x + 1, tp.y + 1));
                    }
                }
                // The fine estimate must pass the same distance test against its own cell, and
                // then land inside pixelArea. Otherwise the result is null.
                if (checkDistances(topLeft, bottomRight, latitude, longitude)) {
                    p = calculatePixelPoint(
                            topLeft, topRight, bottomLeft, bottomRight, latitude, longitude);
                    if (!isPixelPointValid(p)) {
                        p = null;
                    }
                } else {
                    p = null;
                }
            }
        }
        return p;
    }

    private Point calculatePixelPoint(
            TiedGeoLocation topLeft, TiedGeoLocation topRight,
            TiedGeoLocation bottomLeft, TiedGeoLocation bottomRight,
            double latitude, double longitude) {

        // An exact match with a corner returns that corner's pixel directly, so no ratio is
        // computed.
        if (topLeft.getLatitude().doubleValue() == latitude &&
                topLeft.getLongitude().doubleValue() == longitude) {
            return topLeft.getCoordinate();
        }
        if (topRight.getLatitude().doubleValue() == latitude &&
                topRight.getLongitude().doubleValue() == longitude) {
            return topRight.getCoordinate();
        }
        if (bottomLeft.getLatitude().doubleValue() == latitude &&
                bottomLeft.getLongitude().doubleValue() == longitude) {
            return bottomLeft.getCoordinate();
        }
        if (bottomRight.getLatitude().doubleValue() == latitude &&
                bottomRight.getLongitude().doubleValue() == longitude) {
            return bottomRight.getCoordinate();
        }
        // Four ratios place the target along each edge of the quadrilateral: top and bottom from
        // left to right, and left and right from top to bottom.
        double ratioTop
                = calculateRatio(
                topLeft, topRight, latitude, longitude);
        double ratioLeft
                = calculateRatio(
                topLeft, bottomLeft, latitude, longitude);
        double ratioBottom
                = calculateRatio(
                bottomLeft, bottomRight, latitude, longitude);
        double ratioRight
                = calculateRatio(
                topRight, bottomRight, latitude, longitude);
        // Opposite edges are averaged to give one horizontal and one vertical fraction.
        double top = (ratioTop + ratioBottom) / 2;
        double side = (ratioLeft + ratioRight) / 2;
        Point pixelsTopLeft = topLeft.getCoordinate();
        Point pixelsBottomRight = bottomRight.getCoordinate();
        // The fractions are mapped onto the pixel span. For example, topLeft (0,0), bottomRight
        // (100,50), top 0.25 and side 0.5 give x = 25 and y = 25.
        double x = ((pixelsBottomRight.x - pixelsTopLeft.x) * top) + pixelsTopLeft.x;
        double y = ((pixelsBottomRight.y - pixelsTopLeft.y) * side) + pixelsTopLeft.y;
        Debug.println(
                "pixels co-ords of Geo ("
                        + latitude + " N, " + longitude + " E)"
                        + " are ("
                        + ((int) (x + 0.5)) + ", "
                        + ((int) (y + 0.5)) + ")");
        // Adding 0.5 then truncating rounds half up for non-negative coordinates.
        return new Point(
                ((int) (x + 0.5)), ((int) (y + 0.5)));
    }

    /**
     * Accepts the target when its distance from point1 is under 1.5 times the point1–point2
     * diagonal. For example, a diagonal of 0.02 rad accepts 0.025 and rejects 0.031, with 0.03 as
     * the cut-off.
     */
    private boolean checkDistances(
            TiedGeoLocation point1, TiedGeoLocation point2,
            double latitude, double longitude) {
        /*
         *  compare the distance to our latitude and longitude
         *  with the distance between the bounding co-ords.
         *  we are looking for a point that is not
         *  much further away than the diagonal.
         */
        double dist1
                = GeoLocation.getDistanceRadians(
                GeoLocation.radians(point1.getLatitude().doubleValue()),
                GeoLocation.radians(point1.getLongitude().doubleValue()),
                GeoLocation.radians(point2.getLatitude().doubleValue()),
                GeoLocation.radians(point2.getLongitude().doubleValue()));
        double dist2
                = GeoLocation.getDistanceRadians(
                GeoLocation.radians(point1.getLatitude().doubleValue()),
                GeoLocation.radians(point1.getLongitude().doubleValue()),
                GeoLocation.radians(latitude),
                GeoLocation.radians(longitude));
        if (dist2 < (dist1 * 1.5)) {
            return true;
        }
        return false;
    }

    /**
     * Uses Rectangle.contains, so the right and bottom edges (x + width, y + height) are outside.
     */
    private boolean isPixelPointValid(Point p) {
        Rectangle area = getImageSizePixels();
        return area.contains(p);
    }

    private TiedGeoLocation[] findPointsAlongLine(
            GeoLocation point1, GeoLocation point2) {
        // Found crossings are buffered in ten slots, and counter records how many are used.
        TiedGeoLocation[] points = new TiedGeoLocation[10];
        int counter = 0;
        int boxes = tiedLineCount / tiedSamplesPerLine;
        int remainder = tiedLineCount % tiedSamplesPerLine;
        if (remainder != 0) {
            boxes++;
        }
        // Uses the same banding as interpolatedPoint, so each crossing is resolved with the band
        // it lies in.
        for (int i = 0; i < boxes; i++) {
            TiedGeoLocation topLeft
                    = new TiedGeoLocation(
                    new TiePoint(0, i * tiedSamplesPerLine));
            TiedGeoLocation topRight
                    = new TiedGeoLocation(
                    new TiePoint(
                            tiedSamplesPerLine - 1,
                            i * tiedSamplesPerLine));
            TiedGeoLocation bottomLeft, bottomRight;
            if (i != boxes - 1) {
                bottomLeft
                        = new TiedGeoLocation(
                        new TiePoint(
                                0,
                                (i + 1) * tiedSamplesPerLine));
                bottomRight
                        = new TiedGeoLocation(
                        new TiePoint(
                                tiedSamplesPerLine - 1,
                                (i + 1) * tiedSamplesPerLine));
            } else {
                bottomLeft
                        = new TiedGeoLocation(
                        new TiePoint(0, tiedLineCount - 1));
                bottomRight
                        = new TiedGeoLocation(
                        new TiePoint(
                                tiedSamplesPerLine - 1,
                                tiedLineCount - 1));
            }
            /*
             *  check for intersection with the edges of a box.
             */
            GeoLocation geo = null;
            Point p = null;
            // Only the first band's top edge and the last band's bottom edge are outer borders.
            // Inner horizontal band edges are not tested.
            if (i == 0) {
                geo = checkIntersection(
                        point1, point2,
                        getPointInImage(topLeft),
                        getPointInImage(topRight));
                if (geo != null) {
                    p = findPoint(
                            topLeft, topRight, bottomLeft, bottomRight,
                            geo.getLatitude().doubleValue(),
                            geo.getLongitude().doubleValue());
                    if (p != null) {
                        // A crossing that findPoint resolves is kept with both its pixel and its
                        // geo position. Crossings with no pixel are dropped.
                        points[counter]
                                = new TiedGeoLocation(p.x, p.y);
                        points[counter].setLatitude(
                                geo.getLatitude().doubleValue());
                        points[counter].setLongitude(
                                geo.getLongitude().doubleValue());
                        counter++;
                    }
                }
            } else if (i == boxes - 1) {
                geo = checkIntersection(
                        point1, point2,
                        getPointInImage(bottomLeft),
                        getPointInImage(bottomRight));
                if (geo != null) {
                    p = findPoint(
                            topLeft, topRight, bottomLeft, bottomRight,
                            geo.getLatitude().doubleValue(),
                            geo.getLongitude().doubleValue());
                    if (p != null) {
                        points[counter]
                                = new TiedGeoLocation(p.x, p.y);
                        points[counter].setLatitude(
                                geo.getLatitude().doubleValue());
                        points[counter].setLongitude(
                                geo.getLongitude().doubleValue());
                        counter++;
                    }
                }
            }
            // The left and right edges of every band are tested for crossings.
            geo = checkIntersection(
                    point1, point2,
                    getPointInImage(topLeft),
                    getPointInImage(bottomLeft));
            if (geo != null) {
                p = findPoint(
                        topLeft, topRight, bottomLeft, bottomRight,
                        geo.getLatitude().doubleValue(),
                        geo.getLongitude().doubleValue());
                if (p != null) {
                    points[counter]
                            = new TiedGeoLocation(p.x, p.y);
                    points[counter].setLatitude(
                            geo.getLatitude().doubleValue());
                    points[counter].setLongitude(
                            geo.getLongitude().doubleValue());
                    counter++;
                }
            }
            geo = checkIntersection(
                    point1, point2,
                    getPointInImage(topRight),
                    getPointInImage(bottomRight));
            if (geo != null) {
                p = findPoint(
                        topLeft, topRight, bottomLeft, bottomRight,
                        geo.getLatitude().doubleValue(),
                        geo.getLongitude().doubleValue());
                if (p != null) {
                    points[counter]
                            = new TiedGeoLocation(p.x, p.y);
                    points[counter].setLatitude(
                            geo.getLatitude().doubleValue());
                    points[counter].setLongitude(
                            geo.getLongitude().doubleValue());
                    counter++;
                }
            }
        }
        // When there are no crossings, the method yields null rather than an empty array.
        if (counter == 0) {
            return null;
        }
        TiedGeoLocation[] pointsFound
                = new TiedGeoLocation[counter];

        // Insertion sort: each crossing is placed before the first already placed crossing that
        // lies north or east of it, and otherwise goes after them all.
        for (int i = 0; i < counter; i++) {
            int j = 0;
            boolean found = false;
            while (j < i & !found) {
                if (pointsFound[j].isNorthOf(points[i]) ||
                        pointsFound[j].isEastOf(points[i])) {
                    for (int k = i; k > j; k--) {
                        pointsFound[k] = pointsFound[k - 1];
                    }
                    pointsFound[j] = points[i];
                    found = true;
                }
                j++;
            }
            if (!found) {
                pointsFound[i] = points[i];
            }
        }
        return pointsFound;
    }

    /**
     * A segment test on pt1–pt2 against pt3–pt4. Latitude ranges must overlap, then longitude
     * ranges, before any spherical intersection is computed. It yields null when either test
     * fails.
     */
    private GeoLocation checkIntersection(
            GeoLocation pt1, GeoLocation pt2,
            GeoLocation pt3, GeoLocation pt4) {
        double pos1, pos2, pos3, pos4;
        // Each pair is ordered north then south, so pos1 ≥ pos2 and pos3 ≥ pos4 before the overlap
        // test.
        if (pt1.isNorthOf(pt2)) {
            pos1 = pt1.getLatitude().doubleValue();
            pos2 = pt2.getLatitude().doubleValue();
        } else {
            pos1 = pt2.getLatitude().doubleValue();
            pos2 = pt1.getLatitude().doubleValue();
        }
        if (pt3.isNorthOf(pt4)) {
            pos3 = pt3.getLatitude().doubleValue();
            pos4 = pt4.getLatitude().doubleValue();
        } else {
            pos3 = pt4.getLatitude().doubleValue();
            pos4 = pt3.getLatitude().doubleValue();
        }
        // Overlap means an end of the second pair lies strictly inside the first range, or the
        // second pair spans it. For example, 10..0 against 5..-5 passes on pos3 = 5, while ranges
        // that only touch at one value fail.
        if ((pos3 < pos1 && pos3 > pos2) ||
                (pos4 < pos1 && pos4 > pos2) ||
                (pos3 > pos1 && pos4 < pos2)) {
            // The same ordering and overlap test are repeated on longitude, east before west.
            if (pt1.isEastOf(pt2)) {
                pos1 = pt1.getLongitude().doubleValue();
                pos2 = pt2.getLongitude().doubleValue();
            } else {
                pos1 = pt2.getLongitude().doubleValue();
                pos2 = pt1.getLongitude().doubleValue();
            }
            if (pt3.isEastOf(pt4)) {
                pos3 = pt3.getLongitude().doubleValue();
                pos4 = pt4.getLongitude().doubleValue();
            } else {
                pos3 = pt4.getLongitude().doubleValue();
                pos4 = pt3.getLongitude().doubleValue();
            }
            if ((pos3 < pos1 && pos3 > pos2) ||
                    (pos4 < pos1 && pos4 > pos2) ||
                    (pos3 > pos1 && pos4 < pos2)) {
                // An east–west segment of constant latitude is intersected with the great circle
                // through pt3 and pt4. The hit is accepted only strictly within the longitude
                // range.
                if (pt1.getLatitude().doubleValue() ==
                        pt2.getLatitude().doubleValue()) {
                    /*
                     *  in the special case that the line is exactly
                     *  horizontal, then we find the intersection of the
                     *  line with the Geo defined by the other pair of
                     *  points.
                     */
                    GeoLocation geo = findPointWithLatitude(
                            GeoLocation.radians(
                                    pt1.getLatitude().doubleValue()),
                            pt3, pt4);
                    if (geo != null) {
                        if (geo.getLongitude().doubleValue() < pos1
                                && geo.getLongitude().doubleValue() > pos2) {
                            return geo;
                        }
                    }
                } else if (pt1.getLongitude().doubleValue() ==
                        pt2.getLongitude().doubleValue()) {
                    /*
                     *  similarly for the vertical special case ..
                     */
                    GeoLocation geo = findPointWithLongitude(
                            GeoLocation.radians(
                                    pt1.getLongitude().doubleValue()),
                            pt3, pt4);
                    if (geo != null) {
                        // pos1 and pos2 hold longitudes at this point, so they are reloaded with
                        // latitudes before the vertical hit is checked.
                        if (pt1.isNorthOf(pt2)) {
                            pos1 = pt1.getLatitude().doubleValue();
                            pos2 = pt2.getLatitude().doubleValue();
                        } else {
                            pos1 = pt2.getLatitude().doubleValue();
                            pos2 = pt1.getLatitude().doubleValue();
                        }
                        if (geo.getLatitude().doubleValue() < pos1
                                && geo.getLatitude().doubleValue() > pos2) {
                            return geo;
                        }
                    }
                } else {
                    // The general case solves the spherical triangle formed by pt1, pt3 and the
                    // crossing.
                    return findIntersection(pt1, pt2, pt3, pt4);
                }
            }
        }
        return null;
    }

    /**
     * Spherical triangle with vertices pt1, pt3 and the crossing, where length3 is the side
     * between pt1 and pt3.
     */
    private GeoLocation findIntersection(
            GeoLocation pt1, GeoLocation pt2,
            GeoLocation pt3, GeoLocation pt4) {
        double pt1Lat = GeoLocation.radians(pt1.getLatitude().doubleValue());
        double pt1Long = GeoLocation.radians(pt1.getLongitude().doubleValue());
        double pt2Lat = GeoLocation.radians(pt2.getLatitude().doubleValue());
        double pt2Long = GeoLocation.radians(pt2.getLongitude().doubleValue());
        double pt3Lat = GeoLocation.radians(pt3.getLatitude().doubleValue());
        double pt3Long = GeoLocation.radians(pt3.getLongitude().doubleValue());
        double pt4Lat = GeoLocation.radians(pt4.getLatitude().doubleValue());
        double pt4Long = GeoLocation.radians(pt4.getLongitude().doubleValue());
        double length1
                = GeoLocation.getDistanceRadians(
                pt1Lat, pt1Long, pt2Lat, pt2Long);
        double length2
                = GeoLocation.getDistanceRadians(
                pt3Lat, pt3Long, pt4Lat, pt4Long);
        double length3
                = GeoLocation.getDistanceRadians(
                pt1Lat, pt1Long, pt3Lat, pt3Long);
        double azimuth1
                = GeoLocation.getAzimuth(
                pt1Lat, pt1Long, pt2Lat, pt2Long, length1);
        double azimuth2
                = GeoLocation.getAzimuth(
                pt3Lat, pt3Long, pt4Lat, pt4Long, length2);
        double azimuth3
                = GeoLocation.getAzimuth(
                pt1Lat, pt1Long, pt3Lat, pt3Long, length3);
        double azimuth4
                = GeoLocation.getAzimuth(
                pt3Lat, pt3Long, pt1Lat, pt1Long, length3);
        // alpha is the angle at pt1 between the directions to pt2 and pt3. beta is the angle at
        // pt3 between the directions to pt4 and pt1.
        double alpha = Math.abs(azimuth1 - azimuth3);
        double beta = Math.abs(azimuth2 - azimuth4);
        // The third angle, at the crossing, comes from the spherical law of cosines for angles:
        // cos C = sin α sin β cos c − cos α cos β.
        double angle = Math.acos(
                (Math.sin(beta) * Math.sin(alpha) * Math.cos(length3))
                        - (Math.cos(beta) * Math.cos(alpha)));
        // The law of sines then gives the side from pt1 to the crossing: sin c = sin β
        // sin(length3) / sin C.
        double c = Math.asin(
                Math.sin(beta) * Math.sin(length3) / Math.sin(angle));
        // Hands pt1, alpha and that side length to GeoLocation.getGeoLocationOfPoint2.
        return GeoLocation.getGeoLocationOfPoint2(
                pt1Lat, pt1Long, alpha, c);
    }

    /**
     * Finds where the great circle from pt1 toward pt2 reaches the given latitude, which is in
     * radians, using the triangle formed with the pole.
     */
    private GeoLocation findPointWithLatitude(
            double latitude, GeoLocation pt1, GeoLocation pt2) {
        double pt1Lat = GeoLocation.radians(pt1.getLatitude().doubleValue());
        double pt1Long = GeoLocation.radians(pt1.getLongitude().doubleValue());
        double pt2Lat = GeoLocation.radians(pt2.getLatitude().doubleValue());
        double pt2Long = GeoLocation.radians(pt2.getLongitude().doubleValue());
        double length1
                = GeoLocation.getDistanceRadians(
                pt1Lat, pt1Long, pt2Lat, pt2Long);
        // A and D are the colatitudes of pt1 and of the target latitude, the two sides that meet
        // at the pole.
        double A = ((Math.PI) / 2) - pt1Lat;
        double D = ((Math.PI) / 2) - latitude;
        double beta
                = GeoLocation.getAzimuth(
                pt1Lat, pt1Long, pt2Lat, pt2Long, length1);
        // The azimuth is folded into 0..π so that the sine relation works on an interior triangle
        // angle.
        double b = beta;
        if (b > Math.PI) {
            b = (Math.PI * 2) - b;
        }
        // Law of sines for the angle at the target point: sin α = sin b · sin A / sin D.
        double alpha = Math.asin(Math.sin(b) * Math.sin(A) / Math.sin(D));
        // asin only returns −π/2..π/2, so the angle is reflected or wrapped according to whether
        // the target lies north or south of pt1.
        if (latitude > pt1Lat) {
            alpha = Math.PI - alpha;
        } else if (alpha < 0 && latitude < pt1Lat) {
            alpha += (2 * Math.PI);
        }
        // One of Napier's analogies gives the side from pt1 to the target, tan(c/2) =
        // tan((D+A)/2)·cos((b+α)/2)/cos((b−α)/2). atan2 is used to keep the quadrant.
        double c
                = 2 * Math.atan2(
                Math.cos((b + alpha) / 2) * Math.sin((D + A) / 2),
                Math.cos((b - alpha) / 2) * Math.cos((D + A) / 2));
        // Java's % keeps the sign, so this limits the length to one turn without making it
        // positive.
        double length = c % (2 * Math.PI);
        return GeoLocation.getGeoLocationOfPoint2(
                pt1Lat, pt1Long, beta, length);
    }

    /**
     * Finds where the great circle from pt1 toward pt2 meets the given meridian, which is in
     * radians, using the triangle with the pole.
     */
    private GeoLocation findPointWithLongitude(
            double longitude, GeoLocation pt1, GeoLocation pt2) {
        double pt1Lat = GeoLocation.radians(pt1.getLatitude().doubleValue());
        double pt1Long = GeoLocation.radians(pt1.getLongitude().doubleValue());
        double pt2Lat = GeoLocation.radians(pt2.getLatitude().doubleValue());
        double pt2Long = GeoLocation.radians(pt2.getLongitude().doubleValue());
        double length1
                = GeoLocation.getDistanceRadians(
                pt1Lat, pt1Long, pt2Lat, pt2Long);
        double A = ((Math.PI) / 2) - pt1Lat;
        // gamma is the angle at the pole between pt1's meridian and the target meridian.
        double gamma = longitude - pt1Long;
        double beta
                = GeoLocation.getAzimuth(
                pt1Lat, pt1Long, pt2Lat, pt2Long, length1);
        // The law of cosines for angles gives the angle at the target: cos α = sin β sin γ cos A −
        // cos β cos γ.
        double alpha = Math.acos(
                (Math.sin(beta) * Math.sin(gamma) * Math.cos(A))
                        - (Math.cos(beta) * Math.cos(gamma)));
        // The side from pt1 to the target comes from atan2 on the same triangle, which keeps the
        // quadrant.
        double c = Math.atan2(
                (Math.sin(A) * Math.sin(beta) * Math.sin(gamma)),
                Math.cos(gamma) + Math.cos(alpha) * Math.cos(beta));
        return GeoLocation.getGeoLocationOfPoint2(
                pt1Lat, pt1Long, beta, c);
    }

    /**
     * Bounding box of the first count points. For example, (3,7) and (10,2) give (3,2) and (10,7).
     * A count of zero yields null.
     */
    private Point[] constructArea(Point[] points, int count) {
        if (count == 0) {
            return null;
        }
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            if (points[i].x < minX) {
                minX = points[i].x;
            }
            if (points[i].x > maxX) {
                maxX = points[i].x;
            }
            if (points[i].y < minY) {
                minY = points[i].y;
            }
            if (points[i].y > maxY) {
                maxY = points[i].y;
            }
        }
        return new Point[]{
                new Point(minX, minY),
                new Point(maxX, maxY)};
    }

    /**
     * Tie pixels outside the image are clamped to the nearest border pixel and re-interpolated.
     * For example, in area (0,0,100,80), (-3,85) becomes (0,79).
     */
    private TiedGeoLocation getPointInImage(TiedGeoLocation point) {
        if (isPixelPointValid(point.getCoordinate())) {
            return point;
        }
        Rectangle area = getImageSizePixels();
        Point p = point.getCoordinate();
        if (p.x < area.x) {
            p.x = area.x;
        } else if (p.x >= (area.x + area.width)) {
            p.x = (area.x + area.width - 1);
        }
        if (p.y < area.y) {
            p.y = area.y;
        } else if (p.y >= (area.y + area.height)) {
            p.y = (area.y + area.height - 1);
        }
        // The cast holds because interpolatedLocation builds a TiedGeoLocation in every branch.
        return (TiedGeoLocation) interpolatedLocation(p.x, p.y);
    }

    /**
     * Picks the group holding the stored pixel whose x + y sum is nearest to p's. For example, for
     * p = (10,10) with group 1 holding (0,0) and (8,6) and group 2 holding (40,40), the
     * differences are 6 against 60, so the answer is group 1.
     */
    private boolean isPointInArea1(
            Point p, Point[] area1, Point[] area2) {
        // With no pixel in group 2 yet, everything joins group 1.
        if (area2[0] == null) {
            return true;
        }
        Point p1 = area1[0];
        Point p2 = area2[0];
        int i, total = p.x + p.y;
        // The scan stops at the first null slot, because the fresh buffers stay null past their
        // counts.
        for (i = 1; i < area1.length && area1[i] != null; i++) {
            if (Math.abs(total - p1.x - p1.y) >
                    Math.abs(total - area1[i].x - area1[i].y)) {
                p1 = area1[i];
            }
        }
        for (i = 1; i < area2.length && area2[i] != null; i++) {
            if (Math.abs(total - p2.x - p2.y) >
                    Math.abs(total - area2[i].x - area2[i].y)) {
                p2 = area2[i];
            }
        }
        // The comparison is strict, so ties go to group 2.
        if (Math.abs(total - p1.x - p1.y) <
                Math.abs(total - p2.x - p2.y)) {
            return true;
        }
        return false;
    }
}
