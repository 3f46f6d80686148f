/*
 * Projector variant that adds a third rotation, tilt, applied after rotation and elevation in both
 * project and transform, and undone first after perspective in untransform. prepare calls the
 * parent's prepare before caching the tilt sines, so all cached values exist before use.
 * projectTo2D and projectBackTo3D are inherited, so tilted points from transform are flattened the
 * same way as in the parent.
 */
package lt.selmera.chart.chart3D;

import java.awt.Point;

import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.chart3D.engine.Point3D;

// STEREO MODE
public class SimpleProjector3DS extends SimpleProjector3D {
    /**
     * Public final instance field, not static; it gives tilt its initial value.
     */
    public final double defaultStereoAngle = 0.014d; //radians
    protected double tilt = defaultStereoAngle;
    protected float sin_tilt, cos_tilt;

    public SimpleProjector3DS() {
        super();
    }

    public void setTiltAngle(double a) {
        // Unlike rotation and elevation, the tilt is not clamped; it takes effect at the next
        // prepare.
        tilt = a;
    }

    public double getTiltAngle() {
        return tilt;
    }

    public void prepare() {
        // The parent runs first so the shared caches are filled before the tilt values are added.
        super.prepare();
        sin_tilt = (float) Math.sin(tilt);
        cos_tilt = (float) Math.cos(tilt);
    }

    //core procedure
    public Point project(NormalizedPoint p, Point dst) {
        Point3D pt = (Point3D) p;
        // transform
        float sx = 0.5f - (float) pt.x;
        float sy = 0.5f - (float) pt.y;
        // Unlike the parent, scaleZ multiplies z directly here, and elevation is applied as an
        // explicit rotation instead of being folded into the divisor.
        float sz = ((float) pt.z - 0.5f) * (float) scaleZ;
        float x = sx * sx_cos - sy * sy_sin;
        float y = sx * sx_sin + sy * sy_cos;
        // elevation
        float z = y * sin_elevation + sz * cos_elevation;
        y = y * cos_elevation - sz * sin_elevation;
        // tilt
        sx = x;
        // Tilt rotates in the plane of screen x and depth.
        x = sx * cos_tilt - y * sin_tilt;
        y = sx * sin_tilt + y * cos_tilt;
        // project
        float frontalProjection = distanceXscaling / (distance + y);
        float fx = x * frontalProjection;
        float fy = -z * frontalProjection;

        dst.x = Math.round(fx) + transX; //horizontal coordinate
        dst.y = Math.round(fy) + transY; //vertical coordinate
        return dst;
    }

    /**
     * Same as the parent's transform, with the tilt inserted between elevation and perspective;
     * the depth is left in p.y.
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
        //TILT
        x = sx * cos_tilt - sy * sin_tilt;
        sy = sx * sin_tilt + sy * cos_tilt;
        z = sz;
        //PERSPECTIVE
        double perspective = distance / (distance + sy);
        p.x = x * perspective;
        p.y = sy;
        p.z = z * perspective;
    }


    public void untransform(Point3D p) {
        double x = p.x;
        double y = p.y;
        double z = p.z;
        //PERSPECTIVE
        double perspective = distance / (distance + y);
        x = x / perspective;
        z = z / perspective;
        //DETILT
        double u = x * cos_tilt + y * sin_tilt;
        y = -x * sin_tilt + y * cos_tilt;
        x = u;
        //DECEVATION
        u = y * cos_elevation + z * sin_elevation;
        z = -y * sin_elevation + z * cos_elevation;
        y = u;
        //DEROTATE
        u = x * cos_rotation + y * sin_rotation;
        y = -x * sin_rotation + y * cos_rotation;
        x = u;
        //REVERSE SCALE
        p.x = 0.5 - x / scaleX;
        p.y = 0.5 - y / scaleY;
        p.z = z / scaleZ + 0.5;
    }
}
