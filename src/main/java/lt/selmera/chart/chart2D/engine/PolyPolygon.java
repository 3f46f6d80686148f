/*
 * Assembles loose line segments into chains of ComplexPolygon and then closes the chains against a
 * rectangular viewport. addEdge attaches each new edge to the end or start of a matching chain, or
 * opens a new chain, and then merges at most one pair of chains that meet end to start. complete
 * closes each chain along the viewport border, in a direction set by the chain's polarity, and may
 * add the full viewport rectangle.
 */
package lt.selmera.chart.chart2D.engine;

import lt.selmera.util.ObjectArray;

public class PolyPolygon {

  private static final double EPSILON = 1e-20;

  protected ObjectArray polygons = new ObjectArray();

  public int polygonCount() { return polygons.size(); }

  public ComplexPolygon[] polygons() {
    ComplexPolygon[] hols = new ComplexPolygon[polygons.size()];
    polygons.toArray(hols);
    return hols;
  }

  public void complete(double xMin, double yMin, double xMax, double yMax)  {
    boolean mode = hmode;
    boolean complex = true;
    for (int i = 0; (mode && i == 0) || i < polygons.size(); i++) {
      ComplexPolygon u = (ComplexPolygon)polygons.elementAt(i);
      int last = u.npoints - 1;
      boolean polarity = u.isComplex();

      // Heuristically determine inner or outer closure.
	  closure: if (Math.abs(u.x[last] - u.x[0]) > EPSILON && Math.abs(u.y[last] - u.y[0]) > EPSILON) {
	// A chain that runs from the left edge to the right edge is treated as not complex, and one
	// that runs right to left as complex; the y tests apply the same rule from bottom to top.
	if (Math.abs(u.x[0] - xMin) < EPSILON && Math.abs(u.x[last] - xMax) < EPSILON) { polarity= false; if (!mode) break closure; }
	if (Math.abs(u.x[last] - xMin) < EPSILON && Math.abs(u.x[0] - xMax) < EPSILON) { polarity= true; if (!mode) break closure; }
	if (Math.abs(u.y[0] - yMin) < EPSILON && Math.abs(u.y[last] - yMax) < EPSILON) { polarity= false; if (!mode) break closure; }
	if (Math.abs(u.y[last] - yMin) < EPSILON && Math.abs(u.y[0] - yMax) < EPSILON) { polarity= true; if (!mode) break closure; }
		
      // Otherwise a corner is appended, using xMin if either end lies on xMin and xMax if not, and
      // likewise for y; polarity is then recomputed for the new shape.
      u.append(Math.abs(u.x[0] - xMin) < EPSILON || Math.abs(u.x[last] - xMin) < EPSILON ? xMin : xMax, Math.abs(u.y[0] - yMin) < EPSILON || Math.abs(u.y[last] - yMin) < EPSILON ? yMin : yMax);
	polarity = u.isComplex();
	  }
      u.complete(polarity, xMin, yMin, xMax, yMax);
      // complex stays true only while every chain's polarity is true.
      complex &= polarity;
    }
    if (complex) {
      // The rectangle is closed explicitly, ending on its start point (xMin,yMin).
      ComplexPolygon h= new ComplexPolygon(xMin, yMin);
	  h.append(xMin, yMax); h.append(xMax, yMax);
      h.append(xMax, yMin);
	  h.append(xMin, yMin);
      polygons.addElement(h);
    }
  }

  public void addEdge(double x1, double y1, double x2, double y2) {
	boolean mode = hmode;
	// Edges whose summed x and y distance is below EPSILON are dropped.
	if(Math.abs(x1 - x2) + Math.abs(y1 - y2) < EPSILON) return;
	ComplexPolygon curr = null, u = null;
    for (int i = 0; (mode && i == 0) || i < polygons.size(); i++) {
	  curr= (ComplexPolygon)polygons.elementAt(i);
      // The first chain that can take the edge at either end receives it.
      if (curr.endsAt(x1, y1)) { curr.append(x2, y2); if (!mode) { u = curr; break; } }
      if (curr.startsAt(x2, y2)) { curr.prepend(x1, y1); if (!mode) { u = curr; break; } }
    }
    // u stays null when no polygon could be extended by the edge.
    if (u == null && !mode) {
      ComplexPolygon v = new ComplexPolygon(x1, y1);
      v.append(x2, y2);
      polygons.addElement(v);
    } else {
      // Check for loops
      for (int i = 0; i < polygons.size(); i++) {
		ComplexPolygon v = (ComplexPolygon)polygons.elementAt(i);
        if (u != v && v.endsAt(u.x[0], u.y[0])) { v.append(u); polygons.removeElement(u); return; }
		if (u != v && u.endsAt(v.x[0], v.y[0])) { u.append(v); polygons.removeElement(v); return; }
      }
    }
  }
  public static boolean hmode;
}
