package sama.dataset;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

import sama.dataset.geo.GeoLocation;
import sama.dataset.meta.DataFileFormatEntry;
import sama.util.Debug;

/**
 * An image data set whose pixels are tied to geographic coordinates through a
 * grid of tie points. Subclasses fill in the tie point arrays.
 */
public abstract class GeographicTiePointDataSet extends ImageTiePointDataSet {
  /**
   * All four tie arrays share one flat layout of tiedSamplesPerLine entries per line for
   * tiedLineCount lines, so each must hold tiedLineCount * tiedSamplesPerLine entries.
   */
  protected double[] latitudeTie;
  protected double[] longitudeTie;
  protected int[] xTie;
  protected int[] yTie;
  protected int tiedSamplesPerLine;
  protected int tiedLineCount;
  protected Rectangle pixelArea;

  protected GeographicTiePointDataSet(DataFileFormatEntry entry,
                                      DataSetLocation location,
                                      Rectangle area) throws IOException {
    super(entry, location);
    pixelArea = area;
  }

  /**
   * Gets whether or not this data set can be converted to geographic
   * coordinates.
   * @return always <code>true</code>
   */
  public boolean hasGeoCoordinates() {
    return true;
  }

  ///////////////////////////////////////////////////////////////////
  //   METHODS FOR GENERATING GEO LOCATIONS FROM PIXEL POINTS
  ///////////////////////////////////////////////////////////////////

  /**
   * Finds the approximate bearing of the tie point grid, taken between the
   * first tie point and the tie point one line-width further along.
   * @return approximate bearing of the grid
   */
  public double getBearing() {
    // The second tie point is sample 0 of tied line tiedSamplesPerLine, so the grid needs more
    // than tiedSamplesPerLine tied lines.
    return GeoLocation.getBearing(
        new TiedGeoLocation(this, new TiePoint(this, 0, 0)),
        new TiedGeoLocation(this, new TiePoint(this,
                                               0, tiedSamplesPerLine)));
  }

  /**
   * Finds the GeoLocation for x and y co-ordinates. The surrounding tie
   * points are located and the location is interpolated between them.
   * @param x x-coordinate basis of interpolated location
   * @param y y-coordinate basis of interpolated location
   * @return {@link sama.dataset.geo.GeoLocation GeoLocation} object containing
   * the latitude and longitude
   */
  public Location interpolatedLocation(int x, int y) {
    // p normally serves as the bottom right corner, and its left and upper neighbours complete the
    // cell. On the first tied line or first tied sample there is no neighbour above or to the
    // left, so the cell is taken from the line below or the sample to the right instead.
    TiePoint p = findTiePoint(x, y);
    TiedGeoLocation tl, bl, br;
    if (p.x != 0) {
      if (p.y != 0) {
        tl = new TiedGeoLocation(this, p.nextUpAndLeft());
        bl = new TiedGeoLocation(this, p.nextLeft());
        br = new TiedGeoLocation(this, p);
      }
      else {
        tl = new TiedGeoLocation(this, p.nextLeft());
        bl = new TiedGeoLocation(this, new TiePoint(this, p.x - 1, p.y + 1));
        br = new TiedGeoLocation(this, new TiePoint(this, p.x, p.y + 1));
      }
    }
    else if (p.y != 0) {
      tl = new TiedGeoLocation(this, new TiePoint(this, p.x, p.y - 1));
      bl = new TiedGeoLocation(this, p);
      br = new TiedGeoLocation(this, new TiePoint(this, p.x + 1, p.y));
    }
    else {
      tl = new TiedGeoLocation(this, p);
      bl = new TiedGeoLocation(this, new TiePoint(this, p.x, p.y + 1));
      br = new TiedGeoLocation(this, new TiePoint(this, p.x + 1, p.y + 1));
    }
    return new TiedGeoLocation(this, tl, bl, br, x, y);
  }

  /**
   * Gets a String that shows the interpolated Geo Location.
   * @param x x-coordinate basis of interpolated location
   * @param y y-coordinate basis of interpolated location
   * @return String for latitude/longitude format
   */
  public String interpolatedLocationString(int x, int y) {
    return interpolatedLocation(x, y).toString();
  }

  public String toString() {
    // Returns null when no format entry is set, so callers must allow a null string.
    if (entry != null)
      return super.toString();
    return null;
  }

  /**
   * Finds the pixel point for a latitude and longitude. The tie point grid is
   * searched box by box for a box whose latitude range contains the given
   * latitude.
   * @param latitude latitude to be found
   * @param longitude longitude to be found
   * @return the pixel point, or null if none was found
   */
  public Point interpolatedPoint(double latitude, double longitude) {
    Point p = null;

    // calculate number of boxes
    int boxes = tiedLineCount / tiedSamplesPerLine;
    // The grid is cut into bands of tiedSamplesPerLine tied lines, rounded up. 23 lines with 5
    // samples per line give 4 full bands plus one partial band, 5 in all. tiedSamplesPerLine must
    // not be zero.
    int remainder = tiedLineCount % tiedSamplesPerLine;
    if (remainder != 0)
      boxes++;
    // The search stops at the first band that both spans the latitude and yields a point. A band
    // whose refinement fails lets the search go on to later bands.
    for (int i = 0; i < boxes && p == null; i++) {
      TiedGeoLocation topLeft, topRight, bottomLeft, bottomRight;

      topLeft = new TiedGeoLocation(this,
                                    new TiePoint(this, 0, i *
                                                 tiedSamplesPerLine));
      topRight = new TiedGeoLocation(this,
                                     new TiePoint(this, tiedSamplesPerLine - 1,
                                                  i * tiedSamplesPerLine));
      // The last band ends on the last tied line. (i + 1) * tiedSamplesPerLine would step past the
      // last tied line there.
      if (i != boxes - 1) {
        bottomLeft = new TiedGeoLocation(this,
                                         new TiePoint(this, 0, (i + 1) *
                                                      tiedSamplesPerLine));
        bottomRight = new TiedGeoLocation(this,
                                          new TiePoint(this,
                                                       tiedSamplesPerLine - 1,
            (i + 1) * tiedSamplesPerLine));
      }
      else {
        bottomLeft = new TiedGeoLocation(this, new TiePoint(this, 0,
            tiedLineCount - 1));
        bottomRight = new TiedGeoLocation(this, new TiePoint(this,
            tiedSamplesPerLine - 1,
            tiedLineCount - 1));
      }

      double maxLat = getMaximumLatitude(topLeft, topRight, bottomLeft,
                                         bottomRight);
      double minLat = getMinimumLatitude(topLeft, topRight, bottomLeft,
                                         bottomRight);
      // The range test is inclusive, so a latitude on a band boundary is tried in the
      // lower-numbered band first.
      if (latitude <= maxLat && latitude >= minLat) {
        p = findPoint(topLeft, topRight, bottomLeft, bottomRight, latitude,
                      longitude);
      }
    }

    return p;
  }

  /**
   * This returns the rectangle given to the constructor itself. Changing it changes which pixels
   * isPixelPointValid accepts.
   */
  public Rectangle getImageSizePixels() {
    return pixelArea;
  }

  /**
   * Finds the pixel area covered by a geographic area. The points where the
   * sides of the geographic area cross the image are split into up to two
   * groups, each of which is turned into a bounding rectangle.
   * @param topLeft top left corner of the geographic area
   * @param bottomRight bottom right corner of the geographic area
   * @return the corners of one or two rectangles, or null if none was found
   */
  public Point[] interpolatedArea(GeoLocation topLeft,
                                  GeoLocation bottomRight) {
    GeoLocation topRight = new GeoLocation(topLeft.getLatitude(),
                                           bottomRight.getLongitude());
    GeoLocation bottomLeft = new GeoLocation(bottomRight.getLatitude(),
                                             topLeft.getLongitude());
    Point pTopLeft = interpolatedPoint(topLeft);
    Point pTopRight = interpolatedPoint(topRight);
    Point pBottomLeft = interpolatedPoint(bottomLeft);
    Point pBottomRight = interpolatedPoint(bottomRight);
    TiedGeoLocation[] pTop = findPointsAlongLine(topLeft, topRight);
    TiedGeoLocation[] pLeft = findPointsAlongLine(topLeft, bottomLeft);
    TiedGeoLocation[] pRight = findPointsAlongLine(topRight, bottomRight);
    TiedGeoLocation[] pBottom = findPointsAlongLine(bottomLeft, bottomRight);
    // Each group holds at most 10 points. More crossings plus corners would throw
    // ArrayIndexOutOfBoundsException.
    Point[] area1 = new Point[10];
    Point[] area2 = new Point[10];
    Point currentPoint = null;
    Point lastPoint = null;
    boolean inArea1 = true;
    int count1 = 0;
    int count2 = 0;
    int i = 0;
    // inside tracks whether the walk is within the image. It starts true only when the top left
    // corner maps to a pixel, and every crossing point flips it.
    boolean inside = false;

    // walk around the sides, switching areas where a side leaves the image
    if (pTopLeft != null) {
      area1[count1++] = pTopLeft;
      inside = true;
    }
    if (pTop != null) {
      for (i = 0; i < pTop.length; i++) {
        currentPoint = pTop[i].getCoordinate();
        // Leaving the image switches groups, so a later stretch inside goes to the other
        // rectangle. Re-entering at the same x as the last exit switches back, keeping both
        // stretches in one group.
        if (!inside && lastPoint != null && lastPoint.x == currentPoint.x)
          inArea1 = !inArea1;
        if (inArea1)
          area1[count1++] = currentPoint;
        else
          area2[count2++] = currentPoint;
        if (inside) {
          inArea1 = !inArea1;
          lastPoint = currentPoint;
        }
        inside = !inside;
      }
    }
    if (pTopRight != null) {
      if (inArea1)
        area1[count1++] = pTopRight;
      else
        area2[count2++] = pTopRight;
    }
    if (pRight != null) {
      for (i = pRight.length - 1; i >= 0; i--) {
        if (!inside && lastPoint != null && lastPoint.x == currentPoint.x)
          inArea1 = !inArea1;
        currentPoint = pRight[i].getCoordinate();
        if (inArea1)
          area1[count1++] = currentPoint;
        else
          area2[count2++] = currentPoint;
        if (inside)
          inArea1 = !inArea1;
        inside = !inside;
      }
    }
    if (pBottomRight != null) {
      if (inArea1)
        area1[count1++] = pBottomRight;
      else
        area2[count2++] = pBottomRight;
    }
    if (pBottom != null) {
      for (i = pBottom.length - 1; i >= 0; i--) {
        if (!inside && lastPoint != null && lastPoint.x == currentPoint.x
            && lastPoint.y < currentPoint.y)
          inArea1 = !inArea1;
        currentPoint = pBottom[i].getCoordinate();
        if (inArea1)
          area1[count1++] = currentPoint;
        else
          area2[count2++] = currentPoint;
        if (inside)
          inArea1 = !inArea1;
        inside = !inside;
      }
    }
    if (pBottomLeft != null) {
      if (inArea1)
        area1[count1++] = pBottomLeft;
      else
        area2[count2++] = pBottomLeft;
    }
    if (pLeft != null) {
      for (i = 0; i < pLeft.length; i++) {
        if (!inside && lastPoint != null && lastPoint.x == currentPoint.x)
          inArea1 = !inArea1;
        currentPoint = pLeft[i].getCoordinate();
        if (inArea1)
          area1[count1++] = currentPoint;
        else
          area2[count2++] = currentPoint;
        if (inside)
          inArea1 = !inArea1;
        inside = !inside;
      }
    }

    // add the image corners that lie inside the geographic area
    GeoLocation imageTopLeft
        = (GeoLocation) interpolatedLocation(pixelArea.x, pixelArea.y);
    // The casts hold because interpolatedLocation always returns a TiedGeoLocation.
    GeoLocation imageTopRight
        = (GeoLocation) interpolatedLocation(pixelArea.x + pixelArea.width - 1,
                                             pixelArea.y);
    GeoLocation imageBottomLeft
        = (GeoLocation) interpolatedLocation(pixelArea.x,
                                             pixelArea.y + pixelArea.height - 1);
    GeoLocation imageBottomRight
        = (GeoLocation) interpolatedLocation(pixelArea.x + pixelArea.width - 1,
                                             pixelArea.y + pixelArea.height - 1);
    // An image corner that lies inside the geographic area belongs to the area too. It joins the
    // group holding the point nearest to it by x + y.
    if (imageTopLeft.isWithinPoints(topLeft, bottomRight)) {
      Point p = new Point(pixelArea.x, pixelArea.y);
      if (isPointInArea1(p, area1, area2))
        area1[count1++] = p;
      else
        area2[count2++] = p;
    }
    if (imageTopRight.isWithinPoints(topLeft, bottomRight)) {
      Point p = new Point(pixelArea.x + pixelArea.width - 1, pixelArea.y);
      if (isPointInArea1(p, area1, area2))
        area1[count1++] = p;
      else
        area2[count2++] = p;
    }
    if (imageBottomLeft.isWithinPoints(topLeft, bottomRight)) {
      Point p = new Point(pixelArea.x, pixelArea.y + pixelArea.height - 1);
      if (isPointInArea1(p, area1, area2))
        area1[count1++] = p;
      else
        area2[count2++] = p;
    }
    if (imageBottomRight.isWithinPoints(topLeft, bottomRight)) {
      Point p = new Point(pixelArea.x + pixelArea.width - 1,
                          pixelArea.y + pixelArea.height - 1);
      if (isPointInArea1(p, area1, area2))
        area1[count1++] = p;
      else
        area2[count2++] = p;
    }

    // Each group becomes its bounding rectangle. When both groups exist, four points are returned:
    // the top left and bottom right of the first group, then those of the second.
    Point[] p1 = constructArea(area1, count1);
    Point[] p2 = constructArea(area2, count2);
    if (p1 != null && p2 != null)
      return new Point[] {p1[0], p1[1], p2[0], p2[1]};
    if (p1 != null && p2 == null)
      return p1;
    if (p1 == null && p2 != null)
      return p2;
    return null;
  }

  /**
   * A TiedGeoLocation is a GeoLocation that also holds its x and y pixel
   * coordinates.
   */
  public static class TiedGeoLocation extends GeoLocation
      implements ImageTiePointDataSet.Location {

    private int x, y;
    private final GeographicTiePointDataSet dataSet;

    /**
     * Takes position and pixel from the tie arrays.
     */
    protected TiedGeoLocation(GeographicTiePointDataSet dataSet, TiePoint p) {
      this.dataSet = dataSet;
      // The tie arrays are row-major with tiedSamplesPerLine entries per tied line, so tie point
      // (x, y) is at x + y * tiedSamplesPerLine. With 5 samples per line, tie point (2, 3) is
      // entry 17.
      int t = p.x + p.y * dataSet.tiedSamplesPerLine;
      setLatitude(dataSet.latitudeTie[t]);
      setLongitude(dataSet.longitudeTie[t]);
      x = dataSet.xTie[t];
      y = dataSet.yTie[t];
    }

    /**
     * Pixel only. Latitude and longitude stay unset until the caller sets them.
     */
    private TiedGeoLocation(GeographicTiePointDataSet dataSet, int x, int y) {
      this.dataSet = dataSet;
      this.x = x;
      this.y = y;
    }

    private TiedGeoLocation(GeographicTiePointDataSet dataSet,
                            TiedGeoLocation tl, TiedGeoLocation bl,
                            TiedGeoLocation br, int x, int y) {
      // The x factor comes from the bottom edge (bl to br) and the y factor from the left edge (tl
      // to bl), so the corners must be passed in exactly that arrangement.
      super(tl, bl, br, interpolationFactor(bl.x, br.x, x),
            interpolationFactor(tl.y, bl.y, y));
      this.dataSet = dataSet;
      this.x = x;
      this.y = y;
    }

    public Point getCoordinate() {
      return new Point(x, y);
    }

    /**
     * x runs with longitude and y with latitude.
     */
    public String xToString() {
      return longitudeToString();
    }

    public String yToString() {
      return latitudeToString();
    }
  }

  /**
   * Gives subclasses the interpolating constructor, which is private.
   */
  protected TiedGeoLocation interpolate(TiedGeoLocation tl, TiedGeoLocation bl,
                                        TiedGeoLocation br, int x, int y) {
    return new TiedGeoLocation(this, tl, bl, br, x, y);
  }

  /**
   * Finds the tie point nearest to a pixel by binary search, first over the
   * lines and then within the line found.
   * @param x x pixel value to find
   * @param y y pixel value to find
   * @return {@link ImageTiePointDataSet.TiePoint TiePoint} object found for
   * the pixel
   */
  private TiePoint findTiePoint(int x, int y) {
    TiePoint p = new TiePoint(this);
    int boxIndex;
    // The spacing is read from the first two samples and the first two lines only, and the search
    // assumes it holds across the grid. The grid needs at least two tied lines and two samples per
    // line for these reads.
    int ydistance = yTie[tiedSamplesPerLine] - yTie[0];
    int xdistance = xTie[1] - xTie[0];

    // find line
    int lower = 0; // the first index
    int upper = tiedLineCount * tiedSamplesPerLine - 1; // the last index
    // The search over the flattened yTie array ends once the probed tie point lies on the pixel's
    // line, or below it within one line spacing. The x search below ends on a tie point at or
    // right of x within one sample spacing. The point returned is therefore normally below and
    // right of the pixel, and callers treat it as the bottom right corner of its cell.
    do {
      boxIndex = (lower + upper) / 2;
      if (y < yTie[boxIndex]) {
        upper = boxIndex - 1;
      }
      else {
        lower = boxIndex + 1;
      }
    } while (boxIndex >= tiedSamplesPerLine && lower <= upper
              && yTie[boxIndex] - y < 0 || yTie[boxIndex] - y > ydistance);
    // boxIndex is a flat index, so dividing by tiedSamplesPerLine gives the tied line. With 5
    // samples per line, index 17 is on line 3.
    p.y = boxIndex / tiedSamplesPerLine;
    if (p.y == tiedLineCount)
      p.y = tiedLineCount - 1;

    // find sub array
    lower = p.y * tiedSamplesPerLine;
    upper = lower + tiedSamplesPerLine - 1;
    do {
      boxIndex = (lower + upper) / 2;
      if (x < xTie[boxIndex]) {
        upper = boxIndex - 1;
      }
      else {
        lower = boxIndex + 1;
      }
    } while (lower <= upper && (xTie[boxIndex] - x < 0
                                || xTie[boxIndex] - x > xdistance));
    // The remainder is the sample within that line. Index 17 with 5 samples per line is sample 2.
    p.x = boxIndex % tiedSamplesPerLine;
    if (p.x == tiedSamplesPerLine)
      p.x = tiedSamplesPerLine - 1;

    return p;
  }


  ///////////////////////////////////////////////////////////////////
  //     METHODS FOR FINDING PIXEL POINTS FROM GEO LOCATIONS
  ///////////////////////////////////////////////////////////////////

  /**
   * Calculates how far along the line from point1 to point2 the given
   * location lies, as a ratio of the distance between the two points.
   * @param point1 start of the line
   * @param point2 end of the line
   * @param latitude latitude to be found
   * @param longitude longitude to be found
   * @return ratio of the distance along the line
   */
  private double calculateRatio(TiedGeoLocation point1,
                                TiedGeoLocation point2, double latitude,
                                double longitude) {

    // convert data in from degrees to radians
    double point1Lat = GeoLocation.radians(point1.getLatitude().doubleValue());
    double point1Long = GeoLocation.radians(point1.getLongitude().
                                            doubleValue());
    double point2Lat = GeoLocation.radians(point2.getLatitude().doubleValue());
    double point2Long = GeoLocation.radians(point2.getLongitude().
                                            doubleValue());
    double newPointLat = GeoLocation.radians(latitude);
    double newPointLong = GeoLocation.radians(longitude);

    // find the distances
    double length1 = GeoLocation.getDistanceRadians(point1Lat, point1Long,
        newPointLat, newPointLong);
    // return 0 straight away if values equal each other
    if (length1 == 0)
      return 0;
    double length2 = GeoLocation.getDistanceRadians(point1Lat, point1Long,
        point2Lat, point2Long);

    // find the corresponding azimuths
    double azimuth1 = GeoLocation.getAzimuth(point1Lat, point1Long, newPointLat,
                                             newPointLong, length1);
    double azimuth2 = GeoLocation.getAzimuth(point1Lat, point1Long, point2Lat,
                                             point2Long, length2);
    double azimuth3 = GeoLocation.getAzimuth(newPointLat, newPointLong,
                                             point1Lat, point1Long, length1);
    double azimuth4 = GeoLocation.getAzimuth(point2Lat, point2Long, point1Lat,
                                             point1Long, length2);
    double azimuth = Math.abs(azimuth1 - azimuth2);

    double radius1 = GeoLocation.getRadiusOfCurvature(point1Lat, azimuth1);
    double radius2 = GeoLocation.getRadiusOfCurvature(point1Lat, azimuth2);
    double radius3 = GeoLocation.getRadiusOfCurvature(newPointLat, azimuth3);
    double radius4 = GeoLocation.getRadiusOfCurvature(point2Lat, azimuth4);

    double averRad1 = (radius1 + radius3) / 2;
    double averRad2 = (radius2 + radius4) / 2;

    double dist1 = length1 / averRad1;
    double dist2 = length2 / averRad2;

    // project the new point onto the line
    double side = Math.atan(Math.tan(length1) * Math.cos(azimuth));
    double sideDist = side / radius2;

    return sideDist / dist2;
  }

  /**
   * Finds the maximum latitude of the four tie points.
   * @param topLeft top left coordinates
   * @param topRight top right coordinates
   * @param bottomLeft bottom left coordinates
   * @param bottomRight bottom right coordinates
   * @return double maximum
   */
  private double getMaximumLatitude(TiedGeoLocation topLeft,
                                    TiedGeoLocation topRight,
                                    TiedGeoLocation bottomLeft,
                                    TiedGeoLocation bottomRight) {
    // This starts at the lowest latitude, so any of the four corners replaces it.
    double maxLat = -90.0;

    if (topLeft.getLatitude().doubleValue() > maxLat)
      maxLat = topLeft.getLatitude().doubleValue();
    if (topRight.getLatitude().doubleValue() > maxLat)
      maxLat = topRight.getLatitude().doubleValue();
    if (bottomLeft.getLatitude().doubleValue() > maxLat)
      maxLat = bottomLeft.getLatitude().doubleValue();
    if (bottomRight.getLatitude().doubleValue() > maxLat)
      maxLat = bottomRight.getLatitude().doubleValue();

    return maxLat;
  }

  /**
   * Finds the minimum latitude of the four tie points.
   * @param topLeft top left coordinates
   * @param topRight top right coordinates
   * @param bottomLeft bottom left coordinates
   * @param bottomRight bottom right coordinates
   * @return double minimum
   */
  private double getMinimumLatitude(TiedGeoLocation topLeft,
                                    TiedGeoLocation topRight,
                                    TiedGeoLocation bottomLeft,
                                    TiedGeoLocation bottomRight) {
    // This starts at the highest latitude, so any of the four corners replaces it.
    double minLat = 90.0;

    if (topLeft.getLatitude().doubleValue() < minLat)
      minLat = topLeft.getLatitude().doubleValue();
    if (topRight.getLatitude().doubleValue() < minLat)
      minLat = topRight.getLatitude().doubleValue();
    if (bottomLeft.getLatitude().doubleValue() < minLat)
      minLat = bottomLeft.getLatitude().doubleValue();
    if (bottomRight.getLatitude().doubleValue() < minLat)
      minLat = bottomRight.getLatitude().doubleValue();

    return minLat;
  }

  /**
   * Finds the pixel point for a location within the given box. A first
   * estimate is used to find the nearest tie point, and the point is then
   * recalculated from the box around that tie point.
   * @param topLeft top left coordinates
   * @param topRight top right coordinates
   * @param bottomLeft bottom left coordinates
   * @param bottomRight bottom right coordinates
   * @param latitude latitude to be found
   * @param longitude longitude to be found
   * @return Point if successful
   */
  private Point findPoint(TiedGeoLocation topLeft, TiedGeoLocation topRight,
                          TiedGeoLocation bottomLeft,
                          TiedGeoLocation bottomRight, double latitude,
                          double longitude) {
    Point p = null;

    // The first estimate only has to fall near the band. The second pass rebuilds a one-cell box
    // around the tie point found for that estimate, and only that result is checked against the
    // image.
    if (checkDistances(topLeft, bottomRight, latitude, longitude)) {
      p = calculatePixelPoint(topLeft, topRight, bottomLeft, bottomRight,
                              latitude, longitude);
      if (p != null) {
        TiePoint tp = findTiePoint(p.x, p.y);
        // The cell is chosen as in interpolatedLocation: tp is the bottom right corner, unless it
        // is on the first tied line or sample, where the cell extends down or to the right from
        // it.
        if (tp.x != 0) {
          if (tp.y != 0) {
            topLeft = new TiedGeoLocation(this, tp.nextUpAndLeft());
            topRight = new TiedGeoLocation(this,
                                           new TiePoint(this, tp.x, tp.y - 1));
            bottomLeft = new TiedGeoLocation(this, tp.nextLeft());
            bottomRight = new TiedGeoLocation(this, tp);
          }
          else {
            topLeft = new TiedGeoLocation(this, tp.nextLeft());
            topRight = new TiedGeoLocation(this, tp);
            bottomLeft = new TiedGeoLocation(this,
                                             new TiePoint(this,
                                                          tp.x - 1, tp.y + 1));
            bottomRight = new TiedGeoLocation(this,
                                              new TiePoint(this,
                                                           tp.x, tp.y + 1));
          }
        }
        else if (tp.y != 0) {
          topLeft = new TiedGeoLocation(this, new TiePoint(this, tp.x, tp.y -
                                                           1));
          topRight = new TiedGeoLocation(this, new TiePoint(this,
                                                            tp.x + 1, tp.y - 1));
          bottomLeft = new TiedGeoLocation(this, tp);
          bottomRight = new TiedGeoLocation(this,
                                            new TiePoint(this, tp.x + 1, tp.y));
        }
        else {
          topLeft = new TiedGeoLocation(this, tp);
          topRight = new TiedGeoLocation(this,
                                         new TiePoint(this, tp.x + 1, tp.y));
          bottomLeft = new TiedGeoLocation(this,
                                           new TiePoint(this, tp.x, tp.y + 1));
          bottomRight = new TiedGeoLocation(this,
                                            new TiePoint(this, tp.x + 1, tp.y + 1));
        }

        if (checkDistances(topLeft, bottomRight, latitude, longitude)) {
          p = calculatePixelPoint(topLeft, topRight, bottomLeft, bottomRight,
                                  latitude, longitude);
          if (!isPixelPointValid(p))
            p = null;
        }
        else
          p = null;
      }
    }

    return p;
  }

  /**
   * The pixels co-ordinate is calculated from coordinate ratios, using earth
   * distances between GeoLocations.
   * @param topLeft top left coordinates
   * @param topRight top right coordinates
   * @param bottomLeft bottom left coordinates
   * @param bottomRight bottom right coordinates
   * @param latitude latitude to be found
   * @param longitude longitude to be found
   * @return Point if successful
   */
  private Point calculatePixelPoint(TiedGeoLocation topLeft,
                                    TiedGeoLocation topRight,
                                    TiedGeoLocation bottomLeft,
                                    TiedGeoLocation bottomRight, double latitude,
                                    double longitude) {
    // return a corner's pixel straight away if the location matches it exactly
    if (topLeft.getLatitude().doubleValue() == latitude
        && topLeft.getLongitude().doubleValue() == longitude)
      return topLeft.getCoordinate();
    else if (topRight.getLatitude().doubleValue() == latitude
             && topRight.getLongitude().doubleValue() == longitude)
      return topRight.getCoordinate();
    else if (bottomLeft.getLatitude().doubleValue() == latitude
             && bottomLeft.getLongitude().doubleValue() == longitude)
      return bottomLeft.getCoordinate();
    else if (bottomRight.getLatitude().doubleValue() == latitude
             && bottomRight.getLongitude().doubleValue() == longitude)
      return bottomRight.getCoordinate();

    // calculate ratios of distance from known points to the point to be found
    double ratioTop = calculateRatio(topLeft, topRight, latitude, longitude);
    double ratioLeft = calculateRatio(topLeft, bottomLeft, latitude, longitude);
    double ratioBottom = calculateRatio(bottomLeft, bottomRight, latitude,
                                        longitude);
    double ratioRight = calculateRatio(topRight, bottomRight, latitude,
                                       longitude);

    // averages of them
    double top = (ratioTop + ratioBottom) / 2;
    double side = (ratioLeft + ratioRight) / 2;

    // apply ratios
    Point pixelsTopLeft = topLeft.getCoordinate();
    Point pixelsBottomRight = bottomRight.getCoordinate();
    // The fractions apply across the whole box, from topLeft's pixel to bottomRight's. With pixels
    // (100, 200) to (140, 260), top 0.25 and side 0.5 give (110, 230).
    double x = (pixelsBottomRight.x - pixelsTopLeft.x) * top + pixelsTopLeft.x;
    double y = (pixelsBottomRight.y - pixelsTopLeft.y) * side + pixelsTopLeft.y;
    Debug.println("pixels co-ords of Geo (" +
                  latitude + " N, " + longitude + " E) are (" +
                  (int) (x + .5) + ", " + (int) (y + .5) + ")");

    // Adding .5 before the int cast rounds halves up for non-negative values. The cast truncates
    // toward zero, so -0.7 becomes 0.
    return new Point((int) (x + .5), (int) (y + .5));
  }

  /**
   * Checks whether the distance from point1 to the location is less than 1.5
   * times the distance from point1 to point2.
   * @param point1 first known point
   * @param point2 second known point
   * @param latitude latitude to be found
   * @param longitude longitude to be found
   * @return whether or not the location is near enough
   */
  private boolean checkDistances(TiedGeoLocation point1, TiedGeoLocation point2,
                                 double latitude, double longitude) {
    double dist1 = GeoLocation.getDistanceRadians(GeoLocation.radians(point1.
        getLatitude().doubleValue()), GeoLocation.radians(point1.getLongitude().
        doubleValue()), GeoLocation.radians(point2.getLatitude().doubleValue()),
                                                  GeoLocation.radians(point2.getLongitude().doubleValue()));
    double dist2 = GeoLocation.getDistanceRadians(GeoLocation.radians(point1.
        getLatitude().doubleValue()), GeoLocation.radians(point1.getLongitude().
        doubleValue()), GeoLocation.radians(latitude),
                                                  GeoLocation.radians(longitude));
    // A location is accepted when its distance from point1 is under 1.5 times the point1 to point2
    // distance, in the units getDistanceRadians returns. With a diagonal of 0.02, anything closer
    // than 0.03 passes.
    if (dist2 < dist1 * 1.5)
      return true;
    else
      return false;
  }

  /**
   * Checks if the calculated pixel point is in the data set's image size.
   * @param p Point object to be checked
   * @return whether or not the calculated point is within the size of the 
   * image
   */
  private boolean isPixelPointValid(Point p) {
    Rectangle area = getImageSizePixels();
    return area.contains(p);
  }

  /**
   * Finds the points where the line between two known coordinates crosses the
   * edges of the boxes of the tie point grid.
   * @param point1 point to start search
   * @param point2 point to end search
   * @return a sorted list of points in the line, or null if none were found
   */
  private TiedGeoLocation[] findPointsAlongLine(GeoLocation point1,
                                                GeoLocation point2) {
    // At most 10 crossings fit.
    TiedGeoLocation[] points = new TiedGeoLocation[10];
    int counter = 0;
    TiedGeoLocation[] pointsFound;

    // calculate number of boxes
    int boxes = tiedLineCount / tiedSamplesPerLine;
    int remainder = tiedLineCount % tiedSamplesPerLine;
    if (remainder != 0)
      boxes++;
    for (int i = 0; i < boxes; i++) {

      // find tiepoints of this box
      TiedGeoLocation topLeft, topRight, bottomLeft, bottomRight;

      topLeft = new TiedGeoLocation(this,
                                    new TiePoint(this, 0, i *
                                                 tiedSamplesPerLine));
      topRight = new TiedGeoLocation(this,
                                     new TiePoint(this, tiedSamplesPerLine - 1,
                                                  i * tiedSamplesPerLine));
      if (i != boxes - 1) {
        bottomLeft = new TiedGeoLocation(this,
                                         new TiePoint(this, 0, (i + 1) *
                                                      tiedSamplesPerLine));
        bottomRight = new TiedGeoLocation(this,
                                          new TiePoint(this,
                                                       tiedSamplesPerLine - 1,
            (i + 1) * tiedSamplesPerLine));
      }
      else {
        bottomLeft = new TiedGeoLocation(this, new TiePoint(this, 0,
            tiedLineCount - 1));
        bottomRight = new TiedGeoLocation(this, new TiePoint(this,
            tiedSamplesPerLine - 1,
            tiedLineCount - 1));
      }

      GeoLocation geo = null;
      Point p = null;

      // find top line of the image
      if (i == 0) {
        // The image's top edge is only tested in the first band and its bottom edge only in the
        // last. The left and right edges are tested in every band. getPointInImage moves each edge
        // end into the image first.
        geo = checkIntersection(point1, point2, getPointInImage(topLeft),
                                getPointInImage(topRight));
        if (geo != null) {
          p = findPoint(topLeft, topRight, bottomLeft, bottomRight,
                        geo.getLatitude().doubleValue(),
                        geo.getLongitude().doubleValue());
          if (p != null) {
            // The pixel-only constructor leaves latitude and longitude unset, so they are copied
            // from the crossing straight away.
            points[counter] = new TiedGeoLocation(this, p.x, p.y);
            points[counter].setLatitude(geo.getLatitude().doubleValue());
            points[counter].setLongitude(geo.getLongitude().doubleValue());
            counter++;
          }
        }
      }
      // find bottom line of the image
      else if (i == boxes - 1) {
        geo = checkIntersection(point1, point2, getPointInImage(bottomLeft),
                                getPointInImage(bottomRight));
        if (geo != null) {
          p = findPoint(topLeft, topRight, bottomLeft, bottomRight,
                        geo.getLatitude().doubleValue(),
                        geo.getLongitude().doubleValue());
          if (p != null) {
            points[counter] = new TiedGeoLocation(this, p.x, p.y);
            points[counter].setLatitude(geo.getLatitude().doubleValue());
            points[counter].setLongitude(geo.getLongitude().doubleValue());
            counter++;
          }
        }
      }
      // find line on the left side of this box
      geo = checkIntersection(point1, point2, getPointInImage(topLeft),
                              getPointInImage(bottomLeft));
      if (geo != null) {
        p = findPoint(topLeft, topRight, bottomLeft, bottomRight,
                      geo.getLatitude().doubleValue(),
                      geo.getLongitude().doubleValue());
        if (p != null) {
          points[counter] = new TiedGeoLocation(this, p.x, p.y);
          points[counter].setLatitude(geo.getLatitude().doubleValue());
          points[counter].setLongitude(geo.getLongitude().doubleValue());
          counter++;
        }
      }

      // find line on the right side of this box
      geo = checkIntersection(point1, point2, getPointInImage(topRight),
                              getPointInImage(bottomRight));
      if (geo != null) {
        p = findPoint(topLeft, topRight, bottomLeft, bottomRight,
                      geo.getLatitude().doubleValue(),
                      geo.getLongitude().doubleValue());
        if (p != null) {
          points[counter] = new TiedGeoLocation(this, p.x, p.y);
          points[counter].setLatitude(geo.getLatitude().doubleValue());
          points[counter].setLongitude(geo.getLongitude().doubleValue());
          counter++;
        }
      }
    } // end of for loop
    // Returns null rather than an empty array when the line crosses no edge.
    if (counter == 0)
      return null;
    // combine all points into one sorted list
    pointsFound = new TiedGeoLocation[counter];
    // This is an insertion sort. Each point goes before the first earlier point that lies north or
    // east of it, so northern and eastern points end up later.
    for (int i = 0; i < counter; i++) {
      boolean found = false;
      for (int j = 0; j < i & !found; j++) {
        if (pointsFound[j].isNorthOf(points[i]) || pointsFound[j].isEastOf(
            points[i])) {
          for (int k = i; k > j; k--) {
            pointsFound[k] = pointsFound[k - 1];
          }
          pointsFound[j] = points[i];
          found = true;
        }
      }
      if (!found)
        pointsFound[i] = points[i];
    }

    return pointsFound;
  }

  /**
   * This method is used to find out whether two lines intersect, and if so
   * it returns the point they meet at.
   * 
   * <BR>If the lines do not overlap in latitude <I>and</I> longitude, null is
   * returned.
   * @param pt1 first point of the first line
   * @param pt2 second point of the first line
   * @param pt3 first point of the second line
   * @param pt4 second point of the second line
   * @return point of intersection (if found)
   */
  private GeoLocation checkIntersection(GeoLocation pt1, GeoLocation pt2,
                                        GeoLocation pt3, GeoLocation pt4) {
    // check overlapping latitudes of lines
    double pos1, pos2, pos3, pos4;
    // After ordering, pos1 is the north end and pos2 the south end of the first line, and pos3 and
    // pos4 the same for the second. The overlap tests are strict, so lines that only touch at an
    // end latitude or longitude count as not crossing. A line of constant latitude passes only
    // when the second line strictly spans it.
    if (pt1.isNorthOf(pt2)) {
      pos1 = pt1.getLatitude().doubleValue();
      pos2 = pt2.getLatitude().doubleValue();
    }
    else {
      pos1 = pt2.getLatitude().doubleValue();
      pos2 = pt1.getLatitude().doubleValue();
    }
    if (pt3.isNorthOf(pt4)) {
      pos3 = pt3.getLatitude().doubleValue();
      pos4 = pt4.getLatitude().doubleValue();
    }
    else {
      pos3 = pt4.getLatitude().doubleValue();
      pos4 = pt3.getLatitude().doubleValue();
    }
    // if neither of the final points is within the range of the two
    // initial points, the two lines will never intersect (near enough)
    if ( (pos3 < pos1 && pos3 > pos2)
        || (pos4 < pos1 && pos4 > pos2)
        || (pos3 > pos1 && pos4 < pos2)) {
      // check overlapping longitudes of lines
      if (pt1.isEastOf(pt2)) {
        pos1 = pt1.getLongitude().doubleValue();
        pos2 = pt2.getLongitude().doubleValue();
      }
      else {
        pos1 = pt2.getLongitude().doubleValue();
        pos2 = pt1.getLongitude().doubleValue();
      }
      if (pt3.isEastOf(pt4)) {
        pos3 = pt3.getLongitude().doubleValue();
        pos4 = pt4.getLongitude().doubleValue();
      }
      else {
        pos3 = pt4.getLongitude().doubleValue();
        pos4 = pt3.getLongitude().doubleValue();
      }
      if ( (pos3 < pos1 && pos3 > pos2)
          || (pos4 < pos1 && pos4 > pos2)
          || (pos3 > pos1 && pos4 < pos2)) {
        // finally find intersection, complex calculation
        if (pt1.getLatitude().doubleValue()
            == pt2.getLatitude().doubleValue()) {
          // pt1 and pt2 share a latitude, so the crossing is the point of the second line at that
          // latitude. pos1 and pos2 now hold the east and west longitudes of the first line, which
          // bound the accepted result.
          GeoLocation geo = findPointWithLatitude(GeoLocation.radians(pt1.
              getLatitude().doubleValue()), pt3, pt4);
          // get rid of large precision errors
          if (geo != null && geo.getLongitude().doubleValue() < pos1
              && geo.getLongitude().doubleValue() > pos2) {
            return geo;
          }
          else
            return null;
        }
        else if (pt1.getLongitude().doubleValue()
                 == pt2.getLongitude().doubleValue()) {
          GeoLocation geo = findPointWithLongitude(GeoLocation.radians(pt1.
              getLongitude().doubleValue()), pt3, pt4);
          if (geo != null) {
            // get rid of large precision errors
            if (pt1.isNorthOf(pt2)) {
              // pos1 and pos2 were overwritten with longitudes, so the first line's latitude
              // bounds are read again.
              pos1 = pt1.getLatitude().doubleValue();
              pos2 = pt2.getLatitude().doubleValue();
            }
            else {
              pos1 = pt2.getLatitude().doubleValue();
              pos2 = pt1.getLatitude().doubleValue();
            }
            if (geo.getLatitude().doubleValue() < pos1
                && geo.getLatitude().doubleValue() > pos2) {
              return geo;
            }
            else
              return null;
          }
          else
            return null;
        }
        else
          return findIntersection(pt1, pt2, pt3, pt4);
      }
      else
        return null;
    }
    else
      return null;
  }

  /**
   * Finds the intersection between two great circles using spherical
   * trigonometry on the azimuths between the points.
   * @param pt1 first point of the first line
   * @param pt2 second point of the first line
   * @param pt3 first point of the second line
   * @param pt4 second point of the second line
   * @return point of intersection
   */
  private GeoLocation findIntersection(GeoLocation pt1, GeoLocation pt2,
                                       GeoLocation pt3, GeoLocation pt4) {
    double pt1Lat = GeoLocation.radians(pt1.getLatitude().doubleValue());
    double pt1Long = GeoLocation.radians(pt1.getLongitude().doubleValue());
    double pt2Lat = GeoLocation.radians(pt2.getLatitude().doubleValue());
    double pt2Long = GeoLocation.radians(pt2.getLongitude().doubleValue());
    double pt3Lat = GeoLocation.radians(pt3.getLatitude().doubleValue());
    double pt3Long = GeoLocation.radians(pt3.getLongitude().doubleValue());
    double pt4Lat = GeoLocation.radians(pt4.getLatitude().doubleValue());
    double pt4Long = GeoLocation.radians(pt4.getLongitude().doubleValue());

    double length1 = GeoLocation.getDistanceRadians(pt1Lat, pt1Long, pt2Lat,
                                                    pt2Long);
    double length2 = GeoLocation.getDistanceRadians(pt3Lat, pt3Long, pt4Lat,
                                                    pt4Long);
    double length3 = GeoLocation.getDistanceRadians(pt1Lat, pt1Long, pt3Lat,
                                                    pt3Long);

    double azimuth1 = GeoLocation.getAzimuth(pt1Lat, pt1Long, pt2Lat, pt2Long,
                                             length1);
    double azimuth2 = GeoLocation.getAzimuth(pt3Lat, pt3Long, pt4Lat, pt4Long,
                                             length2);
    double azimuth3 = GeoLocation.getAzimuth(pt1Lat, pt1Long, pt3Lat, pt3Long,
                                             length3);
    double azimuth4 = GeoLocation.getAzimuth(pt3Lat, pt3Long, pt1Lat, pt1Long,
                                             length3);

    // pt1, pt3 and the crossing form a spherical triangle: alpha and beta are its angles at pt1
    // and pt3, and length3 is the side between them. c is the side from pt1 to the crossing, by
    // the sine rule.
    double alpha = Math.abs(azimuth1 - azimuth3);
    double beta = Math.abs(azimuth2 - azimuth4);
    double angle = Math.acos(Math.sin(beta) * Math.sin(alpha) * Math.cos(length3)
                             - Math.cos(beta) * Math.cos(alpha));

    // Math.asin returns at most π/2, so c never exceeds a quarter circle. When angle is 0, the
    // division is by zero.
    double c = Math.asin(Math.sin(beta) * Math.sin(length3) / Math.sin(angle));
    return GeoLocation.getGeoLocationOfPoint2(pt1Lat, pt1Long, alpha, c);
  }

  /**
   * Finds the point with a certain latitude on the great circle from pt1
   * towards pt2, using the spherical sine rule and Napier's analogies.
   * <OL>
   * <LI>A = 90 - LAT1
   * <LI>D = 90 - lat
   * <LI>b = azimuth from pt1 to pt2
   * <LI>c = great circle distance from pt1 to the point found
   * </OL>
   * @param latitude target latitude
   * @param pt1 first point on either side of target latitude
   * @param pt2 second point on either side of target latitude
   * @return point of Geo location
   */
  private GeoLocation findPointWithLatitude(double latitude,
                                            GeoLocation pt1, GeoLocation pt2) {
    // latitude arrives in radians, while pt1 and pt2 are in degrees and are converted here.
    double pt1Lat = GeoLocation.radians(pt1.getLatitude().doubleValue());
    double pt1Long = GeoLocation.radians(pt1.getLongitude().doubleValue());
    double pt2Lat = GeoLocation.radians(pt2.getLatitude().doubleValue());
    double pt2Long = GeoLocation.radians(pt2.getLongitude().doubleValue());
    double length1 = GeoLocation.getDistanceRadians(pt1Lat, pt1Long, pt2Lat,
                                                    pt2Long);
    // cal var A = 90 - lat1
    // cal var D = 90 - lat
    double A, D, beta, b, alpha, c, length;

    A = Math.PI / 2 - pt1Lat;
    D = Math.PI / 2 - latitude;
    // get azimuth from pt1 to pt2
    beta = GeoLocation.getAzimuth(pt1Lat, pt1Long, pt2Lat, pt2Long, length1);
    b = beta;
    // The azimuth is folded into 0 to π for the sine rule, so 4.0 becomes about 2.28. The unfolded
    // beta is still used for the final direction.
    if (b > Math.PI) {
      b = 2 * Math.PI - b;
    }
    // sine rule
    alpha = Math.asin(Math.sin(b) * Math.sin(A) / Math.sin(D));
    // pick the right quadrant for alpha
    if (latitude > pt1Lat) {
      // asin gives an angle of at most π/2, and a target north of pt1 needs the obtuse angle
      // instead.
      alpha = Math.PI - alpha;
    }
    else if (alpha < 0 && latitude < pt1Lat) {
      alpha = 2 * Math.PI + alpha;
    }

    // This is Napier's analogy for the side c, from the two angles and the half sum of A and D.
    c = 2 * Math.atan2(Math.cos( (b + alpha) / 2) * Math.sin( (D + A) / 2),
                       Math.cos( (b - alpha) / 2) * Math.cos( (D + A) / 2));
    // keep the distance within one full circle
    length = c % (2 * Math.PI);

    // Java's % keeps the sign of c, so a negative distance stays negative.
    return GeoLocation.getGeoLocationOfPoint2(pt1Lat, pt1Long, beta, length);
  }

  /**
   * Finds the point with a certain longitude on the great circle from pt1
   * towards pt2.
   * <OL>
   * <LI>A = 90 - LAT1
   * <LI>gamma = longitude - LONG1
   * <LI>beta = azimuth from pt1 to pt2
   * </OL>
   * @param longitude target longitude
   * @param pt1 first point on either side of target longitude
   * @param pt2 second point on either side of target longitude
   * @return point of Geo location
   */
  private GeoLocation findPointWithLongitude(double longitude,
                                             GeoLocation pt1, GeoLocation pt2) {
    // longitude arrives in radians. gamma is its difference from pt1's longitude, also in radians.
    double pt1Lat = GeoLocation.radians(pt1.getLatitude().doubleValue());
    double pt1Long = GeoLocation.radians(pt1.getLongitude().doubleValue());
    double pt2Lat = GeoLocation.radians(pt2.getLatitude().doubleValue());
    double pt2Long = GeoLocation.radians(pt2.getLongitude().doubleValue());
    double length1 = GeoLocation.getDistanceRadians(pt1Lat, pt1Long, pt2Lat,
                                                    pt2Long);
    // get required variables
    double A, beta, gamma, alpha, c;
    A = Math.PI / 2 - pt1Lat;
    gamma = longitude - pt1Long;
    beta = GeoLocation.getAzimuth(pt1Lat, pt1Long, pt2Lat, pt2Long, length1);

    alpha = Math.acos(Math.sin(beta) * Math.sin(gamma) * Math.cos(A)
                      - Math.cos(beta) * Math.cos(gamma));

    c = Math.atan2(Math.sin(A) * Math.sin(beta) * Math.sin(gamma),
                   Math.cos(gamma) + Math.cos(alpha) * Math.cos(beta));

    return GeoLocation.getGeoLocationOfPoint2(pt1Lat, pt1Long, beta, c);
  }

  /**
   * Constructs an area from the points found along the side lines.
   * @param points the list of points
   * @param count the length of the list
   * @return a rectangle area represented by each corner
   */
  private Point[] constructArea(Point[] points, int count) {
    if (count == 0)
      return null;
    // The extremes start at the opposite integer limits, so the first point sets all four. The
    // points (5, 9), (2, 14) and (8, 3) give (2, 3) and (8, 14).
    int minX = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxY = Integer.MIN_VALUE;
    // find min and max values so a rectangle area can be
    // constructed in the data set's co-ordinate system
    for (int i = 0; i < count; i++) {
      if (points[i].x < minX)
        minX = points[i].x;
      if (points[i].x > maxX)
        maxX = points[i].x;
      if (points[i].y < minY)
        minY = points[i].y;
      if (points[i].y > maxY)
        maxY = points[i].y;
    }

    return new Point[] {new Point(minX, minY), new Point(maxX, maxY)};
  }

  /**
   * Gets the given point, or the nearest location inside the image if its
   * pixel lies outside the image.
   * @param point the given point
   * @return the point within the image
   */
  private TiedGeoLocation getPointInImage(TiedGeoLocation point) {
    if (isPixelPointValid(point.getCoordinate()))
      return point;
    Rectangle area = getImageSizePixels();
    Point p = point.getCoordinate();
    // Coordinates are clamped to the nearest edge pixel. With area (0, 0, 100, 50), the pixel
    // (120, -3) becomes (99, 0). getCoordinate returns a new Point, so changing p leaves point
    // untouched.
    if (p.x < area.x)
      p.x = area.x;
    else if (p.x >= area.x + area.width)
      p.x = area.x + area.width - 1;
    if (p.y < area.y)
      p.y = area.y;
    else if (p.y >= area.y + area.height)
      p.y = area.y + area.height - 1;

    return (TiedGeoLocation) interpolatedLocation(p.x, p.y);
  }

  /**
   * Finds which array of points the given point is closest to.
   * @param p the point to check
   * @param area1 the first area's points
   * @param area2 the second area's points
   * @return <code>true</code> if the point is in area1
   */
  private boolean isPointInArea1(Point p, Point[] area1, Point[] area2) {
    // While area2 is empty every point goes to area1. Otherwise area1[0] must already be set.
    if (area2[0] == null)
      return true;
    Point p1 = area1[0];
    Point p2 = area2[0];
    // Closeness is measured only by x + y. For p = (10, 20), the point (12, 15) differs by 3 and
    // (40, 5) by 15, so (12, 15) is nearer. Points with equal sums count as equally near even when
    // they are far apart.
    int total = p.x + p.y;
    int i;
    for (i = 1; i < area1.length; i++) {
      // The arrays are filled from index 0 without gaps, so the first null ends the points.
      if (area1[i] == null)
        break;
      if (Math.abs(total - p1.x - p1.y) > Math.abs(total - area1[i].x -
          area1[i].y)) {
        p1 = area1[i];
      }
    }
    for (i = 1; i < area2.length; i++) {
      if (area2[i] == null)
        break;
      if (Math.abs(total - p2.x - p2.y) > Math.abs(total - area2[i].x -
          area2[i].y)) {
        p2 = area2[i];
      }
    }
    // Ties go to area2.
    if (Math.abs(total - p1.x - p1.y) < Math.abs(total - p2.x - p2.y))
      return true;
    else
      return false;
  }
}
