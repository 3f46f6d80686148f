package sama.image;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;

import sama.util.Debug;
import sama.util.DebugTimer;
import sama.util.RunnableQueue;

/**
   An ImageProducer for multiplexed images, where the image areas are
   tiled for efficient memory access.

   @see sama.image.ImageData
   @see sama.image.TiledImageLoader
   @see sama.image.ColorScale

*/
public class MultiplexedImageProducer extends MultiFrameImageProducer
	implements ColoredLazyImageProducer, ImageData.QuantityArbiter
{

    /** maximum number of image sources */
    public static final int MAX_SOURCES = 2;

    /** maximum number of multiplexed quantities */
    public static final int MAX_QUANTITIES = 2;

    private int[] convertedRGBPixels;

    private int quantityCount = 1;
    private int sourceCount = 1;

    private boolean blendChannels = false;
    private int blendMask = 0x00ff0000; // map both channels to red
    
    private int[] quantities = new int[MAX_QUANTITIES];
    private int[] quantitySources = new int[MAX_QUANTITIES];
    private ImageData.QuantitySource[] idqs = new ImageData.QuantitySource[MAX_QUANTITIES];
    private ColorScale[] colorScales = new ColorScale[MAX_QUANTITIES];

    private ImageData[] imageData = new ImageData[MAX_SOURCES];
    private TiledImageLoader[] imageLoader = new TiledImageLoader[MAX_SOURCES];

    private Rectangle from = new Rectangle();
    private Point origin = new Point();
    private int tileSize;
    private int fullWidth;

    private boolean busy = false;

    private static final ColorModel model = ColorModel.getRGBdefault();

    private static final boolean DEBUG = false;

    private static final int DEFAULT_TILE_SIZE = 512;

    /** Construct a MultiplexedImageProducer from an ImageData object.

	@param imageData the ImageData object

    */
    public MultiplexedImageProducer (ImageData imageData)
	throws IOException
    {
	this (imageData, DEFAULT_TILE_SIZE);
    }

    /** Construct a MultiplexedImageProducer from an ImageData
	object, using the given tile size.

	@param imageData the ImageData object
	@param tileSize the tile size

    */
    public
    MultiplexedImageProducer (ImageData imageData, int tileSize) throws IOException
    {
	super (imageData.getPixelsPerLine(), imageData.getLineCount(),
	    ImageConsumer.RANDOMPIXELORDER | ImageConsumer.TOPDOWNLEFTRIGHT);

	this.imageData[0] = imageData;
	imageLoader[0] = newTiledImageLoader (imageData, tileSize);

	colorScales [0] = imageData.getColorScale (0);

	idqs [0] = new ImageDataQuantity (0);
	
	this.tileSize = tileSize;
	
	// imageArea sits at (0, 0), so clipped areas have non-negative coordinates, which wholeTiles
	// relies on.
	imageArea = new Rectangle (imageSize);

	// Image width rounded up to whole tiles: 1300 with tile 512 gives 1536. This bounds how far
	// right a tile-aligned area can reach.
	fullWidth = (int)Math.ceil ((double)(imageSize.width)/tileSize) * tileSize;
    }
    
    /** Change image and quantity of the given image source.

	@param imageSourceIndex index of the image source, also used
	as index of the changed quantity
	@param imageData the new image
	@param quantityIndex index of the new quantity in imageData
	@exception IOException if the image can not be loaded.

    */
    public void setImageData (int imageSourceIndex, ImageData imageData, int quantityIndex)
	throws IOException
    {
	// The image source index doubles as the quantity slot, so after this call source s feeds
	// quantity s.
	int Q = imageSourceIndex;

	DataConverter cnv;
	RunnableQueue.Receipt receipt = null;

	synchronized (this) {
	    // Only source 1 switches modes. A null image drops back to one quantity and one source,
	    // and a non-null one enables both.
	    if (imageSourceIndex == 1) {
		if (imageData == null) {
		    quantityCount = 1;
		    sourceCount = 1;
		}
		else {
		    quantityCount = MAX_QUANTITIES;
		    sourceCount = MAX_SOURCES;
		}
	    }
		
	    if (imageData == null) {
		this.imageData[imageSourceIndex] = null;
		imageLoader[imageSourceIndex] = null;

		colorScales [Q] = null;
		idqs [Q] = null;
		quantities [Q] = 0;
		quantitySources [Q] = 0;
	    }
	    else {
		this.imageData[imageSourceIndex] = imageData;
		imageLoader[imageSourceIndex] = newTiledImageLoader (imageData, tileSize);

		colorScales [Q] = imageData.getColorScale (quantityIndex);

		idqs [Q] = new ImageDataQuantity (Q);
		quantities [Q] = quantityIndex;
		quantitySources [Q] = imageSourceIndex;
	    }

	    // Converter settings are captured under the lock. Loading, waiting and conversion run
	    // outside it.
	    cnv = new DataConverter (quantityCount,
				     quantities,
				     quantitySources,
				     colorScales,
				     imageLoader,
				     convertedRGBPixels,
				     blendChannels, blendMask);
	}
	// Each source's loader queues a reload of from. The wait is on the receipt of the last one
	// queued.
	for (int s = 0; s < sourceCount; s++)
	    receipt = imageLoader[s].loadNewPixels (from);
	if (receipt != null) receipt.waitForCompletionNoInterrupt();
	cnv.convertPixels (origin, from, from);
	resend (from);
    }

    /** Change selected quantity of first visual image source. 

	@param quantityIndex the index of the new quantity in the currently
	loaded image

     */
    public void setSelectedQuantity(int quantityIndex) {
	setSelectedQuantity(0, 0, quantityIndex);
    }

    /** Change selected quantity. 

	@param Q the index of the quantity in the
	multiplexed image (either 0 or 1)
	@param sourceIndex the index of the input image
	@param quantityIndex the index of the new quantity in the currently
	loaded input image, identified by sourceIndex

    */
    public synchronized void setSelectedQuantity (int Q, int sourceIndex, int quantityIndex) {
	if (quantitySources[Q] != sourceIndex)
	    quantitySources[Q] = sourceIndex;
	
	// Takes effect at the next conversion. ImageDataQuantity reads quantities and quantitySources
	// at call time, so older instances for slot Q follow this change too.
	quantities[Q] = quantityIndex;
	colorScales[Q] = imageData[sourceIndex].getColorScale (quantityIndex);
	idqs[Q] = new ImageDataQuantity (Q);
    }

    /** Return the currently set tile size 

	@return a Dimension object containing the tile size on both axes

     */
    public Dimension getTileSize() {
	return new Dimension (tileSize, tileSize);
    }

    public boolean getBlendFlag() {
	return blendChannels;
    }
    
    /**
     * Read only when the next DataConverter is built; pixels already converted keep the old
     * setting.
     */
    public void setBlendFlag (boolean b) {
	blendChannels = b;
    }
    
    public int getBlendMask() {
	return blendMask;
    }
    
    /**
     * Like the blend flag, read only when the next converter is built.
     */
    public void setBlendMask (int mask) {
	blendMask = mask;
    }
    
    public ImageData.QuantitySource getQuantitySource (int Q) {
	return idqs[Q];
    }

    public ImageData getImageData (int Q) {
	return imageData[quantitySources[Q]];
    }

    public int getPixel (int x, int y, int Q)
	throws IndexOutOfBoundsException
    {
	// A slot whose source has no loader reads as 0.
	int qSrc = quantitySources[Q];
	if (imageLoader[qSrc] == null)
	    return 0;
	else
	    return imageLoader[qSrc].getPixel (x, y, quantities[Q]);
    }

    public final int getPixel (Point p, int Q)
	throws IndexOutOfBoundsException
    {
	return getPixel (p.x, p.y, Q);
    }

    public String getQuantityName (int Q) 
 	throws IndexOutOfBoundsException
    {
	return imageData[quantitySources[Q]].getQuantityName (quantities[Q]);
    }
    
    public String getPixelValueString (int x, int y, int Q)
	throws IndexOutOfBoundsException
    {
	int qSrc = quantitySources[Q];
	// A slot whose source has no image data shows "-".
	if (imageData[qSrc] == null)
	    return "-";
	else {
	    int q = quantities[Q];
	    int pixelValue = imageLoader[qSrc].getPixel (x, y, q);
	    return imageData[qSrc].getPixelValueString (pixelValue, q);
	}
    }
    
    public String getPixelValueString (Point p, int Q)
	throws IndexOutOfBoundsException
    {
	int qSrc = quantitySources[Q];
	if (imageData[qSrc] == null)
	    return "-";
	else {
	    int q = quantities[Q];
	    int pixelValue = imageLoader[qSrc].getPixel (p.x, p.y, q);
	    return imageData[qSrc].getPixelValueString (pixelValue, q);
	}
    }
    
    protected void deliverConvertedPixels (ImageConsumer ic,
			     int x, int y, int w, int h, int offset)
    {
	// The scan size is from.width, the line stride of the buffer.
	ic.setPixels (x, y, w, h,
		      model, convertedRGBPixels, offset, from.width);
    }

    protected boolean readyToConvert() {
	return convertedRGBPixels != null;
    }

    protected void finalize() {
	super.finalize();
    }

    /**
     * View of quantity slot Q. Every method reads the producer's arrays when called, so it follows
     * later changes to that slot's source and quantity.
     */
    protected class ImageDataQuantity implements ImageData.QuantitySource, Colored {

	private final int Q;

	protected ImageDataQuantity (int QuantityIndex) {
	    Q = QuantityIndex;
	}
	
	public ImageData getImageData() {
	    return imageData [quantitySources[Q]];
	}
	
	public final int getQuantityIndex() {
	    return quantities [Q];
	}

	public final String getQuantityName() {
	    return imageData [quantitySources[Q]].getQuantityName (quantities [Q]);
	}

	public final int getPixel (int x, int y)
	    throws IndexOutOfBoundsException
	{
	    return MultiplexedImageProducer.this.getPixel (x, y, Q);
	}

	public final int getPixel (Point p)
	    throws IndexOutOfBoundsException
	{
	    return MultiplexedImageProducer.this.getPixel (p, Q);
	}

	public final String getPixelValueString (int x, int y)
	    throws IndexOutOfBoundsException
	{
	    return MultiplexedImageProducer.this.getPixelValueString (x, y, Q);
	}

	public final String getPixelValueString (Point p)
	    throws IndexOutOfBoundsException
	{
	    return MultiplexedImageProducer.this.getPixelValueString (p, Q);
	}

	public ImageData.ValueFormatter getPixelValueFormatter() {
	    return imageData [quantitySources[Q]].getPixelValueFormatter (quantities [Q]);
	}

	public ImageProducer getImageProducer() {
	    return MultiplexedImageProducer.this;
	}

	public ColorScale getColorScale() {
	    return MultiplexedImageProducer.this.getColorScale (Q);
	}
	
	public void updatedColorScale() {
	    MultiplexedImageProducer.this.updatedColorScale();
	}
	
	public void updatedColorMap() {} // do nothing
    }

    private void loadAndWaitForData (Rectangle newArea) {
	RunnableQueue.Receipt receipt = null;

	for (int s = 0; s < sourceCount; s++)
	    receipt = imageLoader[s].loadNewPixels (newArea);

	if (receipt != null) receipt.waitForCompletionNoInterrupt();
    }

    private synchronized void resetImageDataArea (Point newOrigin, Rectangle newArea) {
	from.setBounds (newArea);
	origin.setLocation (newOrigin);
    }

    private synchronized void resetImageDataArea (Point newOrigin, Rectangle newArea, int[] newPixels) {
	from.setBounds (newArea);
	origin.setLocation (newOrigin);

	convertedRGBPixels = newPixels;
    }

    private void newPixels (ImageConsumer ic, Rectangle newArea) throws IOException {
	// busy stays true while the buffer is rebuilt. It is cleared even if loading or conversion
	// throws.
	busy = true;
	
	try {
	    wholeTiles (newArea, tileSize);
	    loadAndWaitForData (newArea);

	    // Padding past width * height so the last line, shifted right by its absolute x, still
	    // fits. x never exceeds fullWidth - width because newArea is tile-rounded inside the
	    // image.
	    int xtraPixels = Math.max (fullWidth - newArea.width, 0);

	    // Taking y modulo height as the wrap row puts every image line y in buffer row y % height,
	    // whatever newArea.y is. With height 1024, line 1100 goes to row 76.
	    Point newOrigin = new Point (newArea.x, newArea.y % newArea.height);
	    int[] newRGBPixels = new int[newArea.width * newArea.height + xtraPixels];

	    convertPixels (newOrigin,
			   newArea,
			   newArea,
			   newRGBPixels);
	    // The new buffer is fully converted before it replaces the old one under the lock, so
	    // deliverPixels never sees a half-filled array.
	    resetImageDataArea (newOrigin, newArea, newRGBPixels);

	    Rectangle pixArea = newArea.intersection (imageArea);
	    
	    resend (ic, pixArea);
	} finally {
	    busy = false;
	}
    }

    public void convertPixels (Point newOrigin,
		  Rectangle wholeArea,
		  Rectangle area,
		  int[] newRGBPixels)
    {
	DataConverter cnv;

	synchronized (this) {
	    cnv = new DataConverter (quantityCount,
				     quantities,
				     quantitySources,
				     colorScales,
				     imageLoader,
				     newRGBPixels,
				     blendChannels, blendMask);
	}
	cnv.convertPixels (newOrigin, wholeArea, area);
    }


    /**
     * Snapshot of the quantity settings, taken under the producer's lock so that conversion can
     * run without holding it. Quantities, color scales and per-quantity loaders are copied into
     * its own arrays. rgbPixels is kept as the given array and written in place.
     */
    private static class DataConverter {
	
	private final int[] rgbPixels;
	private final int quantityCount;
	private final int[] quantities;
	private final ColorScale[] colorScales;
	private final boolean blendFlag;
	private final int blendMask;
	private TiledImageLoader[] quantityImageLoader;

	/** Converts pixels of the selected quantities to RGB pixels. 

	    @param quantityCount number of quantities to be merged
	    @param quantities the quantity index for each quantity
	    @param quantitySources the image source index for each quantity
	    @param colorScales the color scale for each quantity
	    @param imageLoader the loaders of the image sources
	    @param rgbPixels array where RGB pixels are stored
	    @param blendFlag whether following quantities are blended
	    @param blendMask the band mask for blended quantities
	    
	*/
	public DataConverter (int quantityCount,
			      int[] quantities,
			      int[] quantitySources,
			      ColorScale[] colorScales,
			      TiledImageLoader[] imageLoader,
			      int[] rgbPixels,
			      boolean blendFlag, int blendMask) 
	{
	    this.quantityCount = quantityCount;
	    this.quantities = new int[quantityCount];
	    this.colorScales  = new ColorScale[quantityCount];
	    quantityImageLoader = new TiledImageLoader[quantityCount];
	    // Each quantity is bound to its source's loader here, so later changes to quantitySources
	    // do not affect this converter.
	    for (int i = 0; i < quantityCount; i++) {
		this.quantities[i] = quantities[i];
		this.colorScales[i] = colorScales[i];
		quantityImageLoader[i] = imageLoader [quantitySources[i]];
	    }
	    this.rgbPixels = rgbPixels;

	    this.blendFlag = blendFlag;
	    this.blendMask = blendMask;
	}

	public void convertPixels (Point origin, Rectangle wholeArea, Rectangle area) {
	    Rectangle copyArea = new Rectangle (area);
	    Rectangle newArea = new Rectangle (wholeArea);
	    Point newOrigin = new Point (origin);
	    int width = copyArea.width;
	    int newLineLength = newArea.width;
 
	    // Converts in strips that never cross the ring's wrap point, each starting at its own
	    // buffer offset.
	    while (!copyArea.isEmpty()){

		int newOffset = wrappedOffset (newOrigin, newArea, copyArea);

		int lines = copyArea.height;

		lines = Math.min (lines, availableLines (newOrigin, newArea, copyArea));

		convertRGBColors (lines, width, 
				  newOffset, newLineLength,
				  copyArea.x, copyArea.y);

		copyArea.y += lines;
		copyArea.height -= lines;
	    }
	}


	private void convertRGBColors (int lines, int width,
				       int newOffset, int bufferWidth,
				       int Xo, int Yo)
	{
	    for (int i=0; i<lines; i++) {

		this.convertLine (width, newOffset, Xo, Yo);
		newOffset += bufferWidth;
		Yo++;
	    }
	}

	private void convertLine (int width, int newOffset, int Xo, int Yo) 
	{
	    int opaqueMask = 0xffffffff;
	    int srcMask = 0xffffffff;
			
	    int bandMask = blendMask;

	    int alphaMask = 0xff000000;

	    boolean blend = false;

	    // The first quantity is merged with blend off and an all-ones mask. Each later one gets
	    // blendMask shifted right one byte per step and blends only if blendFlag is set. With
	    // 0x00ff0000 the second quantity gets that mask, and a third would get 0x0000ff00.
	    for (int q  = 0; q < quantityCount;  q++) {
		quantityImageLoader[q].mergePixelLineAsRGB (Xo, Yo, width, quantities[q],
							    blend, srcMask,
							    colorScales[q],
							    rgbPixels, newOffset);
		srcMask = bandMask;
		bandMask = bandMask >> 8;
		blend = blendFlag;
	    }		
	}
    } // subclass DataConverter


    /**
     * Images with a co-image get a Duplex loader, all others a plain TiledImageLoader.
     */
    private static TiledImageLoader newTiledImageLoader (ImageData imageData, int tileSize)
	throws IOException
    {
	ImageData coImageData = imageData.getCoImageData();
	if (coImageData != null)
	    return new TiledImageLoader.Duplex (imageData, tileSize);
	else
	    return new TiledImageLoader (imageData, tileSize);
    }

    /** Expand a Rectangle to include whole Tiles.

	<p>The new Rectangle's Location is adjusted to the nearest lower
	tile border.

	<p>Its Dimensions are adjusted to cover the same area as 
	before, but rounded up to next whole tile.

	@param t the Rectangle to be expanded
    */
    private static final void wholeTiles (Rectangle t, int tileSize) {
	// Width and height are first counted in tiles, from the tile holding the first pixel to the
	// tile holding the last, then scaled back. With tile 512, x 700 and width 100 become x 512 and
	// width 512, and x 600 with width 500 becomes x 512 with width 1024. Truncating division
	// rounds x down only for x >= 0.
	t.width = (int)Math.ceil ((double)(t.x + t.width)/tileSize) - t.x/tileSize;
	t.height = (int)Math.ceil ((double)(t.y + t.height)/tileSize) - t.y/tileSize;
	
	t.x /= tileSize;
	t.y /= tileSize;

	t.width *= tileSize;
	t.height *= tileSize;

	t.x *= tileSize;
	t.y *= tileSize;
    }
    
    private static final int bottom (Rectangle b) {
	return b.y + b.height;
    }

    private static final int right (Rectangle b) {
	return b.x + b.width;
    }

    /**
     * Buffer index of subArea's top-left pixel. The line stride is area.width and the column is
     * subArea.x - area.x + wrap.x. Callers set wrap.x to area.x, so the column is the absolute
     * image x, and the padding added in newPixels keeps the last line's run inside the array.
     */
    private static final int wrappedOffset (Point wrap, Rectangle area, Rectangle subArea) {
	return (subArea.x + wrap.x - area.x +
		yOffset (wrap, area, subArea) * area.width);
    }
	
    /**
     * Buffer row of subArea.y in a buffer of area.height rows that wraps vertically, with line
     * area.y stored at row wrap.y. Example: area.y 512, height 1024, wrap.y 512 gives row 700 for
     * y 700 and row 76 for y 1100.
     */
    private static final int yOffset (Point wrap, Rectangle area, Rectangle subArea) {
	return (wrap.y + subArea.y - area.y) % area.height;
    }

    /**
     * Lines readable from subArea.y before the ring wraps. Rows at or after wrap.y run to the
     * buffer end; earlier rows run up to wrap.y. In the example above, y 700 gets 324 lines and y
     * 1100 gets 436.
     */
    private static final int availableLines (Point wrap, Rectangle area, Rectangle subArea) {
	int yOffset = yOffset (wrap, area, subArea);
	if (yOffset < wrap.y)
	    return wrap.y - yOffset;
	else
	    return area.height - yOffset;
    }

	
    private static void copyPixels (int[] oldPixels,
		       Point oldOrigin, Rectangle oldArea,

		       int[] newPixels,
		       Point newOrigin, Rectangle newArea,

		       Rectangle area, int pixelSize)
    {
	Rectangle copyArea = new Rectangle (area);

	while (!copyArea.isEmpty()){

	    int oldOffset = wrappedOffset (oldOrigin, oldArea, copyArea) * pixelSize;
	    int newOffset = wrappedOffset (newOrigin, newArea, copyArea) * pixelSize;

	    int oldLineLength = oldArea.width * pixelSize;
	    int newLineLength = newArea.width * pixelSize;

	    int lines = copyArea.height;

	    lines = Math.min (lines, availableLines (oldOrigin, oldArea, copyArea));
	    lines = Math.min (lines, availableLines (newOrigin, newArea, copyArea));

	    copyArea.y += lines;
	    copyArea.height -= lines;


	    if (oldPixels == newPixels) // source and destination are the same array
		if (newOffset == oldOffset) {
		    DebugTimer.tPrintln ("no Copy !");
		    return;
		}
		else if (newOffset > oldOffset) {
		    // start copying from bottom
		    oldOffset += oldLineLength * (lines - 1);
		    newOffset += newLineLength * (lines - 1);
		    oldLineLength =  -oldLineLength;
		    newLineLength = -newLineLength;
		}
		    


	    for (int i=0; i<lines; i++) {

		try {
		    System.arraycopy (oldPixels, oldOffset, newPixels, newOffset, copyArea.width * pixelSize);
		}
		catch (ArrayIndexOutOfBoundsException e) {
		    Debug.printStackTrace (e);
		    Debug.println ("oldPixels["+oldPixels.length+"] from ["+oldOffset+"] to ["+(oldOffset-1+copyArea.width * pixelSize)+"]");
		    Debug.println ("newPixels["+newPixels.length+"] from ["+newOffset+"] to ["+(newOffset-1+copyArea.width * pixelSize)+"]");
		}

		oldOffset += oldLineLength;
		newOffset += newLineLength;
	    }
	}
    }



    public synchronized void resend() {
	resend(from);
    }

    public ColorScale getColorScale() {
	return getColorScale (0);
    }

    public ColorScale getColorScale (int Q) {
	return colorScales[Q];
    }

    public void updatedColorScale() {
	DataConverter cnv;
	synchronized (this) {
	    cnv = new DataConverter (quantityCount,
				     quantities,
				     quantitySources,
				     colorScales,
				     imageLoader,
				     convertedRGBPixels,
				     blendChannels, blendMask);
	}
	cnv.convertPixels (origin, from, from);

	super.updatedColorScale();
    }

    protected void updateColorModel() {
	// NOP, because convertPixels() always uses the same colorModel
    }

    protected boolean readyToSendAll() {
	return false;
    }
	
    protected ColorModel getColorModel() {
	return model;
    }

    /**
     * A range of lines may cross the ring's wrap point, so it is sent as up to two strips: rows up
     * to the wrap, then the rest from the top of the buffer. Two strips cover any range no taller
     * than from.height.
     */
    protected synchronized void deliverPixels(ImageConsumer ic, Rectangle area) {
	int offset = wrappedOffset (origin, from, area);
	
	int lines = area.height;
	lines = Math.min (lines, availableLines (origin, from, area));
	
	if (isConsumer (ic)) {
	    
	    deliverConvertedPixels (ic,
			   area.x, area.y, area.width, lines,
			   offset);

	    int moreLines = area.height - lines;
	    
	    if (moreLines <= 0) return;
		
	    Rectangle copyArea = new Rectangle (area);

	    copyArea.y += lines;
	    copyArea.height -= lines;

	    offset = wrappedOffset (origin, from, copyArea);
	    moreLines = Math.min (moreLines, availableLines (origin, from, copyArea));
		
	    deliverConvertedPixels (ic,
			   copyArea.x, copyArea.y, copyArea.width, moreLines,
			   offset);			
	}
    }

    /** Request and send pixels for the specified region of the image.

	Copy from old buffer, or read from data, update and send to new
	imageConsumers.

	If anything outside the old block is requested, a new block is
	initialized from scratch.

	@param area the area of image data to be read from cache or data.

    */
    public void requestPixels (Rectangle area) {
	requestPixels (null, area);
    }
	

    /** Request and send pixels for the specified region of the image.

	Copy from old buffer, or read from data, update and send to new
	imageConsumers.

	If anything outside the old block is requested, a new block is
	initialized from scratch.

	@param area the area of image data to be read from cache or data.

    */
    public void requestPixels (ImageConsumer ic, Rectangle area) {
	try {
	    // newArea is the request clipped to the image and rounded out to whole tiles. pixArea
	    // clips it back to the image and is what gets sent.
	    Rectangle newArea = area.intersection (imageArea);
	    wholeTiles (newArea, tileSize);

	    Rectangle pixArea = newArea.intersection (imageArea);

	    if (pixArea.isEmpty()) return;

	    // from starts empty, so the first non-empty request always takes this path and allocates
	    // the buffer.
	    if (newArea.width > from.width || newArea.height > from.height) {
		// 1. new from is bigger than current
		newPixels (ic, newArea);
		return;
	    }
	    
	    if (from.equals (from.union (pixArea))) {
		// 2. current from contains requested area 
		resend (ic, pixArea);
		return;
	    }
	    
	    // 3. new from has to be moved at least in one dimension,
	    //    but could be of equal size or smaller
	    if (newArea.width < from.width) {
		// Slide the window without changing its buffer size so it covers the request. A request
		// reaching past from's right edge gets the window right-aligned to the request. One
		// starting inside from starts at from.x. One starting left of from keeps its x.
		if (newArea.x > from.x)
		    if (right (newArea) > right (from))
			newArea.x = MultiplexedImageProducer.right (newArea) - from.width;
		    else
			newArea.x = from.x;
		newArea.width = from.width;
	    }

	    // Same sliding rule vertically, using the bottom edges.
	    if (newArea.height < from.height) {
		if (newArea.y > from.y)
		    if (bottom (newArea) > bottom (from))
			newArea.y = MultiplexedImageProducer.bottom (newArea) - from.height;
		    else
			newArea.y = from.y;
		newArea.height = from.height;
	    }

	    loadAndWaitForData (newArea);

	    // Same y % height rule as in newPixels, so lines shared with the old window keep their
	    // rows.
	    Point newOrigin = new Point (newArea.x, newArea.y % newArea.height);
	    int[] newRGBPixels = new int[convertedRGBPixels.length];
	    convertPixels (newOrigin,
			   newArea,
			   newArea,
			   newRGBPixels);

	    resetImageDataArea (newOrigin,
			     newArea, newRGBPixels);
	    
	    resend (ic, pixArea);
	}
	catch (Exception e) {
	    Debug.printStackTrace (e);
	}
    }
    

    /** Deliver already delivered pixels to specified image consumer.

    */
    public void requestAvailablePixels (ImageConsumer ic) {
	resend (ic, from);
    }

    
    /** Get the currently available area of the image.

	@return the available area.
	
    */
    public Rectangle getAvailableArea() {
	return new Rectangle (from);
    }
	
    /** Get the corresponding offset, if the available area is increased
	to maximum area that would not change the corresponding offset
	in the underlying pixel storage.  The mapping of the additional
	area is calculated, and the area with the new maximum offset is
	returned.

	This method can be used to find out the size of an expanded area

	@param offset the offset in the input image
	@param area the receiving area rectangle
	@return the corresponding offset in the pixel storage
    */
    public int getMaximumArea (int offset, Rectangle area) {
	// Describes one contiguous part of the ring buffer: either the lines from wrap row origin.y to
	// the buffer end, or the wrapped lines stored from row 0. area.y picks the part, and the
	// result is clipped to the image.
	area.x = from.x;
	if (from.x + from.width > imageArea.width)
	    area.width = imageArea.width - from.x;
	else
	    area.width = from.width;

	offset = origin.x;

	int firstPart = from.height - origin.y;
		
	if (area.y - from.y < firstPart) {
	    area.y = from.y;
	    area.height = firstPart;
	    // Offset of row origin.y. Example: from.y 512, height 1024, origin.y 512. An area.y below
	    // 1024 gives lines 512 to 1023 at origin.x + 512 * width; otherwise lines 1024 to 1535 at
	    // origin.x.
	    offset += origin.y * from.width;
	}
	else {
	    area.y = from.y + firstPart;
	    area.height = origin.y;
	}

	if (area.y + area.height > imageArea.height)
	    area.height = imageArea.height - area.y;
	
	return offset;
    }

}
