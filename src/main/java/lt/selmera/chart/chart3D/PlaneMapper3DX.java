package lt.selmera.chart.chart3D;

import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.chart3D.engine.Point3D;

/**
 * Maps internal chart X/Y coordinates into the 3D Y/Z plane at a fixed X.
 */
public class PlaneMapper3DX implements PlaneMapper 
{
	protected double x;


	public PlaneMapper3DX(double x)
	{
		this.x = x;
	}

	
	public NormalizedPoint map(double ax, double ay)
	{
		return new Point3D(this.x, ax, ay);
	}

	
	/**
	 * Reuses p, which must be a Point3D. ax becomes y, ay becomes z, and x stays fixed.
	 */
	public NormalizedPoint map(double ax, double ay, NormalizedPoint p)
	{
		Point3D p3 = (Point3D) p;
		p3.y = ax;
		p3.z = ay;
		p3.x = this.x;
		return p3;
	}
	
}
