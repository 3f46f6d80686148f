/*
 * Wraps another Projector3D and forwards each call to it unchanged, so a subclass can override
 * only the methods it needs. ConnectedSeries3D uses this to make transform and untransform do
 * nothing for points that are already transformed, and to route project straight to projectTo2D.
 */
package lt.selmera.chart.chart3D;

import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.chart3D.engine.Point3D;

/**
 * Utility class for 3D projectors.
 */
class ProxyProjector3D implements Projector3D {

	/**
	 * Set once by the constructor; with a null delegate, every forwarded call throws
	 * NullPointerException.
	 */
	private Projector3D delegate = null;
	
	
	public ProxyProjector3D(Projector3D delegate)
	{
		this.delegate = delegate;
	}


	public void setProjectionArea(Rectangle area) {
		delegate.setProjectionArea(area);
	}

	
	public Rectangle getProjectionArea() {
		return delegate.getProjectionArea();
	}

	
	public void prepare() {
		delegate.prepare();
	}

	
	public Point project(NormalizedPoint p) {
		return delegate.project(p);
	}

	
	public Point projectTo2D(Point3D p3) {
		return delegate.projectTo2D(p3);
	}


	public Point project(NormalizedPoint source, Point destination) {
		return delegate.project(source, destination);
	}

	
	public Point projectTo2D(Point3D p3, Point p2) {
		p2 = delegate.projectTo2D(p3, p2);
		return p2;
	}

	
	public Point3D projectBackTo3D(Point p2, double z) {
		return delegate.projectBackTo3D(p2, z);
	}

	
	public Point3D projectBackTo3D(Point p2, double z, Point3D p3) {
		return delegate.projectBackTo3D(p2, z, p3);
	}


	public void transform(Point3D p3) {
		this.delegate.transform(p3);
	}


	public void untransform(Point3D p3) {
		this.delegate.untransform(p3);
	}

}
