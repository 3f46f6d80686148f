/*
 * Renders a chart view off-screen and writes it as a GIF to a stream the caller supplies,
 * optionally scaled to a fixed size. The transparency and LZW settings go straight to the encoder,
 * so they must be set before generateImageFile is called.
 */
package lt.selmera.chart.util;

import java.awt.AWTException;
import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

import lt.selmera.chart.View;
import lt.selmera.image.gif.GIFEncoder;

public class GIFEncoderPlugin extends BaseImagePlugin {

	private GIFEncoder encoder;

	public GIFEncoderPlugin(View chartView) {
		super(chartView);
		encoder = new GIFEncoder();
	}

	public GIFEncoderPlugin(int imageWidth, int imageHeight, View chartView) {
		super(imageWidth, imageHeight, chartView);
		encoder = new GIFEncoder();
	}

	public void setTransparent(boolean isTransparent) {
		encoder.setTransparent(isTransparent);
	}

	public void setLZW(boolean lzw) {
		encoder.setLZW(lzw);
	}

	public void generateImageFile(OutputStream out) {
		// A new builder on each call sizes the image from the view's current bounds.
		imageBuilder = new ChartImageBuilder(chartView);
		imageBuilder.render();

		if (scaleImage) {
			chartImage =
				imageBuilder.getImage().getScaledInstance(
					imageWidth,
					imageHeight,
					Image.SCALE_SMOOTH);
			// When the shared fallback flag is set, the unscaled image replaces the scaled one.
			if (Graphics2DFallback.fallbackEnabled) {
				 chartImage = imageBuilder.getImage();
			}
		} else {
			chartImage = imageBuilder.getImage();
		}

		// Encoding errors are rethrown as unchecked exceptions. The caller's stream is closed here in
		// those cases too, before rethrowing.
		RuntimeException failure = null;
		try {
			encoder.encode(chartImage, out);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			failure = new RuntimeException(e);
		} catch (IOException e) {
			failure = new RuntimeException(e);
		} catch (AWTException e) {
			failure = new RuntimeException(e);
		}
		// The stream is closed whether or not encoding failed; a close error is only printed, so
		// it never hides an encoding failure.
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (failure != null) {
			throw failure;
		}
	}

}
