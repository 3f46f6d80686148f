/*
 * Serves a large image to AWT image consumers while holding only a tile-aligned window of it,
 * [from], in memory. The window's buffer wraps its rows: image pixel (x, y) sits at x + (y mod
 * height) * width, so sliding the window leaves shared pixels in place and only the uncovered
 * bands are read from ImageData. requestPixels either slides the window within the same buffer or,
 * when the requested tiles exceed its size, queues newPixels on the I/O queue to build a larger
 * one. The busy flag with wait/notifyAll makes other calls wait for that swap. Raw values are then
 * converted through the ColorScale or RGB model into a parallel buffer with the same layout, and
 * deliverPixels hands it to consumers in at most two runs split at the wrap.
 */
package sama.image;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;

import sama.io.ApplicationIOJobQueue;
import sama.util.Debug;
import sama.util.DebugTimer;
import sama.util.RunnableQueue;

/**
 * Provides data to fill a part of the surface of an Applet or Frame with an Image.
 * Only a tile-aligned region of the image is kept in memory at a time.
 */
public class TiledImageProducer extends MultiFrameImageProducer
                                implements ColoredLazyImageProducer,
                                           ImageData.QuantitySource,
                                           ImageData.QuantityArbiter {
  /**
   * The raw data.
   */
  private byte [] pixels;
  /**
   * Holds [pixels] as plane zero, in the array-of-planes form that ImageData.getPixel reads;
   * newPixels refreshes it whenever [pixels] is replaced.
   */
  private byte[][] pixArray = new byte[1][];
  /**
   * Used for color conversion.
   */
  private byte []   convertedIndexedPixels;
  /**
   * Used for color conversion.
   */
  private int []   convertedRGBPixels;
  /**
   * Model passed to consumers: taken from the ColorScale, or the default RGB model when the data
   * has no scale.
   */
  private ColorModel model;
  private ColorScale colorScale;
  /**
   * When set, the raw bytes already are color indices and are sent as they are, with no conversion
   * buffer.
   */
  private boolean directIndexColor = false;
  /**
   * When set, each raw value becomes an int RGB value through [model]; otherwise the ColorScale
   * maps it to a byte index.
   */
  private boolean directRGBColor = false;
  private ImageData imageData;
  /** Origin and area of the data currently present in [pixels] */
  private Rectangle from = new Rectangle();
  /**
   * Buffer position of the first row and column of [from]. Its y is from.y modulo from.height and
   * its x equals from.x in every assignment here, so image row y lies at buffer row (origin.y + y
   * - from.y) % from.height.
   */
  private Point origin = new Point();
  /**
   * Edge of a square tile; every loaded area is rounded out to multiples of it.
   */
  private int tileSize;
  /**
   * Image width rounded up to whole tiles, e.g. 1000 pixels with 256-pixel tiles gives 1024; it
   * sizes the slack at the end of the buffers.
   */
  private int fullWidth;
  /**
   * Entries per pixel in the converted buffers, used to scale the offsets and scan lengths handed
   * to consumers.
   */
  private final int outputPixelSize = 1;
  /**
   * Set while a buffer swap is queued or running; waitIfBusy blocks on it and newPixels clears it
   * with notifyAll.
   */
  private boolean	busy = false;
  /** For Multi-Dimensional Data, this always shows Plane Zero */
  private static final int iPLANE = 0;

  /**
   * Uses 256-pixel tiles.
   */
  public TiledImageProducer(ImageData t_imageData)
    throws IOException
  { this(t_imageData, 256);}

  public TiledImageProducer(ImageData t_imageData, int t_tileSize)
    throws IOException
  { this(t_imageData, t_tileSize, true);}

  public TiledImageProducer(ImageData t_imageData, int t_tileSize, boolean b)
    throws IOException
  {
    // Registers the full image size and tells consumers that pixels may arrive in any order, since
    // only requested regions are sent.
    super(t_imageData.getPixelsPerLine(), t_imageData.getLineCount(),
      ImageConsumer.RANDOMPIXELORDER | ImageConsumer.TOPDOWNLEFTRIGHT);
    imageData = t_imageData;
    tileSize = t_tileSize;
    // Every request is clipped to this; tile rounding can push [from] beyond it.
    imageArea  = new Rectangle(imageSize);
    fullWidth = (int)Math.ceil((double)imageSize.width/t_tileSize)*t_tileSize;

    // Only plane zero's scale is used, and it decides both the model and which conversion path is
    // taken.
    if ((colorScale=imageData.getColorScale(iPLANE)) != null) {
      model = colorScale.getColorModel();
      colorScale.addColoredObject(this);
      directIndexColor = colorScale.isDirectIndex();
      directRGBColor = colorScale.isDirectRGB();
    }
    else {
      // Without a scale, raw values are read as ARGB ints by ColorModel.getRGBdefault.
      model = ColorModel.getRGBdefault();
      directRGBColor = true;
    }

    int initSize = 3*256;
  }

  public Dimension getTileSize() { return new Dimension(tileSize,tileSize); }

  /** implements QuantitySource */
  public ImageData.QuantitySource getQuantitySource(int dataPlane) { return this; }

  public ImageData getImageData() { return imageData; }

  /**
   * implements QuantitySource.
   * Used for Identification of Arbiter.
   */
  public int getQuantityIndex() { return iPLANE; }

  /**
   * Used for Display of Pixel Values.
   */
  public final String getQuantityName() { return imageData.getQuantityName(iPLANE); }

  /**
   * Reads the raw value from the buffer, so only points inside [from] can be answered. Example:
   * from=(0,256,1024,512), origin=(0,256), point (10,600): buffer row (256+600-256)%512=88,
   * p=10-0+0+88*1024=90122, then scaled by bytes per pixel.
   */
  public synchronized int getPixel(int x, int y) throws java.lang.IndexOutOfBoundsException {
    if (from.contains(x,y)) {
      int p=x-from.x+origin.x+(origin.y+y-from.y)%from.height*from.width;
      p *= imageData.getBytesPerPixel(iPLANE);
      return imageData.getPixel(pixArray, p, iPLANE);
    }
    throw new IndexOutOfBoundsException("Image Point Unavailable");
  }

  public final int getPixel(Point p) throws java.lang.IndexOutOfBoundsException { return getPixel(p.x, p.y); }

  /**
   * Asks for the value at pixel [x,y] as String.
   * @see ImageData#getPixelValueString
   * @see #getPixelValueFormatter
   * @see ImageData#getPixelValueFormatter
   */
  public String getPixelValueString(int x, int y) throws java.lang.IndexOutOfBoundsException {
    // Throws, like getPixel, when the point lies outside the buffered area.
    return imageData.getPixelValueString(getPixel(x,y), iPLANE);
  }

  /**
   * Asks for the value at pixel [p] as String.
   * @see ImageData#getPixelValueString
   * @see #getPixelValueFormatter
   * @see ImageData#getPixelValueFormatter
   */
  public String getPixelValueString(Point p) throws java.lang.IndexOutOfBoundsException {
    return imageData.getPixelValueString(getPixel(p), iPLANE);
  }

  public ImageData.ValueFormatter getPixelValueFormatter() {
    return imageData.getPixelValueFormatter(iPLANE);
  }

  /**
   * Gets the ImageProducer that created this ImageRequestor.
   * Will use [this].
   */
  public ImageProducer getImageProducer() { return this; }

  /**
   * If [busy] will wait.
   */
  protected void waitIfBusy() {
    // wait releases the monitor, so the I/O thread can enter newPixels and clear [busy]; an
    // interrupt is ignored and the loop keeps waiting.
    synchronized (this) {
      while (busy) {
        try {
          Debug.println("Check for busy : wait...");
          wait();
        } catch (InterruptedException e) {
        }
      }
    }
  }
  /**
   * Sends the converted pixels of the given area to the consumer.
   */
  protected void deliverConvertedPixels(ImageConsumer ic, int x, int y, int w, int h, int offset) {
    if (directRGBColor) {
      // Offset and scan length count pixels in the converted buffer, whose rows are from.width
      // long, so h must stay within one unwrapped run of buffer rows.
      ic.setPixels(x, y, w, h, model, convertedRGBPixels, offset*outputPixelSize, from.width*outputPixelSize);
    }
    else {
      // The raw bytes are the indices, so the current [pixels] array is sent directly; assigning
      // here picks up a buffer replaced by newPixels.
      if (directIndexColor) convertedIndexedPixels = pixels;
      ic.setPixels(x, y, w, h, model, convertedIndexedPixels, offset*outputPixelSize, from.width*outputPixelSize);
    }
  }

  protected void discardConvertedPixels() {
    convertedIndexedPixels = null;
    convertedRGBPixels = null;
  }

  /**
   * convertPixels does nothing until the buffer for the active conversion path exists.
   */
  protected boolean readyToConvert() {
    if (directRGBColor) return convertedRGBPixels != null;
    return convertedIndexedPixels != null;
  }

  /**
   * Same pixel count as [pixels], slack included, so the converted buffer can share its layout.
   */
  protected void resizeConvertedPixels(Rectangle newArea, int xtraPixels) {
    if (directRGBColor)
      convertedRGBPixels = new int[newArea.width*newArea.height+xtraPixels];
    else
      convertedIndexedPixels = new byte[newArea.width*newArea.height+xtraPixels];
  }

  protected void finalize() {
    super.finalize();
  }

  /**
   * Switches the area covered by [pixels].
   */
  private synchronized void newPixels(ImageConsumer ic, Rectangle newArea)
    throws IOException
  {
    Rectangle pixArea, overlap;
    DebugTimer.tPrintln("New Pixels");
    // Set again here because this also runs as the queued job; the finally clause clears it for
    // waiting callers.
    busy = true;
    try {
      // generate new area
      byte[] oldPixels = pixels;
      // The old converted data follows the old layout and is rebuilt below.
      discardConvertedPixels();
      // Already tile-aligned input is unchanged, e.g. (256,0,512,512) with 256-pixel tiles.
      wholeTiles(newArea, tileSize);
      // Column x sits at offset x within a row, so the last row can reach from.x pixels past
      // width*height; fullWidth-width covers the largest such shift, e.g. 1024-512 gives 512 extra
      // pixels.
      int xtraPixels = Math.max(fullWidth-newArea.width, 0);
      // Puts image row y at buffer row y mod height.
      Point newOrigin = new Point(newArea.x, newArea.y%newArea.height);
      pixels = new byte[(newArea.width*newArea.height+xtraPixels)*imageData.getBytesPerPixel(iPLANE)];
      pixArray[iPLANE] = pixels;
      if (!directIndexColor)
        resizeConvertedPixels(newArea, xtraPixels);
      // Only the part inside the image is read; tile rounding may extend newArea past the image
      // edges.
      pixArea = newArea.intersection(imageArea);
      if (from != null) {
        // An empty [from], as before the first load, never intersects, so the whole area is read
        // instead.
        if (from.intersects(newArea)) {
          overlap = pixArea.intersection(from);
          // Moves the shared pixels between the two layouts before the old buffer is dropped.
          copyPixels(oldPixels, origin, from, pixels, newOrigin, newArea, overlap, imageData.getBytesPerPixel(iPLANE));
          oldPixels = null;
          // read missing data
          getSurroundingPixels(imageData, pixArea, overlap, pixels, newOrigin, newArea);
          // [from] and [origin] must describe the new buffer before resend, since deliverPixels
          // computes its offsets from them.
          from.setBounds(newArea);
          origin.setLocation(newOrigin);
          // The whole new area is converted, not only the fresh bands, because the conversion
          // buffer was reallocated.
          convertPixels(origin, from, newArea);           // what color has the surrounding new data ?
          DebugTimer.tPrintln("send Pixel data");
          resend(ic, pixArea);
          DebugTimer.tPrintln("sent");
          return;
        }
      }
      else {
        from = new Rectangle();
        origin = new Point();
      }
      // No overlap to reuse, so the whole clipped area is read into the new buffer.
      getPixels(imageData, pixArea, pixels, newOrigin, newArea);
      from.setBounds(newArea);
      origin.setLocation(newOrigin);
      convertPixels(origin, from, newArea);     // what color has the surrounding new data ?
      DebugTimer.tPrintln("send Pixel data");
      resend(ic, pixArea);
      DebugTimer.tPrintln("sent");
    } catch (IOException e) {
      // The buffer no longer holds the old area, so no area is marked as available.
      from.setBounds(0, 0, 0, 0);
      origin.setLocation(0, 0);
      throw e;
    } finally {
      // Runs on success and on failure, so callers in waitIfBusy always wake.
      busy = false;
      notifyAll();
    }
  }

  /**
   * Converts raw values of [area] into the converted buffer, which shares the wrapped layout but
   * holds one entry per pixel. Work goes in chunks of rows that are contiguous in both buffers,
   * found by availableLines, so no run crosses the wrap point.
   */
  private void convertPixels(Point origin, Rectangle wholeArea, Rectangle area) {

    // Direct index data is sent raw, so there is nothing to convert.
    if (directIndexColor) return;
    if (!readyToConvert())   return;
    Rectangle copyArea = new Rectangle(area);
    Rectangle oldArea  = new Rectangle(wholeArea);
    Rectangle newArea  = new Rectangle(wholeArea);
    Point     oldOrigin = new Point(origin);
    Point     newOrigin = new Point(origin);
    int oldPixelSize = imageData.getBytesPerPixel(iPLANE);
    int newPixelSize = outputPixelSize;
    // Every chunk spans the full width of [area]; only the remaining row range shrinks.
    int width = copyArea.width;
    DebugTimer.tPrintln("Convert Pixel area");
    int oldLineLength = oldArea.width * oldPixelSize;
    int newLineLength = newArea.width * newPixelSize;
    while (!copyArea.isEmpty()) {
      // Both layouts share origin and area, so these offsets differ only by pixel size.
      int oldOffset =  wrappedOffset(oldOrigin, oldArea, copyArea)*oldPixelSize;
      int newOffset =  wrappedOffset(newOrigin, newArea, copyArea)*newPixelSize;
      int lines     = copyArea.height;
      lines         = Math.min(lines, availableLines(oldOrigin, oldArea, copyArea));
      lines         = Math.min(lines, availableLines(newOrigin, newArea, copyArea));
      copyArea.y   += lines;
      copyArea.height -= lines;

      if (directRGBColor)
        convertRGBColors(lines, width, oldOffset, newOffset, oldLineLength, newLineLength, oldPixelSize);
      else
        convertIndexColors(lines, width, oldOffset, newOffset, oldLineLength, newLineLength, oldPixelSize);
    }
    DebugTimer.tPrintln("convert done");
  }

  /**
   * Maps each raw value to a byte index through the ColorScale, stepping [width] pixels per line
   * and then a whole buffer row.
   */
  private void convertIndexColors(int lines, int width, int oldOffset, int newOffset, int oldLineLength, int newLineLength, int oldPixelSize) {
    if (colorScale == null) return;
    for (int i=0; i<lines; i++) {
      int oP = oldOffset;
      int cP = newOffset;
      for (int j=0; j<width; j++) {
        convertedIndexedPixels[cP] = colorScale.getColorIndex(imageData.getPixel(pixArray, oP, iPLANE));
        cP++;
        oP+= oldPixelSize;
      }
      oldOffset += oldLineLength;
      newOffset += newLineLength;
    }
  }

  /**
   * Maps each raw value to an ARGB int through [model]; raw offsets advance by the raw pixel size
   * while converted offsets advance by one.
   */
  private void convertRGBColors(int lines, int width, int oldOffset, int newOffset, int oldLineLength, int newLineLength, int oldPixelSize) {
    if (model == null) return;
    for (int i=0; i<lines; i++) {
      int oP = oldOffset;
      int cP = newOffset;
      for (int j=0; j<width; j++) {
        convertedRGBPixels[cP] = model.getRGB(imageData.getPixel(pixArray, oP, iPLANE));
        cP++;
        oP+= oldPixelSize;
      }
      oldOffset += oldLineLength;
      newOffset += newLineLength;
    }
  }

  /**
   * Reads every part of newArea outside overlap, which must lie inside it: full-width bands above
   * and below the overlap, then left and right bands limited to the overlap's rows, so no pixel is
   * read twice. Example: newArea (256,0,512,512) with overlap (256,0,256,512) reads only
   * (512,0,256,512).
   */
  private static void getSurroundingPixels(ImageData imageData, Rectangle newArea, Rectangle overlap,
                                           byte[] pixels, Point origin, Rectangle wholeArea)
    throws IOException
  {
    DebugTimer.tPrintln("Get Surrounding Pixels");
    Rectangle subArea = new Rectangle();
    if (newArea.y < overlap.y) {
      subArea.setBounds(newArea.x, newArea.y, newArea.width, overlap.y-newArea.y);
      getPixels(imageData, subArea, pixels, origin, wholeArea);
    }
    if (bottom(newArea) > bottom(overlap)) {
      subArea.setBounds(newArea.x, bottom(overlap), newArea.width, bottom(newArea)-bottom(overlap));
      getPixels(imageData, subArea, pixels, origin, wholeArea);
    }
    if (newArea.x < overlap.x) {
      subArea.setBounds(newArea.x, overlap.y, overlap.x-newArea.x, overlap.height);
      getPixels(imageData, subArea, pixels, origin, wholeArea);
    }
    if (right(newArea) > right(overlap)) {
      subArea.setBounds(right(overlap), overlap.y, right(newArea)-right(overlap), overlap.height);
      getPixels(imageData, subArea, pixels, origin, wholeArea);
    }
  }

  /**
   * Reads [area], at most wholeArea.height tall, into the wrapped buffer described by origin and
   * wholeArea. Lines up to the buffer's last row go in one read and any rest wraps to row zero at
   * the same column. Example: origin.y 256, height 512, area covering the whole window: 256 lines
   * at buffer row 256, then 256 lines from row zero.
   */
  private static void getPixels(ImageData imageData, Rectangle area, byte[] pixels, Point origin, Rectangle wholeArea)
    throws IOException
  {
    DebugTimer.tPrintln("get Pixel data (origin:"+origin.x+","+origin.y+")");
    Rectangle loadArea = new Rectangle(area);
    Point to = new Point(origin);
    int pixelSize = imageData.getBytesPerPixel(iPLANE);
    int bufferWidth = wholeArea.width * pixelSize;
    to.translate(area.x-wholeArea.x, area.y-wholeArea.y);
    to.y %= wholeArea.height;

    int lines = area.height;
    // Stops at the buffer's last row; the remainder is read at row zero below.
    if (lines+to.y > wholeArea.height) lines = wholeArea.height-to.y;

    int xoffset = to.x*pixelSize;
    int yoffset = to.y*bufferWidth;

    loadArea.height = lines;
    imageData.getPixels(loadArea, pixels, xoffset+yoffset, bufferWidth, iPLANE);
    loadArea.height = area.height-lines;
    DebugTimer.tPrintln("got data");
    // The area did not wrap.
    if (loadArea.height <= 0) return;
    DebugTimer.tPrintln("get more Pixel data");
    loadArea.y += lines;
    imageData.getPixels(loadArea, pixels, xoffset, bufferWidth, iPLANE);
    DebugTimer.tPrintln("got more data");
  }

  /**
   * Rounds [t] outward to whole tiles in place. Example with 256-pixel tiles: (300,100,200,50)
   * gives width ceil(500/256)-1=1 tile and height 1 tile, then (256,0,256,256).
   */
  private static final void wholeTiles(Rectangle t, int tileSize) {
    //set width, height :  (rounded up)
    t.width  = (int)Math.ceil((double)(t.x+t.width )/tileSize)-t.x/tileSize;
    t.height = (int)Math.ceil((double)(t.y+t.height)/tileSize)-t.y/tileSize;
    //set x, y :
    t.x /= tileSize;    t.y /= tileSize;
    //set width, height :
    t.width  *= tileSize;    t.height *= tileSize;
    //set x, y :
    t.x *= tileSize;         t.y *= tileSize;
  }

  private static final int bottom(Rectangle b) { return b.y+b.height; }
  private static final int right(Rectangle b) { return b.x+b.width; }


  /**
   * Pixel offset of subArea's top-left corner in a buffer laid out by wrap and area: column offset
   * plus the wrapped row times the row length.
   */
  private static final int wrappedOffset(Point wrap, Rectangle area, Rectangle subArea) {
    return subArea.x+wrap.x-area.x+yOffset(wrap, area, subArea)*area.width;
  }

  /**
   * Buffer row that holds image row subArea.y.
   */
  private static final int yOffset(Point wrap, Rectangle area, Rectangle subArea) {
    return (wrap.y+subArea.y-area.y)%area.height;
  }

  /**
   * Rows from subArea.y that stay contiguous in the buffer. Example: area y 256, height 512,
   * wrap.y 256: row 300 sits at buffer row 300 with 212 rows to the buffer end; row 600 sits at
   * buffer row 88, below wrap.y, with 168 rows left before the window's first row.
   */
  private static final int availableLines(Point wrap, Rectangle area, Rectangle subArea) {
    int yOffset = yOffset(wrap, area, subArea);
    if (yOffset < wrap.y) return wrap.y-yOffset;
    return area.height-yOffset;
  }

  /**
   * Copies [area] from one wrapped layout to another, chunk by chunk so each run of rows is
   * contiguous in both buffers.
   */
  private static void copyPixels(byte[] oldPixels, Point oldOrigin, Rectangle oldArea,
                                 byte[] newPixels, Point newOrigin, Rectangle newArea,
                                 Rectangle area, int pixelSize)  {
    Rectangle copyArea = new Rectangle(area);
    DebugTimer.tPrintln("Copy Pixel area");
    while (!copyArea.isEmpty()) {
      int oldOffset =  wrappedOffset(oldOrigin, oldArea, copyArea)*pixelSize;
      int newOffset =  wrappedOffset(newOrigin, newArea, copyArea)*pixelSize;
      int oldLineLength = oldArea.width * pixelSize;
      int newLineLength = newArea.width * pixelSize;

      int lines     = copyArea.height;
      lines         = Math.min(lines, availableLines(oldOrigin, oldArea, copyArea));
      lines         = Math.min(lines, availableLines(newOrigin, newArea, copyArea));
      copyArea.y   += lines;
      copyArea.height -= lines;

      // Within one buffer, copying lines forward would overwrite source lines not yet read, so a
      // later target is copied last line first. With equal offsets the method returns at once,
      // treating the data as already in place.
      if (oldPixels == newPixels)
        if (newOffset == oldOffset) {
          DebugTimer.tPrintln("no Copy !");
          return;
        }
        else if (newOffset > oldOffset) {
          oldOffset += oldLineLength*(lines-1);
          newOffset += newLineLength*(lines-1);
          oldLineLength = -oldLineLength;
          newLineLength = -newLineLength;
        }

      for (int i=0; i<lines; i++) {
        try {
          System.arraycopy(oldPixels, oldOffset, newPixels, newOffset, copyArea.width*pixelSize);
        } catch (ArrayIndexOutOfBoundsException e) {
          Debug.printStackTrace(e);
          Debug.println("oldPixels["+oldPixels.length+"] from ["+oldOffset+"] to ["+(oldOffset-1+copyArea.width*pixelSize)+"]");
          Debug.println("newPixels["+newPixels.length+"] from ["+newOffset+"] to ["+(newOffset-1+copyArea.width*pixelSize)+"]");
        }
        oldOffset += oldLineLength;
        newOffset += newLineLength;
      }
    }
    DebugTimer.tPrintln("copy done");
  }

  /**
   * Re-sends the whole buffered area [from].
   */
  public synchronized void resend() { resend(from); }

  public ColorScale getColorScale() { return colorScale; }

  /**
   * Reconverts the buffered pixels with the changed color scale.
   */
  public synchronized void updatedColorScale() {
    // Waits for a queued swap first so the reconversion covers the current buffer, then reconverts
    // the whole window.
    waitIfBusy();
    convertPixels(origin, from, from);
    super.updatedColorScale();
  }

  /** Takes the color model from the color scale, if there is one. */
  protected void updateColorModel() {
    if (colorScale != null) model = colorScale.getColorModel();
  }

  /**
   * Only the window in [from] is held, so the whole image is never reported as ready.
   */
  protected boolean readyToSendAll() { return false; }

  protected ColorModel getColorModel() { return model; }

  /**
   * @see MultiFrameImageProducer#deliverPixels
   */
  protected synchronized void deliverPixels(ImageConsumer ic, Rectangle area) {
    DebugTimer.tPrintln("deliverPixels to "+ic);
    DebugTimer.tPrintln("deliverPixels area"+area);
    // [area] must lie inside [from]. ImageConsumer.setPixels reads rows at a fixed scan length, so
    // the rows before the buffer's wrap go in the first call and the rest, starting at buffer row
    // zero, in a second.
    int offset = wrappedOffset(origin, from, area);
    int lines     = area.height;
    lines         = Math.min(lines, availableLines(origin, from, area));
    Debug.println("Tiled SET Pixels : ("+area.x+", "+area.y+":"+area.width+", "+area.height+")");
    Debug.println("            from :  "+from);
    Debug.println("            wrap :  "+offset);
    Debug.println("           lines :  "+lines);

    if (isConsumer(ic)) {
      DebugTimer.tPrintln("deliverPixels "+area.x+","+area.y+","+
                           area.width+","+lines+
                           " off "+offset);
      deliverConvertedPixels(ic, area.x, area.y, area.width, lines, offset);
      int moreLines = area.height-lines;

      DebugTimer.tPrintln("deliverPixels Done");
      if (moreLines <= 0) return;
      DebugTimer.tPrintln("setMorePixels");
      Rectangle copyArea = new Rectangle(area);
      copyArea.y     += lines;
      copyArea.height   -= lines;
      offset = wrappedOffset(origin, from, copyArea);
      moreLines  = Math.min(moreLines, availableLines(origin, from, copyArea));
      Debug.println("            wrap :  "+offset);
      Debug.println("      more lines :  "+moreLines);
      // A third run would mean area is taller than the buffer; the excess is only logged and not
      // sent.
      if (copyArea.height>moreLines) {
        Debug.println("ERR!!     STILL more lines :  "+(copyArea.height-moreLines));
        Debug.dumpStack();
      }

      DebugTimer.tPrintln("setMorePixels "+copyArea.x+","+copyArea.y+","+
                           copyArea.width+","+moreLines+
                           " off "+offset);
      deliverConvertedPixels(ic, copyArea.x, copyArea.y, copyArea.width, moreLines, offset);
    }
    DebugTimer.tPrintln("setMorePixels Done");
  }
  public void requestPixels(Rectangle area) { requestPixels(null, area); }

  /**
   * simulate paging by storing only a region of the image.
   * Not synchronized as a whole: the lock is held only in the block below, so the
   * I/O queue can take it in newPixels while the finally clause waits for the load.
   */
  public void requestPixels(final ImageConsumer ic, final Rectangle area) {
    DebugTimer.tPrintln("Send Pixels");
    RunnableQueue.Receipt receipt = null;
    try {
      synchronized (this) {
        waitIfBusy();
        try {
          // propose new area
          final Rectangle newArea = area.intersection(imageArea);
          Rectangle pixArea;
          Rectangle overlap;
          wholeTiles(newArea, tileSize);
          Rectangle croppedArea = newArea.intersection(imageArea);
          if (croppedArea.isEmpty()) return;
          // The first request always lands here, since [from] starts empty.
          if ((newArea.width>from.width)||(newArea.height>from.height)) {
            // buffer too small: load into a new one
            receipt = ApplicationIOJobQueue.invokeLater(new Runnable() {
              public void run() {
                try {
                  newPixels(ic, newArea);
                } catch (IOException e) {
                  Debug.printStackTrace(e);
                }
              }
            });
            // Marks the queued load as in progress until newPixels ends, so later requests wait
            // for it before taking the lock for the IO queue.
            busy = true;
            return;
          }
          else {
            // croppedArea lies entirely inside the window, so nothing needs loading.
            if (from.equals(from.union(croppedArea))) {
              DebugTimer.tPrintln("send Pixel data");
              resend(ic, croppedArea);
              DebugTimer.tPrintln("sent");
              return;
            }
            else { // expand newArea to keep size
              // Keeps the window size and slides it just far enough to cover the requested tiles.
              // Example: window (0,0,512,512), request (512,0,256,256): right edge 768 > 512, so x
              // becomes 768-512=256; height 256 < 512 with y not past 0 keeps y, giving
              // (256,0,512,512).
              if (newArea.width < from.width) {
                if (newArea.x > from.x) {
                  if (right(newArea) > right(from)) newArea.x = right(newArea)-from.width;
                  else newArea.x = from.x;
                }
                newArea.width = from.width;
              }
              if (newArea.height < from.height) {
                if (newArea.y > from.y) {
                  if (bottom(newArea) > bottom(from)) newArea.y = bottom(newArea)-from.height;
                  else newArea.y = from.y;
                }
                newArea.height = from.height;
              }
              pixArea = newArea.intersection(imageArea);
              // Same size as the old window, so every image row keeps its buffer row.
              final Point newOrigin = new Point(newArea.x, newArea.y%newArea.height);
              overlap = from.intersection(pixArea);
              // Runs the reads on the I/O thread and blocks until they finish; the job calls no
              // synchronized method here, so holding this monitor does not stall it.
              ApplicationIOJobQueue.invokeAndWait(new Runnable() {
                public void run() {
                  try {
                    if (!overlap.isEmpty()) {
                      // With the window size unchanged the source and target offsets match, so
                      // copyPixels moves no data.
                      copyPixels(pixels, origin, from, pixels, newOrigin, newArea, overlap, imageData.getBytesPerPixel(iPLANE));
                      getSurroundingPixels(imageData, pixArea, overlap, pixels, newOrigin, newArea);
                    }
                    else {
                      DebugTimer.tPrintln("read Pixel data");
                      getPixels(imageData, pixArea, pixels, newOrigin, newArea);
                    }
                    from.setBounds(newArea);
                    origin.setLocation(newOrigin);
                  } catch (IOException e) {
                    // The buffer rows no longer match the old area.
                    from.setBounds(0, 0, 0, 0);
                    origin.setLocation(0, 0);
                    ApplicationIOJobQueue.throwRunnableException(e);
                  }
                }
              });

              convertPixels(origin, from, newArea);           // what color has the surrounding new data ?
            }
          }
          DebugTimer.tPrintln("send Pixel data");
          resend(ic, pixArea);
          DebugTimer.tPrintln("sent");

        } catch (Exception e) {
          // Failures are logged and the request sends nothing more.
          Debug.printStackTrace(e);
        }
        return;
      }
    }
    finally {
      if (receipt!=null) receipt.waitForCompletionNoInterrupt();
    }
  }

  public void requestAvailablePixels(ImageConsumer ic) { resend(ic, from); }
  /**
   * Returns a copy, so callers cannot move the window through it.
   */
  public Rectangle getAvailableArea()  { return new Rectangle(from); }

  /**
   * Fills [area] with the largest unwrapped part of the buffer at [area.y]
   * and returns its offset in the buffer.
   */
  public int getMaximumArea(int offset, Rectangle area) {

    // The [offset] argument is ignored and recomputed. The window's rows form two runs in the
    // buffer: from.y onward at buffer row origin.y, then the last origin.y rows at row zero.
    area.x = from.x;
    // Width is clipped to the image edge.
    if (from.x+from.width > imageArea.width) area.width = imageArea.width-from.x;
    else area.width = from.width;

    offset = origin.x;
    // Example: from=(0,256,1024,512), origin.y 256 gives firstPart 256; area.y 300 selects area.y
    // 256, height 256, offset 256*1024.
    int firstPart = from.height-origin.y;

    if (area.y-from.y < firstPart) {
      // use first part
      area.y = from.y;
      area.height = firstPart;
      offset += origin.y*from.width;
    }
    else {
      // use second part
      area.y = from.y+firstPart;
      // The wrapped rows start at buffer row zero, so the offset is just origin.x.
      area.height = origin.y;
    }
    if (area.y+area.height > imageArea.height) area.height = imageArea.height-area.y;
    return offset*outputPixelSize;
  }

}
