/*
 * Flattens a point in place: XY clears z, YZ clears x, XZ clears y, and any other code leaves it
 * unchanged. With BarSeries3D.useLegacyPath set, XY also clears y and x, and XZ also clears x.
 */
package lt.selmera.chart.chart3D;

import lt.selmera.chart.chart3D.engine.Point3D;

public class ProjectionPlane {

	public static final int XY = 1;
	public static final int YZ = 2;
	public static final int XZ = 3;
	private int plane = 0;


	public ProjectionPlane(int plane)
	{
		this.plane = plane;
	}


	public void project(Point3D p)
	{
		boolean useLegacyPath = BarSeries3D.useLegacyPath;

		switch(this.plane) {
		case XY : {
			p.z = 0.0;
			if(!useLegacyPath) {
				return;
			}
			break;
		}
		case YZ : {
			p.x = 0.0;
			return;
		}
		case XZ : {
			break;
		}
		default :
			return;
		}
		p.y = 0.0;
		if(!useLegacyPath) {
			return;
		}
		p.x = 0.0;
	}

}
