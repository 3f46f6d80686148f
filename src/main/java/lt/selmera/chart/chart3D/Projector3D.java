package lt.selmera.chart.chart3D;

import java.awt.Point;

import lt.selmera.chart.Projector;
import lt.selmera.chart.chart3D.engine.Point3D;

/**
 * Projector that maps 3D points to the screen and back.
 */
public interface Projector3D extends Projector {
	
	public Point 	projectTo2D(Point3D p3);
	public Point 	projectTo2D(Point3D p3, Point p2);
	public Point3D 	projectBackTo3D(Point p2, double z);
	public Point3D 	projectBackTo3D(Point p2, double z, Point3D p3);
	/**
	 * Both return nothing, so they change the given point in place.
	 */
	public void 	transform(Point3D p3);
	public void 	untransform(Point3D p3);

}
