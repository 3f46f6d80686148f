/*
 * Re-delivers pixels from a LazyImageProducer to this producer's own consumers in tile-aligned
 * rectangles, sending each tile only once. setDimensions must run before any pixels arrive,
 * because it sizes the tileMap bitmap and the remaining-tile count. Each setPixels call records
 * the latest region and its array, model, offset and scansize in the shared last* fields, then
 * calls forwardPixels. forwardPixels groups the unsent tiles under that region into blocks, marks
 * them sent, and has deliverPixels crop each block to the recorded region. When no tiles remain,
 * every consumer gets STATICIMAGEDONE.
 */
package sama.image;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Enumeration;
import java.util.Hashtable;

import sama.util.Debug;

public class TileFilteredImageProducer extends SimpleImageProducer implements ImageConsumer {

  private LazyImageProducer ip;
  private ColorModel model;
  private Dimension tileSize;
  // Forward Area Stuff
  private byte[] tileMap;
  static private final int mapBlockWidth = 8;
  /**
   * Bytes per tile row; tileIndex multiplies the tile row by this.
   */
  private int tileMapScanSize;
  /**
   * Set to the total tile count in setDimensions and decremented once per tile marked in
   * forwardPixels.
   */
  private int tilesRemaining;


  // State. Each call to setPixels changes the current state
  private Rectangle lastArea = new Rectangle();
  private ColorModel lastModel;
  private Object lastPixels;
  private int lastOffset;
  private int lastScansize;

  // ImageProducer for underlying data
  public TileFilteredImageProducer(LazyImageProducer ip) {

    // The size passed here is zero; setDimensions fills in imageSize once the underlying producer
    // reports it.
    super(0, 0, ImageConsumer.RANDOMPIXELORDER);
    this.ip = ip;
    if (ip instanceof TiledImageProducer) {
      tileSize = ((TiledImageProducer)ip).getTileSize();
    } else {
      tileSize = new Dimension(256, 256);
    }

    // Registers this object as a consumer, so the ImageConsumer methods below receive the
    // underlying data.
    ip.addConsumer(this);
  }

  /**
   * Unregisters from the underlying producer and drops the held references.
   */
  protected void finalize() {
    if (ip != null) {
      ip.removeConsumer(this);
    }
    ip = null;
    model = null;
    lastArea = null;
    lastModel = null;
    lastPixels = null;
    super.finalize();
  }

  private final synchronized boolean unsent(int x, int t) {
    // For example, tile column 11 is bit 3 of byte 1 in its row; a clear bit means the tile has
    // not been sent.
    if (((tileMap[t] >>> x % mapBlockWidth) & 0x01) == 0) { // x%8 picks bit in mapBlock
      return true;
    } else {
      return false;
    }
  }

  private final int tileIndex(int x, int y) {
    // For example, with tileMapScanSize 2, tile (11, 3) is byte 3*2+1 = 7.
    return y * tileMapScanSize + x / mapBlockWidth;
  }

  private final synchronized void willSend(int x, int t) {
    tileMap[t] |= 0x01 << x % mapBlockWidth;
  }

  private void forwardPixels() {
    if (tilesRemaining <= 0) {
      return;
    }
    // These are inclusive tile bounds of the last region. With 256-pixel tiles, x=300 and
    // width=300 give left 1 and right 599/256 = 2.
    int bottom = ((lastArea.y + lastArea.height - 1) / tileSize.height);
    int right = ((lastArea.x + lastArea.width - 1) / tileSize.width);
    int top = lastArea.y / tileSize.height;
    int left = lastArea.x / tileSize.width;

    int iTop = top;
    int iBottom = bottom;
    int iLeft = left;
    int minRight = right;
    Rectangle sendArea = new Rectangle();
    do {
      Debug.println("L->R:" + left + "->" + right + " T->B " + top + "->" + bottom);
      Debug.println(" forward:" + lastArea);
      while (true) {
        // find the first row holding an unsent tile between left and right
        found: {
          if (iTop <= bottom) {
            int t = tileIndex(left, iTop);
            int r = tileIndex(right, iTop);
            int k;
            for (k = t; k <= r && tileMap[k] == 255; k++) {}
            if (k <= r) {
              // Scanning starts at left in its own byte, or otherwise at the first tile column of
              // byte k.
              if (k == t) {
                iLeft = left;
              } else {
                iLeft = k * mapBlockWidth;
              }
              for (; iLeft <= right; iLeft++) {
                if (unsent(iLeft, tileIndex(iLeft, iTop))) {
                  // Leaves iTop and iLeft on the first unsent tile, scanning row by row.
                  break found;
                }
              }
            }
            // The row has no unsent tile in [left, right], so the next row is tried.
            iTop++;
            continue;
          }
        }
        Debug.println("L->R:" + iLeft + "->" + right + " T->B " + iTop + "->" + bottom);

        if (iTop <= bottom) {
          // grow the block downwards, narrowing it wherever a sent tile is met
          int iRight = right;
          // The block grows down while its left tile is unsent, and iRight shrinks to just before
          // the first sent tile met in each row. The loop exits one row past the block, which is
          // why iBottom is decremented afterwards.
          for (iBottom = iTop; iBottom <= bottom; iBottom++) {
            int t = tileIndex(iLeft, iBottom);
            if (!unsent(iLeft, t)) {
              break;
            }
            for (int k = iLeft; k <= iRight; k++) {
              t = tileIndex(k, iBottom);
              if (!unsent(k, t)) {
                iRight = k - 1;
                break;
              }
            }
          }
          iBottom--;
          for (int y = iTop; y <= iBottom; y++) {
            for (int k = iLeft; k <= iRight; k++) {
              int t = tileIndex(k, y);
              willSend(k, t);
              tilesRemaining--;
            }
          }
          Debug.println("L->R:" + iLeft + "->" + iRight + " T->B " + iTop + "->" + iBottom);
          if (iRight < iLeft) {
            Debug.dumpStack();
            break; //  doesn't cover anything
          }
          // The rectangle is in pixels; for example, tiles 1..2 by 0..0 at 256 pixels give (256,
          // 0, 512, 256). It may extend past the data, and deliverPixels crops it.
          sendArea.setBounds(iLeft * tileSize.width, iTop * tileSize.height,
              (1 + iRight - iLeft) * tileSize.width, (1 + iBottom - iTop) * tileSize.height);
          Debug.println(" send:" + sendArea + "\n available:" + lastArea);
          Enumeration consumers = getConsumers();
          while (consumers.hasMoreElements()) {
            ImageConsumer ic = (ImageConsumer)consumers.nextElement();
            deliverPixels(ic, sendArea);
            ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
          }
          // The narrowest block edge from this pass sets where the next pass starts.
          minRight = Math.min(minRight, iRight);
        }
        if (iTop > bottom) {
          break;
        }
      }

      // Each pass rescans all rows, starting with the columns right of that edge, until left
      // passes right.
      iTop = top;
      left = minRight + 1;
      minRight = right;
    } while (left <= right);
    if (tilesRemaining <= 0) {
      // tell consumer(s)
      Enumeration consumers = getConsumers();
      while (consumers.hasMoreElements()) {
        ImageConsumer ic = (ImageConsumer)consumers.nextElement();
        ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
      }
    }
  }

  protected ColorModel getColorModel() {
    return model;
  }

  protected void deliverPixels(ImageConsumer ic, Rectangle area) {
    Rectangle crop = new Rectangle(area);
    // Only the part of the block that the last setPixels call actually supplied can be sent.
    crop = crop.intersection(lastArea);
    if (crop.isEmpty()) {
      return;
    }
    // Find main fragment
    int offset = lastOffset + (crop.y - lastArea.y) * lastScansize + (crop.x - lastArea.x);
    try {
      if (lastPixels instanceof byte[]) {
        ic.setPixels(crop.x, crop.y,
            crop.width, crop.height,
            lastModel,
            (byte[])lastPixels, offset, lastScansize);
      } else {
        ic.setPixels(crop.x, crop.y,
            crop.width, crop.height,
            lastModel,
            (int[])lastPixels, offset, lastScansize);
      }
    } catch (Throwable e) {
      // A failure in one consumer is printed rather than thrown, so forwardPixels goes on to the
      // remaining consumers.
      Debug.printStackTrace(e);
    }
  }

   // safety first - prevent dupes
  public synchronized void addConsumer(ImageConsumer ic) {
    // A repeated registration is ignored.
    if (isConsumer(ic)) {
      return;
    }
    addConsumerToList(ic);
    try {
      initConsumer(ic);
    } catch (Exception e) {
      // If initialisation fails, IMAGEERROR is reported, but only if the consumer is still
      // registered.
      if (isConsumer(ic)) {
        ic.imageComplete(ImageConsumer.IMAGEERROR);
      }
    }
  }

  // We become consumer of the underlying image data
  // the following intercept the data, adjust, then deliver to the ic
  public void setColorModel(ColorModel model) {
    this.model = model;
  }

  public void setProperties(Hashtable props) {
    super.setProperties(props);
  }

  public void setDimensions(int width, int height) {
    imageSize = new Dimension(width, height);
    imageArea = new Rectangle(imageSize);
    // Partial tiles are rounded up. For example, width 600 with 256-pixel tiles gives 3 tiles
    // across and a tileMapScanSize of 1 byte.
    int tilesAcross = (width + tileSize.width - 1) / tileSize.width;
    int tilesDown = (height + tileSize.height - 1) / tileSize.height;
    tileMapScanSize = (int)Math.ceil(tilesAcross / 8.0);
    tileMap = new byte[tileMapScanSize * tilesDown];
    tilesRemaining = tilesAcross * tilesDown;
  }

  public void setHints(int hints) {}

  public void imageComplete(int status) {}

  public synchronized void setPixels(int x, int y, int w, int h,
      ColorModel model, byte[] pixels, int off, int scansize) {

    lastArea.setBounds(x, y, w, h);

    Debug.println("gotPixels :" + lastArea);

    // The model is replaced only when none is held yet or the previous array was int[]; otherwise
    // the earlier model is kept.
    if ((lastModel == null) || (lastPixels instanceof int[])) {
      lastModel = model;
    }
    lastPixels = pixels;
    lastOffset = ip.getMaximumArea(off, lastArea);
    lastScansize = scansize;
    Debug.println("morPixels :" + lastArea);

    forwardPixels();
  }

  public synchronized void setPixels(int x, int y, int w, int h,
      ColorModel model, int[] pixels, int off, int scansize) {

    lastArea.setBounds(x, y, w, h);

    // This mirrors the byte case: the model is taken when none is held yet or the previous array
    // was byte[].
    if ((lastModel == null) || (lastPixels instanceof byte[])) {
      lastModel = model;
    }
    lastPixels = pixels;
    lastOffset = ip.getMaximumArea(off, lastArea);
    lastScansize = scansize;

    forwardPixels();
  }

}
