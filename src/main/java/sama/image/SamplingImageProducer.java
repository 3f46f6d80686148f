package sama.image;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.io.IOException;
import java.util.Vector;

import sama.io.ApplicationIOJobQueue;
import sama.util.Debug;
import sama.util.DebugTimer;

/**
 * Image producer that delivers a resampled (reduced size) view of image data,
 * converted to colors through a color scale. Image rows are loaded in blocks
 * on the application I/O job queue.
 */
public class SamplingImageProducer extends MultiFrameImageProducer
		implements PixelConverter {
	private DataLoader loader;
	private byte[] convertedIndexedPixels;
	private int[] convertedRGBPixels;
	private ColorModel model;
	private ColorScale colorScale;
	private boolean directIndexColor = false;
	private boolean directRGBColor = false;
	private final int outputPixelSize = 1;
	private final Point zeroZero = new Point(0, 0);
	/**
	 * Both buffers start filled with this tile, so rows that are not yet loaded or converted show
	 * a stripe pattern instead of blank pixels. A null fill leaves the new buffers zeroed.
	 */
	private byte[][] fill = pattern;
	private int fillScale = 1;
	private static final byte on = (byte) 0xff;
	private static final byte off = (byte) 0x00;
	/**
	 * This is a 5x5 tile where each row has one off byte, shifted one place left per row, which
	 * gives diagonal stripes.
	 */
	private static final byte[][] pattern = new byte[][] { { on, on, on, on,
			off }, { on, on, on, off, on }, { on, on, off, on, on },
			{ on, off, on, on, on }, { off, on, on, on, on }, };
	private static final boolean DEBUG = false;

	/**
	 * construct an ImageProducer for the specified data with the quantity's
	 * color scale, resampled to fit within maxWidth and maxHeight.
	 */
	public SamplingImageProducer(ImageData imageData, int quantity, int maxWidth,
			int maxHeight) {
		this(imageData, quantity, computeResampling(imageData, maxWidth, maxHeight),
				imageData.getColorScale(quantity));
	}

	/**
	 * construct an ImageProducer for the specified data with the quantity's
	 * color scale at the specified resampling.
	 */
	public SamplingImageProducer(ImageData imageData, int quantity,
			float resampling) {
		this(imageData, quantity, resampling, imageData.getColorScale(quantity));
	}

	/**
	 * construct an ImageProducer for the specified data with a custom color
	 * scale, resampled to fit within maxWidth and maxHeight.
	 */
	public SamplingImageProducer(ImageData imageData, int quantity, int maxWidth,
			int maxHeight, ColorScale colorScale) {
		this(imageData, quantity, computeResampling(imageData, maxWidth, maxHeight),
				colorScale);
	}

	/**
	 * @param resampling
	 *            source pixels per output pixel; 2 gives a 1/2 size image.
	 */
	public SamplingImageProducer(ImageData imageData, int quantity,
			float resampling, ColorScale colorScale) {
		this(new DataLoader(imageData, quantity, resampling), colorScale);
	}

	public SamplingImageProducer(DataLoader loader, ColorScale colorScale) {
		super(loader.imageSize.width, loader.imageSize.height, 6);

		this.loader = loader;
		this.colorScale = colorScale;
		// if no color scale specified, use default RGB values
		if (colorScale != null) {
			this.model = colorScale.getColorModel();
			colorScale.addColoredObject(this);
			this.directIndexColor = colorScale.isDirectIndex();
			this.directRGBColor = colorScale.isDirectRGB();
		} else {
			this.model = ColorModel.getRGBdefault();
			directRGBColor = true;
		}
		if (directRGBColor)
			newIntBuffer();
		else
			newByteBuffer();
		// Registering comes last because the loader may convert its available rows at once, and
		// conversion needs the buffer created above.
		loader.addPixelConverter(this);
	}

	public DataLoader getDataLoader() {
		return loader;
	}

	/**
	 * return the raw pixel value at the given image point. An
	 * IndexOutOfBoundsException is thrown if the point lies outside the image.
	 * 
	 * @see #getPixel(Point)
	 */
	public int getPixel(int x, int y) throws IndexOutOfBoundsException {
		return loader.getPixel(x, y);
	}

	/**
	 * return the raw pixel value at the given image point. An
	 * IndexOutOfBoundsException is thrown if the point lies outside the image.
	 * 
	 * @see #getPixel(int,int)
	 */
	public final int getPixel(Point p) throws IndexOutOfBoundsException {
		return loader.getPixel(p.x, p.y);
	}

	/**
	 * same as getPixel(int,int) except value is returned as a String formatted
	 * by the image data. For access to the raw pixel values, use the getPixel
	 * method instead.
	 * 
	 * @see #getPixel(int,int)
	 */
	public String getPixelValueString(int x, int y) throws IndexOutOfBoundsException {
		return loader.getPixelValueString(x, y);
	}

	/**
	 * same as getPixel(Point) except value is returned as a String formatted by
	 * the image data. For access to the raw pixel values, use the getPixel
	 * method instead.
	 * 
	 * @see #getPixel(Point)
	 */
	public String getPixelValueString(Point p) throws IndexOutOfBoundsException {
		return loader.getPixelValueString(p);
	}

	/**
	 * flush consumer data and release all resources
	 */
	public void close() {
		// The loader is detached first, so it stops converting into this producer before the
		// buffers are dropped.
		loader.removePixelConverter(this);
		removeAllConsumers();
		discardConvertedPixels();
	}

	protected static float computeResampling(ImageData imageData, int maxWidth,
			int maxHeight) {
		float xScale = (float) imageData.getPixelsPerLine() / (float) maxWidth;
		float yScale = (float) imageData.getLineCount() / (float) maxHeight;
		// The larger ratio is used so that both dimensions fit. For example, 1000x500 into 200x200
		// gives 5, which makes a 200x100 image. A zero maximum makes a float infinity, and the
		// sampled size is then 0.
		return ((xScale > yScale) ? xScale : yScale);
	}

	protected void deliverConvertedPixels(ImageConsumer ic, int x, int y, int w,
			int h, int offset) {
		if (directRGBColor)
			ic.setPixels(x, y, w, h, model, convertedRGBPixels, offset * outputPixelSize,
					imageArea.width * outputPixelSize);
		else {
			if (directIndexColor)
				convertedIndexedPixels = loader.getSampledPixels()[0];
			ic.setPixels(x, y, w, h, model, convertedIndexedPixels, offset * outputPixelSize,
					imageArea.width * outputPixelSize);
		}
	}

	protected void discardConvertedPixels() {
		convertedIndexedPixels = null;
		convertedRGBPixels = null;
	}

	protected boolean readyToConvert() {
		if (directRGBColor) {
			if (convertedRGBPixels != null)
				return true;
			else
				return false;
		} else {
			if (convertedIndexedPixels != null)
				return true;
			else
				return false;
		}
	}

	protected void finalize() {
		loader.removePixelConverter(this);
		super.finalize();
	}

	private void newByteBuffer() {
		// The buffer holds one byte per sampled pixel (outputPixelSize) and is laid out row by
		// row.
		convertedIndexedPixels = new byte[imageSize.width * imageSize.height];
		convertedRGBPixels = null;

		if (fill == null)
			return;

		int p = 0;
		int tileHeight = fill.length;
		int tileWidth = fill[0].length;
		for (int j = 0; j < imageSize.height; j++)
			for (int i = 0; i < imageSize.width; i++)
				convertedIndexedPixels[p++] = fill[(j / fillScale) % tileHeight][(i
						/ fillScale)
						% tileWidth];
	}

	private void newIntBuffer() {
		convertedRGBPixels = new int[imageSize.width * imageSize.height];
		convertedIndexedPixels = null;

		if (fill == null)
			return;

		int p = 0;
		int tileHeight = fill.length;
		int tileWidth = fill[0].length;
		for (int j = 0; j < imageSize.height; j++)
			for (int i = 0; i < imageSize.width; i++) {
				int v = fill[(j / fillScale) % tileHeight][(i / fillScale) % tileWidth] & 0xff;
				// Each tile byte gives opaque gray, so on (-1) gives 0xffffffff, opaque white, and
				// off gives 0xff000000, opaque black.
				convertedRGBPixels[p++] = 0xff000000 | (v << 16) | (v << 8) | v;
			}
	}

	/*
	 * Convert original pixel values to colors within the area. The results are
	 * stored in the converted pixel buffers and the area is resent to the
	 * consumers.
	 */
	public void convertPixels(byte[][] pixels, int bytesPerPixel, Rectangle imageArea,
			Rectangle area) {
		// After close has discarded the buffers, any later conversion from the loader is ignored.
		if (!readyToConvert())
			return;

		int oldPixelSize = bytesPerPixel;
		int newPixelSize = outputPixelSize;

		DebugTimer.tPrintln("Convert Pixel area");
		int lines = area.height;
		int width = area.width;

		int oldLineLength = imageArea.width * oldPixelSize;
		int newLineLength = imageArea.width * newPixelSize;

		// For example, area (2,3) in a 100-wide image with 2 source bytes per pixel gives
		// newOffset 302 and oldOffset 604.
		int newOffset = (imageArea.width * area.y + area.x) * newPixelSize;
		int oldOffset = (imageArea.width * area.y + area.x) * oldPixelSize;

		if (directRGBColor)
			convertRGBColors(pixels, lines, width, oldOffset, newOffset, oldLineLength,
					newLineLength, oldPixelSize);
		else
			convertIndexColors(pixels, lines, width, oldOffset, newOffset,
					oldLineLength, newLineLength, oldPixelSize);
		DebugTimer.tPrintln("convert done");

		DebugTimer.tPrintln("send Pixel data");
		resend(area);
		DebugTimer.tPrintln("sent");
	}

	private void convertIndexColors(byte[][] pixels, int lines, int width,
			int oldOffset, int newOffset, int oldLineLength, int newLineLength,
			int oldPixelSize) {
		// Without a color scale nothing is converted, so the buffer keeps its fill pattern.
		if (colorScale == null)
			return;

		for (int i = 0; i < lines; i++) {
			for (int j = 0, oP = oldOffset, cP = newOffset; j < width; j++, cP++,
					oP += oldPixelSize) {
				convertedIndexedPixels[cP] = colorScale
						.getColorIndex(loader.getPixel(pixels, oP));
			}
			oldOffset += oldLineLength;
			newOffset += newLineLength;
		}
	}

	private void convertRGBColors(byte[][] pixels, int lines, int width,
			int oldOffset, int newOffset, int oldLineLength, int newLineLength,
			int oldPixelSize) {
		// Without a color scale nothing is converted, so the buffer keeps its fill pattern.
		if (colorScale == null)
			return;

		for (int i = 0; i < lines; i++) {
			for (int j = 0, oP = oldOffset, cP = newOffset; j < width; j++, cP++,
					oP += oldPixelSize) {
				convertedRGBPixels[cP] = model.getRGB(loader.getPixel(pixels, oP));
			}
			oldOffset += oldLineLength;
			newOffset += newLineLength;
		}
	}

	/**
	 * resend the specified consumer all current consumer data pixels. The data
	 * stored for this producer is formatted in data coordinates, with the
	 * origin (0,0) at the top left corner and increasing x to the right and
	 * increasing y down the producer.
	 */
	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		// Before any conversion this sends the fill pattern. After close it sends nothing.
		if (convertedIndexedPixels != null)
			ic.setPixels(0, 0, imageSize.width, imageSize.height, model,
					convertedIndexedPixels, 0, imageSize.width);
		else if (convertedRGBPixels != null)
			ic.setPixels(0, 0, imageSize.width, imageSize.height, model,
					convertedRGBPixels, 0, imageSize.width);
	}

	public ColorScale getColorScale() {
		return colorScale;
	}

	/**
	 * All rows loaded so far are converted again with the new scale and resent.
	 */
	public synchronized void updatedColorScale() {
		loader.reconvertAvailablePixels(this);
		super.updatedColorScale();
	}

	protected void updateColorModel() {
		if (colorScale != null)
			model = colorScale.getColorModel();
	}

	protected ColorModel getColorModel() {
		return model;
	}

	protected void deliverPixels(ImageConsumer ic, Rectangle area) {
		if (convertedIndexedPixels != null)
			ic.setPixels(0, 0, imageSize.width, imageSize.height, model,
					convertedIndexedPixels, 0, imageSize.width);
		else if (convertedRGBPixels != null)
			ic.setPixels(0, 0, imageSize.width, imageSize.height, model,
					convertedRGBPixels, 0, imageSize.width);
	}

	public static class DataLoader implements Runnable {
		protected Dimension imageSize;
		protected Rectangle imageArea;

		private float resampling;
		private byte[][] lineBuffer; // as delivered by Data I/O
		private byte[][] pixels; // sampled data size
		protected ImageData imageData;
		protected int quantity;
		protected Rectangle availableArea = new Rectangle();
		private Vector converters = new Vector();
		private boolean busy = false;
		private boolean paused = false;
		private boolean posted = false; // only one on data queue
		private int nextLineIndex = 0;
		private static final int LINES_PER_BLOCK_LOAD = 4;
		private static final long DELAY_BETWEEN_BLOCK_LOADS = 500l;

		public DataLoader(ImageData imageData, int quantity, int maxWidth,
				int maxHeight) {
			this(imageData, quantity, computeResampling(imageData, maxWidth, maxHeight));
		}

		/**
		 * @param resampling
		 *            source pixels per output pixel; 2 gives a 1/2 size image.
		 */
		public DataLoader(ImageData imageData, int quantity, float resampling) {
			// The sizes are truncated, so 1000 pixels at a resampling of 3 give 333.
			this.imageSize = new Dimension((int) (imageData.getPixelsPerLine() / resampling),
					(int) (imageData.getLineCount() / resampling));
			this.imageData = imageData;
			this.quantity = quantity;
			this.resampling = resampling;

			this.imageArea = new Rectangle(imageSize);

			// create one frame pixel buffers
			int nP = imageData.getPlaneCount();
			lineBuffer = new byte[nP][];
			pixels = new byte[nP][];
			for (int iP = 0; iP < nP; iP++) {
				lineBuffer[iP] = new byte[imageData.getPixelsPerLine()
						* imageData.getBytesPerPixel(iP)];
				pixels[iP] = new byte[imageSize.width * imageSize.height
						* imageData.getBytesPerPixel(iP)];
			}
		}

		/**
		 * coordinate scale factor between the source image data and the
		 * sampled image.
		 */
		public float getScaleFactor() {
			return resampling;
		}

		public ImageData getImageData() {
			return imageData;
		}

		/**
		 * return the raw pixel value at the given image point. An
		 * IndexOutOfBoundsException is thrown if the point lies outside the
		 * image.
		 * 
		 * @see #getPixel(Point)
		 */
		public int getPixel(int x, int y) throws IndexOutOfBoundsException {
			if (!imageArea.contains(x, y))
				throw new IndexOutOfBoundsException("Image Point Unavailable");
			int p = x + (y * imageSize.width);
			p *= imageData.getBytesPerPixel(imageData.getQuantityPlaneIndex(quantity));
			return imageData.getPixel(pixels, p, quantity);
		}

		/**
		 * return the raw pixel value at the given image point. An
		 * IndexOutOfBoundsException is thrown if the point lies outside the
		 * image.
		 * 
		 * @see #getPixel(int,int)
		 */
		public final int getPixel(Point p) throws IndexOutOfBoundsException {
			return getPixel(p.x, p.y);
		}

		/**
		 * same as getPixel(int,int) except value is returned as a String
		 * formatted by the image data. For access to the raw pixel values, use
		 * the getPixel method instead.
		 * 
		 * @see #getPixel(int,int)
		 */
		public String getPixelValueString(int x, int y)
				throws IndexOutOfBoundsException {
			return imageData.getPixelValueString(getPixel(x, y), quantity);
		}

		/**
		 * same as getPixel(Point) except value is returned as a String
		 * formatted by the image data. For access to the raw pixel values, use
		 * the getPixel method instead.
		 * 
		 * @see #getPixel(Point)
		 */
		public String getPixelValueString(Point p)
				throws IndexOutOfBoundsException {
			return imageData.getPixelValueString(getPixel(p), quantity);
		}

		/** start or resume data loading after the given delay */
		public void loadImageData(long delay) {
			// Once every sampled row is loaded, this does nothing.
			if (nextLineIndex >= imageArea.height)
				return;

			paused = false;
			Debug.println("LOADING Image DATA");
			postOnJobQueue(delay);
		}

		/**
		 * implements Runnable by loading next block of image rows into pixel
		 * buffers and converting them to color pixels for delivery to Java AWT
		 * consumers.
		 */
		public void run() {
			try {
				// Loading must run on the I/O queue thread, because run reads and writes its state
				// without locking.
				if (!ApplicationIOJobQueue.isCurrentThread())
					throw new RuntimeException(
							"SamplingImageProducer.DataLoader must be run on ApplicationIOJobQueue");

				if (paused || nextLineIndex >= imageArea.height)
					return;

				// load image lines into intermediate buffer
				int startLineIndex = nextLineIndex;
				try {
					// The check above guarantees at least one row remains. A block holds at most
					// LINES_PER_BLOCK_LOAD rows.
					loadLine(nextLineIndex++);

					for (int i = 1; i < LINES_PER_BLOCK_LOAD; i++)
						if (nextLineIndex < imageArea.height)
							loadLine(nextLineIndex++);
				} catch (Throwable e) {
					// On failure the block is abandoned without conversion or reposting. The
					// finally block still clears posted, so loadImageData can restart loading. The
					// row counter has already moved past the failed row.
					Debug.printStackTrace(e);
					return;
				}

				// convert the loaded image lines
				int lines = nextLineIndex - startLineIndex;
				// Only the rows just loaded are converted, always at full width.
				Rectangle destinationArea = new Rectangle(0, startLineIndex, imageArea.width,
						lines);
				Object[] current = converters.toArray();
				for (int i = 0; i < current.length; i++)
					convertPixels((PixelConverter) current[i], destinationArea);
			} finally {
				posted = false;
			}

			// Loading continues with one block per queued run, waiting DELAY_BETWEEN_BLOCK_LOADS
			// milliseconds between blocks.
			if (nextLineIndex < imageArea.height)
				postOnJobQueue(DELAY_BETWEEN_BLOCK_LOADS); // sleep in queue
		}

		public void addPixelConverter(PixelConverter converter) {
			// Only the list update is locked. Conversion runs outside the lock.
			synchronized (this) {
				converters.addElement(converter);
			}
			// A converter that joins late receives the rows already loaded.
			if (availableArea.height > 0)
				convertPixels(converter, availableArea);

			// if this is the first one, continue loading
			completeLoading();
		}

		public synchronized void removePixelConverter(PixelConverter converter) {
			converters.removeElement(converter);
			// When the last converter leaves, loading pauses, and run then returns without
			// loading.
			if (converters.size() == 0) // stop
				pauseLoading();
		}

		protected byte[][] getSampledPixels() {
			return pixels;
		}

		protected void reconvertAvailablePixels(PixelConverter converter) {
			converter.convertPixels(
					pixels,
					imageData.getBytesPerPixel(imageData.getQuantityPlaneIndex(quantity)),
					imageArea, availableArea);
		}

		public int getPixel(byte[][] data, int p) {
			return imageData.getPixel(data, p, quantity);
		}

		/*
		 * put on job queue
		 */
		private void postOnJobQueue(long delay) {
			// This keeps at most one pending run on the queue. run clears the flag when it
			// finishes.
			if (!posted) {
				posted = true;
				ApplicationIOJobQueue.invokeLater(this, delay);
			}
		}

		private void completeLoading() {
			// Loading resumes here only after a pause. A fresh loader starts loading only through
			// loadImageData.
			if (!paused)
				return;
			Debug.println("CONTINUE LOADING Image DATA");
			loadImageData(1000l);
		}

		private void pauseLoading() {
			paused = true;
		}

		/** convert the sampled pixel values in the area with the converter */
		private void convertPixels(PixelConverter converter, Rectangle area) {
			converter.convertPixels(
					pixels,
					imageData.getBytesPerPixel(imageData.getQuantityPlaneIndex(quantity)),
					imageArea, area);
		}

		/** load a line and update our available image */
		private void loadLine(int destinationLineIndex) throws IOException {
			// The source row is the truncated scaled index, so a resampling of 2.5 maps row 3 to
			// source row 7.
			int sourceLineIndex = (int) (destinationLineIndex * resampling);
			Rectangle sourceArea = new Rectangle(0, sourceLineIndex, imageData.getPixelsPerLine(),
					1);

			int nP = imageData.getPlaneCount();
			int[] pixelSize = new int[nP];
			int[] y = new int[nP];

			for (int iP = 0; iP < nP; iP++) {
				imageData.getPixels(sourceArea, lineBuffer[iP], 0, lineBuffer.length, iP);

				pixelSize[iP] = imageData.getBytesPerPixel(iP);
				// This is the byte offset of the destination row within each plane's sampled
				// buffer.
				y[iP] = destinationLineIndex * imageArea.width * pixelSize[iP];

			}

			// resample horizontally
			float j = 0;
			for (int i = 0; i < imageArea.width; i++) {
				for (int iP = 0; iP < nP; iP++)
					for (int b = 0; b < pixelSize[iP]; b++)
						pixels[iP][i * pixelSize[iP] + y[iP] + b] = lineBuffer[iP][(int) j
								* pixelSize[iP] + b];
				j += resampling;
			}

			availableArea.width = imageArea.width;
			// Rows load top-down from 0, so the available area always spans rows 0 through the
			// last one loaded.
			availableArea.height = destinationLineIndex + 1;
		}

		private final void setPixel(byte[] data, int p, int pixelSize, int v) {
			if (pixelSize > 3)
				data[p++] = (byte) ((v >> 24) & 0xff);
			if (pixelSize > 2)
				data[p++] = (byte) ((v >> 16) & 0xff);
			if (pixelSize > 1)
				data[p++] = (byte) ((v >> 8) & 0xff);

			data[p] = (byte) (v & 0xff);
		}
	}

}
