/* Stand-in for the Acme image encoders (Acme.JPM.Encoders.ImageEncoder): only what
 * sama.gui.ImageViewCanvas and sama.dataset.gui.swing.ImageSelection call, i.e. a
 * (ImageProducer, OutputStream) constructor in the subclasses and encode(). */
package Acme.JPM.Encoders;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Collects the pixels of an ImageProducer as opaque rgb values and hands the
 * complete image to the subclass, which writes it in its format.
 */
public abstract class ImageEncoder implements ImageConsumer
{
	protected ImageProducer producer;
	protected OutputStream out;

	private int width = -1, height = -1;
	private int[] rgb;
	private boolean done;
	private int status;

	protected ImageEncoder(ImageProducer producer, OutputStream out)
	{
		this.producer = producer;
		this.out = out;
	}

	/**
	 * Writes the image to the stream (which is flushed, not closed).
	 * @throws IOException if the producer fails or writing fails
	 */
	public synchronized void encode() throws IOException
	{
		done = false;
		producer.startProduction(this);
		try {
			while (!done) wait();
		} catch (InterruptedException e) {
			throw new java.io.InterruptedIOException("interrupted while producing the image");
		} finally {
			producer.removeConsumer(this);
		}
		if (status == IMAGEERROR || status == IMAGEABORTED || rgb == null)
			throw new IOException("image production failed");
		encodePixels(width, height, rgb, out);
		out.flush();
	}

	/** writes the image: rgb holds width*height pixels 0xRRGGBB, row by row */
	protected abstract void encodePixels(int width, int height, int[] rgb, OutputStream out) throws IOException;

	// ---- ImageConsumer

	public synchronized void setDimensions(int width, int height)
	{
		this.width = width;
		this.height = height;
		rgb = new int[width * height];
	}

	public void setProperties(Hashtable props) { }
	public void setColorModel(ColorModel model) { }
	public void setHints(int hints) { }

	public synchronized void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize)
	{
		if (rgb == null) return;
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				store(x + i, y + j, model.getRGB(pixels[off + j * scansize + i] & 0xff));
	}

	public synchronized void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize)
	{
		if (rgb == null) return;
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				store(x + i, y + j, model.getRGB(pixels[off + j * scansize + i]));
	}

	private void store(int x, int y, int argb)
	{
		if (x >= 0 && y >= 0 && x < width && y < height) rgb[y * width + x] = argb & 0xffffff;
	}

	/** the first completion counts; producers may report again when the consumer is removed */
	public synchronized void imageComplete(int status)
	{
		if (done) return;
		this.status = status;
		done = true;
		notifyAll();
	}
}
