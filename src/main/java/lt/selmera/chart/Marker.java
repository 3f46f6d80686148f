/*
 * Contract for a drawable marker that is placed at a normalized point through a Projector, tied to
 * a ChartEntity and bounded by a rectangle.
 */
package lt.selmera.chart;

import java.awt.Graphics;
import java.awt.Rectangle;

public interface Marker {

	public void reset();

	public void setEntity(ChartEntity hotSpot);

	public void setLocation(Projector mapper, NormalizedPoint location);

	public void prepare(Graphics graphics);

	public void draw(Graphics graphics);

	public Rectangle getBounds();

	public void setTextAlignment(int orientation, int alignment);
}
