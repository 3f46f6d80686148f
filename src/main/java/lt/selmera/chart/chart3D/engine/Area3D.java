package lt.selmera.chart.chart3D.engine;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

/**
 * An area that can be drawn on a Chart3D.
 */

public abstract class Area3D {
    /**
     * The point that is used to sort polygons according to their distance
     * from the viewpoint.
     */
    public double avgY;

    /**
     * Area3DSet.toZSortedArray orders areas by avgY, so it must be set before sorting.
     */
    public final SurfaceColor fillColor;

    public final Color outlineColor;
    
    public Object tag;

    /**
     * Creates a new polygon.
     * @param fillColor the color used to fill the polygon.
     * @param outlineColor the color used to draw the outline.
     */
    protected Area3D(SurfaceColor fillColor, Color outlineColor) {
        // Both colours are fixed for the lifetime of the area, while avgY and tag stay writable.
        this.fillColor = fillColor;
        this.outlineColor = outlineColor;
    }

    /**
     * Draws this polygon.
     * @param env3D the environment 3D in which to draw
     */
    public abstract void draw(Graphics g, Environment3D env3D);

    /**
     * Projects this area onto the 2D display.
     */
    public abstract Polygon project(Environment3D env3D);

    /**
     * Returns <code>true</code> if this polygon is seen from the back.
     * The method uses the normal vector to decide this, so it is important
     * that all polygons created by the programmer have their vertices oriented
     * in a way that is consistent with the outside/inside orientation -
     * for example, in a counter-clockwise order when looking at the outside
     * of the polygon.
     */
    //@require env3D!=null && normalVector!=null
    public abstract boolean isBackface(Environment3D env3D);
}
