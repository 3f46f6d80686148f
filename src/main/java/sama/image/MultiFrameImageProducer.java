package sama.image;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Enumeration;

/**
 * Base of the image producers that send the same image again and again:
 * every delivery of an area ends with SINGLEFRAMEDONE, so the consumers stay
 * registered and receive later changes of the pixels (new data, a changed
 * color scale) as further frames.
 * <p>
 * Subclasses deliver the pixels of an area (deliverPixels) and name their
 * color model; this class sends the frames.
 */
public abstract class MultiFrameImageProducer extends SimpleImageProducer implements Colored
{
	protected MultiFrameImageProducer(Dimension size)
	{
		this(size.width, size.height, ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES);
	}

	protected MultiFrameImageProducer(int width, int height, int hints)
	{
		super(width, height, hints);
	}

	/** takes over a changed color model of the color scale */
	protected void updateColorModel() { }

	/**
	 * true if the whole image is held, so that it can be sent to a consumer
	 * as soon as it starts production; lazy producers send only requested areas.
	 */
	protected boolean readyToSendAll() { return true; }

	// ---- ImageProducer

	public void startProduction(ImageConsumer ic)
	{
		addConsumer(ic);
		if (readyToSendAll()) resend(ic, imageArea);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic)
	{
		if (readyToSendAll()) resend(ic, imageArea);
	}

	// ---- sending frames

	/** sends the whole image again to all consumers */
	public void resend()
	{
		resend(imageArea);
	}

	/** sends the area to all consumers, each as a frame */
	public void resend(Rectangle area)
	{
		Enumeration e = getConsumers();
		while (e.hasMoreElements()) resend((ImageConsumer)e.nextElement(), area);
	}

	/** sends the area (limited to the image) to the consumer, as a frame */
	public void resend(ImageConsumer ic, Rectangle area)
	{
		if (ic == null) {
			resend(area);
			return;
		}
		Rectangle a = area.intersection(imageArea);
		if (!a.isEmpty()) deliverPixels(ic, a);
		if (isConsumer(ic)) ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
	}

	// ---- Colored

	public ColorScale getColorScale() { return null; }

	/** the subclasses convert their pixels first, then the converted pixels are sent again */
	public void updatedColorScale()
	{
		updateColorModel();
		sendColorModel();
		resend();
	}

	/** same pixels, new colors: sent again with the new model */
	public void updatedColorMap()
	{
		updateColorModel();
		sendColorModel();
		resend();
	}

	private void sendColorModel()
	{
		ColorModel model = getColorModel();
		if (model == null) return;
		Enumeration e = getConsumers();
		while (e.hasMoreElements()) ((ImageConsumer)e.nextElement()).setColorModel(model);
	}

	/** tells the remaining consumers that no more frames come */
	protected void finalize()
	{
		Enumeration e = getConsumers();
		while (e.hasMoreElements()) ((ImageConsumer)e.nextElement()).imageComplete(ImageConsumer.IMAGEABORTED);
		removeAllConsumers();
	}
}
