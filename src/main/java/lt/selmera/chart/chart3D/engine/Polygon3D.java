/*
 * Represents a flat 3D polygon with any number of vertices, drawn by projecting each vertex to
 * screen coordinates and filling with a colour shaded by the face normal. The normal always comes
 * from the first three vertices, so the vertices should lie in one plane with consistent winding.
 * Each call overwrites the environment's shared scratch objects (pt2D, nVector and the coordinate
 * buffers). The static edge test is also used by the rectangle and triangle classes.
 */
package lt.selmera.chart.chart3D.engine;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;

public class Polygon3D extends Area3D {

    public final Point3D p[];

    public Polygon3D(Point3D[] p, SurfaceColor fillColor, Color outlineColor) {
        super(fillColor, outlineColor);
        this.p = p;
        // avgY gets the mean y of the vertices; for example, y values 0, 2 and 4 give 2.
        avgY = p[0].y;
        for (int i = 1; i < p.length; i++) avgY += p[i].y;
        avgY /= p.length;
    }
    
    /**
     * Uses the normal of the first three vertices, so winding order decides which side counts as
     * the back.
     */
    public boolean isBackface(Environment3D env) {
        env.nVector.normalTo(p[0], p[1], p[2]);
        return (env.nVector.y < 0);
    }
    
    public void draw(java.awt.Graphics g, Environment3D env) {
        final int pointCount = p.length;
        // The shared buffers are reused only when they are strictly longer than the vertex count;
        // otherwise this call allocates its own arrays.
        int x[] = (pointCount < env.xBuffer.length) ? env.xBuffer : new int[pointCount];
        int y[] = (pointCount < env.yBuffer.length) ? env.yBuffer : new int[pointCount];
        Point pt2D = env.pt2D;
        for (int i = 0; i < pointCount; i++) {
            env.projector.projectTo2D(p[i], pt2D);
            x[i] = pt2D.x;
            y[i] = pt2D.y;
        }
        if (fillColor != null) {
            env.nVector.normalTo(p[0], p[1], p[2]);
            g.setColor(fillColor.getColor(env, env.nVector));
            g.fillPolygon(x, y, pointCount);
        }
        if (outlineColor != null) {
            g.setColor(outlineColor);
            g.drawPolygon(x, y, pointCount);
        }
    }
    
    /**
     * Takes a projection computed earlier, for example by project, and so skips projecting each
     * vertex again.
     */
    public void draw(Graphics g, Environment3D env, Polygon projection) {
        if (fillColor != null) {
            env.nVector.normalTo(p[0], p[1], p[2]);
            g.setColor(fillColor.getColor(env, env.nVector));
            g.fillPolygon(projection);
        }
        if (outlineColor != null) {
            g.setColor(outlineColor);
            g.drawPolygon(projection);
        }
    }
    
    public Polygon project(Environment3D env) {
        final int pointCount = p.length;
        int x[] = new int[pointCount];
        int y[] = new int[pointCount];
        Point pt2D = env.pt2D;
        for (int i = 0; i < pointCount; i++) {
            env.projector.projectTo2D(p[i], pt2D);
            x[i] = pt2D.x;
            y[i] = pt2D.y;
        }
        return new Polygon(x, y, pointCount);
    }
    
    static boolean isInsidePolygon(Point3D[] p, Point3D point) {
        Vector3D planeNormal = new Vector3D();
        planeNormal.normalTo(p[0], p[1], p[2]);
        int n = p.length;
        Vector3D v = new Vector3D();
        // Each edge together with the point forms a triangle; a normal pointing against the plane
        // normal (a negative dot product) puts the point outside that edge. Passing every edge
        // counts as inside, which suits convex polygons.
        for (int i = n - 1; i >= 0; i--) {
            v.normalTo(p[i], p[(i + 1) % n], point);
            double d = Vector3D.dotProduct(v, planeNormal);
            int s = (d < 0) ? -1 : (d == 0) ? 0 : 1;
            if (s < 0) return false;
        }
        return true;
    }
    
    public boolean contains(Point3D point) {
        return isInsidePolygon(p, point);
    }
    
}
