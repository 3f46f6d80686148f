package sama.image;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A movable window onto a (large) image. The ViewPort produces an image of
 * the size of its bounds that shows the pixels of the source image within the
 * bounds. Moving it (setLocation) requests the pixels of the new bounds from
 * the source and sends them as a new frame, so the Image made from the
 * ViewPort stays valid and shows the new area.
 * <p>
 * A LazyImageProducer source is asked for the bounds only; any other source is
 * asked for its whole image and the bounds are cut out of it.
 */
public class ViewPort implements ImageProducer, ImageConsumer
{
	private ImageProducer ip;
	private Dimension wholeImageSize;
	private Rectangle bounds;
	private ColorModel model = ColorModel.getRGBdefault();
	private Vector consumers = new Vector();
	private boolean registered = false;

	public ViewPort(ImageProducer ip)
	{
		this.ip = ip;
		Dimension d = ImageInfoGrabber.getDimensions(ip);
		wholeImageSize = (d == null) ? new Dimension() : d;
		bounds = new Rectangle(wholeImageSize);
	}

	/** size of the whole source image */
	public Dimension getWholeImageSize()
	{
		return new Dimension(wholeImageSize);
	}

	/** the area of the source image shown */
	public synchronized Rectangle getBounds()
	{
		return new Rectangle(bounds);
	}

	/**
	 * Sets the area of the source image shown. Images made from this ViewPort
	 * before keep their size; make a new image after a change of size.
	 */
	public void setBounds(Rectangle r)
	{
		synchronized (this) {
			bounds = new Rectangle(r);
		}
		requestSourcePixels();
	}

	/** moves the area shown to (x,y) of the source image, keeping its size */
	public void setLocation(int x, int y)
	{
		synchronized (this) {
			bounds.setLocation(x, y);
		}
		requestSourcePixels();
	}

	private void requestSourcePixels()
	{
		if (consumers.isEmpty()) return;
		if (ip instanceof LazyImageProducer) {
			registerWithSource();
			((LazyImageProducer)ip).requestPixels(this, getBounds());
		} else {
			synchronized (this) {
				registered = true;
			}
			ip.startProduction(this);
		}
	}

	private synchronized void registerWithSource()
	{
		if (registered) return;
		registered = true;
		ip.addConsumer(this);
	}

	// ---- ImageProducer

	public void addConsumer(ImageConsumer ic)
	{
		synchronized (this) {
			if (ic == null || consumers.contains(ic)) return;
			consumers.addElement(ic);
		}
		Rectangle b = getBounds();
		ic.setDimensions(b.width, b.height);
		ic.setProperties(new Hashtable());
		ic.setColorModel(model);
		ic.setHints(ImageConsumer.RANDOMPIXELORDER);
	}

	public synchronized boolean isConsumer(ImageConsumer ic)
	{
		return consumers.contains(ic);
	}

	public void removeConsumer(ImageConsumer ic)
	{
		boolean last;
		synchronized (this) {
			consumers.removeElement(ic);
			last = consumers.isEmpty() && registered;
			if (last) registered = false;
		}
		if (last) ip.removeConsumer(this);
	}

	public void startProduction(ImageConsumer ic)
	{
		addConsumer(ic);
		requestSourcePixels();
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic)
	{
		requestSourcePixels();
	}

	private ImageConsumer[] consumerArray()
	{
		synchronized (this) {
			ImageConsumer[] a = new ImageConsumer[consumers.size()];
			consumers.copyInto(a);
			return a;
		}
	}

	// ---- ImageConsumer of the source

	public void setDimensions(int width, int height) { }
	public void setProperties(Hashtable props) { }
	public void setHints(int hints) { }

	public void setColorModel(ColorModel model)
	{
		this.model = model;
		ImageConsumer[] a = consumerArray();
		for (int i = 0; i < a.length; i++) a[i].setColorModel(model);
	}

	/**
	 * Cuts the part within the bounds out of a delivery of the source and
	 * passes it on in the coordinates of the bounds.
	 */
	private Rectangle crop(int x, int y, int w, int h)
	{
		return new Rectangle(x, y, w, h).intersection(getBounds());
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize)
	{
		Rectangle b = getBounds();
		Rectangle a = crop(x, y, w, h);
		if (a.isEmpty()) return;
		off += (a.x - x) + (a.y - y) * scansize;
		ImageConsumer[] c = consumerArray();
		for (int i = 0; i < c.length; i++)
			c[i].setPixels(a.x - b.x, a.y - b.y, a.width, a.height, model, pixels, off, scansize);
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize)
	{
		Rectangle b = getBounds();
		Rectangle a = crop(x, y, w, h);
		if (a.isEmpty()) return;
		off += (a.x - x) + (a.y - y) * scansize;
		ImageConsumer[] c = consumerArray();
		for (int i = 0; i < c.length; i++)
			c[i].setPixels(a.x - b.x, a.y - b.y, a.width, a.height, model, pixels, off, scansize);
	}

	/**
	 * A finished image of the source is passed on as a finished frame, so the
	 * consumers stay for the next move.
	 */
	public void imageComplete(int status)
	{
		if (status == STATICIMAGEDONE) status = SINGLEFRAMEDONE;
		ImageConsumer[] c = consumerArray();
		for (int i = 0; i < c.length; i++) c[i].imageComplete(status);
	}
}
