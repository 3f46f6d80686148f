/*
 * Represents a flat four-cornered face that is projected and drawn like the general polygon, with
 * each corner unrolled by hand. Shading and the backface test use the normal of p1, p2 and p3
 * only, so p4 is expected to lie in the same plane.
 */
package lt.selmera.chart.chart3D.engine;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;

public class Rectangle3D extends Area3D {
  
    public final Point3D p1, p2, p3, p4;
    
    public Rectangle3D(Point3D p1, Point3D p2, Point3D p3, Point3D p4, SurfaceColor fillColor, Color outlineColor) {
        super(fillColor, outlineColor);
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
        avgY = (p1.y + p2.y + p3.y + p4.y) / 4;
    }
    
    /**
     * Overwrites env.nVector and leaves it holding the normal of p1, p2 and p3.
     */
    public boolean isBackface(Environment3D env) {
        env.nVector.normalTo(p1, p2, p3);
        return (env.nVector.y < 0);
    }
    
    /**
     * Allocates fresh arrays, so the returned Polygon stays valid after later draws reuse the
     * environment buffers.
     */
    public Polygon project(Environment3D env) {
        int[] x = new int[4];
        int[] y = new int[4];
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
        env.projector.projectTo2D(p4, pt2D);
        x[3] = pt2D.x;
        y[3] = pt2D.y;
        return new Polygon(x, y, 4);
    }
    
    /**
     * Writes straight into env.xBuffer and env.yBuffer, which must hold at least four entries.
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
        env.projector.projectTo2D(p4, pt2D);
        x[3] = pt2D.x;
        y[3] = pt2D.y;
        // With no fill colour, the normal is not computed and only the outline is drawn.
        if (fillColor != null) {
            env.nVector.normalTo(p1, p2, p3);
            g.setColor(fillColor.getColor(env, env.nVector));
            g.fillPolygon(x, y, 4);
        }
        if (outlineColor != null) {
            g.setColor(outlineColor);
            g.drawPolygon(x, y, 4);
        }
    }
    
    /**
     * Builds a temporary corner array in p1 to p4 order for the shared edge test.
     */
    public boolean contains(Point3D point) {
        return Polygon3D.isInsidePolygon(new Point3D[]{p1, p2, p3, p4}, point);
    }

}
