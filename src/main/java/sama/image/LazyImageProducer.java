package sama.image;

import java.awt.Rectangle;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

/**
 * An ImageProducer that sends pixel data by requested area instead of all at once.
 */
public interface LazyImageProducer extends ImageProducer
{
	/**
	 * Notifies data source that an area is desired.
	 */
	public void requestPixels(Rectangle area);
	/**
	 * Same request, naming the consumer that receives the area.
	 */
	public void requestPixels(ImageConsumer ic, Rectangle area);

	/**
	 * Requests all available parts of the image be sent to the argument consumer.
	 */
	public void requestAvailablePixels(ImageConsumer ic);

	/**
	 * Area that is currently guaranteed to have data available.
	 */
	public Rectangle getAvailableArea();

	/**
	 * Returns the maximum area available for the given value and rectangle.
	 */
	public int getMaximumArea(int u, Rectangle r);
}
