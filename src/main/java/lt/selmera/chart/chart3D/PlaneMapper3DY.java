package lt.selmera.chart.chart3D;

import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.chart3D.engine.Point3D;

/**
 * Maps internal chart X/Y coordinates into the 3D X/Z plane at a fixed Y.
 */
public class PlaneMapper3DY implements PlaneMapper 
{
	protected double y;


	public PlaneMapper3DY(double y)
	{
		this.y = y;
	}

	
	public NormalizedPoint map(double ax, double ay)
	{
		return new Point3D(ax, this.y, ay);
	}

	
	/**
	 * Reuses p, which must be a Point3D. ax becomes x, ay becomes z, and y stays fixed.
	 */
	public NormalizedPoint map(double ax, double ay, NormalizedPoint p)
	{
		Point3D p3 = (Point3D) p;
		p3.x = ax;
		p3.z = ay;
		p3.y = this.y;
		return p3;
	}
	
}
