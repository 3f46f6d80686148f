/*
 * Projects a normalized point to pixel coordinates and reports a square of markerSize pixels
 * centred there as its bounds, with no drawing of its own.
 */
package lt.selmera.chart.marker;

import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.Projector;

public class EmptyMarker extends AbstractMarker {
   int markerSize = 6;
   Point location = new Point();

   public EmptyMarker(int markerSize) { this.markerSize = markerSize; }

   public void setLocation(Projector project, NormalizedPoint point) {
      project.project(point,location);
   }

   public Rectangle getBounds() {
      // Integer halving centres the box: size 6 at (10,10) gives the rectangle (7,7,6,6).
      return new Rectangle(location.x - markerSize/2, location.y - markerSize/2, markerSize, markerSize);
   }

}
