package lt.selmera.chart;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * To begin projection, use this interface's methods in the following order:
 * 1.	Optionally, you can call setProjectionArea(Rectangle)
 * 2.	Call prepare()
 * 3.	Call project(NormalizedPoint) as many times, as needed
 * 4. 	Repeat steps 1-3
 */
public interface Projector {

	/**
	 * After changing the area, prepare() must be called again before the next project().
	 */
	void setProjectionArea(Rectangle area);

	Rectangle getProjectionArea();

	Point project(NormalizedPoint point);
	
	Point project(NormalizedPoint point, Point destPoint);

	/**
	 * You have to call this method before each projection. project(NormalizedPoint) method
	 * relies on this call.
	 */
	void prepare();

}
