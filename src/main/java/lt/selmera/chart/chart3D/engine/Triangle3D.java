/*
 * Represents a flat 3D triangle that is projected, shaded by its normal and drawn through the
 * environment's shared buffers. It can also find where a 3D line meets its face. To do this it
 * first rejects lines quickly, then intersects the line with the triangle's plane, then keeps the
 * point only if it passes the shared edge test.
 */
package lt.selmera.chart.chart3D.engine;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;

public class Triangle3D extends Area3D {
  
    public final Point3D p1, p2, p3;
    
    public Triangle3D(Point3D p1, Point3D p2, Point3D p3, SurfaceColor fillColor, Color outlineColor) {
        super(fillColor, outlineColor);
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        avgY = (p1.y + p2.y + p3.y) / 3;
    }
    
    /**
     * For p1 (0,0,0), p2 (1,0,0) and p3 (0,0,1), the normal is (0,-1,0), so this winding counts as
     * a backface.
     */
    public boolean isBackface(Environment3D env) {
        env.nVector.normalTo(p1, p2, p3);
        return (env.nVector.y < 0);
    }
    
    /**
     * Uses new arrays, unlike draw, so the result does not share the environment buffers.
     */
    public Polygon project(Environment3D env) {
        int[] x = new int[3];
        int[] y = new int[3];
        Point pt2D = env.pt2D;
        env.projector.projectTo2D(p1, pt2D);
        x[0] = pt2D.x;
        y[0] = pt2D.y;
        env.projector.projectTo2D(p2, pt2D);
        x[1] = pt2D.x;
        y[1] = pt2D.y;
        env.projector.projectTo2D(p3, pt2D);
        x[2] = pt2D.x;
        y[2] = pt2D.y;
        return new Polygon(x, y, 3);
    }
    
    /**
     * Needs env.xBuffer and env.yBuffer to hold at least three entries.
     */
    public void draw(Graphics g, Environment3D env) {
        int x[] = env.xBuffer;
        int y[] = env.yBuffer;
        Point pt2D = env.pt2D;
        env.projector.projectTo2D(p1, pt2D);
        x[0] = pt2D.x;
        y[0] = pt2D.y;
        env.projector.projectTo2D(p2, pt2D);
        x[1] = pt2D.x;
        y[1] = pt2D.y;
        env.projector.projectTo2D(p3, pt2D);
        x[2] = pt2D.x;
        y[2] = pt2D.y;
        if (fillColor != null) {
            env.nVector.normalTo(p1, p2, p3);
            g.setColor(fillColor.getColor(env, env.nVector));
            g.fillPolygon(x, y, 3);
        }
        if (outlineColor != null) {
            g.setColor(outlineColor);
            g.drawPolygon(x, y, 3);
        }
    }
    
    public Point3D intersection(Line3D line) {
        final Point3D[] p = new Point3D[]{p1, p2, p3};
        // The cheap rejection runs first, so the plane normal and intersection are computed only
        // for lines that might meet the triangle.
        if (!line.possiblyIntersects(p)) return null;
        Vector3D planeNormal = new Vector3D();
        planeNormal.normalTo(p1, p2, p3);
        // The plane is given by its unit normal and p1; a null result means no crossing point was
        // found.
        Point3D point = line.intersection(planeNormal, p1);
        if (point == null) return null;
        if (!Polygon3D.isInsidePolygon(p, point)) return null;
        return point;
    }
    
    public boolean contains(Point3D point) {
        return Polygon3D.isInsidePolygon(new Point3D[]{p1, p2, p3}, point);
    }
    
}
