/*
 * Keeps a buffered, scaled and optionally 180-degree-rotated window onto the image from an
 * ImageProducer, and paints its visible part. A requested visible area is clipped to the image. If
 * it already lies inside the buffered area, only the view offset and size change. Otherwise the
 * buffer is moved, or rebuilt on 128-pixel tile boundaries, by a worker that builds a ViewPort and
 * a Toolkit image from it. Model changes go through one SwingWorkerQueue, and listeners learn of
 * them through shared ChangeEvent instances. pendingMoves counts outstanding moves so that
 * MOVE_EVENT fires once, after the last one completes.
 */
package sama.gui.swing;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import sama.gui.plot.ImageGraphCanvas;
import sama.image.Colored;
import sama.image.ViewPort;
import sama.util.ThreadRunner;

/**
 * Model class for ImageScrollPane.
 * A ViewPort is maintained inside an Image that acts as an output, and rescaled
 * to fit inside the image viewport.
 *
 * @see sama.image.ViewPort
 *
 */
public class ImageScrollPaneModel implements ImageObserver
{
   /**
    * The size of the rectangular tiles used for buffering within the ViewPort
    */
   public static final int tileSize = 128;


   /**
    * Current image source, replaced only when a setImageProducer worker finishes.
    */
   private ImageProducer ip;
   /**
    * moveImageBuffer shifts this ViewPort's location and keeps the same bufferedImage.
    */
   private ViewPort vp; // final location for cached portion of ip
   /**
    * Flushed before each replacement so the old pixel data can be released.
    */
   private Image bufferedImage; // an image of the vp

   /**
    * Region of the image, in image coordinates, held in bufferedImage; it is clipped to
    * wholeImageArea before use.
    */
   private Rectangle bufferedArea = new Rectangle();
   /**
    * The visible origin in image coordinates is bufferedArea's location plus this offset.
    */
   private Point viewOffset = new Point(0, 0); // in image coords
   /**
    * Visible size in image units; setScale converts it through screen units so the on-screen size
    * stays about the same.
    */
   private Dimension viewSize = new Dimension(0, 0);

   /**
    * Full image bounds with origin (0,0), taken from the ViewPort's whole image size.
    */
   private Rectangle wholeImageArea = new Rectangle();
   /**
    * Whole image size in screen units, recomputed on a new image or scale; getScaledImageSize
    * hands out this live object.
    */
   private Dimension totalScaledSize = new Dimension();

   /**
    * After setScale at most one of the pair differs from 1, e.g. 25% gives divisor 4 and 300%
    * gives multiplier 3.
    */
   private int scaleMultiplier = 1; // scale = this/scaleDivisor
   private int scaleDivisor = 1;
   /**
    * Outstanding moves. A posted request adds one and its run removes one; a buffer move or
    * rebuild adds one until its worker finishes. E.g. request 1→0, rebuild 0→1, finish 1→0 fires
    * MOVE_EVENT.
    */
   private int pendingMoves = 0;

   private boolean rotate180 = false;

   /**
    * Serialises image, scale, rotation and buffer changes so they apply in the order requested.
    */
   private SwingWorkerQueue workerQueue = new SwingWorkerQueue();
   private Runnable garbageCollectionRequester;

   /**
    * One shared event per kind of change, passed to every change listener.
    */
   public final transient ChangeEvent MOVE_EVENT = new ChangeEvent(this);
   public final transient ChangeEvent RESCALE_EVENT = new ChangeEvent(this);
   public final transient ChangeEvent NEW_IMAGE_EVENT = new ChangeEvent(this);
   public final transient ChangeEvent IMAGE_UPDATE_EVENT = new ChangeEvent(this);
   protected transient EventListenerList listenerList = new EventListenerList();
   public final transient ChangeEvent BUSY_EVENT = workerQueue.BUSY_EVENT;
   public final transient ChangeEvent NOT_BUSY_EVENT = workerQueue.NOT_BUSY_EVENT;

   private static final boolean DEBUG = false;


   public ImageScrollPaneModel() {

   }

   public Dimension getImageSize() {
      return wholeImageArea.getSize();
   }

   /**
    * Return the origin of the current viewable area within the image, in image coordinates
    */
   public Point getViewableOrigin() {
      // Rotated, the origin is the far corner mirrored from the image's far edge: width 1000,
      // buffer x 200, offset 50 and view width 300 give x = 1000-550 = 450.
      if (rotate180) {
         return new Point(wholeImageArea.width-(bufferedArea.x + viewOffset.x + viewSize.width),
                          wholeImageArea.height-(bufferedArea.y + viewOffset.y + viewSize.height));
      }
      else  {
         return new Point(bufferedArea.x + viewOffset.x, bufferedArea.y + viewOffset.y);
      }
   }

   /**
    * Get viewable area inside ViewPort, in image (unscaled) coordinates.
    */
   public Rectangle getViewableImageArea(Rectangle r) {
      // A null argument gets a new Rectangle; otherwise the caller's one is overwritten and
      // returned, in unrotated coordinates.
      if (r == null) r = new Rectangle();
      r.setBounds(bufferedArea.x+viewOffset.x, bufferedArea.y+viewOffset.y,
                  viewSize.width, viewSize.height);
      return r;
   }

   public Rectangle getViewableArea(Rectangle r) {
      r = getViewableImageArea(r);
      if (rotate180) {
         // Rotated, the result is anchored at the far corner with negative size, e.g. x 250, width
         // 300 becomes x 549, width -300, the same pixels in reverse.
         r.setBounds(r.x+r.width-1, r.y+r.height-1, -r.width, -r.height);
      }
      return r;
   }

   /**
    * Get area of image, in image coordinates, available in the model.
    * May be larger than needed to be viewable.
    */
   public Rectangle getBufferedArea()
   {
      // Returns a copy, so callers cannot alter the model's area.
      return new Rectangle(bufferedArea);
   }

   public Dimension getScaledImageSize() {
      return totalScaledSize;
   }

   public final Point getScaledViewableOrigin() {
      // Rotation-aware origin, each coordinate scaled with integer truncation.
      Point pt = getViewableOrigin();
      pt.x = scaleFromImageToScreen(pt.x);
      pt.y = scaleFromImageToScreen(pt.y);
      return pt;
   }

   public final ImageProducer getImageProducer() {
      return ip;
   }

   /**
    * Set the image that this ImageScrollPaneModel should interact with.
    */
   public void setImageProducer(ImageProducer newIp) {
      // Keeps the current rotation setting.
      setImageProducer(newIp, rotate180);
   }
      
   public void setImageProducer(final ImageProducer newIp, final boolean rotate180) {
      // Dropping queued work stops moves meant for the old image from running after the switch,
      // and the count is reset to match.
      workerQueue.clear();
      pendingMoves=0;
      workerQueue.invokeLater(new LazySwingWorker() {
         ViewPort newViewPort;
         Rectangle newWholeImageArea;
         Rectangle newBufferedArea;
         Image newImage;

         public void initialise() {
            // Snapshot taken before construct, so construct works on a copy of the current
            // buffered area.
            newBufferedArea = new Rectangle(bufferedArea);
         }

         public Object construct() {
            newViewPort = new ViewPort(newIp);
            newWholeImageArea = new Rectangle(newViewPort.getWholeImageSize());
            // The old buffered region is reused for the new image, clipped and shrunk to fit the
            // new image's bounds.
            shrinkAreaWithinBounds(newBufferedArea, newWholeImageArea);
            newViewPort.setBounds(newBufferedArea);
            newImage = Toolkit.getDefaultToolkit().createImage(newViewPort);
            return newImage;
         }

         public void finished() {
            // Without an image nothing is committed and no event fires.
            if (newImage == null) { return; }
            if (bufferedImage != null) bufferedImage.flush();
            // The old offset could point outside a buffer that moved or shrank, so it is reset;
            // viewSize is kept.
            if (newBufferedArea.x != bufferedArea.x || newBufferedArea.y != bufferedArea.y ||
                newBufferedArea.width < bufferedArea.width ||
                newBufferedArea.height < bufferedArea.height) {
               viewOffset.setLocation(0,0);
            }
            bufferedArea.setBounds(newBufferedArea);
            wholeImageArea.setBounds(newWholeImageArea);
            // Scaled size is recomputed from the new bounds with the current scale.
            totalScaledSize.setSize(
                              scaleFromImageToScreen(wholeImageArea.width),
                              scaleFromImageToScreen(wholeImageArea.height));
            ImageScrollPaneModel.this.rotate180 = rotate180;
            ip = newIp;
            vp = newViewPort;
            bufferedImage = newImage;
            nudgeGarbageCollector();

            fireStateChanged(NEW_IMAGE_EVENT);
         }
      });
   }

   public final boolean isRotated180() {
      return rotate180;
   }


   public final void setRotated180(final boolean rotate180) {
      // Queued so the flip applies after earlier image and move tasks; nothing fires if the
      // setting is unchanged.
      workerQueue.invokeLater(new LazySwingWorker() {
         public Object construct() { return null; }
         public void finished() {
            if (ImageScrollPaneModel.this.rotate180 == rotate180) return;
            ImageScrollPaneModel.this.rotate180 = rotate180;
            fireStateChanged(MOVE_EVENT);
         }
      });
   }

   /**
    * Get the image scale in percent, rounded down.
    */
   public final int getScale() {
      // E.g. multiplier 1 and divisor 3 give 100/3 = 33.
      return scaleFromImageToScreen(100);
   }

   /**
    * Set the approximate percentage scale.
    * Scale will be rounded to a value of 100/n or 100*n percent.
    */
   public void setScale(final int percent) {
      workerQueue.invokeLater(new LazySwingWorker() {
         public Object construct() { return null; }
         public void finished() {
            // Compared against the current rounded scale, so asking for an equivalent value does
            // nothing.
            if (getScale() == percent) return;
            // viewSize goes to screen units with the old scale and back with the new one: 400 at
            // 100% set to 50% gives 400 screen, then 800 image units.
            scaleFromImageToScreen(viewSize);
            scaleMultiplier = 1; scaleDivisor = 1;
            // Integer division rounds: 30% gives divisor 3 (33%), and 150% gives multiplier 1
            // (100%).
            if (percent < 100) scaleDivisor = 100/percent;
            else if (percent > 100) scaleMultiplier = percent/100;
            scaleFromScreenToImage(viewSize);
            totalScaledSize.setSize(
                              scaleFromImageToScreen(wholeImageArea.width),
                              scaleFromImageToScreen(wholeImageArea.height));
            fireStateChanged(RESCALE_EVENT);
         }
      });
   }

   /**
    * Gives the model thread access to image processing functions.
    */
   public void runImageProcessing(LazySwingWorker worker) {
      // The worker runs after any model work already queued.
      workerQueue.invokeLater(worker);
   }

   /**
    * Call if the color scale has been changed to update the buffered image.
    * Calls Colored.updatedColorScale if implemented by underlying image.
    */
   public void updatedColorScale() {
      // Nothing is queued when the source does not implement Colored; ip is read when construct
      // runs, not when queued.
      if (!(ip instanceof Colored)) { return; }
      LazySwingWorker doRequest = new LazySwingWorker() {
         public void initialise() { };
         public Object construct() {
            ((Colored)ip).updatedColorScale();
            return null;
         }
         public void finished() {
         }
      };
      workerQueue.invokeLater(doRequest);
   }

   /**
    *
    * Request data from a rectangular area of the image, from (x,y) to (x+width,y+height).
    */
   public void requestData(Rectangle r)
   {
      requestData(r.x, r.y, r.width, r.height);
   }

   public void requestData(int x, int y, int width, int height) {
      // Rotated requests are mirrored into unrotated buffer coordinates: width 1000, x 100 and
      // width 300 give x 600.
      if (rotate180) {
         x = wholeImageArea.width-(x+width);
         y = wholeImageArea.height-(y+height);
      }
      final Rectangle newBounds = new Rectangle(x, y, width, height);

      final Runnable doRequest = new Runnable() {
         public void run() {
            pendingMoves--;

            // Find out if the request already lies within the buffered area
            shrinkAreaWithinBounds(newBounds, wholeImageArea);
            // A request fully inside the buffer only updates offset and size, and an identical one
            // is ignored.
            if (bufferedArea.equals(bufferedArea.union(newBounds))) {
               int dx = newBounds.x-bufferedArea.x;
               int dy = newBounds.y-bufferedArea.y;
               if (dx == viewOffset.x && dy == viewOffset.y &&
                   newBounds.width == viewSize.width && newBounds.height == viewSize.height) { return; }
               viewOffset.setLocation(dx, dy); viewSize.setSize(newBounds.width, newBounds.height);
               // If later requests are queued, the event is left to the last one.
               if (pendingMoves == 0) fireStateChanged(MOVE_EVENT);
               return;
            }
            // if not, move or grow the buffer
            Rectangle tiledArea = new Rectangle(newBounds);
            // Rounds out to the tile grid so small scrolls reuse the buffer; a tiled area larger
            // than the image is shrunk back.
            wholeTiles(tiledArea);
            if (wholeImageArea.width < tiledArea.width ||
                wholeImageArea.height < tiledArea.height) {
               shrinkAreaWithinBounds(tiledArea, wholeImageArea);
            }
            // A tiled area no bigger than the buffer reuses the image by moving the ViewPort;
            // anything larger needs a new image.
            if (tiledArea.width <= bufferedArea.width &&
                tiledArea.height <= bufferedArea.height) {
               moveImageBuffer(tiledArea.x, tiledArea.y, newBounds);
            } else {
               growImageBuffer(tiledArea, newBounds);
            }            
         }
      };

      // The first outstanding request runs at once; later ones are queued behind pending buffer
      // work so they apply in order.
      Runnable postRequest = new Runnable() { public void run() {
         pendingMoves++;
         if (pendingMoves == 1) { doRequest.run(); }
         else { workerQueue.invokeLater(doRequest); }
      }};

      // postRequest always runs on the event dispatch thread, where it updates the count.
      if (SwingUtilities.isEventDispatchThread()) {
         postRequest.run();
      } else {
         SwingUtilities.invokeLater(postRequest);
      }
   }


   /**
    * Paints the viewable area of the image onto a graphics context, with the
    * origin at (0,0).
    */
   public void paintImage(Graphics g) {
      // Nothing is drawn before the first image arrives.
      if (bufferedImage == null) { return; }
      Rectangle clip = g.getClipBounds();
      // Without a clip, the whole view in screen units is used.
      if (clip == null) { clip =  new Rectangle(viewSize); scaleFromImageToScreen(clip); }
      Rectangle destArea, sourceArea;
      if (rotate180) {
         // The destination is the whole buffer placed so the visible area starts at (0,0), scaled,
         // then cut to the clip.
         destArea = new Rectangle(-viewOffset.x, -viewOffset.y,
                                  bufferedArea.width, bufferedArea.height);
         scaleFromImageToScreen(destArea);
         destArea = clip.intersection(destArea);
         sourceArea = new Rectangle(destArea);
         scaleFromScreenToImage(sourceArea);

         // Source is mirrored within the view: a source x of 0 and width w start at
         // viewSize.width-w.
         sourceArea.setLocation(viewSize.width-(sourceArea.x+sourceArea.width),
                                viewSize.height-(sourceArea.y+sourceArea.height));
         sourceArea.translate(viewOffset.x, viewOffset.y);
         // Negative size flips the source when drawn
         sourceArea.setBounds(sourceArea.x+sourceArea.width, sourceArea.y+sourceArea.height,
                              -sourceArea.width, -sourceArea.height);
      }

      else {
         // Offset (50,20) at scale 2 gives destination (-100,-40); clipped to (0,0,400,300) and
         // scaled back, the source is (0,0,200,150) moved by the offset to (50,20).
         destArea = new Rectangle(-viewOffset.x, -viewOffset.y,
                                  bufferedArea.width, bufferedArea.height);
         scaleFromImageToScreen(destArea);
         destArea = clip.intersection(destArea);
         sourceArea = new Rectangle(destArea);
         scaleFromScreenToImage(sourceArea);
         sourceArea.translate(viewOffset.x, viewOffset.y);
      }
      // Passing this as observer makes image loading call imageUpdate.
      g.drawImage(bufferedImage, destArea.x, destArea.y,
                  destArea.x + destArea.width, destArea.y + destArea.height,
                  sourceArea.x, sourceArea.y,
                  sourceArea.x + sourceArea.width, sourceArea.y + sourceArea.height,
                  this);
   }

   /**
    * Called by bufferedImage. Fires an IMAGE_UPDATE_EVENT.
    */
   public boolean imageUpdate(final Image img, int flags,
                    int x, int y, int w, int h)
   {
      // Each notification after an image exists posts IMAGE_UPDATE_EVENT on the event dispatch
      // thread.
      if (bufferedImage != null)
         SwingUtilities.invokeLater(new Runnable() {
            public void run() { fireStateChanged(IMAGE_UPDATE_EVENT); }
         });
      // Returns true while loading continues, false once ALLBITS or ABORT is set, so the toolkit
      // stops notifying.
      if ((flags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Flush attached resources to free memory.
    */
   public void dispose() {
      // Disposes the queue, then flushes the image and requests a collection.
      workerQueue.dispose();
      if (bufferedImage != null) bufferedImage.flush();
      nudgeGarbageCollector();
   }

   
   /**
    * Add a change listener for changes to the image on-screen.
    * Listener is notified of new images and viewable area changes.
    */
   public void addChangeListener(ChangeListener l) {
      // The same list receives move, rescale, new image and image update events.
      listenerList.add(ChangeListener.class, l);
   }

   /**
    * Removes a change listener for changes to the image on-screen.
    */
   public void removeChangeListener(ChangeListener l) {
      listenerList.remove(ChangeListener.class, l);
   }

   /**
    * Add a change listener for a change in busy state.
    * Will fire the ChangeEvents:
    * <br><b>BUSY_EVENT and NOT_BUSY_EVENT</b></br>
    */
   public void addBusyChangeListener(ChangeListener l) {
      // These listeners are kept by the queue, not listenerList.
      workerQueue.addChangeListener(l);
   }
   
   /**
    * Is the model busy?
    *
    */
   public boolean isBusy() {
      return workerQueue.isBusy();
   }

   public void removeBusyChangeListener(ChangeListener l) {
      workerQueue.removeChangeListener(l);
   }


   public final int scaleFromImageToScreen(int v) {
      // Integer truncation, so round trips can lose size: 3 at 50% gives 1, which scales back to
      // 2.
      return ((scaleMultiplier*v)/scaleDivisor);
   }

   public final void scaleFromImageToScreen(Dimension d) {
      d.setSize(scaleFromImageToScreen(d.width), scaleFromImageToScreen(d.height));
   }

   public final void scaleFromImageToScreen(Rectangle r) {
      r.setBounds(scaleFromImageToScreen(r.x), scaleFromImageToScreen(r.y),
                  scaleFromImageToScreen(r.width), scaleFromImageToScreen(r.height));
   }

   public final int scaleFromScreenToImage(int v) {
      return ((scaleDivisor*v)/scaleMultiplier);
   }

   public final void scaleFromScreenToImage(Dimension d) {
      d.setSize(scaleFromScreenToImage(d.width), scaleFromScreenToImage(d.height));
   }

   public final void scaleFromScreenToImage(Rectangle r) {
      r.setBounds(scaleFromScreenToImage(r.x), scaleFromScreenToImage(r.y),
                  scaleFromScreenToImage(r.width), scaleFromScreenToImage(r.height));
   }

   public final int scaleCeilFromImageToScreen(int v) {
      // Rounds up instead, so 3 at 50% gives 2.
      return (int)Math.ceil(((double)(scaleMultiplier*v))/scaleDivisor);
   }

   public final int scaleCeilFromScreenToImage(int v) {
      return (int)Math.ceil(((double)(scaleDivisor*v))/scaleMultiplier);
   }

   public static final void shiftAreaWithinBounds(Rectangle newArea, Rectangle wholeArea) {
      // Moves the area without resizing it.
      limit(newArea, wholeArea, false);
   }

   public static final void shrinkAreaWithinBounds(Rectangle newArea, Rectangle wholeArea) {
      // Like shiftAreaWithinBounds, but also narrows an area larger than the bounds.
      limit(newArea, wholeArea, true);
   }

   
   /**
    * Create an ImageGraphCanvas representing the current view in the model.
    * Just the viewable portion is saved. This is not updated if the model changes.
    */
   public ImageGraphCanvas createImageGraphCanvas() {
      // A snapshot that does not follow later model changes.
      ImageGraphCanvas graphView = new ImageGraphCanvas();
      Rectangle subImageArea = new Rectangle(viewSize);
      scaleFromImageToScreen(subImageArea);
      // The Frame is made displayable with addNotify because Component.createImage returns null
      // for a component that is not displayable.
      Frame f = new Frame(); f.addNotify();
      Image im = f.createImage(subImageArea.width, subImageArea.height);
      paintImage(im.getGraphics());
      f.dispose();
      graphView.setImage(im, null);
      graphView.setImageArea(subImageArea);
      return graphView;
   }

   protected void moveImageBuffer(final int x, final int y, final Rectangle requestedArea)
   {
      // Counted so the MOVE_EVENT waits for this worker.
      pendingMoves++;
      workerQueue.invokeLater(new LazySwingWorker() {
         ViewPort theViewPort;
         Rectangle newBufferedArea;

         // The area and ViewPort are captured before construct runs.
         public void initialise() {
            newBufferedArea = new Rectangle(bufferedArea);
            theViewPort = vp;
         }

         public Object construct() {
            // An earlier queued move may already cover the request, so the ViewPort is left alone.
            if (newBufferedArea.equals(newBufferedArea.union(requestedArea))) {
               return null;
            }
            // Only the location changes; the buffer keeps its size.
            theViewPort.setLocation(x, y);
            newBufferedArea.setLocation(x, y);
            return newBufferedArea;
         }

         public void finished() {
            // The offset is recomputed against the committed area, even when construct left it
            // unchanged.
            bufferedArea.setBounds(newBufferedArea);
            viewOffset.setLocation(requestedArea.x - bufferedArea.x,
                                   requestedArea.y - bufferedArea.y);
            viewSize.setSize(requestedArea.width, requestedArea.height);
            if (--pendingMoves == 0)
               fireStateChanged(MOVE_EVENT);
         }
      });
   }


   protected void growImageBuffer(final Rectangle newBufferedArea,
                                  final Rectangle requestedArea)
   {
      // Counted like a move; decremented in finished on both paths.
      pendingMoves++;
      workerQueue.invokeLater(new LazySwingWorker() {
         ViewPort newViewPort;
         Image newImage;
         ImageProducer theIp;
         Rectangle oldBufferedArea;

         public void initialise() {
            oldBufferedArea = new Rectangle(bufferedArea);
            theIp = ip;
         }

         public Object construct() {
            // The request may already be covered by an earlier queued rebuild, so none is built.
            if (oldBufferedArea.equals(oldBufferedArea.union(requestedArea))) {
               return null;
            }
            newViewPort = new ViewPort(theIp);
            newViewPort.setBounds(newBufferedArea);
            newImage = Toolkit.getDefaultToolkit().createImage(newViewPort);
            return newImage;
         }

         public void finished() {
            // The count still drops so it stays balanced; no event fires on this path.
            if (newImage == null) { pendingMoves--; return; }  // Don't need to change

            if (bufferedImage != null) bufferedImage.flush();
            bufferedArea.setBounds(newBufferedArea);
            viewOffset.setLocation(requestedArea.x - bufferedArea.x,
                                   requestedArea.y - bufferedArea.y);
            viewSize.setSize(requestedArea.width, requestedArea.height);
            // The new ViewPort replaces the old one, so later moves shift the enlarged buffer.
            vp = newViewPort;
            bufferedImage = newImage;

            nudgeGarbageCollector();

            if ((--pendingMoves) == 0)
               fireStateChanged(MOVE_EVENT);
         }
      });
   }

   protected void fireStateChanged(ChangeEvent changeEvent)
   {
      Object[] listeners = listenerList.getListenerList();
      // EventListenerList stores class and listener pairs; walking backwards notifies the most
      // recently added listener first.
      for (int i = listeners.length-2; i>=0; i-=2) {
         if (listeners[i]==ChangeListener.class) {
            ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
         }
      }
   }

   protected void nudgeGarbageCollector() {
      // Built once and reused for each request.
      if (garbageCollectionRequester == null) {
         garbageCollectionRequester = new Runnable() {
            public void run() {
               System.runFinalization();
               System.gc();
            }
         };
      }

      // Finalisation and collection are requested on a low-priority thread started through
      // ThreadRunner.startLowPriority.
      ThreadRunner.startLowPriority(garbageCollectionRequester);
   }

   protected void finalize() {
      // Frees the buffer even if the owner never calls dispose.
      dispose();
   }

   // Ensures whole of newArea lies within bounds described by wholeArea, allowing
   // newArea to be moved, and resized if reduce is set, if necessary.
   private static final void limit(Rectangle newArea, Rectangle wholeArea, boolean reduce) {
      // Already inside the bounds, nothing changes.
      if (wholeArea.equals(wholeArea.union(newArea))) { return; }

      // An area left of the edge or too wide is aligned to the left edge. Without reduce, a
      // too-wide area stays too wide.
      if (newArea.x < wholeArea.x || newArea.width > wholeArea.width) {
         if (reduce && newArea.width > wholeArea.width) {  // Shrink to size
            newArea.width = wholeArea.width;
         }
         newArea.x = wholeArea.x;  // Move to edge
      } else if (newArea.x+newArea.width > wholeArea.x+wholeArea.width) {
         // Whole 0 to 1000, x 900 and width 200 give x 800.
         newArea.x = wholeArea.x+wholeArea.width-newArea.width;  // Move to edge
      }

      // Same rules as for x, applied to y and height.
      if (newArea.y < wholeArea.y || newArea.height > wholeArea.height) {
         if (reduce && newArea.height > wholeArea.height) {  // Shrink to size
            newArea.height = wholeArea.height;
         }
         newArea.y = wholeArea.y;  // Move to edge
      } else if (newArea.y+newArea.height > wholeArea.y+wholeArea.height) {
         newArea.y = wholeArea.y+wholeArea.height-newArea.height;  // Move to edge
      }
   }

   private final void wholeTiles(Rectangle t) {
      wholeTiles(t, tileSize);
   }

   private static final void wholeTiles(Rectangle t, int tileSize) {
      // Counts the tiles spanned. x 100, width 200: ceil(300/128) = 3 minus 100/128 = 0 gives 3
      // tiles, so x 0 and width 384 cover 100 to 300.
      t.width = (int)Math.ceil(((double)(t.x+t.width))/tileSize)-t.x/tileSize;
      t.height = (int)Math.ceil(((double)(t.y+t.height))/tileSize)-t.y/tileSize;
      // Tile indices are turned back into pixel coordinates on the 128-pixel grid.
      t.x /= tileSize; t.y /= tileSize; t.width *= tileSize; t.height *= tileSize;
      t.x *= tileSize; t.y *= tileSize;
   }
}
