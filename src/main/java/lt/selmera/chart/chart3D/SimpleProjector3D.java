/*
 * Perspective projector that maps normalized 3D points (each coordinate nominally 0..1, centred at
 * 0.5) to screen pixels. The setters only store scale, rotation, elevation and 2D offset.
 * prepare() turns these, together with the projection area, into cached sines, products and a
 * screen centre, so it must run after setProjectionArea and after any setter before project or
 * transform is used. project works in one step from normalized coordinates. transform instead
 * rotates, elevates and applies perspective in place, and projectTo2D then converts its x and z to
 * pixels. untransform inverts transform, and projectBackTo3D inverts only projectTo2D.
 */
package lt.selmera.chart.chart3D;

import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.chart3D.engine.Point3D;

public class SimpleProjector3D implements Projector3D {
    protected Rectangle area;
    protected double scaleX, scaleY, scaleZ;        //scaling along each axis
    protected double rotation;        //rotation in radians
    protected double elevation;       //elevation of view in radians
    /**
     * User offset in pixels, added to the area centre in prepare.
     */
    protected int transX2D, transY2D; //2D offset of the projection center
    /**
     * Pixels per normalized unit: a quarter of width plus height, e.g. a 400x200 area gives 150.
     */
    protected int scaling2D;                    //scaling after projection
    /**
     * Screen centre computed by prepare; it stays stale until prepare runs again.
     */
    protected int transX, transY;     //translation after projection {projected area center}
    protected float factor;
    //view point distance
    protected float distance = 5.0f;
    /**
     * scaling2D times distance, e.g. 150 * 5 = 750; it is the numerator of the perspective factor
     * in project.
     */
    protected float distanceXscaling;

    // some precomputed values needed constantly
    protected float
            sin_rotation,
            cos_rotation,
            sin_elevation,
            cos_elevation,
            sx_cos, sy_cos, sz_cos,
            sx_sin, sy_sin, sz_sin;

    public SimpleProjector3D() {
        setScaling(1.0);
        setRotationAngle(0.2617993877991494); //15 degrees
        setElevationAngle(0.2617993877991494); //15 degrees
        set2DTranslation(0, 0);
    }

    public void setProjectionArea(Rectangle bounds) {
        area = bounds;
    }

    public Rectangle getProjectionArea() {
        // Returns a copy, so callers may change it freely; throws NullPointerException if
        // setProjectionArea was never called.
        return new Rectangle(area);
    }

    public void setRotationAngle(double rotation) {
        // Clamps to the range 0..π/2, e.g. 2.0 becomes π/2; the new value has no effect until
        // prepare runs.
        if (rotation > Math.PI / 2) {
            rotation = Math.PI / 2;
        }
        if (rotation < 0.0) rotation = 0.0;
        this.rotation = rotation;
    }


    public double getRotationAngle() {
        return rotation;
    }

    public void setElevationAngle(double elevation) {
        if (elevation > Math.PI / 2) {
            elevation = Math.PI / 2;
        }
        if (elevation < 0.0) elevation = 0.0;
        this.elevation = elevation;
    }

    public double getElevationAngle() {
        return elevation;
    }

    /**
     * Values are not checked; a zero scale makes untransform divide by zero.
     */
    public void setScaling(double scaleX, double scaleY, double scaleZ) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
    }

    public void setScaling(double factor) {
        setScaling(factor, factor, factor);
    }

    public void set2DTranslation(int transX, int transY) {
        transX2D = transX;
        transY2D = transY;
    }

    public void prepare() {
        // Integer centre of the area plus the offset, e.g. area (10,20,400,200) with offset (0,0)
        // gives (210,120).
        this.transX = area.x + area.width / 2 + transX2D;
        this.transY = area.y + area.height / 2 + transY2D;
        scaling2D = (area.width + area.height) / 4;
        this.distanceXscaling = scaling2D * distance;
        sin_rotation = (float) Math.sin(rotation);
        cos_rotation = (float) Math.cos(rotation);
        sin_elevation = (float) Math.sin(elevation);
        cos_elevation = (float) Math.cos(elevation);

        // Scale factors pre-multiplied by the trigonometric terms; x and y use rotation, z uses
        // elevation.
        sx_cos = (float) (scaleX * cos_rotation);
        sx_sin = (float) (scaleX * sin_rotation);
        sy_cos = (float) (scaleY * cos_rotation);
        sy_sin = (float) (scaleY * sin_rotation);
        sz_cos = (float) (scaleZ * cos_elevation);
        sz_sin = (float) (scaleZ * sin_elevation);
    }

    public Point project(NormalizedPoint normPt) {
        return project(normPt, new Point());
    }

    public Point projectTo2D(Point3D p3d) {
        return projectTo2D(p3d, new Point());
    }

    public Point3D projectBackTo3D(Point p2d, double sceneHeigh, Point3D tail) {
        // Inverts projectTo2D only: perspective is not undone and y is simply the given height.
        // E.g. transX 210, scaling2D 150 and p2d.x 360 give x = 1.0; screen y is negated back into
        // z.
        tail.x = (double) (p2d.x - transX) / scaling2D;
        tail.y = sceneHeigh;
        tail.z = (double) -(p2d.y - transY) / scaling2D;
        return tail;
    }

    public Point3D projectBackTo3D(Point p2d, double sceneHeigh) {
        return projectBackTo3D(p2d, sceneHeigh, new Point3D());
    }

    //core procedure
    public Point project(NormalizedPoint p, Point dst) {
        // Throws ClassCastException for any NormalizedPoint that is not a Point3D.
        Point3D pt = (Point3D) p;

        // transform
        float sx = 0.5f - (float) pt.x;
        // x and y are centred and negated, z is centred; scaleZ enters only through the sz_sin and
        // sz_cos products.
        float sy = 0.5f - (float) pt.y;
        float sz = (float) pt.z - 0.5f;
        // Rotation about the vertical axis, using the scaled products from prepare.
        float x = sx * sx_cos - sy * sy_sin;
        float y = sx * sx_sin + sy * sy_cos;
        // project
        float factor = distanceXscaling / (distance + y * cos_elevation - sz * sz_sin);
        float fx = x * factor;
        // Negated because AWT screen y grows downward.
        float fy = -(sz * sz_cos + y * sin_elevation) * factor;

        dst.x = Math.round(fx) + transX; //horizontal coordinate
        dst.y = Math.round(fy) + transY; //vertical coordinate
        return dst;
    }

    //core procedure
    public Point projectTo2D(Point3D p3D, Point dst) {
        // Expects a point that transform has already processed: only x and z are used and depth y
        // is ignored. E.g. x 0.2 with scaling2D 150 lands 30 px right of transX.
        dst.x = Math.round((float) p3D.x * scaling2D) + transX; //horizontal coordinate
        dst.y = Math.round(-(float) p3D.z * scaling2D) + transY; //vertical coordinate
        return dst;
    }

    /**
     * Works in place: scale, rotate about the vertical axis, elevate, then apply perspective. The
     * depth is left in p.y for untransform. The centre point maps to (0,0,0).
     */
    public void transform(Point3D p) {
        double sx = (0.5 - p.x) * scaleX;
        double sy = (0.5 - p.y) * scaleY;
        double sz = (p.z - 0.5) * scaleZ;
        //ROTATE DEGREES
        double x = sx * cos_rotation - sy * sin_rotation;
        double y = sx * sin_rotation + sy * cos_rotation;
        double z = sz;
        //ELEVATE SEGREES
        sx = x;
        sy = y * cos_elevation - z * sin_elevation;
        sz = y * sin_elevation + z * cos_elevation;
        //PERSPECTIVE
        x = distance / (distance + sy);
        p.x = sx * x;
        p.z = sz * x;
        p.y = sy;
    }


    /**
     * Applies the steps of transform in reverse order, each rotation undone with its transposed
     * matrix; it needs p.y to still hold the depth written by transform.
     */
    public void untransform(Point3D p) {
        double x = p.x;
        double y = p.y;
        double z = p.z;

        //PERSPECTIVE
        double perspective = distance / (distance + y);
        x = x / perspective;
        z = z / perspective;
        //DECEVATION
        double u = y * cos_elevation + z * sin_elevation;
        z = -y * sin_elevation + z * cos_elevation;
        y = u;
        //DEROTATION
        u = x * cos_rotation + y * sin_rotation;
        y = -x * sin_rotation + y * cos_rotation;
        x = u;
        //REVERSE SCALE
        p.x = 0.5 - x / scaleX;
        p.y = 0.5 - y / scaleY;
        p.z = z / scaleZ + 0.5;
    }
}
