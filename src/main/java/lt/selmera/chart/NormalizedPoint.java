package lt.selmera.chart;

/**
 * A location in normalized chart space, 0 to 1 along each axis. PlaneMapper produces it,
 * Projector turns it into a screen Point; Point2D, Point3D and PolarPoint implement it.
 */
public interface NormalizedPoint {
}
