package sama.image;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the image producers that pass on the pixels of one source: it keeps
 * the consumer list and initialises new consumers; the subclasses deliver the
 * pixels (and the completion status) they get from their source.
 */
public abstract class SimpleImageProducer implements ImageProducer
{
	/** size of the produced image */
	protected Dimension imageSize;
	/** the whole image, at (0,0) */
	protected Rectangle imageArea;
	/** ImageConsumer hints sent to every consumer */
	protected int hints;

	private Vector consumers = new Vector();
	private Hashtable properties = new Hashtable();

	protected SimpleImageProducer(Dimension size)
	{
		this(size.width, size.height, ImageConsumer.RANDOMPIXELORDER);
	}

	protected SimpleImageProducer(int width, int height, int hints)
	{
		imageSize = new Dimension(width, height);
		imageArea = new Rectangle(imageSize);
		this.hints = hints;
	}

	/** the color model of the pixels sent */
	protected abstract ColorModel getColorModel();

	/** sends the pixels of the area (in image coordinates) to the consumer */
	protected abstract void deliverPixels(ImageConsumer ic, Rectangle area);

	public synchronized void addConsumer(ImageConsumer ic)
	{
		if (isConsumer(ic)) return;
		addConsumerToList(ic);
		initConsumer(ic);
	}

	protected synchronized void addConsumerToList(ImageConsumer ic)
	{
		if (ic != null && !consumers.contains(ic)) consumers.addElement(ic);
	}

	public synchronized boolean isConsumer(ImageConsumer ic)
	{
		return consumers.contains(ic);
	}

	public synchronized void removeConsumer(ImageConsumer ic)
	{
		consumers.removeElement(ic);
	}

	public synchronized void removeAllConsumers()
	{
		consumers.removeAllElements();
	}

	protected Enumeration getConsumers()
	{
		return ((Vector)consumers.clone()).elements();
	}

	/** sends size, properties, color model and hints */
	protected void initConsumer(ImageConsumer ic)
	{
		ic.setDimensions(imageSize.width, imageSize.height);
		ic.setProperties(properties);
		ColorModel model = getColorModel();
		if (model != null) ic.setColorModel(model);
		ic.setHints(hints);
	}

	public void setProperties(Hashtable props)
	{
		if (props != null) properties = props;
	}

	public void startProduction(ImageConsumer ic)
	{
		addConsumer(ic);
		if (isConsumer(ic)) deliverPixels(ic, imageArea);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic)
	{
		deliverPixels(ic, imageArea);
	}

	protected void finalize()
	{
		removeAllConsumers();
	}
}
