package lt.selmera.chart.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.OutputStream;

import lt.selmera.chart.AbstractChartPlugin;
import lt.selmera.chart.View;

/**
 * Base for plugins that write a chart image to a stream. Only the width/height constructor turns
 * scaling on.
 */
public abstract class BaseImagePlugin extends AbstractChartPlugin {

	protected int imageWidth;
	protected int imageHeight;
	protected View chartView;
  protected ChartImageBuilder imageBuilder;
	protected boolean scaleImage;
 
  protected java.awt.Image chartImage;

	/**
	 * The default constructor. Scaling the chart is off.
	 *
	 * @param chartView the <code>View</code> for this chart
	 */
	public BaseImagePlugin(View chartView) {
		super();
		this.chartView = chartView;
		this.scaleImage = false;
	}

	/**
	 * Constructs a plugin with scaled image.
	 *
	 * @param imageWidth the desired width for the output image
	 * @param imageHeight the desired height for the output image
	 * @param chartView the base chart view
	 */
	public BaseImagePlugin(int imageWidth, int imageHeight, View chartView) {
		super();
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.chartView = chartView;
		this.scaleImage = true;
	}

	/**
	 * Activation not required
	 */
	public void activate() {}

	/**
	 * Clean up not required
	 */
	public void deactivate() {}

	/**
	 * Method for chart image generation. The generated image
	 * is written to the given output stream.
	 *
	 * @param out the output stream
	 */
	public abstract void generateImageFile(OutputStream out);

	/*
	 * ChartImageBuilder implementation
	 */

	protected static class ChartImageBuilder {

		private static final ImageFactory factory;

		static {

			// Picks BufferedImage when java.version compares lexically at or above "1.2".
			// Otherwise it uses a frame-backed AWT image.
			factory = System.getProperty("java.version")
			      .compareTo("1.2") >= 0    	
   							? (ImageFactory)new BufferedImageFactory()
								
								: (ImageFactory)new AWTImageFactory();
		}

		protected View chart;
		protected Dimension size;
		protected Image image;
		protected Insets insets;

		public ChartImageBuilder(View chart) {
			this.chart = chart;
			this.insets = new Insets(5, 5, 5, 5);
			// The buffer is the chart bounds plus 5-pixel insets on each side, read once here. For
			// example, a 400x300 chart gives a 410x310 image.
			this.size = new Dimension(
				(int) chart.getBounds().getWidth() + insets.left + insets.right,
				(int) chart.getBounds().getHeight() + insets.top + insets.bottom);
		}

		/**
		 * The image is created lazily and reused by later render calls.
		 */
		private synchronized void ensureImage() {
			if (image == null) {
				image = factory.createImage(size.width, size.height);
			}
		}

		/**
		 * Renders the chart to off-screen buffer.
		 */
		public synchronized void render() {
			ensureImage();
			Graphics g = image.getGraphics();
			// The buffer is cleared with the Graphics' current colour, since it may hold a
			// previous render.
			g.fillRect(
				0,
				0,
				size.width,
				size.height);
			// The chart is validated on the image Graphics before rendering, so the layout matches
			// the buffer.
			chart.validate(g);
			chart.render(g);
			g.dispose();
		}

		/**
		 * Exposes the image.
		 */
		public Image getImage() {
			return image;
		}

		protected static interface ImageFactory {
			public Image createImage(int w, int h);
		}

		protected static final class BufferedImageFactory
			implements ImageFactory {
			public Image createImage(int w, int h) {
				// TYPE_3BYTE_BGR has no alpha channel, so the output image is opaque.
				return new BufferedImage(
					w,
					h,
					BufferedImage.TYPE_3BYTE_BGR);
			}
		}

		protected static final class AWTImageFactory
			implements ImageFactory {

			/**
			 * Component.createImage needs a native peer. Calling addNotify gives the frame one
			 * without showing it.
			 */
			private final static Component frame = new Frame();
			static {
				frame.addNotify();
			}

			public Image createImage(int w, int h) {
				Image image = frame.createImage(w, h);
				if (image == null)
					throw new RuntimeException("Could not create image buffer");
				return image;
			}
		}

	}

}
