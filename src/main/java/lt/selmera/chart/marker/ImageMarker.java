package lt.selmera.chart.marker;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.IOException;

/**
 * Simple marker that is drawn as a rectangle at markers layout position, with an optional image
 * drawn over it.
 */
public class ImageMarker extends SimpleMarkerBase {
   /** width of marker dot in pixels, 6 by default */
   int markerWidth = 6;

   /** height of marker dot in pixels, 6 by default */
   int markerHeight = 6;

   /** file containing the image of the marker */
   String imageUrl = null;

   /**
    * Set the marker size.
    *
    * @param width width of marker dot in pixels
    * @param height height of marker dot in pixels
    */
   public void setMarkerSize(int width, int height) {
      this.markerWidth = width;
      this.markerHeight = height;
   }

   /**
    * Set the image file of the marker shape. The marker is always drawn as a color-filled
    * rectangle of specified size; if the image loads, it is drawn over that rectangle.
    *
    * @param imageUrl the image file to display
    */
   public void setImage(String imageUrl) {
      this.imageUrl = imageUrl;
   }

   public Rectangle getBounds() {
      Point p = projectedLocation;
      // Width and height are halved separately, so an odd size puts the extra pixel right and
      // below: width 7 at x=10 spans 7..13.
      return new Rectangle(p.x - markerWidth / 2, p.y - markerHeight / 2, markerWidth, markerHeight);
   }

   /**
    * Returns null when no image is set or loading did not complete, and draw then paints only the
    * rectangle.
    */
   private Image loadImage() throws IOException {
      if (imageUrl == null) return null;
      Window window = new Frame();
      Image img = window.getToolkit().getImage(imageUrl);
      MediaTracker tracker = new MediaTracker(window);
      tracker.addImage(img, 0);
      try {
         // Blocks until the image has loaded or failed; an interrupt only ends the wait early and
         // falls through to the status check.
         tracker.waitForID(0);
      } catch (InterruptedException e) {
      }
      // Passing true starts loading if needed; any status other than COMPLETE, errors included,
      // gives null.
      if (tracker.statusID(0, true) != MediaTracker.COMPLETE)
         return null;

      return img;
   }

   public void draw(Graphics g) {

      Image img = null;
      try {
         img = loadImage();
      } catch (java.io.IOException e) {
      }
      int xpos = projectedLocation.x;
      int ypos = projectedLocation.y;
      Polygon p = new Polygon();
      p.addPoint(xpos, ypos - markerHeight / 2);
      p.addPoint(xpos + markerWidth / 2, ypos);
      p.addPoint(xpos, ypos + markerHeight / 2);
      p.addPoint(xpos - markerWidth / 2, ypos);
      Color myColor = g.getColor();
      if (fillColor != null) g.setColor(fillColor);
      // The fill goes down first, then the image, then the outline, so the outline stays visible
      // over the image.
      g.fillRect(xpos - markerWidth / 2, ypos - markerHeight / 2, markerWidth, markerHeight);
      if (img != null) g.drawImage(img, xpos - markerWidth / 2, ypos - markerHeight / 2, markerWidth, markerHeight, null);
      // Restoring the caller's colour first makes a null outlineColor draw in that colour rather
      // than in fillColor.
      g.setColor(myColor);
      if (outlineColor != null) g.setColor(outlineColor);
      // One less than the size keeps the outline on the edge pixels of the filled area instead of
      // one pixel beyond it.
      g.drawRect(xpos - markerWidth / 2, ypos - markerHeight / 2, markerWidth - 1, markerHeight - 1);
      g.setColor(myColor);
   }
}
