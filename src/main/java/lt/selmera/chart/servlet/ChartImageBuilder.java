package lt.selmera.chart.servlet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import lt.selmera.chart.HotSpotMap;
import lt.selmera.chart.NullHotSpotMap;
import lt.selmera.chart.View;
import lt.selmera.chart.ViewContainer;

/**
 * Object that is Chart's container used in servlet scenario. Container creates the image of the chart, renders the
 * chart into it, and allows the image of chart created to be saved.
 *
 * Do not use this class directly, use ChartServlet if you need to save the image of the chart you created
 * on server side in file or other stream.
 */
public class ChartImageBuilder implements ViewContainer {
   /** BufferedImage based factory on Java versions from 1.2 up, AWT based factory otherwise. */
   private static final ImageFactory imageFactory
         = (System.getProperty("java.version").compareTo("1.2") >= 0) ?
           (ImageFactory) new BufferedImageFactory() : new AWTImageFactory();
   /** The view rendered by this container. */
   protected View chart;

   /** The size of the canvas and image for chart drawing. */
   protected Dimension size = new Dimension(100, 100);

   /** The background color of the chart image.  Default is white, and transparency is not supported. */
   protected Color background = Color.white;

   /** The insets for the chart image drawing. Insets substract from the size of the image given
    * by setSize method. */
   protected Insets insets = new Insets(5, 5, 5, 5);

   /** Map of chart image's HotSpots. */
   protected HotSpotMap hotSpotMap = NullHotSpotMap.instance;

   /** The image of the chart created and rendered to. */
   protected Image image;

   /** Whether finalize should call cleanup. */
   private boolean needsCleanup;

   /** Counter of the library, like ChartCanvas.validateCount; 0 unless raised elsewhere. */
   public static int buildCount;

   /**
    * Creates and initializes new ChartImageBuilder allowing administration of image creation for the given chart.
    *
    * @param chart The chart managed by this container.
    */
   public ChartImageBuilder(View chart) {
      // Registers this builder as the view's container; cleanup detaches it again.
      this.chart = chart;
      chart.setContainer(this);
   }

   /**
    * Sets the background color of chart image. This color is used to clear the image of the
    * box when painting the chart.
    *
    * @param background The background color of the chart image.
    */
   public void setBackground(Color background) {
      this.background = background;
   }

   /**
    * Returns the background color of chart image.
    *
    * @return the background color of chart image.
    */
   public Color getBackground() {
      return background;
   }

   /**
    * Sets the insets of the chart image. These value specify how much to substract from the
    * size of the chart image to get the chart drawing area.
    *
    * @param value The insets of the chart image.
    */
   public void setInsets(Insets value) {
      insets = value;
      // Dropping the image makes the next ensureImage recompute the view bounds and allocate a
      // buffer for the new insets.
      image = null;
   }

   /**
    * Returns current insets of the chart area.
    *
    * @return the insets of the chart image
    */
   public Insets getInsets() {
      return insets;
   }

   /**
    * Sets the preferred image size.
    * To obtain the actual image size, use getImage().getSize().
    *
    * @param value the preferred image size.
    */
   public void setSize(Dimension value) {
      this.size = value;
      // As with setInsets, the new size takes effect only at the next render or getUpdateGraphics.
      image = null;
   }

   /**
    * This method ensures the image is created, then sets the Chart bounds to the calculated
    * drawing area.
    */
   private synchronized void ensureImage() {
      // View bounds are set only when the image is recreated, which is why setSize and setInsets
      // clear it.
      if (image == null) {
         // The drawing area is the size minus the insets: 400x300 with the default 5 px insets
         // gives (5,5,390,290). Insets larger than the size give a width or height of zero or
         // less, passed on unchecked.
         Rectangle chartBounds = new Rectangle(
               insets.left, insets.top,
               size.width - insets.right - insets.left,
               size.height - insets.bottom - insets.top);
         chart.setBounds(chartBounds);

         // The image has the full size, not the inset area, so the insets stay as a background
         // border.
         image = imageFactory.createImage(size.width, size.height);
      }
   }


   /**
    * Returns null, as this container has no AWT component.
    *
    * @return null
    */
   public Component getComponent() {
      return null;
   }


   /**
    * Get the graphics of the update image.
    *
    * @return the graphics of the update image.
    */
   public Graphics getUpdateGraphics() {
      // Each call returns a new Graphics, and the caller is responsible for disposing it.
      ensureImage();
      return image.getGraphics();
   }


   /**
    * Paints the chart into the image of this container.
    */
   public synchronized void render() {
      ensureImage();

      Graphics g = image.getGraphics();

      g.setColor(background);
      // The whole image is cleared, inset border included, before the view paints.
      g.fillRect(0, 0, size.width, size.height);

      // The view is validated and rendered with the same Graphics, in that order.
      chart.validate(g);
      chart.render(g);

      // Only the Graphics is released; the image stays available through getImage.
      g.dispose();
   }

   /**
    * Returns the image of chart image builder.
    *
    * @return the image of chart image builder.
    */
   public Image getImage() {
      // Null before the first render or getUpdateGraphics, and again after setSize, setInsets or
      // cleanup.
      return image;
   }

   /**
    * Returns a hot spot map of the image.
    *
    * @return a hot spot map of the image
    */
   public HotSpotMap getHotSpotMap() {
      return hotSpotMap;
   }

   /**
    * Sets a hot spot map of the image.
    *
    * @param hotSpotMap a hot spot map of the image to set
    */
   public void setHotSpotMap(HotSpotMap hotSpotMap) {
      this.hotSpotMap = hotSpotMap;
   }


   /**
    * Not used in this implementation.
    */
   public void repaint(Rectangle clip) {
   }


   /**
    * Not used in this implementation.
    */
   public void revalidate() {
   }

   public void addMouseListener(MouseListener listener) {
   }

   public void removeMouseListener(MouseListener listener) {
   }

   public void addMouseMotionListener(MouseMotionListener listener) {
   }

   public void removeMouseMotionListener(MouseMotionListener listener) {
   }

   /**
    * Releases the chart and all resources held by this container.
    */
   public void cleanup() {

      // After this, every field is null, so ensureImage and render can no longer run on this
      // builder.
      background = null;
      // The view is cleaned up and detached before the reference is dropped.
      chart.cleanup();
      chart.setContainer(null);
      chart = null;
      hotSpotMap = null;
      image = null;
      insets = null;
      size = null;
      this.needsCleanup = false;

   }

   // ---------------------------- Utility classes  ----------------------------- //

   /**
    * This interface represents an object that provides means for creating image buffers to
    * accommodate
    * chart painting.
    *
    */
   private interface ImageFactory {

      /**
       * Creates and returns an Image of given dimensions.
       *
       * @return an Image of given dimensions.
       */
      Image createImage(int width, int height);
   }

   /**
    * Component.createImage returns null for a component that is not displayable, hence the
    * addNotify, done once when the class loads. Constructing the Frame needs a display and throws
    * HeadlessException in a headless JVM.
    */
   private static final class AWTImageFactory implements ImageFactory {

      private static final Component frame = new Frame();

      static {
         frame.addNotify();
      };

      public Image createImage(int width, int height) {
         Image image = frame.createImage(width, height);

         // Failing here surfaces a missing off-screen buffer at once instead of rendering into
         // nothing.
         if (image == null) {
            throw new RuntimeException("Could not create image buffer");
         }

         return image;
      }
   }

   private static final class BufferedImageFactory implements ImageFactory {

      public Image createImage(int width, int height) {
         // TYPE_3BYTE_BGR has no alpha channel, so the background cannot be transparent.
         return new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_3BYTE_BGR);
      }
   }

   /**
    * Runs cleanup only while needsCleanup is set; cleanup clears the flag, so it does not run a
    * second time.
    */
   protected void finalize() throws Throwable {
      if (needsCleanup) {
         cleanup();
      }
   }
}
