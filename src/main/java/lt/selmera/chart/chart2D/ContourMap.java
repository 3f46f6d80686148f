/*
 * Draws a filled contour map of a surface model. draw walks each grid cell of a normalized z
 * matrix, and marchSquare compares the cell's four corners against every contour level and
 * interpolates where each level crosses the cell edges. traceSection turns that result into
 * per-section screen polygons and contour edges, and each ContourSection collects the fill
 * polygons of one colour band plus the edges of the line bounding it. fillSections then paints the
 * bands in section order, so higher bands cover lower ones, and draws the outlines, optionally
 * smoothed with cardinal splines whose points are spliced back into the fill polygons. The
 * sections array, origin and outlineColor are shared state set again at the start of every draw,
 * and markers given as grid indexes are drawn last.
 */
package lt.selmera.chart.chart2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Vector;

import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.ChartDataModel2D;
import lt.selmera.chart.ChartDataModelAnnotations;
import lt.selmera.chart.ChartDataModelChangeEvent;
import lt.selmera.chart.ChartEntity;
import lt.selmera.chart.HotSpotMap;
import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.Marker;
import lt.selmera.chart.NormalizedMatrix;
import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.Projector;
import lt.selmera.chart.SimpleSurfaceChartDataModel;
import lt.selmera.chart.SurfaceChartDataModel;
import lt.selmera.chart.chart2D.engine.ComplexPolygon;
import lt.selmera.chart.chart2D.engine.PolyPolygon;
import lt.selmera.chart.mapper.NullAxisMapper;
import lt.selmera.chart.util.Graphics2DFallback;
import lt.selmera.math.CardinalSpline;
import lt.selmera.util.DoubleArray;
import lt.selmera.util.IntArray;

/**
 * Section k is the band above contour level k, and section 0 lies below the first level;
 * setContourLevels keeps palette, contourLevels and sections the same length plus one.
 */
public class ContourMap extends AbstractChartSeries {

  /**
   * Maps cell coordinates, which run from 0 to 1 across the matrix, into NormalizedPoints that the
   * chart's projector turns into pixels.
   */
  protected final PlaneMapper mapper;
  /**
   * Grid of z values after zMapper, rebuilt by updateMatrix; contour levels are compared against
   * these values, not the raw model values.
   */
  protected NormalizedMatrix matrix;

  protected final AxisMapper zMapper;
  protected final SurfaceChartDataModel model;


  /**
   * Marker positions given as integer grid indexes into matrix; null disables marker drawing.
   */
  protected ChartDataModel2D markers;


  /**
   * Read from the style's outline colour on every draw; when null, no contour edges, start indexes
   * or outline splines are produced.
   */
  private transient Color outlineColor = null;

  /**
   * One colour per section; when null, traceSection builds no fill polygons and the fill pass is
   * skipped.
   */
  protected Color[] palette;
  protected double[] contourLevels;

  /**
   * One screen polyline per ComplexPolygon collected from all sections, rebuilt by fillSections.
   */
  protected Polygon[] outlines;
  /**
   * Band geometry for the current draw, recreated at its start because traceSection only appends
   * to it.
   */
  protected ContourSection[] sections;
  /**
   * Projection target reused while building fill polygons; its coordinates are copied out at once,
   * so one instance suffices.
   */
  private Point scratchPoint = new Point();
  /**
   * Reference point passed to mapper.map when projecting cell vertexes; draw sets it before any
   * cell is marched.
   */
  private NormalizedPoint origin;

  /**
   * Marks only the four corners (even indexes) of the eight-vertex square, so tracing with it
   * fills the whole cell.
   */
  private final static boolean[] edgeMask = {true, false, true, false, true, false, true, false};

  /**
   * When true and outlines are on, outlines are smoothed with cardinal splines and the fill
   * polygons follow the same curve.
   */
  protected boolean interpolation = false;

  /**
   * Everything one colour band gathers in a draw: fill polygons in pixels, where each polygon's
   * contour edge sits, the edges themselves, and spline points to splice into the polygons.
   */
  private class ContourSection {

    private Vector polygons = new Vector();
    /**
     * Parallel to polygons when both palette and outline colour are set: each entry is the walk
     * position where the polygon's first contour edge ends, or -1 when it has none.
     */
    private IntArray startIndices = new IntArray();
    
    private Color color;

    /**
     * Collects contour edges in cell coordinates; fillSections reads the ComplexPolygons it
     * returns as this band's outlines.
     */
    private PolyPolygon polyPolygon = new PolyPolygon();
    
    /**
     * One IntArray of screen x per spline piece (pointYs holds the y values), appended in the
     * order fillSections produces the pieces.
     */
    private Vector pointXs = new Vector();
    private Vector pointYs = new Vector();

    public void setColor(Color color) {
      this.color = color;
    }

    public Color getColor() {
      return color;
    }

    public void addPolygon(Polygon p) {
      polygons.addElement(p);
    }

    public Polygon getPolygon(int index) {
      return (Polygon) polygons.elementAt(index);
    }

    public int getPolygonCount() {
      return polygons.size();
    }

    public void addStartIndex(int i) {
      startIndices.addElement(i);
    }

    public int getStartIndex(int i) {
      return startIndices.elementAt(i);
    }

    public int getStartIndexCount() {
      return startIndices.size();
    }

    public void addEdge(double x1, double y1, double x2, double y2) {
      polyPolygon.addEdge(x1, y1, x2, y2);
    }

    public PolyPolygon getPolyPolygon() {
      return polyPolygon;
    }

    /**
     * Replaces the point at position size - 1 with the given points: earlier points stay, the new
     * points follow, then points from position size on. With a three-point polygon and size 3,
     * points 0 and 1 stay and point 2 becomes the whole spline piece. Null arrays, returned by
     * findMatchingPoint on no match, leave the polygon as it is.
     */
    public void setPolygonPoints(int polygonIndex, int size, IntArray x, IntArray y) {
      if (x == null || y == null) return;

      Polygon oldPoly = getPolygon(polygonIndex);
      Polygon newPoly = new Polygon();

      for (int i = 0; i < size - 1 && (i < oldPoly.npoints); i++) {
        newPoly.addPoint(oldPoly.xpoints[i], oldPoly.ypoints[i]);
      }

      for (int i = 0; i < x.size(); i++) {
        newPoly.addPoint(x.elementAt(i), y.elementAt(i));
      }

      for (int i = size; i < oldPoly.npoints; i++) {
        newPoly.addPoint(oldPoly.xpoints[i], oldPoly.ypoints[i]);
      }

      polygons.setElementAt(newPoly, polygonIndex);

    }

    /**
     * Appends a screen point to spline piece pindex, creating that piece when pindex equals the
     * current piece count, so pieces must be numbered consecutively from 0.
     */
    public void addPointIndex(int pindex, int x, int y) {

      if (pointXs.size() == pindex) {
        pointXs.add(new IntArray());
        pointYs.add(new IntArray());
      }

      ((IntArray) pointXs.elementAt(pindex)).addElement(x);
      ((IntArray) pointYs.elementAt(pindex)).addElement(y);
    }

    public Vector getPointXs() {
      return pointXs;
    }

    public Vector getPointYs() {
      return pointYs;
    }

  }

  /**
   * Seven evenly spaced levels and their default palette are set up before the matrix is built
   * from the model.
   */
  public ContourMap(SurfaceChartDataModel model, PlaneMapper mapper, AxisMapper zMapper) {

    super(model);
    style.setTag("contourMap");

    this.model = model;
    this.mapper = mapper;
    this.zMapper = zMapper;

    setContourCount(7);
    updateMatrix();
  }

  /**
   * Wraps a ready matrix in a simple surface model; z values are copied through a NullAxisMapper.
   */
  public ContourMap(PlaneMapper mapper, NormalizedMatrix matrix) {
    this(new SimpleSurfaceChartDataModel(matrix), mapper, new NullAxisMapper());
  }

  /**
   * Call after setContourLevels or setContourCount, since both replace the palette; it needs at
   * least contourLevels.length + 1 colours, one per section.
   */
  public void setFillPalette(Color[] palette) {
    this.palette = palette;
  }

  /**
   * Hue falls from 0.8 toward 0 and brightness rises from 0.5 toward 1 as the index grows, at full
   * saturation; for count 8, entry 0 has hue 0.8 and brightness 0.5, entry 4 hue 0.4 and
   * brightness 0.75. A count of 0 gives an empty array.
   */
  public static Color[] createDefaultPalette(int count) {

    Color[] result = new Color[count];
    for (int i = 0; i != count; i++) {
      result[i] = Color.getHSBColor(((0.8f) - ((0.8f) * i / count)), 1, 0.5f + ((0.5f * i / count)));
    }

    return result;
  }

  /**
   * Puts each level at the middle of one of count equal slices of 0..1; for count 7 the levels run
   * 0.5/7 ≈ 0.071, 1.5/7 ≈ 0.214, up to 6.5/7 ≈ 0.929.
   */
  public void setContourCount(int count) {
    double[] contourLevels = new double[count];
    for (int i = 0; i != count; i++) {
      contourLevels[i] = (i + 0.5) / count;
    }
    setContourLevels(contourLevels);
  }

  /**
   * marchSquare climbs the levels in array order and stops at the first level no corner of a
   * square exceeds, so a lower level placed after a higher one can be skipped for that square.
   */
  public void setContourLevels(double[] levels) {

    contourLevels = levels;
    setFillPalette(createDefaultPalette(levels.length + 1));
    sections = new ContourSection[contourLevels.length + 1];
  }

  /**
   * Copies every model z value through zMapper into a new matrix sized to the model grid, so
   * marching works on mapped values.
   */
  private void updateMatrix() {

    matrix = new NormalizedMatrix(model.getXGridWidth(), model.getYGridWidth());
    for (int i = 0; i < matrix.resolutionX; i++) {
      for (int j = 0; j < matrix.resolutionY; j++) {
        matrix.z[i][j] = zMapper.map(model.getZValueAt(i, j));
      }
    }
  }

  public void setMarkers(ChartDataModel2D markers, Marker marker) {
    this.markers = markers;
    style.setObject("marker", marker);
  }

  /**
   * The matrix is rebuilt before delegating, so it already holds the new values when the
   * superclass handling runs.
   */
  protected void handleDataModelChangeEvent(ChartDataModelChangeEvent evt) {
    updateMatrix();
    super.handleDataModelChangeEvent(evt);
  }

  public void enableInterpolation(boolean value) {
    interpolation = value;
  }

  public boolean isInterpolationEnabled() {
    return interpolation;
  }

  /**
   * Draw contour segment.
   *
   * @param graphics
   * @param section   - contour section
   * @param x         - x coordinate array
   * @param y         - y coordinate array
   * @param imap - edge mask if edge between vertexes belongs to segment
   * @return true if the segment has at least three marked vertexes
   */
  private boolean traceSection(Graphics graphics, int section, double[] x, double[] y, boolean[] imap) {
    // a segment needs at least three marked vertexes
    int vertexes = 0;
    for (int i = 0; i < 8; i++) {
      if (imap[i]) vertexes++;
    }
    if (vertexes < 3) return false;

    //Rendering marching cube contours filled with color
    if (palette != null) {

      // Marked vertexes are added in index order, which runs clockwise round the square, so the
      // polygon follows the square's boundary.
      Polygon contourPoly = new Polygon();
      for (int i = 0; i < 8; i++) {
        if (imap[i]) {
          Point p = chart().projector().project(mapper.map(x[i], y[i], origin), scratchPoint);
          contourPoly.addPoint(p.x, p.y);
        }
      }
      // Section k takes palette[k]; fillSections reads the colour back from the section.
      sections[section].setColor(palette[section]);
      sections[section].addPolygon(contourPoly);
    }

    if (this.outlineColor != null) {
      double x0 = 0, y0 = 0;
      int k, j = 0, start = -1, edges = 0;

      // walk the marked vertexes around the square until the first one is reached again
      for (int i = 0, index = 0; ; i++) {
        k = i % 8;
        if (imap[k]) {
          // Two consecutive marked midpoints mean the corner between them is not above the level,
          // so their joining segment is where the level crosses the square. index counts marked
          // vertexes visited: with only corner 2 above the level, the walk visits 1, 2, 3 and 1
          // again, adding edge 3 to 1 with start index 3. j starts at 0, so the first vertex never
          // closes an edge.
          if (j % 2 == 1 && k % 2 == 1) {
            sections[section].addEdge(x0, y0, x[k], y[k]);
            if (edges == 0) sections[section].addStartIndex(index);
            edges++;
          }
          x0 = x[k];
          y0 = y[k];
          j = k;
          // Breaking only after the first vertex is revisited lets the closing edge from the last
          // marked vertex back to it be added.
          if (start == j) break;
          if (start == -1) start = j;
          index++;
        }
      }
      // -1 keeps startIndices aligned with polygons when a traced polygon has no contour edge, as
      // with a full-square trace.
      if (edges == 0) sections[section].addStartIndex(-1);
    }
    return true;
  }

  /**
   * Draws a square using simple linear interpolation to determine geometry
   * of plane(s) intersecting a square, positive side(s) belong to contour.
   * <br>Vertex indexing of the cube:<br>
   * <p/>
   * <pre><code>
   *   0          1          2
   *
   *      + -------- + --------- +
   *      |                      |
   *      |                      |
   *      |                      |
   *      |                      |
   *      |                      |
   * 7    +           +           + 3
   *      |                      |
   *      |                      |
   *      |                      |
   *      |                      |
   *      |                      |
   *      + -------- + --------- +
   *
   *   6          5           4     </code></pre>
   *
   * @param graphics    Graphics2D context
   * @param x           array of all vertex x-coordinates
   * @param y           array of all vertex y-coordinates
   * @param inputValues array of all values mapped to each vertex
   * @param imap        interim array indicating which vertexes are positive (belongs to
   *                    contour) and which not
   */
  private void marchSquare(Graphics graphics,
                         double[] x,
                         double[] y,
                         double[] inputValues,
                         boolean[] imap) {

    double values[] = inputValues;
    // Cell width and height; every crossing is found by linear interpolation along an edge scaled
    // by these.
    double dX = x[2] - x[0];
    double dY = y[6] - y[0];
    // Highest band whose level all four corners exceed so far; starts at the band below the first
    // level.
    int section = 0;
    boolean noSectionsWereRendered = true;

    for (int i = 1; i <= contourLevels.length; i++) {

      double value = contourLevels[i - 1];
      //setup grid
      y[1] = y[0];
      x[3] = x[2];


      // Each midpoint lies on a fixed side, so only its other coordinate varies with the level;
      // x[1], y[3], x[5] and y[7] are set below when the level crosses that side.
      y[5] = y[4];
      x[7] = x[6];

      // setup positive vertex map
      System.arraycopy(edgeMask, 0, imap, 0, edgeMask.length);

      for (int j = 0; j < 8; j += 2) {

        // cases if vertex belong to surface (positive vertex)
        int sign;

        // A corner exactly on the level counts as not above it, like a lower corner.
        if (values[j] < value) {
          sign = -1;
        } else if (values[j] == value) {
          sign = 0;
        } else {
          sign = 1;
        }

        // negative vertex pair eliminates intermediate edge
        // for positive vertex it stays
        if (sign <= 0) {
          imap[j] = false;

        }

      }

      if (!imap[0] || !imap[2] || !imap[4] || !imap[6]) {
        // calculating intersection
        if (noSectionsWereRendered) {
          // The whole square is painted in the band reached so far; parts above this and later
          // levels are painted over it as later sections.
          traceSection(graphics, section, x, y, edgeMask);
          noSectionsWereRendered = false;
        }

        if (!imap[0]) {
          // The assignment marks midpoint 1 only when the other corner is above the level, then
          // places it where the value along the edge reaches the level: with x[0]=0, x[2]=1,
          // values 0.2 and 0.8 and level 0.5, x[1] = 1 - 1 * (0.5 - 0.8) / (0.2 - 0.8) = 0.5. The
          // denominator is never zero, since one corner exceeds the level and the other does not.
          if (imap[1] = imap[2]) {
            x[1] = x[2] - dX * (value - values[2]) / (values[0] - values[2]);
          }
          if (imap[7] = imap[6]) {
            y[7] = y[6] - dY * (value - values[6]) / (values[0] - values[6]);
          }
        }
        // The other corners are handled the same way; when neither end of an edge is above the
        // level, its midpoint stays unmarked whichever block runs last.
        if (!imap[2]) {
          if (imap[1] = imap[0]) {
            x[1] = x[0] + dX * (value - values[0]) / (values[2] - values[0]);
          }
          if (imap[3] = imap[4]) {
            y[3] = y[4] - dY * (value - values[4]) / (values[2] - values[4]);
          }
        }
        if (!imap[4]) {
          if (imap[5] = imap[6]) {
            x[5] = x[6] + dX * (value - values[6]) / (values[4] - values[6]);
          }
          if (imap[3] = imap[2]) {
            y[3] = y[2] + dY * (value - values[2]) / (values[4] - values[2]);
          }
        }
        if (!imap[6]) {
          if (imap[5] = imap[4]) {
            x[5] = x[4] - dX * (value - values[4]) / (values[6] - values[4]);
          }
          if (imap[7] = imap[0]) {
            y[7] = y[0] + dY * (value - values[0]) / (values[6] - values[0]);
          }
        }

        // stop at the first level without a segment in this square
        if (!traceSection(graphics, i, x, y, imap)) {
          // traceSection returns false only when no corner exceeds the level, since any corner
          // above it brings two marked neighbours; higher levels are then skipped for this square.
          break;
        }

      } else {
        // if all vertexes are positive we put next level
        section = i;

      }

    }

    // Every level lay below all four corners, or there are no levels, so the whole square belongs
    // to the top band reached.
    if (noSectionsWereRendered) {
      traceSection(graphics, section, x, y, edgeMask);
    }

  }

  public void draw(Graphics g) {

    if (chart().isDraftMode()) return;

    Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
    Graphics2DFallback.strategy.setAntialiasing(g, false);

    Graphics2DFallback.strategy.setComposite(g, style.getComposite());

    origin = mapper.map(0.0, 0.0);

    outlineColor = style.getColor("outline");

    // Hot spots from the previous draw are removed before markers register new ones.
    chart().container().getHotSpotMap().clearEntity(this);

    // clearing sections
    for (int i = 0; i <= contourLevels.length; i++) {
      sections[i] = new ContourSection();
    }

    double[] x = new double[8];
    double[] y = new double[8];
    double[] z = new double[8];
    boolean[] imap = new boolean[8];

    // Cell i spans x from i/w to (i+1)/w, so with 5 columns w is 4 and cell 1 covers 0.25 to 0.5;
    // y works the same way with h.
    int w = matrix.resolutionX - 1;
    int h = matrix.resolutionY - 1;

    for (int i = 0; i < matrix.resolutionX - 1; i++) {
      for (int j = 0; j < matrix.resolutionY - 1; j++) {

        // Corners take the even indexes; marchSquare fills in the odd midpoints, and the arrays
        // are reused for every cell.
        x[0] = x[6] = (i + 0) / (double) w;
        x[2] = x[4] = (i + 1) / (double) w;
        y[0] = y[2] = (j + 0) / (double) h;
        y[6] = y[4] = (j + 1) / (double) h;

        // sampled values in vertex order starting top clockwise
        z[0] = matrix.z[i + 0][j + 0];
        z[2] = matrix.z[i + 1][j + 0];
        z[4] = matrix.z[i + 1][j + 1];
        z[6] = matrix.z[i + 0][j + 1];

        marchSquare(g, x, y, z, imap);
      }
    }

    // Filling rendered poly polygons
    Graphics2DFallback.strategy.setComposite(g, null);
    Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
    // This stroke serves both the borders of the fill polygons and the outlines.
    Graphics2DFallback.strategy.setStroke(g, style.getStroke());

    fillSections(g);

    if (markers != null) {
      drawMarkers(g);
    }
  }

  /**
   * Runs three passes: builds a screen polyline for every outline, spline-smoothed when
   * interpolation is on, fills each band's polygons in section order, then strokes the outlines on
   * top.
   */
  private void fillSections(Graphics g) {

    int totalPolys = 0;
    for (int i = 0; i < sections.length; i++) {
      totalPolys += sections[i].getPolyPolygon().polygonCount();
    }
    // Outlines of all sections in section order; an outline's position here is also its index in
    // outlines.
    ComplexPolygon[] polygons = new ComplexPolygon[totalPolys];

    for (int i = 0, start = 0; i < sections.length; i++) {
      ComplexPolygon[] polys = sections[i].getPolyPolygon().polygons();
      System.arraycopy(polys, 0, polygons, start, polys.length);
      start += polys.length;
    }

    // setup outlines array
    outlines = new Polygon[polygons.length];

    Point p = new Point();
    NormalizedPoint np0 = mapper.map(0.0, 0.0);

    // Both go to CardinalSpline; resolution is also the pixel offset used to derive xmax.
    final double tension = 8;
    int resolution = 20;
    // spline is the section whose outlines are being smoothed; it starts at 1 because section 0 is
    // only traced with edgeMask, which marks no midpoints and yields no edges. outlineIndex counts
    // outlines done in that section and polygonIndex numbers its spline pieces.
    int spline = 1;
    int outlineIndex = 0;
    int polygonIndex = 0;

    if (outlineColor != null || palette != null) {

      Vector xp = new Vector();
      Vector yp = new Vector();

      for (int i = 0; i < polygons.length; i++) {

        Polygon ploy = new Polygon();

        ComplexPolygon polygon = polygons[i];

        Point np2 = chart().projector().project(mapper.map(0.0, 1.0));

        if (interpolation) {
          // Sections without outlines have none to match, so they are passed over.
          while (sections[spline].getPolyPolygon().polygonCount() == 0) spline++;
          // xmax is the x that lies resolution pixels right of the projected point (0, 1) when
          // projected back; this needs the projector to be a Projector2D.
          double xmax = ((Projector2D) chart().projector()).projectBack(new Point(np2.x + resolution, np2.y)).x;

          //Creating spline
          CardinalSpline cs;
          try {
            cs = new CardinalSpline(polygon.x, polygon.y, polygon.npoints, tension, resolution, xmax);
          } catch (IllegalArgumentException e) {
            // A polygon the spline rejects keeps its straight outline.
            cs = null;
            for (int k = 0; k < polygon.npoints; k++) {
              chart().projector().project(mapper.map(polygon.x[k], polygon.y[k], np0), p);
              ploy.addPoint(p.x, p.y);
            }
          }
          if (cs != null) {
          cs.interpolate();

          double[] wholeX = cs.getWholeSplinePointsX();
          double[] wholeY = cs.getWholeSplinePointsY();
          // Partial pieces are projected and stored in the current section under polygonIndex for
          // later splicing, never more pieces than that section has fill polygons.
          xp = cs.getPartialSplinePointsX();
          yp = cs.getPartialSplinePointsY();

          for (int j = 0; j < wholeX.length; j++) {
            chart().projector().project(mapper.map(wholeX[j], wholeY[j], np0), p);
            ploy.addPoint(p.x, p.y);
          }

          for (int k = 0; k < xp.size() && polygonIndex < sections[spline].getPolygonCount(); k++, polygonIndex++) {

            DoubleArray xpa = (DoubleArray) xp.elementAt(k);
            DoubleArray ypa = (DoubleArray) yp.elementAt(k);

            for (int k1 = 0; k1 < xpa.size(); k1++) {
              chart().projector().project(mapper.map(xpa.elementAt(k1), ypa.elementAt(k1), np0), p);
              sections[spline].addPointIndex(polygonIndex, p.x, p.y);
            }
          }
          }

          // move on to the next section once all its outlines are processed
          outlineIndex++;
          // polygons lists outlines grouped by section in section order, so counting them keeps
          // spline on the section that owns polygons[i].
          if (outlineIndex == sections[spline].getPolyPolygon().polygonCount()) {
            spline++;
            outlineIndex = 0;
            polygonIndex = 0;
          }

        } else {
          // Without interpolation the outline is the projected ComplexPolygon unchanged.
          for (int k = 0; k < polygon.npoints; k++) {
            chart().projector().project(mapper.map(polygon.x[k], polygon.y[k], np0), p);
            ploy.addPoint(p.x, p.y);
          }
        }


        outlines[i] = ploy;
      }


    }
    // filling the semi solid contour shapes
    if (palette != null) {
      // Bands are filled from the lowest up, so a square's higher-band polygons cover the
      // full-square fill of the band below.
      for (int si = 0; si < sections.length; si++) {
        g.setColor(sections[si].getColor());
        for (int i = 0; i < sections[si].getPolygonCount(); i++) {

          // insert spline points between start a end points
          if (interpolation && this.outlineColor != null) {
            // Point startPos - 1 is where the contour edge begins; the spline piece whose first
            // point equals it exactly replaces that point, so the fill follows the smoothed
            // outline.
            if (sections[si].getStartIndex(i) != -1) {
              int startPos = sections[si].getStartIndex(i);
              int countStartX = sections[si].getPolygon(i).xpoints[startPos - 1];
              int countStartY = sections[si].getPolygon(i).ypoints[startPos - 1];

              IntArray[] x_y_positions = findMatchingPoint(sections[si].getPointXs(), sections[si].getPointYs(), countStartX, countStartY);

              sections[si].setPolygonPoints(i, startPos, x_y_positions[0], x_y_positions[1]);
            }
          }
          g.fillPolygon(sections[si].getPolygon(i));
          // The border is stroked in the fill colour with the style stroke set in draw.
          g.drawPolygon(sections[si].getPolygon(i));
        }
      }
    }

    // drawing outlines for shapes
    if (this.outlineColor != null) {
      g.setColor(this.outlineColor);
      // Drawn as open polylines, so no segment joins the last point back to the first.
      for (int i = 0; i < outlines.length; i++) {
        g.drawPolyline(outlines[i].xpoints, outlines[i].ypoints, outlines[i].npoints);
      }
    }

  }

  /**
   * Linear search for the spline piece whose first screen point is exactly (startX, startY);
   * returns its x and y arrays, or two nulls when none matches, which setPolygonPoints ignores.
   */
  private IntArray[] findMatchingPoint(Vector xpa, Vector ypa, int startX, int startY) {

    IntArray[] returnArray = new IntArray[2];

    for (int i = 0; i < xpa.size(); i++) {

      IntArray getX = (IntArray) xpa.elementAt(i);
      IntArray getY = (IntArray) ypa.elementAt(i);

      if (getX.elementAt(0) == startX && getY.elementAt(0) == startY) {
        returnArray[0] = (IntArray) xpa.elementAt(i);
        returnArray[1] = (IntArray) ypa.elementAt(i);
        break;

      }
    }
    return returnArray;
  }

  private ChartEntity createMarkerEntity(final int index) {
    // Entity for hot spots and descriptions; its point maps the marker's grid indexes through the
    // matrix and is null when either index is missing.
    return new IndexedChartElementEntity(this, markers, index) {

      public NormalizedPoint getMarkerPoint() {

        if (markers.getXValueAt(getIndex()) ==  null || markers.getYValueAt(getIndex()) == null) return null;

        int x = (Integer) markers.getXValueAt(getIndex());
        int y = (Integer) markers.getYValueAt(getIndex());

        return mapper.map(matrix.getXValueAt(x, y), matrix.getYValueAt(x, y));
      }

      public String getShortDescription() {
        if (markers instanceof ChartDataModelAnnotations) {
          return ((ChartDataModelAnnotations) markers).getLabelAt(getIndex());
        } else {
          return "Marker " + getIndex();
        }
      }

      public String getDescription() {
        if (markers instanceof ChartDataModelAnnotations) {
          return ((ChartDataModelAnnotations) markers).getDescriptionAt(getIndex());
        } else {
          return "Matrix values: x=" + ((Integer) markers.getXValueAt(getIndex())).intValue()
              + "; y=" + ((Integer) markers.getYValueAt(getIndex())).intValue();
        }
      }
    };
  }

  /**
   * For each marker with both indexes present, the shared Marker is placed at the matrix position
   * of those indexes, given a new entity, drawn and reset for the next one; outside draft mode the
   * entity is mapped over the marker bounds clipped to the projection area and at its projected
   * point.
   */
  private void drawMarkers(Graphics g) {


    Marker marker = (Marker) style.getObject("marker");

    Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());

    HotSpotMap map = chart().container().getHotSpotMap();
    Projector projector = chart().projector();
    Rectangle projectionArea = projector.getProjectionArea();

    // Reused as the output of mapper.map for every marker.
    NormalizedPoint p = mapper.map(0.0, 0.0);

    int size = markers.getValueCount();

    for (int i = 0; i < size; i++) {
      int x,y;
      if (markers.getXValueAt(i) == null || markers.getYValueAt(i) == null) continue;
      try {
        x = ((Integer)markers.getXValueAt(i)).intValue();
        y = ((Integer)markers.getYValueAt(i)).intValue();
      }
      catch (NumberFormatException e) {
        continue;
      }
      mapper.map(matrix.getXValueAt(x, y), matrix.getYValueAt(x, y), p);
      marker.setLocation(projector, p);

      ChartEntity entity = createMarkerEntity(i);
      marker.setEntity(entity);
      marker.prepare(g);
      marker.draw(g);

      if (!chart().isDraftMode()) {
        map.mapEntity(entity, projectionArea.intersection(marker.getBounds()));
        map.mapEntity(entity, projector.project(p));
      }

      marker.reset();
    }

  }

}
