package lt.selmera.chart.chart3D.engine;

import java.awt.Graphics;
import java.awt.Point;

/**
 * A straight line specified by two Point3D points.
 */

public final class Line3D {
   /** 
    * The starting point of this line.
    */
   public final Point3D p1;
   
   /** 
    * The finishing point of this line.
    */
   public final Point3D p2;

   /** 
    * Creates a new Line3D from p1 to p2.
    */
   public Line3D (Point3D p1, Point3D p2) {
      this.p1 = p1;
      this.p2 = p2;
   }

   /** 
    * Returns a String representation for debugging purposes.
    */
   public String toString() {
      return p1 + "-" + p2;
   }
   
   public void drawSegment (Graphics g, Environment3D env3D) {
      Point pt1 = env3D.projector.projectTo2D(p1);
      Point pt2 = env3D.projector.projectTo2D(p2);
      g.drawLine(pt1.x, pt1.y, pt2.x, pt2.y);
   }
   
   /**
    * points must hold at least one element. This is a coarse bounding-box test, so true does not
    * guarantee an intersection. The loop stops above index 0 because index 0 seeds the bounds.
    */
   public boolean possiblyIntersects (Point3D[] points) {
      double maxX = points[0].x;
      double minX = points[0].x;
      double maxY = points[0].y;
      double minY = points[0].y;
      double maxZ = points[0].z;
      double minZ = points[0].z;
      for (int i=points.length-1; i>0; i--) {
         Point3D p = points[i];
         if (maxX<p.x) maxX = p.x;
         if (minX>p.x) minX = p.x;
         if (maxY<p.y) maxY = p.y;
         if (minY>p.y) minY = p.y;
         if (maxZ<p.z) maxZ = p.z;
         if (minZ>p.z) minZ = p.z;
      }
      // True when the segment's extent overlaps the box's range on every
      // axis.
      if (!(Math.min(p1.x, p2.x) > maxX) && !(Math.max(p1.x, p2.x) < minX)
            && !(Math.min(p1.y, p2.y) > maxY) && !(Math.max(p1.y, p2.y) < minY)
            && !(Math.min(p1.z, p2.z) > maxZ) && !(Math.max(p1.z, p2.z) < minZ)) {
         //this line segment's extent overlaps the coordinates on every axis
         return true;
      } 
      return false;
   }
   
   public Point3D intersection (Vector3D normalVector, Point3D pointInPlane) {
      // s is the fraction along p1 to p2 where the line meets the plane, n·(P0-p1)/n·(p2-p1). With
      // p1.z 0, p2.z 10 and a plane z=5 with normal (0,0,1), s is 0.5, the midpoint.
      Vector3D B = new Vector3D(pointInPlane.x-p1.x, pointInPlane.y-p1.y, pointInPlane.z-p1.z);
      Vector3D A = new Vector3D(p2.x-p1.x, p2.y-p1.y, p2.z-p1.z);
      double s = Vector3D.dotProduct(normalVector, B)/Vector3D.dotProduct(normalVector, A);
      // Hits exactly at an endpoint return null. A line parallel to the plane but off it divides
      // by zero, giving an infinite s, which also returns null.
      if (s<=0 || s>=1) return null;
      return new Point3D(p1.x+s*A.x, p1.y+s*A.y, p1.z+s*A.z);
   }
}
