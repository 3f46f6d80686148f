package lt.selmera.chart.marker;

import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.Projector;

/**
 * NullMarker performs no drawing on the chart.
 */
public class NullMarker extends AbstractMarker {

   /**
    * The location of the Marker.
    */
   private Point location = new Point();

   /**
    * Create NullMarker.
    */
   public NullMarker() {
   }

   public void setLocation(Projector project, NormalizedPoint point) {
      project.project(point, location);
   }

   /**
    * Zero-size bounds at the projected point; a union such as LabeledMarker.getBounds still takes
    * in that point.
    */
   public Rectangle getBounds() {
      return new Rectangle(location.x, location.y, 0, 0);
   }

}
