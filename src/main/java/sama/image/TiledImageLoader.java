package sama.image;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

import sama.io.ApplicationIOJobQueue;
import sama.util.Debug;
import sama.util.DebugTimer;
import sama.util.RunnableQueue;

/**
* Host side Image cache<P>
* Pixel data is organized into a rectangular, wrapped buffer of memory,
* managed by this class; it may be combined by calling code into a scrolling
* or tile based viewing sub-system.<P>
* This class exposes a basic pixel level interface and loads Image data from
* its ImageData object on the ApplicationIOJobQueue.<P>
* Support Classes are provided to simplify access to a secondary(Co)
* data set needed when data model is not a simple single or multi-plane
* set but rather a mixed format with both a pixel data set and a Container
* or overlay of some other data.<P>
* @see ImageData
*/

public class TiledImageLoader {

	/** full extent of the ImageData
	*/
	protected Rectangle imageArea;

	/** the zero point
	*/
	protected static final Point p0 = new Point(0, 0);

	/** 2 dimensional buffer of data to be displayed, first dimension is
	* the plane, second dimension is pixel based, it is assumed to be box
	* shaped and wrapped vertically for rapid scrolling and refresh
	*/
	private	byte[][]	pixels;

	/** ImageData planes
	*/
	private	 int		planes;
	/** total planes both ImageData types
	*/
	private	 int		totalPlanes;
	/** bytes per pixel for each ImageData plane, used for pixel location
	*/
	private	 int[]		pixelSizes;

	/** data Model and storage for pixel loader
	*/
	private	ImageData	imageData;

	/** location of current data
	*/
	private Rectangle	from = new Rectangle();
	/** orgin of this wrapped data
	*/
	private Point		origin = new Point();

	/** the linear size, in pixels, of each tile
	*/
	private int tileSize;//default = DEFAULT_TILE_SIZE
	/** the data buffer width, whole tiles wide
	*/
	private int fullWidth;

	/** busy flag, not read anywhere in this class
	*/
	private boolean	busy = false;

	/** sys verbose debug
	*/
	private static final boolean DEBUG = false;

	/** default tile size in pixels
	*/
	private static final int DEFAULT_TILE_SIZE = 512;

	/**
	* creates an wrapper for pixel data of an ImageData, using the
	* default tile size.
	* @see sama.io.ApplicationIOJobQueue
	* @param imageData pixel data
	* @exception IOException
	*/
	public TiledImageLoader(ImageData imageData) throws IOException {
		this(imageData, DEFAULT_TILE_SIZE);
	}
	/**
	* creates an wrapper for pixel data of an ImageData.
	* @see sama.io.ApplicationIOJobQueue
	* @param imageData pixel data
	* @param tileSize the desired tile size
	* @exception IOException
	*/
	public TiledImageLoader(ImageData imageData, int tileSize)
	throws IOException {
		this.imageData = imageData;
		this.tileSize = tileSize;

		imageArea = new Rectangle(0, 0,
								imageData.getPixelsPerLine(),
								imageData.getLineCount());
		planes = imageData.getPlaneCount();
		totalPlanes = planes;
		ImageData coData = imageData.getCoImageData();
		if (coData != null) {
			totalPlanes = planes + coData.getPlaneCount();
		}
		// Plane arrays start null; own planes come first, followed by co planes when there is co
		// data.
		pixels = new byte[totalPlanes][];
		pixelSizes = new int[planes];
		for (int i=0; i < planes; i++) {
			pixelSizes[i] = imageData.getBytesPerPixel(i);
		}

		// Image width rounded up to whole tiles; e.g. width 1000 with tile 512 gives 1024.
		// tileSize must be positive.
		fullWidth = (int) Math.ceil((double) imageArea.width / tileSize)
			* tileSize;
	}
	/**
	* Cache for dual stream images containing pixel data and Attributes or
	* Overlay data.
	* @see sama.io.ApplicationIOJobQueue
	*/
	static public class Duplex extends TiledImageLoader {
		private final TiledImageLoader coLoader;
		private final ImageData imageData;

		/**
		* creates an Duplex cache for pixel data of an ImageData.<P>
		* This object creates a loader for the CoImageData and loads both
		* upon request.
		* @param imageData pixel data
		* @exception IOException
		*/
		public Duplex(ImageData imageData) throws IOException {
			this(imageData, DEFAULT_TILE_SIZE);
		}
		/**
		* creates an Duplex cache for pixel data of an ImageData.
		* @param imageData pixel data
		* @param tileSize the desired tile size
		* @exception IOException
		*/
		public Duplex(ImageData imageData, int tileSize) throws IOException {
			super(imageData, tileSize);
			this.imageData = imageData;
			// The co ImageData must not be null, since the loader constructor reads its dimensions
			// at once. The super constructor has already counted its planes in totalPlanes.
			coLoader = new TiledImageLoader(imageData.getCoImageData(),
											tileSize);
		}

		/** get Image anotation or Attribute data container
		*/
		public ImageData getCoImageData() {
			return coLoader.getImageData();
		}
		/**
		* causes the co and image ImageData to be reloaded for the
		* requested tile.
		* @param newArea the area to load into
		*/
		public RunnableQueue.Receipt loadNewPixels(final Rectangle newArea) {
			// The co job is queued before the primary job; the primary job's refreshPlanes takes
			// references to whatever planes the co loader holds when it runs.
			coLoader.loadNewPixels(newArea);
			return super.loadNewPixels(newArea);
		}
		/**
		* causes the co and primary ImageData to be reloaded for the
		* requested tile.
		* @param newArea the area to load into
		*/
		public RunnableQueue.Receipt loadPixels(final Rectangle newArea) {
			coLoader.loadPixels(newArea);
			return super.loadPixels(newArea);
		}

		protected void refreshPlanes(byte[][] newPixels, int planeOffset) {
			// The co planes are shared by reference, so in-place reloads of the co loader show
			// here too, while its loadNewPixels gives it new arrays.
			coLoader.copyCoPlanes(newPixels, planeOffset);
		}
	}

	/** tile size as a square Dimension
	*/
	public Dimension getTileSize() {
		return new Dimension(tileSize, tileSize);
	}
	/** get ImageData for Core metadata access
	*/
	public ImageData getImageData() {
		return imageData;
	}

	/**
	* gets pixel value from the wrapped cache.
	* @see #getPixel(Point, int)
	* @param x pixel coordinate
	* @param y pixel coordinate
	* @param quantity as generic ifQuantity
	* @return a pixel value
	* @exception IndexOutOfBoundsException when the point is not cached
	*/
	public synchronized int getPixel(int x, int y, int quantity)
	throws IndexOutOfBoundsException {
		// from starts empty, so every read throws until a load has completed.
		if (!from.contains(x, y)) {
			throw new IndexOutOfBoundsException("Image Point Unavailable");
		}
		int plane =imageData.getQuantityPlaneIndex(quantity);
		// Pixel index within the plane; only rows wrap, modulo from.height, and the result is
		// scaled to bytes by the plane's pixel size.
		int p = (x - from.x + origin.x)
			+ ((origin.y + y - from.y) % from.height) * from.width;
		p *= imageData.getBytesPerPixel(plane);
		return imageData.getPixel(pixels, p, quantity);
	}
	/**
	* gets pixel value from the wrapped cache.
	* @see #getPixel(int, int, int)
	* @param p pixel point
	* @param quantity as generic ifQuantity
	* @return a pixel value
	* @exception IndexOutOfBoundsException when the point is not cached
	*/
	public final int getPixel(Point p, int quantity)
	throws IndexOutOfBoundsException {
		return getPixel(p.x, p.y, quantity);
	}

	/**
	* merges the rgb conversion of pixel values into a rgb buffer
	* @param x pixel coordinate of the first pixel
	* @param y pixel coordinate of the line
	* @param width number of pixels starting at x to convert
	* @param quantity as generic ifQuantity
	* @param blend when T blend with color at current location in convertedRGBPixels
	* @param srcMask compositing mask, into convertedRGBPixels
	* @param colorScale instance to use for conversion
	* @param convertedRGBPixels the output buffer
	* @param offset in output buffer
	* @exception IndexOutOfBoundsException when the line is not cached
	*/
	public void mergePixelLineAsRGB(int x, int y, int width, int quantity,
			boolean blend, int srcMask,
			ColorScale colorScale, int[] convertedRGBPixels, int offset)
	throws IndexOutOfBoundsException
	{
		// Checking both ends of the run covers every pixel between them, since from is a
		// rectangle. A width of 0 tests x - 1 and throws when x is at the left edge.
		if (!from.contains(x, y) || !from.contains(x + width - 1, y)) {
			throw new IndexOutOfBoundsException("Image Point Unavailable");
		}
		int plane = imageData.getQuantityPlaneIndex(quantity);
		int p = (x - from.x + origin.x)
			+ ((origin.y + y - from.y) % from.height) * from.width;
		int bytesPerPixel = imageData.getBytesPerPixel(plane);
		p *= bytesPerPixel;
		srcMask |= 0xFF000000; // alpha is always taken from the source

		if (!blend) {
			if (srcMask == 0xFFFFFFFF) {
				for (int i = 0; i < width; i++, offset++, p += bytesPerPixel) {
					convertedRGBPixels[offset] =
						colorScale.getRGB(imageData.getPixel(pixels,
																p,
																quantity));
				}
			} else {
				// Channels outside srcMask keep the value already in the output buffer.
				int dstMask = ~srcMask;
				int  color;
				for (int i = 0; i < width; i++, offset++, p += bytesPerPixel) {
					color = colorScale.getRGB(imageData.getPixel(pixels,
																	p,
																	quantity));
					convertedRGBPixels[offset] =
						(color & srcMask) | (convertedRGBPixels[offset] & dstMask);
				}
			}
		} else {
			int  opaqueShift = 1;			// default srcshift
			int  opaqueShiftDivisor = 1;	// default dstshift
			int  opacityShift = 1;			// default ARGB.A
			for (int i = 0; i < width; i++, offset++, p += bytesPerPixel) {
				int origColor = convertedRGBPixels[offset];
				// Channels masked out of newColor add nothing, so they come out equal to the
				// original; e.g. red 0x80 over 0x40 gives (0x100 + 0x40) >> 1 = 0xA0, while 0xF0
				// over 0xF0 gives 0x168, which sets the bit above the channel and is clamped to
				// 0xFF.
				int newColor = colorScale.getRGB(imageData.getPixel(pixels,
																p,
																quantity)
												) & srcMask;
				int r, g, b;
				// each channel: (2 * orig + new) / 2, clamped on overflow
				r = (((origColor & 0x00FF0000 ) << opaqueShift   ) +
					(  newColor & 0x00FF0000 )) >> opaqueShiftDivisor;

				if ( (r & 0xFF000000) != 0 ) {
					r = 0x00FF0000;
				} else {
					r &= 0x00FF0000;
				}
				g = (((origColor & 0x0000FF00 ) << opaqueShift   ) +
					(  newColor & 0x0000FF00 )) >> opaqueShiftDivisor;
				if ( (g & 0x00FF0000) != 0 ) {
					g = 0x0000FF00;
				} else {
					g &= 0x0000FF00;
				}
				b = (((origColor & 0x000000FF ) << opaqueShift   ) +
					(  newColor & 0x000000FF )) >> opaqueShiftDivisor;
				if ( (b & 0x0000FF00) != 0 ) {
					b = 0x000000FF;
				} else {
					b &= 0x000000FF;
				}
				// Blended output is always opaque.
				convertedRGBPixels[offset] = 0xFF000000 | r | g | b;
			}
		}
	}

	/** gets pixel value from cache, Formated for display
	* @see ImageData#getPixelValueString(int, int)
	*/
	public String getPixelValueString(int x, int y, int quantity)
	throws IndexOutOfBoundsException {
		return imageData.getPixelValueString(getPixel(x, y, quantity), quantity);
	}
	/** gets pixel value from cache, Formated for display
	* @see ImageData#getPixelValueString(int, int)
	*/
	public String getPixelValueString(Point p, int quantity)
	throws IndexOutOfBoundsException {
		return imageData.getPixelValueString(getPixel(p, quantity), quantity);
	}

	/**
	* causes the cache to be reset and reloaded for the requested tile.
	* @param newArea the area to load into
	*/
	public RunnableQueue.Receipt loadNewPixels(final Rectangle newArea) {
		// The load runs later on the ApplicationIOJobQueue; an IOException is printed and passed
		// to throwRunnableException instead of reaching the caller.
		return ApplicationIOJobQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					newPixelBuffer(newArea);
				} catch (IOException e) {
					Debug.printStackTrace(e);
					ApplicationIOJobQueue.throwRunnableException(e);
				}
			}
		});
	}
	/**
	* causes the cache to be reloaded for the requested tile.
	* @param newArea the new area specified
	*/
	public RunnableQueue.Receipt loadPixels(final Rectangle newArea) {
		return ApplicationIOJobQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					loadPixelsToBuffer(newArea);
				} catch (IOException e) {
					Debug.printStackTrace(e);
					ApplicationIOJobQueue.throwRunnableException(e);
				}
			}
		});
	}

	/** get current pixels offset
	* @param x grid coordinate
	* @param y grid coordinate
	* @param plane the plane whose pixel size is used
	*/
	protected int getPixelOffset(int x, int y, int plane) {
		if (!from.contains(x, y)) {
			throw new IndexOutOfBoundsException("Image Point Unavailable");
		}
		int p = (x - from.x + origin.x)
			+ ((origin.y + y - from.y) % from.height) * from.width;
		p *= imageData.getBytesPerPixel(plane);
		return p;
	}

	/* for Duplex to hook here to co-data
	* @param newPixels the planes of the new buffer
	* @param planeOffset the plane the callee should fill in next
	* @see TiledImageLoader.Duplex#refreshPlanes(byte[][], int)
	*/
	protected void refreshPlanes(byte[][] newPixels, int planeOffset) {
	}

	/*
	* for Duplex to hook here to co-data, places references to all planes
	* currently in this buffer into newPixels
	* @param newPixels the planes of the new buffer
	* @param planeOffset the plane to fill in next
	*/
	protected void copyCoPlanes(byte[][] newPixels, int planeOffset) {
		for (int i=0; i < planes; i++) {
			// Shares the plane arrays, so newPixels sees later in-place loads of this loader.
			newPixels[planeOffset++] = pixels[i];
		}
	}

	/**
	* sets the cached area and the wrapped origin.
	* @param newOrigin the wrapped origin of the buffer
	* @param newArea the new area specified
	*/
	private synchronized void resetImageDataArea(Point newOrigin,
			Rectangle newArea) {
		from.setBounds(newArea);
		origin.setLocation(newOrigin);
	}
	/** sets the cached area, the wrapped origin and the buffer planes
	* @see #refreshPlanes(byte[][], int)
	*/
	private synchronized void resetImageDataArea(Point newOrigin,
			Rectangle newArea, byte[][] newPixels) {
		from.setBounds(newArea);
		origin.setLocation(newOrigin);
		pixels = newPixels; // set up the reference planes
	}

	/**
	* fully resets the tiling for a new area into a new buffer, keeping
	* whatever overlaps the old buffer and reading the rest.
	* @param newArea the new area specified, expanded to whole tiles
	*/
	private void newPixelBuffer(Rectangle newArea) throws IOException {
		ApplicationIOJobQueue.checkRunningThread("TiledImageLoader.newPixels must be run on ApplicationIOJobQueue");

		byte[][] oldPixels = pixels;
		wholeTiles(newArea, tileSize);

		// Each plane gets fullWidth - width extra pixels; zero once the area is at least as wide
		// as the tile-rounded image.
		int xtraPixels = Math.max(fullWidth - newArea.width, 0);
		// The origin row is newArea.y modulo the height, so every image line y lands on buffer row
		// y % height; e.g. y 1536 with height 1024 gives origin row 512. Areas of the same height
		// then keep shared lines on the same rows, and copyPixels can find them already in place.
		Point newOrigin = new Point(newArea.x, newArea.y % newArea.height); // open cycle

		byte[][] newPixels = new byte[totalPlanes][];
		int pl = 0;
		for (; pl < planes; pl++) {
			newPixels[pl] = new byte[
				(newArea.width * newArea.height + xtraPixels)
				* imageData.getBytesPerPixel(pl)];
		}
		// co data planes, if any, are placed after the own planes
		refreshPlanes(newPixels, planes);

		Rectangle pixArea = newArea.intersection(imageArea);
		// Lines shared with the current area are copied from the old planes; only the rest is read
		// from imageData.
		if (from.intersects(newArea)) {
			Rectangle overlap = pixArea.intersection(from);
			for (pl = 0; pl < planes; pl++) {
				copyPixels(oldPixels[pl], origin, from,
					newPixels[pl], newOrigin, newArea, overlap,
					imageData.getBytesPerPixel(pl));
			}
			oldPixels = null;
			getSurroundingPixels(imageData,
								pixArea,
								overlap,
								newPixels,
								newOrigin,
								newArea,
								planes,
								pixelSizes);
			// from, origin and pixels are swapped together only after the new planes are filled,
			// so reads in the meantime still see the old area and buffer.
			resetImageDataArea(newOrigin, newArea, newPixels);
		} else {
			getPixels(imageData,
					pixArea,
					newPixels,
					newOrigin,
					newArea,
					planes,
					pixelSizes);
			resetImageDataArea(newOrigin, newArea, newPixels);
		}
	}


	/**
	* reloads the current buffer for a new area NOT including co,
	* keeping whatever overlaps and reading the rest.
	* @param newArea the new area specified
	*/
	private synchronized void loadPixelsToBuffer(Rectangle newArea) throws IOException {
		ApplicationIOJobQueue.checkRunningThread("TiledImageLoader.newPixels must be run on ApplicationIOJobQueue");

		// The current planes are reused as sized by the last newPixelBuffer, and newArea is not
		// rounded to tiles, so it must fit the existing buffer. The planes exist only after a
		// newPixelBuffer has run.
		Rectangle pixArea = newArea.intersection(imageArea);
		Point newOrigin = new Point(newArea.x, newArea.y % newArea.height);
	    Rectangle overlap = from.intersection(pixArea);
		if (!overlap.isEmpty() ) {
			for (int pl = 0; pl < planes; pl++) {
				// Source and target are the same arrays; copyPixels orders the line copies for
				// that case.
				copyPixels(pixels[pl], origin, from,
					pixels[pl], newOrigin, newArea, overlap,
					imageData.getBytesPerPixel(pl));
			}
			getSurroundingPixels(imageData,
								pixArea,
								overlap,
								pixels,
								newOrigin,
								newArea,
								planes,
								pixelSizes);
		} else {
			DebugTimer.tPrintln("read Pixel data");
			getPixels(imageData,
					pixArea,
					pixels,
					newOrigin,
					newArea,
					planes,
					pixelSizes);
		}
		// Only area and origin change; the plane arrays, including any referenced co planes, stay
		// the same.
		resetImageDataArea(newOrigin, newArea);
	}

	/** reads the parts of newArea above, below, left and right of overlap
	*/
	private static void getSurroundingPixels(ImageData imageData,
			Rectangle newArea, Rectangle overlap,
			byte[][] pixels, Point origin, Rectangle wholeArea,
			int planes, int[] pixelSizes)
	throws IOException
	{
		Rectangle subArea = new Rectangle();
		// Top and bottom strips span the full width; left and right strips cover only the overlap
		// rows, so no pixel is read twice. newArea here is the area clipped to the image, and
		// overlap must lie inside it.
		if (newArea.y < overlap.y) {
			subArea.setBounds(newArea.x, newArea.y,
							newArea.width, overlap.y - newArea.y);
			getPixels(imageData, subArea,
					pixels, origin, wholeArea,
					planes, pixelSizes);
		}
		if (bottom(newArea) > bottom(overlap)) {
			subArea.setBounds(newArea.x, bottom(overlap),
							newArea.width,
							bottom(newArea) - bottom(overlap));
			getPixels(imageData, subArea,
					pixels, origin, wholeArea,
					planes, pixelSizes);
		}
		if (newArea.x < overlap.x) {
			subArea.setBounds(newArea.x, overlap.y,
							overlap.x - newArea.x, overlap.height);
			getPixels(imageData, subArea,
					pixels, origin, wholeArea,
					planes, pixelSizes);
		}
		if (right(newArea) > right(overlap)) {
			subArea.setBounds(right(overlap), overlap.y,
							right(newArea) - right(overlap), overlap.height);
			getPixels(imageData, subArea,
					pixels, origin, wholeArea,
					planes, pixelSizes);
		}

	}
	/** loads image pixel data into the wrapped buffer, in two reads when
	* the area crosses the bottom of the buffer
	*/
	private static void getPixels(ImageData imageData, Rectangle area,
			byte[][] pixels, Point origin, Rectangle wholeArea,
			int planes, int[] pixelSizes)
	throws IOException
	{
		Rectangle loadArea = new Rectangle(area);
		Point to = new Point(origin);
		int[] bufferWidths = new int[planes];
		int[] xoffsets = new int[planes];
		int[] poffsets = new int[planes];
		to.translate(area.x - wholeArea.x, area.y - wholeArea.y);
		to.y %= wholeArea.height;
		int lines = area.height;
		// Reads stop at the buffer bottom; e.g. height 1024, target row 900 and 300 lines: 124
		// lines go to rows 900 to 1023 and the other 176 are read to row 0 at xoffsets.
		if (lines + to.y > wholeArea.height) {
			lines = wholeArea.height - to.y;
		}
		for (int pl = 0; pl < planes; pl++) {
			bufferWidths[pl] = wholeArea.width * pixelSizes[pl];
			xoffsets[pl] = to.x * pixelSizes[pl];
			// Offsets and widths are in bytes and kept per plane, since planes may differ in bytes
			// per pixel.
			poffsets[pl] = xoffsets[pl]
				+ to.y * bufferWidths[pl];
		}
		loadArea.height = lines;
		imageData.getPixels(loadArea, pixels, poffsets, bufferWidths);
		loadArea.height = area.height - lines;
		if (loadArea.height <= 0) {
			return; // all done
		}
		// the wrapped remainder goes to the top of the buffer
		loadArea.y += lines;

		imageData.getPixels(loadArea, pixels, xoffsets, bufferWidths);
	}

	/** expands t outward to whole tile boundaries
	*/

	private static final void wholeTiles (Rectangle t, int tileSize) {
		// Width and height are taken from the original x and y before those are rounded down; e.g.
		// x 600, width 300, tile 512: ceil(900/512) = 2 minus 600/512 = 1 gives one tile, so x
		// becomes 512 and width 512. Integer division truncates toward zero, so this rounding
		// holds only for non-negative coordinates.
		t.width = (int) Math.ceil((double) (t.x + t.width) / tileSize)
			- t.x / tileSize;
		t.height = (int) Math.ceil((double) (t.y + t.height) / tileSize)
			- t.y / tileSize;
		t.x /= tileSize;
		t.y /= tileSize;
		t.width *= tileSize;
		t.height *= tileSize;
		t.x *= tileSize;
		t.y *= tileSize;
	}


	private static final int bottom(Rectangle b) {
		return b.y + b.height;
	}

	private static final int right(Rectangle b) {
		return b.x + b.width;
	}
	/** offset in buffer of subArea begining Pixel
	* @param wrap the begining pixels location in tiled array
	* @param area the enclosing region of tiles
	* @param subArea The data of interest
	* @return the buffer offset
	*/
	private static final int wrappedOffset(Point wrap, Rectangle area,
			Rectangle subArea) {
		/* pixel x in the buffer plus the wrapped pixel line
		*/
		return (subArea.x + wrap.x - area.x
			+ yOffset(wrap, area, subArea)*area.width);
	}

	/** buffer (roll) pixel line location of subArea
	* @param wrap the begining pixels location in tiled array
	* @param area the enclosing region of tiles
	* @param subArea The data of interest
	* @return the buffer line
	*/
	private static final int yOffset(Point wrap, Rectangle area,
			Rectangle subArea) {
		/* pixel y modified for wrapped buffer
		*/
		return (wrap.y + subArea.y - area.y) % area.height;
	}
	/** buffered lines available, from subArea begining Pixel
	* @param wrap the begining pixels location in tiled array
	* @param area the enclosing region of tiles
	* @param subArea The data of interest
	* @return then nuber of buffered lines
	*/
	private static final int availableLines(Point wrap, Rectangle area,
			Rectangle subArea) {
		// Rows from this one down to the bottom or to the wrap row; e.g. height 1024, wrap.y 512:
		// row 800 gives 224 lines to the bottom, row 100 gives 412 lines before reaching row 512,
		// which holds the area's first line.
		int yOffset= yOffset(wrap, area, subArea);
		if (yOffset < wrap.y) {
			return (wrap.y - yOffset);
		} else {
			return (area.height - yOffset);
		}
	}
	/**
	* moves the extant area between two buffers, where there is overlap
	*/
	private static void copyPixels(byte[] oldPixels, Point oldOrigin,
		Rectangle oldArea, byte[] newPixels, Point newOrigin, Rectangle newArea, Rectangle area,
		int pixelSize) {
		Rectangle copyArea = new Rectangle(area);
		int oldOffset, newOffset;
		int oldLineLength, newLineLength;
		int lines;

		while (!copyArea.isEmpty()) {
			oldOffset = wrappedOffset(oldOrigin, oldArea, copyArea) * pixelSize;
			newOffset = wrappedOffset(newOrigin, newArea, copyArea) * pixelSize;
			oldLineLength = oldArea.width * pixelSize;
			newLineLength = newArea.width * pixelSize;
			lines = copyArea.height;
			// Each chunk stops where either buffer wraps, so one run of rows is contiguous in both
			// arrays.
			lines = Math.min(lines, availableLines(oldOrigin, oldArea, copyArea));
			lines = Math.min(lines, availableLines(newOrigin, newArea, copyArea));
			copyArea.y += lines;
			copyArea.height -= lines;
			// Within one array, when the target lies below the source the lines are copied
			// last-first, so no source line is overwritten before it is read. Equal offsets mean
			// the lines already sit where they belong, and the method returns.
			if (oldPixels == newPixels) {
				if (newOffset == oldOffset) {
					DebugTimer.tPrintln("no Copy !");
				 	return; // data already in place
				} else if (newOffset > oldOffset) {
					// copy bottom up so overlapping lines are not overwritten
					oldOffset += oldLineLength*(lines-1);
					newOffset += newLineLength*(lines-1);
					oldLineLength = -oldLineLength;
					newLineLength = -newLineLength;
				}
			}
			for (int i = 0; i < lines; i++) {
				try {
					System.arraycopy(oldPixels, oldOffset,
									newPixels, newOffset,
									copyArea.width * pixelSize);
				} catch (ArrayIndexOutOfBoundsException e) {
					// A line outside either array is only logged; the loop goes on with the next
					// line.
					Debug.printStackTrace(e);
					Debug.println("oldPixels[" + oldPixels.length + "]"
						+ " from [" + oldOffset + "] to ["
						+ (oldOffset - 1 + copyArea.width * pixelSize) + "]");
					Debug.println("newPixels[" + newPixels.length + "]"
						+ " from [" + newOffset + "] to ["
						+ (newOffset - 1 + copyArea.width * pixelSize) + "]");
				}
				oldOffset += oldLineLength;
				newOffset += newLineLength;
			}
		}

	}
}
