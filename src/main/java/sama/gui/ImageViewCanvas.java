package sama.gui;

import Acme.JPM.Encoders.GifEncoder;
import Acme.JPM.Encoders.ImageEncoder;
import Acme.JPM.Encoders.PpmEncoder;
import Acme.JPM.Encoders.TiffEncoder;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import sama.image.ViewPort;
import sama.io.DelimitedTextWriter;
import sama.util.Debug;
import sama.util.DebugTimer;
import sama.util.Queue;
import sama.util.ThreadRunner;

/**
 * This class enables automatic clipping and offscreen buffering of the given
 * image instead of repainting the entire image every time. The visible part
 * of the image, rounded out to whole tiles, is buffered in a
 * <code>java.awt.Image</code> created from a <code>ViewPort</code>.
 * Parts of the image can be saved as TIFF, PPM or GIF.
 *
 */
@SuppressWarnings("serial")
public class ImageViewCanvas extends Component {

    /****
     *
     *
     *  CONSTRUCTOR(S)
     *
     */

   /**
    * Constructor - Creates the view port over the given image producer.
    *
    * @param id the <code>java.awt.image.ImageProducer</code> to be viewed
    */
   protected ImageViewCanvas(ImageProducer id) {
		this.ip = id;
		vp = new ViewPort(id);
		// The whole image starts at 0,0, and all areas below are clamped to it.
		wholeImageArea = new Rectangle(vp.getWholeImageSize());
		// Create and run the AsyncThread thread at low priority
		ThreadRunner.startLowPriority(asyncQueue = new AsyncThread());
   }

	public interface ViewableAreaListener {
		public void setViewableArea(Rectangle area);
	}
	
   /****
     *
     *
     *  DATA SECTION
     *
     */

	public static final int tileSize = 128;

    // Image data

	private ImageProducer ip;
   	private ViewableAreaListener   val;
	private ViewPort    vp;

	private Image viewPortImage;
	private Image redrawingImage;
	private Image screenImage;

	private Rectangle  viewableArea = new Rectangle();
	private Rectangle  viewPortArea = new Rectangle();
	private Rectangle  wholeImageArea;

	private Point viewPortTopLeft = new Point(0,0);
	private Point viewPortBottomRight = new Point(0,0);

	private Dimension  screenSize = new Dimension();

	private int scaleMultiplier = 1;
	private int scaleDivisor = 1;

   	// Constants to denote the encoding format
   	protected static final int TIFF = 0;
   	protected static final int PPM  = 1;
   	protected static final int GIF  = 2;
   	protected static final int TXT  = 3;
   	protected static final int RAW  = 4;
	/**
	 * Highest valid format constant; it equals RAW.
	 */
	protected static final int LAST_FORMAT_ID = 4;

   	// Internal (Worker) threads
	private AsyncThread asyncQueue;

	public int getScale() {
		// Example: with divisor 3 this returns 33.
		return scaledUp(100);
	}
	
	public synchronized void setScale(int percent) {
		scaleMultiplier = 1;
		// At most one of multiplier and divisor is above 1, and only whole ratios are possible.
		// Example: 30% gives divisor 3 (shown as 33%), and 150% gives multiplier 1. A percent of 0
		// throws ArithmeticException.
		scaleDivisor = 1;
		if(percent < 100) 
			scaleDivisor = 100 / percent;
		else if(percent > 100)
			scaleMultiplier = percent / 100;
		// Setting the same bounds again queues a worker pass, which rebuilds the scaled image and
		// screenSize for the new scale.
		Rectangle panelArea = getBounds();
		setBounds(panelArea.x, panelArea.y, 
				panelArea.width, panelArea.height);
		repaint();
	}

	public synchronized Image getViewedImage() {
		return viewPortImage;
	}

	public synchronized Rectangle getViewableArea() {
		return new Rectangle(viewableArea);
	}

	public synchronized Rectangle getViewPortArea() {
		return new Rectangle(viewPortArea);
	}

	public void addViewableAreaListener(ViewableAreaListener val) {
		// The new listener is told the current area at once. Listeners get the live viewableArea,
		// which changes in place later, so they must copy it to keep it.
		val.setViewableArea(viewableArea);
		// Adding the same listener twice makes it get two calls per change; each remove drops one
		// of them.
		this.val = ViewableAreaMulticaster.add(this.val, val);
	}

	public void removeViewableAreaListener(ViewableAreaListener val) {
		this.val = ViewableAreaMulticaster.remove(this.val, val);
	}
	
	private static class ViewableAreaMulticaster implements ViewableAreaListener {

		public void setViewableArea(Rectangle area) {
			first.setViewableArea(area);
			second.setViewableArea(area);		
		}

		protected 	final ViewableAreaListener	first;
		protected 	final ViewableAreaListener	second;

		protected ViewableAreaMulticaster(
									ViewableAreaListener first,
									ViewableAreaListener second) {
			this.first = first;
			this.second = second;
		}

		protected ViewableAreaListener remove(ViewableAreaListener oldl) {
			// Removing one half of a pair gives back the other half, so the chain shrinks rather
			// than holding null entries.
			if (oldl == first)
				return second;

			if (oldl == second)
				return first;

			ViewableAreaListener newFirst = removeInternal(first, oldl);
			ViewableAreaListener newSecond = removeInternal(second, oldl);

			// Nothing was removed in either branch, so this node is returned unchanged.
			if(newFirst == first && newSecond == second) {
				return this;
			} else {
				return addInternal(newFirst, newSecond);
			}
		}

		public static ViewableAreaListener add(
											ViewableAreaListener 	a,
											ViewableAreaListener	b) {
			return addInternal(a,b);
		}

		public static ViewableAreaListener remove(
												ViewableAreaListener	l,
												ViewableAreaListener	oldl) {
			return removeInternal(l, oldl);
		}

		protected static ViewableAreaListener addInternal(
										ViewableAreaListener a,
										ViewableAreaListener b) {
			if (a==null)  return b;
			if (b==null)  return a;
			return new ViewableAreaMulticaster(a, b);
		}

		protected static ViewableAreaListener removeInternal(
										ViewableAreaListener l,
										ViewableAreaListener oldl) {
			if (l==oldl || l==null) {
			return null;
			} else if (l instanceof ViewableAreaMulticaster) {
			return ((ViewableAreaMulticaster)l).remove(oldl);
			} else {
			return l;		// it's not here
			}
		}
	}

	/**
	 * This class is introduced in order to process translate and set Bounds
	 * requests asynchronously.
	 */
	private class AsyncThread implements Runnable {

		private Queue	theQueue;

		AsyncThread() {
			theQueue = new Queue();
		}

		/**
		 * Run the thread - Loop looking for requests to service
		 */
		public void run() {
			theThread	=	Thread.currentThread();
			theThread.setName("Load Image Data Thread");
			while(!quit) {
				processNextRequest();
			}
			theThread = null;
		}

		/**
		 * Enqueue the translate operation request
		 * @param dx amount to shift along X axis
		 * @param dy amount to shift along Y axis
		 */
		public void translate(int dx,int dy) {
			synchronized(theQueue) {
				theQueue.post(new Point(dx,dy));
				theQueue.notifyAll();
			}
		}

		/**
		 * Enqueue the setBounds operation
		 *
		 * @param x Integer
		 * @param y Integer
		 * @param width Integer
		 * @param height Integer
		 */
		public void setBounds(int x,int y,int width,int height) {
			synchronized(theQueue) {
				theQueue.post(new Rectangle(x,y,width,height));
				theQueue.notifyAll();
			}
		}

		/**
		 * Flag to tell the thread to shutdown
		 */
		private boolean	quit			=	false;
		void quit() {
			quit = true;
			// Read once: the woken thread clears theThread itself as it ends.
			Thread t = theThread;
			if(t != null) {
				t.interrupt();
				try {
					t.join();
				} catch(InterruptedException ie) {}
				theThread = null;
			}
		}

		private void processNextRequest() {
			Object obj;
			synchronized(theQueue) {
				// The loop re-checks after every wakeup or interrupt. quit() interrupts the
				// thread, so the quit flag is what ends the wait.
				while(theQueue.getSize() == 0 && !quit) {
					try {
						theQueue.wait();
					} catch(InterruptedException ie) {
					}
				}
				// On quit, any requests still queued are dropped and never run.
				if(quit) {
					return;
				}
				obj = theQueue.pop();
			}
			// Now it's outside the monitor
			if(obj instanceof java.awt.Point) {
				Point p = (Point) obj;
				_translate(p.x,p.y);
			} else {
				if(obj instanceof java.awt.Rectangle) {
					Rectangle r = (Rectangle) obj;
					_setBounds(r.x,r.y,r.width,r.height);
					repaint();
				}
			}
		}
		
		/**
		 * Currently executing thread, or null if no thread is executing
		 */
		private Thread theThread	=	null;
	}

   	/****
     *
     *
     *  ROUTINES WHICH OPERATE ON THE CLASS DATA
     *
     */

   /**
    * Reposition the viewable area and draw that portion of the image
    * @param dx left/right ammount
    * @param dy up/down ammount
    */
   public synchronized void translate(int dx, int dy) {
	   	// Translate process will detect overlap, do not erase the image
	   	if(redrawingImage == null) {
	   		// The current image is parked in redrawingImage and viewPortImage is cleared.
	   		// repaint() does nothing until the worker puts the image back, so no half-updated
	   		// frame is painted.
	   		redrawingImage = viewPortImage;
	   		viewPortImage = null;
	  	}
		// Do the remaining work asynchronously
	   	asyncQueue.translate(dx,dy);
   	}
   
   public synchronized void _translate(int dx, int dy) {

		// Make sure the new sub-image has same size as old one
		Rectangle newArea = new Rectangle(viewableArea);
		newArea.translate(dx,dy);

		// Only limit, don't tile - need it accurate for a redraw
		limit(newArea, wholeImageArea, false);
		// Recompute the shift from the clamped area. Near an image edge the real move can be
		// smaller than requested, and the viewport offsets below must follow the real move.
		dx = newArea.x - viewableArea.x;
		dy = newArea.y - viewableArea.y;
		viewableArea.setBounds(newArea);

		// Tell listeners about the area change up front
		notifyAreaChange(viewableArea);
		// Tile after notify
		limit(newArea, wholeImageArea, true);
	   	wholeTiles(newArea, tileSize);

		// Check if view port image data needs to be updated
		if(viewPortArea.equals(viewPortArea.union(newArea))) {
			if(viewPortImage == null) {
				viewPortImage = redrawingImage;
				redrawingImage = null;
			}
		 	viewPortTopLeft.translate(dx,dy);
		 	viewPortBottomRight.translate(dx,dy);
			repaint();
			return;
		}

		try {
			Awt.getParentFrame(ImageViewCanvas.this).setCursor(
					Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	        // Allow view port to expand to include all of the old visible
			// area. After shifting it would miss a narrow strip of
			// the previously visible area
			Rectangle largerArea = viewPortArea.union(newArea);
			// Keep the viewport size, move it to the new corner, then pull it back inside the
			// union of the old viewport and the new area. That way it still covers the whole new
			// area.
			viewPortArea.setLocation(newArea.x,newArea.y);
			limit(viewPortArea, largerArea, false);
			viewPortTopLeft.setLocation(viewableArea.x - viewPortArea.x, viewableArea.y - viewPortArea.y);
			viewPortBottomRight.setLocation( viewPortTopLeft.x + viewableArea.width, viewPortTopLeft.y + viewableArea.height);
	
			if(redrawingImage == null) {
				redrawingImage = viewPortImage;
				viewPortImage = null;
			}
			DebugTimer.tReset("Translate");
			vp.setLocation(viewPortArea.x,viewPortArea.y);
			DebugTimer.tPrintln("Done set Location");
			// redrawingImage was created from vp, so after vp.setLocation the same Image object
			// shows the newly loaded pixels.
			viewPortImage = redrawingImage;
			this.repaint();
		} finally {
			Awt.getParentFrame(ImageViewCanvas.this).setCursor(Cursor.getDefaultCursor());
		}
   }
 
 @Override
public synchronized void setBounds(int x, int y, int width, int height) {
	   	// Setbounds process will detect overlap, do not erase the image
	   	if(redrawingImage == null) {
	   		redrawingImage = viewPortImage;
	   		viewPortImage = null;
	  	}
	   	// Do the remaining work asynchronously
	   	super.setBounds(x, y, width, height);
	  	asyncQueue.setBounds(x, y, width, height);	   
	}
 
   /**
    * Worker part of setBounds(), run on the asynchronous thread. This
    * method allows dynamic resizing of the viewable area. Any portion of
    * the image lying within the new sub-image specified is loaded. The old
    * sub-image is still retained if it does not lie outside of the new
    * requested sub-image. In other words, actual loading of new pixels is
    * read-reduced.
    */
   public synchronized void _setBounds( int x, int y, int width, int height) {

	   try {
			Awt.getParentFrame(ImageViewCanvas.this).setCursor(
					Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		   Rectangle newArea = new Rectangle(viewableArea);
		   Debug.println("Set Bounds :" + viewPortImage);

		   // Unscale the new dimensions and keep the center point the same
	       newArea.setSize(unscaleCeil(width), unscaleCeil(height));
		   // Shift by half the size change so the center stays put. Example: width 400 to 200
		   // moves x right by 100.
		   newArea.translate((viewableArea.width - newArea.width) / 2,
	                         (viewableArea.height - newArea.height) / 2);

		   limit(newArea, wholeImageArea, true);

		   // Check if view port need to be resized                 
		   Rectangle tiledArea = new Rectangle(newArea);
	       limit(tiledArea,wholeImageArea,true);
	       wholeTiles(tiledArea, tileSize);
			Debug.println("tiledArea:"+tiledArea);
			Debug.println("wholeImageArea:"+wholeImageArea);
	       // Rounding out to whole tiles can make the area larger than the image when the image
	       // size is not a multiple of tileSize. Example: an image 300 wide rounds to 384, which
	       // is cut back to 300.
	       if((wholeImageArea.width < tiledArea.width) ||
				(wholeImageArea.height < tiledArea.height)) {
					limit(tiledArea, wholeImageArea, true);
			}
			Debug.println("newArea:"+newArea);
			Debug.println("tiledArea:"+tiledArea);
			if(redrawingImage == null) {
				redrawingImage = viewPortImage;
				viewPortImage = null;
			}
			DebugTimer.tReset("Set Bounds");
			DebugTimer.tPrintln("new bounds"+newArea);
			DebugTimer.tPrintln("img bounds"+wholeImageArea);

	       // Reload only when the tiled area is not already inside the viewport, or when there is
	       // no image to reuse.
	       if( !viewPortArea.equals(viewPortArea.union(tiledArea)) ||
				redrawingImage == null ) {
		       // Add a margin of one tile around the area
			   	tiledArea.grow(tileSize, tileSize);

	       		limit(tiledArea, wholeImageArea, true);
	       		wholeTiles(tiledArea, tileSize);
	      		if((wholeImageArea.width < tiledArea.width) ||
					(wholeImageArea.height < tiledArea.height)) {
						limit(tiledArea, wholeImageArea, true);
				}
	
	       		// Free up the old image object if any whatsoever...
	       		if (redrawingImage != null) {
		   			redrawingImage.flush();
	       		}
	       		redrawingImage = null;

				DebugTimer.tPrintln("VP Resize");

		   		// The viewport must get its new bounds before createImage(vp), so the new Image
		   		// has the new size.
		   		vp.setBounds(tiledArea);
				DebugTimer.tPrintln("Resize done");
		   		viewPortArea.setBounds(tiledArea);

				DebugTimer.tPrintln("Create Image");
				redrawingImage = createImage(vp);

				if(redrawingImage == null) {
					Debug.println("CREATE IMAGE failed");
					Debug.dumpStack();
				}

		   }
		   // When shrinking, a scaled copy of the whole viewport is made once, and paint copies
		   // from it 1:1. At 100% or when enlarging, paint scales while drawing, so any old copy
		   // is released.
		   if( scaleDivisor > scaleMultiplier ) {
			   int w = scaledUp(viewPortArea.width);
			   int h = scaledUp(viewPortArea.height);

			   screenImage = redrawingImage.getScaledInstance(w, h, Image.SCALE_FAST);
		   } else if( screenImage != null ) {
			   screenImage.flush();
			   screenImage = null;
		   }
		   
		   // Set the size of the new image to view relative to the old one
		   viewableArea.setBounds(newArea);
		
		   viewPortTopLeft.setLocation(viewableArea.x - viewPortArea.x, viewableArea.y - viewPortArea.y);
		   viewPortBottomRight.setLocation( viewPortTopLeft.x + viewableArea.width, viewPortTopLeft.y + viewableArea.height);

		   // screenSize is the viewable area in screen pixels, and paint draws only that much.
		   screenSize.setSize(scaledUp(viewableArea.width), scaledUp(viewableArea.height));

		   notifyAreaChange(viewableArea);
		   
		   // Putting the image back re-enables repaint(); the worker calls repaint() right after
		   // this returns.
		   viewPortImage = redrawingImage;
		   redrawingImage = null;
			Debug.println("viewableArea:"+viewableArea);
			Debug.println("viewPortArea:"+viewPortArea);

		} catch (Throwable t) {
			Debug.printStackTrace(t);
		} finally {
			Awt.getParentFrame(ImageViewCanvas.this).setCursor(Cursor.getDefaultCursor());
		}
   }


   	/**
   	* Reimplementation of the update() method of java.awt.Component
   	* @param g the graphics object
   	*/
	@Override
	public void update(Graphics g) {
			// Painting directly, without clearing the background first, avoids flicker; paint
			// fills the uncovered strips itself.
			paint(g);
	}

   	/**
   	* Part of the routine to redraw the panel
   	* @param g the graphics object
   	*/
	@Override
	public synchronized void paint(Graphics g) {
		Dimension size = getSize();
		DebugTimer.tPrintln("Paint Image :" + viewPortImage);
		if (viewPortImage != null) {
			DebugTimer.tPrintln("size:" + size);
			DebugTimer.tPrintln("screenSize:" + screenSize);
			DebugTimer.tPrintln("viewPortTopLeft:" + viewPortTopLeft);
			DebugTimer.tPrintln("viewPortBottomRight:" + viewPortBottomRight);
			if(screenImage == null) {
				// The source rectangle is in viewport-image pixels and the destination is in
				// screen pixels, so drawImage does the scaling.
				g.drawImage(viewPortImage, 0, 0, screenSize.width, screenSize.height, 
									viewPortTopLeft.x, viewPortTopLeft.y,
									viewPortBottomRight.x, viewPortBottomRight.y,
									this);
			} else {
				// screenImage is already scaled, so the source offsets are scaled to match.
				int sX1 = scaledUp(viewPortTopLeft.x);
				int sY1 = scaledUp(viewPortTopLeft.y);
				int sX2 = sX1 + screenSize.width;
				int sY2 = sY1 + screenSize.height;
				g.drawImage(screenImage, 0, 0, screenSize.width, screenSize.height, 
									sX1, sY1, sX2, sY2,
									this );
			}
	
			g.setColor(getBackground() );
			if( screenSize.width < size.width ) {
				// The right strip covers the full height, including the bottom-right corner.
				g.fillRect( screenSize.width, 0, size.width - screenSize.width, size.height );
			}
			if( screenSize.height < size.height ) {
				// The bottom strip therefore stops at the image width.
				g.fillRect( 0, screenSize.height, screenSize.width, size.height - screenSize.height );
			}
		}
		DebugTimer.tPrintln("Paint done");		
	}


	@Override
	public void repaint() {
		// Repaints are suppressed while an update has taken the image away.
		if(viewPortImage != null) {
			super.repaint();
		}
	}

	// Resources ought to be released
	public void dispose() {
		this.setVisible(false);

		if( asyncQueue != null ) {
			// Stop and join the worker before flushing, so no request is still using the images.
			asyncQueue.quit();
			asyncQueue = null;
		}
		if(redrawingImage != null) {
			// The two fields can refer to the same Image after a translate; it is then flushed
			// once, through viewPortImage.
			if(redrawingImage != viewPortImage) {
				redrawingImage.flush();
			}
			redrawingImage = null;
		}
		if(viewPortImage != null) {
			viewPortImage.flush();
		}
		viewPortImage = null;
		ip = null;
		val = null;
		vp = null;
		Debug.println("Dispose ImageViewCanvas");
	}

	/**
	* Limit the area of the first rectangle, make it fit the second rectangle
	* @param areaToBeLimited the rectangle whose area needs to be limited
	* @param limitingRectangle the rectangle which defines the limit
	* @param reduce should the height and the width be reduced
	* if dimension of the first rectangle exceeds that of the second.
	*/
	public static final void limit(Rectangle areaToBeLimited, Rectangle limitingRectangle, boolean reduce) {
		// Already fully inside the limiting rectangle
		if (limitingRectangle.equals(limitingRectangle.union(areaToBeLimited))) {
			return;
		}
		if ( areaToBeLimited.x >= limitingRectangle.x && areaToBeLimited.width <= limitingRectangle.width ) {
			if( areaToBeLimited.x+areaToBeLimited.width > limitingRectangle.x+limitingRectangle.width) {
				areaToBeLimited.x = limitingRectangle.x + limitingRectangle.width - areaToBeLimited.width;
			}
		} else {
			// Only here does the size change. With reduce, an area wider than the limit is cut to
			// the limit's width.
			if ( reduce && areaToBeLimited.width > limitingRectangle.width ) {
				areaToBeLimited.width = limitingRectangle.width;
			}
			areaToBeLimited.x = limitingRectangle.x;
		}
		if ( areaToBeLimited.y >= limitingRectangle.y && areaToBeLimited.height <= limitingRectangle.height ) {
			if( areaToBeLimited.y+areaToBeLimited.height > limitingRectangle.y+limitingRectangle.height) {
				areaToBeLimited.y = limitingRectangle.y + limitingRectangle.height - areaToBeLimited.height;
			}
		} else {
			if ( reduce && areaToBeLimited.height > limitingRectangle.height ) {
				areaToBeLimited.height = limitingRectangle.height;
			}
			areaToBeLimited.y = limitingRectangle.y;
		}
	}

	/**
	 * Returns the viewable area itself, not a copy
	 *
	 * @return the viewable area
	 */
	public final Rectangle getViewableAreaRect() {
		return viewableArea;
	}

	/**
	 * Scale value
	 * 
	 * @param v
	 *            Value
	 *           
	 * @return Scaled value rounded up
	 */
	public final synchronized int scaledUpCeil(int v) {
		return (int) Math.ceil( (double) (scaleMultiplier * v) / (double) scaleDivisor );
	}

	/**
	 * Scale a value up
	 * 
	 * @param v
	 *            Value
	 *           
	 * @return Scaled value truncated
	 */
	public final synchronized int scaledUp(int v) {
		// Truncates. With divisor 3, 100 becomes 33; scaledUpCeil gives 34.
		return (v * scaleMultiplier) / scaleDivisor;
	}

	/**
	 * Scale a dimension
	 * 
	 * @param d
	 *            Dimension
	 *            
	 * @return Scaled dimension
	 */
	public final Dimension scaledUp(Dimension d) {
		return new Dimension(scaledUp(d.width), scaledUp(d.height));
	}

	/**
	 * Scale a rectangle
	 * 
	 * @param r
	 *            Rectangle
	 *            
	 * @return Scaled rectangle
	 */
	public final Rectangle scaledUp(Rectangle r) {
		return new Rectangle(scaledUp(r.x), scaledUp(r.y), scaledUp(r.width), scaledUp(r.height));
	}

	/**
	 * Scale an existing dimension
	 * 
	 * @param d
	 *            Dimension
	 *            
	 */
	public final void scaleUpDimension(Dimension d) {
		d.setSize(scaledUp(d.width), scaledUp(d.height));
	}

	/**
	 * Scale an existing rectangle
	 * 
	 * @param r
	 *            Rectangle
	 *            
	 */
	public final void scaleUpRectangle(Rectangle r) {
		r.setBounds(scaledUp(r.x), scaledUp(r.y), scaledUp(r.width), scaledUp(r.height));
	}

	/**
	 * Unscale a scaled up value
	 * 
	 * @param v
	 *            Scaled up value
	 *           
	 * @return Original value as it would be without scaling up, truncated
	 */
	public final synchronized int unscale(int v) {
		// Not an exact inverse when truncating. With divisor 3, 33 unscales to 99, not 100.
		return (v * scaleDivisor) / scaleMultiplier;
	}

	/**
	 * Unscale a scaled up value
	 * 
	 * @param v
	 *            Scaled up value
	 *           
	 * @return Original value as it would be without scaling up, rounded up
	 */
	public final synchronized int unscaleCeil(int v) {
		return (int) Math.ceil( (double) (v * scaleDivisor) / (double) scaleMultiplier);
	}

	/**
	 * Unscale a scaled up dimension
	 * 
	 * @param d
	 *            Scaled up dimension
	 *            
	 * @return Original dimensions as it would be without scaling up
	 */
	public final Dimension unscale(Dimension d) {
		return new Dimension(unscale(d.width), unscale(d.height));
	}

	/**
	 * Unscale a scaled up rectangle
	 *
	 * @param r
	 *            Scaled up rectangle
	 *
	 * @return Original rectangle as it would be without scaling up
	 */
	public final Rectangle unscale(Rectangle r) {
		return new Rectangle(unscale(r.x), unscale(r.y), unscale(r.width), unscale(r.height));
	}

	/**
	 * Unscale a scaled up dimension in place
	 * 
	 * @param d
	 *            Scaled up dimension
	 *           
	 */
	protected final void unscaleDimension(Dimension d) {
		d.setSize(unscale(d.width), unscale(d.height));
	}

	/**
	 * Unscale a scaled up rectangle in place
	 * 
	 * @param r
	 *            Scaled up rectangle
	 *            
	 */
	protected final void unscaleRectangle(Rectangle r) {
		r.setBounds(unscale(r.x), unscale(r.y), unscale(r.width), unscale(r.height));
	}

   	/**
   	* Forced cleanup
   	*/
	@Override
	protected void finalize() {
		dispose();
	}



   	/**
   	* Return the ImageProducer for the sub-image specified
   	* @param area what area to cut out
   	* @return the image producer for the sub-image.
   	*/
   	protected ImageProducer getImageData(Rectangle area) {
		// The area is in full-image pixel coordinates, not screen coordinates, because the crop is
		// taken from the unscaled producer.
		return new FilteredImageSource(ip, new CropImageFilter(area.x, area.y, area.width, area.height));
   	}

   	/**
   	* Save the given sub-image in the text file also given along with
   	* delimiters.
   	* @param area what area to cut out
   	* @param out  the data stream in which to save this information
   	*/
   	protected void savePixelValues(Rectangle area, DelimitedTextWriter out) throws IOException {
   		throw new RuntimeException("Unsupported Operation: savePixelValues()");
   	}

   	/**
   	* Save the given sub-image in the stream in binary format
   	* @param area what area to cut out
   	* @param out  the data stream in which to save this information
   	*/
   	protected void savePixelValues(Rectangle area, DataOutput out) throws IOException {
   		throw new RuntimeException("Unsupported Operation: savePixelValues()");
   	}

	protected void savePixelsToGif(Rectangle area, OutputStream out) throws IOException {
		ImageEncoder ie = new GifEncoder(getImageData(area), out);
		ie.encode();
	}

	protected void savePixelsToTiff(Rectangle area, OutputStream out) throws IOException {
		ImageEncoder ie = new TiffEncoder(getImageData(area), out);
		ie.encode();
	}

	protected void savePixelsToPpm(Rectangle area, OutputStream out) throws IOException {
		ImageEncoder ie = new PpmEncoder(getImageData(area), out);
		ie.encode();
	}

	private class SaveThread implements Runnable {
		
		private File file;
		private int format;
		private Rectangle area;
		
		SaveThread(String fileName, String directory, int format, Rectangle area) {
			this.file = new File(directory + File.separator + fileName);
			this.format = format;
			// The rectangle is kept by reference and read later on the save thread, so callers
			// must not change it afterwards.
			this.area = area;
		}

		SaveThread(File file, int format, Rectangle area) {
			this.file = file;
			this.format = format;
			this.area = area;
		}
		
		public void run() {
			saveImageAreaToFile(file, format, area);
		}
		
	}
	   /**
	   * Save the data for the given area to the given directory in the file
	   * within the given format
	   *
	   * @param fileName      filename to store this as
	   * @param directoryName what directory to store this information in
	   * @param encodingType  one of the encoding formats available as a static of this class
	   * @param area          the area, part of which will be saved
	   */
	protected final void saveImageArea(String fileName, 				    String directoryName,
										final int encodingType,
										final Rectangle area) {
		// Saving runs on its own low-priority thread; errors are reported by dialog, not to the
		// caller.
		ThreadRunner.startLowPriority(new SaveThread(fileName, directoryName, encodingType, area));
	}

   protected void saveImageAreaToFile(File file, final int encodingType, final Rectangle area) {
		FileOutputStream out = null;
	   	try {
			out = new FileOutputStream(file);
		   	switch(encodingType) {
		         case TIFF :
					savePixelsToTiff(area,out);
	              	break;
				case PPM :
					savePixelsToPpm(area, out);
					break;
		         case GIF :
	                savePixelsToGif(area, out);
	              	break;

		         case TXT : 
	              	savePixelValues(area, new DelimitedTextWriter(out));
	              	break;
		         case RAW : 
	              	savePixelValues(area, new DataOutputStream(out));
	              	break;
		         default  : 
	              	throw new IOException("Unknown file Format");
	       }
		} catch (Exception e) {
			ErrorDialog.show("An error occured while saving the image:\n", e);
			Debug.printStackTrace(e);
		}
		// The stream is closed whether or not encoding succeeded.
		try {
			if(out != null) {
			    out.flush();
				out.close();
			}
	   	} catch(IOException ioe) {
			// NOOP ignore yet another error
		}
	}

	private void notifyAreaChange(Rectangle area) {
		if(val != null) {
			val.setViewableArea(area);
		}
	}

   	/**
   	* Helper method that rounds the area out to whole tiles, affecting the
   	* width and the height too. The area returned will totally cover the
   	* image area specified by the parameter.
   	* @param areaToBeLimited the rectangle which is rounded out to whole tiles
   	* @param tileSize the size of the tile along either axis
   	*/
   	private static final void wholeTiles(Rectangle areaToBeLimited, int tileSize) {
		// Round out to whole tiles; the area can only grow. Width and height are worked out before
		// x and y are divided, because they need the original x and y. Example with tileSize 128:
		// x=100, width=200 gives ceil(300/128)=3 minus 100/128=0, so 3 tiles, and x becomes 0: the
		// span 0..384 covers 100..300. This assumes x and y are non-negative, since integer
		// division rounds down only then.
		areaToBeLimited.width = (int) Math.ceil(
							(double) (areaToBeLimited.x + areaToBeLimited.width)
								/ tileSize)
								- areaToBeLimited.x / tileSize;
		areaToBeLimited.height = (int) Math.ceil(
							(double) (areaToBeLimited.y + areaToBeLimited.height)
								/ tileSize)
								- areaToBeLimited.y / tileSize;
		areaToBeLimited.x /= tileSize;
		areaToBeLimited.y /= tileSize;
		areaToBeLimited.width *= tileSize;
		areaToBeLimited.height *= tileSize;
		areaToBeLimited.x *= tileSize;
		areaToBeLimited.y *= tileSize;
   	} 
}
