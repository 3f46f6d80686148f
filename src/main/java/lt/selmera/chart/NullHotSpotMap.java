/*
 * HotSpotMap whose mapping and clearing calls do nothing, shared through one static instance.
 */
package lt.selmera.chart;

import java.awt.Polygon;
import java.awt.Rectangle;

public class NullHotSpotMap extends HotSpotMap {

	public final static NullHotSpotMap instance = new NullHotSpotMap();

	public void mapEntity(ChartEntity entity, Polygon poly) {
	}

	public void mapEntity(ChartEntity entity, Rectangle rect) {
	}

	public void clearEntity(ChartEntity entity) {
	}
}
