/*
 * Places 2D chart coordinates on the 3D plane at a fixed z, with ax becoming x and ay becoming y.
 * The three-argument map overwrites the given point, which must be a Point3D.
 */
package lt.selmera.chart.chart3D;

import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.chart3D.engine.Point3D;

/**
 * Maps internal chart X/Y coordinates into 3D X/Y plane.
 */
public class PlaneMapper3DZ implements PlaneMapper 
{
	protected double z;


	public PlaneMapper3DZ(double z)
	{
		this.z = z;
	}

	
	public NormalizedPoint map(double ax, double ay)
	{
		return new Point3D(ax, ay, this.z);
	}

	
	public NormalizedPoint map(double ax, double ay, NormalizedPoint p)
	{
		Point3D p3 = (Point3D) p;
		p3.x = ax;
		p3.y = ay;
		p3.z = this.z;
		return p3;
	}
	
}
