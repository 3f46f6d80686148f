/*
 * Mutable 3D vector with in-place operations, used for face normals and light directions. Both
 * normalTo variants normalize their result, so dot products between normals stay within -1 to 1.
 */
package lt.selmera.chart.chart3D.engine;

public final class Vector3D {

    public double x;
    public double y;
    public double z;

    public Vector3D() {
    }

    public Vector3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void normalTo(Vector3D v1, Vector3D v2) {
        x = v1.y * v2.z - v1.z * v2.y;
        y = v1.z * v2.x - v1.x * v2.z;
        z = v1.x * v2.y - v1.y * v2.x;
        normalize();
    }

    /**
     * Computes the cross product of (p2 - p1) and (p3 - p1), so swapping two points flips the
     * normal.
     */
    public void normalTo(Point3D p1, Point3D p2, Point3D p3) {
        x = (p2.y - p1.y) * (p3.z - p1.z) - (p2.z - p1.z) * (p3.y - p1.y);
        y = (p2.z - p1.z) * (p3.x - p1.x) - (p2.x - p1.x) * (p3.z - p1.z);
        z = (p2.x - p1.x) * (p3.y - p1.y) - (p2.y - p1.y) * (p3.x - p1.x);
        normalize();
    }

    public void add(Vector3D v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public void mul(double scalar) {
        x *= scalar;
        y *= scalar;
        z *= scalar;
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * A zero-length vector, for example from collinear points, makes q infinite and every
     * component NaN.
     */
    public void normalize() {
        double q = 1 / length();
        x *= q;
        y *= q;
        z *= q;
    }

    public static double dotProduct(Vector3D v1, Vector3D v2) {
        return (v1.x * v2.x + v1.y * v2.y + v1.z * v2.z);
    }

    public String toString() {
        return "V(" + x + ", " + y + ", " + z + ")";
    }

}
