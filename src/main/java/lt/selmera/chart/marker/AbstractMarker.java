/*
 * Base class for chart markers that gives empty bodies to entity binding, prepare, draw, reset and
 * text alignment, leaving only location projection and bounds for subclasses to supply.
 */
package lt.selmera.chart.marker;

import java.awt.Graphics;
import java.awt.Rectangle;

import lt.selmera.chart.ChartEntity;
import lt.selmera.chart.Marker;
import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.Projector;

/**
 * Abstraction for chart markers.
 * 
 */
public abstract class AbstractMarker implements Marker {

	public void setEntity(ChartEntity entity) {
	}

	public abstract void setLocation(Projector projector, NormalizedPoint loc);

	public abstract Rectangle getBounds();

	public void prepare(Graphics g) {
	}

	public void draw(Graphics g) {
	}

	public void reset() {
	}

	public void setTextAlignment(int horizontalAlignment,
			int verticalAlignment) {
	}
}
