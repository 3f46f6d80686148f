package lt.selmera.chart.chart3D.engine;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;

public final class SurfaceRectangle extends Area3D {

    /**
     * Tolerance on the difference of the two diagonal scores; below it the quad is drawn whole
     * instead of split.
     */
    private static final double EPSILON = 0.01;
    
    public final Point3D p1, p2, p3, p4;
    /**
     * Per-vertex normals supplied by the caller, compared against m1..m4 to choose the split
     * diagonal.
     */
    public final Vector3D n1, n2, n3, n4;
    
    public final Vector3D m1, m2, m3, m4;
    
    public SurfaceRectangle(Point3D p1, Point3D p2, Point3D p3, Point3D p4, 
            Vector3D n1, Vector3D n2, Vector3D n3, Vector3D n4, 
            SurfaceColor fillColor, Color outlineColor) {
        super(fillColor, outlineColor);
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
        this.n1 = n1;
        this.n2 = n2;
        this.n3 = n3;
        this.n4 = n4;
        // Each mi is the normal of the corner triangle at pi with its next and previous neighbour,
        // all with the same winding. A flat quad gives four equal normals; collinear corners give
        // NaN components.
        m1 = new Vector3D();
        m2 = new Vector3D();
        m3 = new Vector3D();
        m4 = new Vector3D();
        m1.normalTo(p1, p2, p4);
        m2.normalTo(p2, p3, p1);
        m3.normalTo(p3, p4, p2);
        m4.normalTo(p4, p1, p3);
        avgY = (p1.y + p2.y + p3.y + p4.y) / 4;
    }

    /**
     * Throws; this face is handled only through draw and intersection.
     */
    public boolean isBackface(Environment3D env) {
        throw new Error("Not Supported");
    }
    
    public Polygon project(Environment3D env) {
        throw new Error("Not Supported");
    }
    
    public void draw(Graphics g, Environment3D env) {
        int x[] = env.xBuffer;
        int y[] = env.yBuffer;
        Point pt2D = env.pt2D;
        // Divide the rectangle into 2 triangles by an axis passing through the pair 
        // of points (p1, p3) or (p2, p4), depending which axis point 
        // positions are less dependent on the nearby points.
        final double scoreA = Math.max(Math.abs(Vector3D.dotProduct(n1, m1)), Math.abs(Vector3D.dotProduct(n3, m3)));
        final double scoreB = Math.max(Math.abs(Vector3D.dotProduct(n2, m2)), Math.abs(Vector3D.dotProduct(n4, m4)));
        // A lower score means the given normals at that diagonal's ends are closer to
        // perpendicular to the corner normals. The lower-scoring diagonal is used for the split.
        if (Math.abs(scoreA - scoreB) < EPSILON) {
            // Draw a single quadrilateral with the averaged normal.
            Vector3D normal = new Vector3D();
            normal.add(m1);
            normal.add(m2);
            normal.add(m3);
            normal.add(m4);
            normal.normalize();
            // Assemble the polygon:
            env.projector.projectTo2D(p1, pt2D);
            x[0] = pt2D.x;
            y[0] = pt2D.y;
            env.projector.projectTo2D(p2, pt2D);
            x[1] = pt2D.x;
            y[1] = pt2D.y;
            env.projector.projectTo2D(p3, pt2D);
            x[2] = pt2D.x;
            y[2] = pt2D.y;
            env.projector.projectTo2D(p4, pt2D);
            x[3] = pt2D.x;
            y[3] = pt2D.y;
            if (fillColor != null) {
                g.setColor(fillColor.getColor(env, normal));
                g.fillPolygon(x, y, 4);
            }
            if (outlineColor == null) return;
            g.setColor(outlineColor);
            g.drawPolygon(x, y, 4);
            return;
        }
        // True only when m2.y and m4.y have strictly opposite signs; a zero y gives false. Then
        // the p1-p3 diagonal is outlined. Otherwise drawPolyline leaves out the closing p3-to-p1
        // edge.
        final boolean sameNormalXYRegion = (m2.y > 0) && (m4.y < 0) ||
                                           (m2.y < 0) && (m4.y > 0);
        // The axis has a bend exactly on points p1 or p3.
        if (scoreA < scoreB) {
            // Draw p1, p2 and p3.
            env.projector.projectTo2D(p1, pt2D);
            x[0] = pt2D.x;
            y[0] = pt2D.y;
            // Of p2 and p4, the corner with larger y forms the first triangle, and the second
            // triangle paints over it. Each fill uses that corner's normal.
            env.projector.projectTo2D((p2.y > p4.y) ? p2 : p4, pt2D);
            x[1] = pt2D.x;
            y[1] = pt2D.y;
            env.projector.projectTo2D(p3, pt2D);
            x[2] = pt2D.x;
            y[2] = pt2D.y;
            if (fillColor != null) {
                g.setColor(fillColor.getColor(env, (p2.y > p4.y) ? m2 : m4));
                g.fillPolygon(x, y, 3);
            }
            if (outlineColor != null) {
                g.setColor(outlineColor);
                if (sameNormalXYRegion) {
                    // Connect the p1 with p3.
                    g.drawPolygon(x, y, 3);
                } else {
                    // Almost as if the up view on the rectangle
                    // normal is perpendicular to the screen.
                    g.drawPolyline(x, y, 3);
                }
            }
            // Draw p1, p3 and p4.
            env.projector.projectTo2D((p2.y > p4.y) ? p4 : p2, pt2D);
            // Only slot 1 is replaced. Slots 0 and 2 still hold p1 and p3 from the first triangle,
            // so nothing may overwrite them in between.
            x[1] = pt2D.x;
            y[1] = pt2D.y;
            if (fillColor != null) {
                g.setColor(fillColor.getColor(env, (p2.y > p4.y) ? m4 : m2));
                g.fillPolygon(x, y, 3);
            }
            if (outlineColor == null) return;
            g.setColor(outlineColor);
            if (sameNormalXYRegion) {
                // Connect the p1 with p3.
                g.drawPolygon(x, y, 3);
                return;
            }
            // Almost as if the up view on the rectangle
            // normal is perpendicular to the screen.
            g.drawPolyline(x, y, 3);
            return;
        }
        // Same sign rule as sameNormalXYRegion, applied to m1 and m3 for the p2-p4 diagonal.
        final boolean useFullBright = (m1.y > 0) && (m3.y < 0) ||
                                      (m1.y < 0) && (m3.y > 0);
        // Draw p4, p1 and p2.
        env.projector.projectTo2D(p4, pt2D);
        x[0] = pt2D.x;
        y[0] = pt2D.y;
        // Slots 0 and 2 hold p4 and p2 for both triangles. The corner with larger y of p1 and p3
        // is drawn first.
        env.projector.projectTo2D((p1.y > p3.y) ? p1 : p3, pt2D);
        x[1] = pt2D.x;
        y[1] = pt2D.y;
        env.projector.projectTo2D(p2, pt2D);
        x[2] = pt2D.x;
        y[2] = pt2D.y;
        if (fillColor != null) {
            g.setColor(fillColor.getColor(env, (p1.y > p3.y) ? m1 : m3));
            g.fillPolygon(x, y, 3);
        }
        if (outlineColor != null) {
            g.setColor(outlineColor);
            if (useFullBright) {
                // Connect the p2 with p4.
                g.drawPolygon(x, y, 3);
            } else {
                // Almost as if the up view on the rectangle
                // normal is perpendicular to the screen.
                g.drawPolyline(x, y, 3);
            }
        }
        // Swaps in the remaining corner while keeping slots 0 and 2.
        env.projector.projectTo2D((p1.y > p3.y) ? p3 : p1, pt2D);
        x[1] = pt2D.x;
        y[1] = pt2D.y;
        if (fillColor != null) {
            g.setColor(fillColor.getColor(env, (p1.y > p3.y) ? m3 : m1));
            g.fillPolygon(x, y, 3);
        }
        if (outlineColor != null) {
            g.setColor(outlineColor);
            if (useFullBright) {
                // Connect the p2 with p4.
                g.drawPolygon(x, y, 3);
                return;
            }
            // Almost as if the up view on the rectangle
            // normal is perpendicular to the screen.
            g.drawPolyline(x, y, 3);
        }
    }

    public Point3D intersection(Line3D line) {
        // Skip when the line lies wholly to one side of the bounding box of this surface rectangle on some axis.
        final double rx = Math.max(Math.max(p1.x, p2.x), Math.max(p3.x, p4.x));
        final double lx = Math.min(Math.min(p1.x, p2.x), Math.min(p3.x, p4.x));
        final double ry = Math.max(Math.max(p1.y, p2.y), Math.max(p3.y, p4.y));
        final double ly = Math.min(Math.min(p1.y, p2.y), Math.min(p3.y, p4.y));
        final double rz = Math.max(Math.max(p1.z, p2.z), Math.max(p3.z, p4.z));
        final double lz = Math.min(Math.min(p1.z, p2.z), Math.min(p3.z, p4.z));
        if ((Math.min(line.p1.x, line.p2.x) > rx || Math.max(line.p1.x, line.p2.x) < lx) ||
            (Math.min(line.p1.y, line.p2.y) > ry || Math.max(line.p1.y, line.p2.y) < ly) ||
            (Math.min(line.p1.z, line.p2.z) > rz || Math.max(line.p1.z, line.p2.z) < lz)) return null;
        // Construct 2 triangles:
        Triangle3D t1, t2;
        final double scoreA = Math.max(Math.abs(Vector3D.dotProduct(n1, m1)), Math.abs(Vector3D.dotProduct(n3, m3)));
        final double scoreB = Math.max(Math.abs(Vector3D.dotProduct(n2, m2)), Math.abs(Vector3D.dotProduct(n4, m4)));
        // Same diagonal rule as draw but without the EPSILON case, so equal scores split along
        // p2-p4. Colors are null because these triangles serve only geometry.
        if (scoreA < scoreB) {
            t1 = new Triangle3D(p1, p2, p3, null, null);
            t2 = new Triangle3D(p3, p4, p1, null, null);
        } else {
            t1 = new Triangle3D(p4, p1, p2, null, null);
            t2 = new Triangle3D(p2, p3, p4, null, null);
        }
        // Swap triangles, to have bigger in the front.
        if (t1.avgY < t2.avgY) {
            Triangle3D t = t1;
            t1 = t2;
            t2 = t;
        }
        // Try to intersect with the front triangle.
        Point3D point = t1.intersection(line);
        // The first hit wins, so a point on the larger-avgY triangle is returned even when the
        // other triangle is also crossed.
        if (point != null) return point;
        // Try to intersect with the remaining triangle.
        point = t2.intersection(line);
        if (point != null) return point;
        return null;
    }
    
}
