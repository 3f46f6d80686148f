/*
 * Builds a Delaunay triangulation of 2D points by incremental insertion inside a surrounding
 * super-triangle, then interpolates z linearly within its triangles. The constructor rejects
 * duplicate (x, y) pairs, sorts the given array by x in place and calls triangulate, which fills
 * triangles. While triangulate runs, points holds a copy with three extra super-triangle vertices;
 * afterwards it refers to sourcePoints again. interpolateAt finds a triangle that holds the query
 * point and evaluates that triangle's plane there.
 */
package lt.selmera.math;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A Delaunay Triangulation (DT) interpolator. <br>
 */
public class DelaunayTriangulation implements Interpolator2D {
  /**
   * The same array object the constructor received, after it has been sorted by ascending x.
   */
  public Point[] sourcePoints;

  /**
   * Circumcentre and squared circumradius are computed once in the constructor, so circle tests
   * cost a few multiplications.
   */
  public static class Triangle {
    public final Point p1, p2, p3;
    public final double cX, cY;
    public final double cR2; // squared radius of circumcircle

    Triangle(Point p1, Point p2, Point p3) {
      this.p1 = p1;
      this.p2 = p2;
      this.p3 = p3;

      // Slopes of the perpendicular bisectors of edges p1p2 and p2p3. A horizontal edge divides by
      // zero and gives an infinite slope, which means a vertical bisector.
      double m1 = -(p2.x - p1.x) / (p2.y - p1.y);
      double m2 = -(p3.x - p2.x) / (p3.y - p2.y);
      // Parallel bisectors, or two horizontal edges, mean the three points are collinear and have
      // no circumcircle.
      if (Double.isInfinite(m1) && Double.isInfinite(m2)) {
        throw new IllegalArgumentException("Invalid triangle");
      } else if (m1 == m2) {
        throw new IllegalArgumentException("Invalid triangle");
      } else if (Double.isInfinite(m1)) {
        double midX2 = (p2.x + p3.x) / 2d;
        double midY2 = (p2.y + p3.y) / 2d;
        cX = (p2.x + p1.x) / 2d;
        cY = m2 * (cX - midX2) + midY2;
      } else if (Double.isInfinite(m2)) {
        double midX1 = (p1.x + p2.x) / 2d;
        double midY1 = (p1.y + p2.y) / 2d;
        cX = (p3.x + p2.x) / 2d;
        cY = m1 * (cX - midX1) + midY1;
      } else {
        double midX1 = (p1.x + p2.x) / 2d;
        double midY1 = (p1.y + p2.y) / 2d;
        double midX2 = (p2.x + p3.x) / 2d;
        double midY2 = (p2.y + p3.y) / 2d;
        // Intersection of the two bisector lines y = m(x - midX) + midY.
        cX = (m1 * midX1 - m2 * midX2 + midY2 - midY1) / (m1 - m2);
        cY = m1 * (cX - midX1) + midY1;
      }

      double dx = p3.x - cX;
      double dy = p3.y - cY;
      cR2 = dx * dx + dy * dy;
    }

    /**
     * The circumcircle check is a quick reject, because the triangle lies inside its circumcircle.
     * After that, the point is inside if all three edge orientations agree, lies on an edge if one
     * is zero and the other two agree, or sits on a vertex if two are zero.
     */
    protected boolean contains(double x, double y) {
      double dist2 = (x - cX) * (x - cX) + (y - cY) * (y - cY);
      if (dist2 > cR2) return false;
      int o1 = orientation(x, y, p1.x, p1.y, p2.x, p2.y);
      int o2 = orientation(x, y, p2.x, p2.y, p3.x, p3.y);
      int o3 = orientation(x, y, p3.x, p3.y, p1.x, p1.y);
      if (o1 == o2 && o2 == o3) {
        return true;
      }
      if (o1 == 0 && o2 == o3) {
        return true;
      }
      if (o2 == 0 && o1 == o3) {
        return true;
      }
      if (o3 == 0 && o1 == o2) {
        return true;
      }
      if (o1 == 0 && o2 == 0) {
        return true;
      }
      if (o1 == 0 && o3 == 0) {
        return true;
      }
      if (o2 == 0 && o3 == 0) {
        return true;
      }
      return false;
    }

    /**
     * Sign of the cross product (q - p) x (r - p), mapped so that a point to the left of p->q
     * gives -1, a point to the right gives 1 and a collinear point gives 0.
     */
    private static int orientation(double rx, double ry, double px, double py, double qx,
        double qy) {
      double r = (ry - py) * (qx - px) - (qy - py) * (rx - px);
      return r > 0 ? -1 : r < 0 ? 1 : 0;
    }

    /**
     * Solves the plane a*x + b*y + c*z + d = 0 through the three vertices for z. Example: (0,0,0),
     * (1,0,1), (0,1,2) gives a = -1, b = -2, c = 1, d = 0, so z = x + 2y. c is twice the signed
     * area and is nonzero for any triangle the constructor accepts.
     */
    double interpolateZ(double x, double y) {
      double a = p1.y * (p2.z - p3.z) + p2.y * (p3.z - p1.z) + p3.y * (p1.z - p2.z);
      double b = p1.z * (p2.x - p3.x) + p2.z * (p3.x - p1.x) + p3.z * (p1.x - p2.x);
      double c = p1.x * (p2.y - p3.y) + p2.x * (p3.y - p1.y) + p3.x * (p1.y - p2.y);
      double d =
          -(p1.x * (p2.y * p3.z - p3.y * p2.z) + p2.x * (p3.y * p1.z - p1.y * p3.z)
              + p3.x
              * (p1.y * p2.z - p2.y * p1.z));
      return -(a * x + b * y + d) / c;
    }

    /**
     * Points exactly on the circle count as inside.
     */
    boolean inCircumcircle(Point p) {
      double dx = p.x - cX;
      double dy = p.y - cY;
      return dx * dx + dy * dy <= cR2;
    }

    /**
     * True when the two triangles share at least two vertices, in any order, compared by reference
     * identity rather than by coordinates.
     */
    public boolean hasCommonEdge(Triangle t) {
      if (this.p1 == t.p1) {
        return (this.p2 == t.p2 || this.p2 == t.p3 || this.p3 == t.p3 || this.p3 == t.p2);
      } else if (this.p1 == t.p2) {
        return (this.p2 == t.p1 || this.p2 == t.p3 || this.p3 == t.p3 || this.p3 == t.p1);
      } else if (this.p1 == t.p3) {
        return (this.p2 == t.p1 || this.p2 == t.p2 || this.p3 == t.p2 || this.p3 == t.p1);
      } else if ((this.p2 == t.p1 && this.p3 == t.p2) || (this.p2 == t.p2 && this.p3 == t.p3)
          || (this.p2 == t.p3 && this.p3 == t.p1)
          || (this.p2 == t.p2 && this.p3 == t.p1) || (this.p2 == t.p3 && this.p3 == t.p2)
          || (this.p2 == t.p1 && this.p3 == t.p3)) {
        return true;
      }

      return false;
    }

    public String toString() {
      return "<" + p1 + ", " + p2 + ", " + p3 + ">";
    }
  }

  /**
   * Directed edge between two vertices, compared by reference.
   */
  private static class Edge {
    Point start, end;

    Edge(Point start, Point end) {
      this.start = start;
      this.end = end;
    }

  }

  public DelaunayTriangulation(Point[] sourcePoints) {
    // Pairwise check that costs O(n^2) and compares only x and y; z is ignored.
    for (int i = 0; i < sourcePoints.length; i++) {
      for (int j = i + 1; j < sourcePoints.length; j++) {
        if ((sourcePoints[i].x == sourcePoints[j].x)
            && (sourcePoints[i].y == sourcePoints[j].y)) {
          throw new IllegalArgumentException("Duplicate points");
        }
      }
    }

    // Arrays.sort on objects is stable, so points with equal x keep their input order. The x
    // ordering is what allows the early-completion test in triangulate.
    Arrays.sort(sourcePoints, new Comparator() {
      public int compare(Object o1, Object o2) {
        double x1 = ((Point) o1).x;
        double x2 = ((Point) o2).x;
        if (x1 == x2) return 0;
        return (x1 > x2) ? 1 : -1;
      }
    });
    this.sourcePoints = sourcePoints;
    this.points = this.sourcePoints;
    this.triangulate();
  }

  public void triangulate() {
    triangles = new Triangle[0];
    int count = 0, pC = points.length;
    // With fewer than three points, triangles stays empty and points is left unchanged.
    if (pC < 3) return;

    // A fresh array, so the three extra vertices never enter sourcePoints.
    points = realloc(points, pC + 3); // create room for super-triangle

    double minX = points[0].x, maxX = points[0].x;
    double minY = points[0].y, maxY = points[0].y;

    for (int p = 0; p < pC; p++) {
      if (points[p].x < minX) minX = points[p].x;
      if (points[p].x > maxX) maxX = points[p].x;
      if (points[p].y < minY) minY = points[p].y;
      if (points[p].y > maxY) maxY = points[p].y;
    }

    double deltaX = maxX - minX;
    double deltaY = maxY - minY;

    double delta = (deltaX > deltaY) ? deltaX : deltaY;

    // create super-triangle
    // we're looking to build a 'big triangle' for which all the points fall
    // inside. this may leave us with a long, narrow triangle, but we're not
    // concerned with degenerative cases.
    // delta needs to be added on to the area to account for subtracted values
    // on the min-side and added values on the max-side of things.
    Point p1 = new Point(minX - delta, maxY + 3 * delta, 0);
    Point p2 = new Point(minX - delta, minY - delta, 0);
    Point p3 = new Point(maxX + 3 * delta, minY - delta, 0);
    points[pC + 0] = p1;
    points[pC + 1] = p2;
    points[pC + 2] = p3;

    // flist holds the aC active triangles; triangles collects the count triangles that are
    // finished.
    int aC = 1;
    Triangle[] flist = new Triangle[50];
    flist[0] = new Triangle(p1, p2, p3);
    int ecount = 0;

    Edge[] elist = new Edge[50];

    for (int p = 0; p < pC; ++p) {
      ecount = 0;
      for (int t = 0; t < aC; ++t) {
        double dist = points[p].x - flist[t].cX;
        // Later points have equal or larger x, so once the horizontal gap from the circumcentre
        // exceeds the radius, the triangle is treated as complete and is no longer tested.
        if (dist * dist > flist[t].cR2) {
          // grow the list of completed triangles if necessary
          if (triangles.length == count) {
            triangles = growTriangles(triangles, count + 50);
          }

          triangles[count++] = flist[t];

          // replace with the last active triangle and walk t backwards
          flist[t] = flist[--aC];
          // Stepping t back makes the loop examine the triangle just moved into slot t.
          --t;
          continue;
        }

        // A triangle whose circumcircle holds the new point is removed, and its three edges are
        // saved to outline the cavity.
        if (flist[t].inCircumcircle(points[p])) {
          if (elist.length < ecount + 3) {
            elist = growEdges(elist, ecount + 3);
          }

          elist[ecount + 0] = new Edge(flist[t].p1, flist[t].p2);
          elist[ecount + 1] = new Edge(flist[t].p2, flist[t].p3);
          elist[ecount + 2] = new Edge(flist[t].p3, flist[t].p1);

          ecount += 3;

          // replace with the last active triangle and walk t backwards
          flist[t] = flist[--aC];
          --t;
          continue;
        }
      }

      // Edges listed twice, in either direction, are shared by two removed triangles and lie
      // inside the cavity. Nulling both leaves only the cavity boundary.
      for (int e = 0; e < ecount; e++) {
        if (elist[e] == null) continue;

        for (int f = e + 1; f < ecount; f++) {
          if (elist[e] == null || elist[f] == null) continue;

          if (elist[e].start == elist[f].end && elist[e].end == elist[f].start) {
            // shared edge: it is interior, so remove both
            elist[e] = elist[f] = null;
            continue;
          } else if (elist[e].start == elist[f].start && elist[e].end == elist[f].end) {
            elist[e] = elist[f] = null;
          }
        }
      }

      // build new triangles from the remaining edges and the current point
      for (int e = 0; e < ecount; e++) {
        if (elist[e] == null) continue;

        // Each boundary edge is joined to the inserted point to fill the cavity.
        Triangle tr = new Triangle(elist[e].start, elist[e].end, points[p]);
        if (flist.length == aC) {
          flist = growTriangles(flist, aC + 50);
        }
        flist[aC++] = tr;
      }
    }

    // Appends the triangles that are still active after the finished ones.
    this.triangles = growTriangles(this.triangles, count + aC);
    System.arraycopy(flist, 0, this.triangles, count, aC);

    count += aC;
    // Triangles using a super-triangle vertex are removed by swapping in the last entry and
    // rechecking the same slot.
    for (int t = 0; t < count; ++t) {
      // skip any triangle touching the super-triangle
      Triangle tr = triangles[t];
      if (tr.p1 == p1 || tr.p1 == p2 || tr.p1 == p3 || tr.p2 == p1
          || tr.p2 == p2 || tr.p2 == p3 || tr.p3 == p1 || tr.p3 == p2
          || tr.p3 == p3) {
        // remove the triangle
        triangles[t] = triangles[--count];
        --t;
      }
    }

    points = sourcePoints;
    // Trims the array to exactly the kept triangles.
    this.triangles = growTriangles(this.triangles, count);
  }

  /**
   * Copies into a new array of newSize. A smaller size truncates; a larger one pads with nulls.
   */
  private static Edge[] growEdges(Edge[] arr, int newSize) {
    Edge[] rv = new Edge[newSize];
    System.arraycopy(arr, 0, rv, 0, Math.min(newSize, arr.length));

    return rv;
  }

  private static Triangle[] growTriangles(Triangle[] arr, int newSize) {
    Triangle[] rv = new Triangle[newSize];
    System.arraycopy(arr, 0, rv, 0, Math.min(newSize, arr.length));

    return rv;
  }

  protected static Point[] realloc(Point[] in, int newSize) {
    Point[] rv = new Point[newSize];
    System.arraycopy(in, 0, rv, 0, Math.min(newSize, in.length));

    return rv;
  }

  /**
   * Linear scan that returns the first matching triangle, so a point on a shared edge takes
   * whichever triangle comes first. Queries outside every triangle return 0.
   */
  public double interpolateAt(double x, double y) {
    for (int i = 0; i < triangles.length; i++)
      if (triangles[i].contains(x, y)) return triangles[i].interpolateZ(x, y);
    return 0d;
  }

  public Triangle[] triangles;
  public Point[] points;
}
