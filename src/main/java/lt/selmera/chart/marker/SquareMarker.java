package lt.selmera.chart.marker;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Marker that is drawn as a rectangle at marker's layout position.
 */
public class SquareMarker extends SimpleMarkerBase {
   /**
    * This is the size of the rectangle that is drawn.
    */
   int dotSize = 7;

   /**
    * Set the size of the dot.
    *
    * @param size size of marker dot in pixels
    */
   public void setDotSize(int size) {
      this.dotSize = size;
   }

   public Rectangle getBounds() {
      Point p = projectedLocation;
      // The bounds are a dotSize square centred on the point; the default 7 at x=10 spans 7..13.
      return new Rectangle(p.x - dotSize / 2, p.y - dotSize / 2, dotSize, dotSize);
   }

   public void draw(Graphics g) {
      int xpos = projectedLocation.x;
      int ypos = projectedLocation.y;
      Polygon p = new Polygon();
      p.addPoint(xpos, ypos - dotSize / 2);
      p.addPoint(xpos + dotSize / 2, ypos);
      p.addPoint(xpos, ypos + dotSize / 2);
      p.addPoint(xpos - dotSize / 2, ypos);
      Color myColor = g.getColor();
      if (fillColor != null) g.setColor(fillColor);
      // Fills in fillColor, or in the caller's colour when it is null; the caller's colour is
      // restored afterwards.
      g.fillRect(xpos - dotSize / 2, ypos - dotSize / 2, dotSize, dotSize);
      g.setColor(myColor);
      if (outlineColor != null) g.setColor(outlineColor);
      // One less than dotSize keeps the outline on the square's edge pixels rather than one pixel
      // beyond.
      g.drawRect(xpos - dotSize / 2, ypos - dotSize / 2, dotSize - 1, dotSize - 1);
      g.setColor(myColor);
   }
}
