package lt.selmera.image.png;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

import lt.selmera.util.DefaultListenerList;

/**
 * This class listens to {@code ImageProducer} and gives scan
 * lines when the image is available. These lines may be from different sources
 * covering different portions of the image in case of a progressive scan.
 * <p/>
 * In case of random scan mode just scan lines are given exactly when they are
 * available.
 */
public class ImageScanLineGrabber implements ImageConsumer {
	private ImageProducer producer;

	private boolean grabbing = false;
	
	int width;
	int scanLineBuffer[];
	
	private final DefaultListenerList scanLineListeners = new DefaultListenerList(new ImageScanLineConsumer[0]);

	public void addImageScanLineConsumer(ImageScanLineConsumer consumer) {
		scanLineListeners.addListener(consumer);
	}

	public void removeImageScanLineConsumer(ImageScanLineConsumer consumer) {
		scanLineListeners.removeListener(consumer);
	}
	
	/**
	 * The same buffer is passed for every line and the next pixels overwrite it, so a listener
	 * must use or copy it before returning.
	 */
	private void fireScanLine(int[] scanLine) {
		final ImageScanLineConsumer[] listeners = (ImageScanLineConsumer[]) scanLineListeners.getListeners();
		for (int i = 0; i < listeners.length; i++)
			listeners[i].processScanLine(scanLine);
	}

	private void fireImageComplete() {
		final ImageScanLineConsumer[] listeners = (ImageScanLineConsumer[]) scanLineListeners.getListeners();
		for (int i = 0; i < listeners.length; i++)
			listeners[i].imageComplete();
	}
	
	/**
	 * The flag keeps production from starting more than once per grab. setSource must have been
	 * called first.
	 */
	public void startGrabbing() {
		if (!grabbing) {
			grabbing = true;
			producer.startProduction(this);
		}
	}

	public void stopGrabbing() {
		if (grabbing) {
			grabbing = false;
			producer.removeConsumer(this);
		}
	}
	
	public void setSource(ImageProducer producer) {
		this.producer = producer;
	}

	/**
	 * Error and abort detach the grabber and notify listeners with imageComplete, as does a
	 * finished frame or whole image.
	 */
	public void imageComplete(int status) {
		switch (status) {
		case ImageConsumer.IMAGEERROR:
		case ImageConsumer.IMAGEABORTED:
			stopGrabbing();
			fireImageComplete();
			break;
		case ImageConsumer.SINGLEFRAMEDONE:
		case ImageConsumer.STATICIMAGEDONE:
			stopGrabbing();
			fireImageComplete();
		}
	}

	public void setColorModel(ColorModel model) {
	}

	/**
	 * Replaces the line buffer, so any partly filled line is dropped.
	 */
	public void setDimensions(int width, int height) {
		this.width = width;
		scanLineBuffer = new int[width];
	}

	public void setHints(int hintflags) {
	}

	/**
	 * Every row of a block starts at column x. A line is fired as
	 * soon as its last column is filled. The & 0xff turns the signed byte into an index from 0 to
	 * 255.
	 */
	public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
		int rx = x;
		for (int ry = 0; ry < h; ry++) {
			for (int i = 0; i < w; i++) {
				scanLineBuffer[rx++] = model.getRGB(pixels[off++] & 0xff);
				if (rx == width) {
					fireScanLine(scanLineBuffer);
				}
			}
			rx = x;
			// Skips row padding in the source: with scansize 10 and w 8, two entries are skipped.
			off += (scansize - w);
		}
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
		int rx = x;
		for (int ry = 0; ry < h; ry++) {
			for (int i = 0; i < w; i++) {
				scanLineBuffer[rx++] = model.getRGB(pixels[off++]);
				if (rx == width) {
					fireScanLine(scanLineBuffer);
				}
			}
			rx = x;
			off += (scansize - w);
		}
	}

	public void setProperties(Hashtable properties) {
	}

}
