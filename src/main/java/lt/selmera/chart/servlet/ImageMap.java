package lt.selmera.chart.servlet;

import java.awt.Polygon;
import java.awt.Rectangle;

import lt.selmera.chart.ChartEntity;
import lt.selmera.chart.SimpleHotSpotMap;
import lt.selmera.util.ObjectArray;

/**
 *  This is the type of HotSpotMap for servlets and server-side chart generation
 *  for client-side image maps generation.
 *
 */
public class ImageMap extends SimpleHotSpotMap {

   /**
    * This class is a full decription of s LinkSpot on the chart.
    * This includes the
    * shape of the hotspot, an
    * <code>ImageMapLink</code> that defines where the hotspot goes when the user clicks on it,
    * and the entity where this LinkSpot is found.
    *
    * @see ImageMapLink
    */
   private class LinkSpot extends HotSpot {
      /**
       * The ImageMapLink associated with this hotspot.
       */
      public ImageMapLink link;

      /**
       * Creates a hot spot with a polygon shape.
       *
       * @param area the <code>Polygon</code> holding the shape of the hot spot
       * @param entity the <code>ChartEntity</code> associated that entity with this HotSpot
       * @param link the <code>ImageMapLink</code> that holds the URL and TARGET attributes
       *       where the hotspot goes
       */
      public LinkSpot(ImageMapLink link, ChartEntity entity, Polygon area) {
         super(entity, area);
         this.link = link;
      }

      public LinkSpot(ImageMapLink link, ChartEntity entity, Rectangle r) {
         super(entity, r);
         this.link = link;
      }

      // used to build < AREA .... > client-side map tag
      private String buildAreaTag() {
         // When a hot spot has a polygon, it is used instead of the rectangle.
         String linkDef = (polygon != null) ? buildHTMLdef(polygon) : buildHTMLdef(rectangle);
         return "<AREA " + link.buildHTMLdef(entity) + " " + linkDef + ">";
      }
   }

   /**
    * Polygons with more vertices than this are simplified before output.
    */
   private int maxPolygonPoints = 90;
   protected ObjectArray definedLinks = new ObjectArray();

   /**
    * Defines the number of points that should be used to form the polygon entry for the
    * client-side image map. This property is used to achieve a smaller size of the HTML file
    * containing the image of chart and chart map.
    *
    * @param value the number of points that should be used to form the polygon entry for the
    *       client-side image map
    */
   public void setMaxPolygonPoints(int value) {
      // Takes effect the next time an area tag is built; tags already rendered are unchanged.
      maxPolygonPoints = value;
   }

   /**
    * Adds an the ImageMapLink to the lik map. This link will then be associated with the
    * specified entity.
    *
    * @param link the ImageMapLing associated with the entity
    */
   public void defineLink(ImageMapLink link) {
      definedLinks.addElement(link);
   }

   /**
    * Removes the ImageMapLink from the link map, together with all hot spots that use it.
    *
    * @param link the ImageMapLink to remove
    */
   public void undefineLink(ImageMapLink link) {

      // Spots are removed back to front, so removing at i does not shift entries not yet visited.
      // The cast requires every hot spot in map to be a LinkSpot.
      definedLinks.removeElement(link);
      for (int i = map.size() - 1; i >= 0; i--) {
         LinkSpot spot = (LinkSpot) map.elementAt(i);
         // Identity comparison: only spots built for this very link instance are removed.
         if (spot.link == link) {
            map.removeElementAt(i);
         }
      }
   }

   /**
    * Adds an entity to the hotspot map. The HotSpot for this entity will be defined
    * by the specified <code>Rectangle</code> object.
    * Nothing is added if no link is defined for the entity.
    *
    * @param entity the <code>ChartEntity</code> that is interested in mouse events
    * @param rect the <code>Rectangle</code> that describes the hot spot
    * @see HotSpot
    */
   public void mapEntity(ChartEntity entity, Rectangle rect) {
      // Entities with no matching link are skipped, so the map holds only clickable areas.
      ImageMapLink link = findLink(entity);
      if (link != null) {
         mapEntity(entity, new LinkSpot(link, entity, rect));
      }
   }

   /**
    * Adds an entity to the hotspot map. The HotSpot for this entity will be defined
    * by the specified <code>Polygon</code> object.
    * Nothing is added if no link is defined for the entity.
    *
    * @param entity the <code>ChartEntity</code> that is interested in mouse events
    * @param polygon the <code>Polygon</code> that describes the hot spot
    * @see HotSpot
    */
   public void mapEntity(ChartEntity entity, Polygon polygon) {
      ImageMapLink link = findLink(entity);
      if (link != null) {
         mapEntity(entity, new LinkSpot(link, entity, polygon));
      }
   }

   /**
    * Finds the link defined for the given entity or, if there is none, the link of the
    * innermost defined entity that contains it.
    *
    * @param entity the entity whose link we're interested in
    * @return the link for the entity, or null if there is none
    */
   private ImageMapLink findLink(ChartEntity entity) {
      ImageMapLink link = null;

      // Scans from the last defined link back. An exact entity match wins at once; otherwise a
      // containing link replaces the current pick unless it also contains the pick's entity, so
      // the innermost container is kept.
      for (int i = definedLinks.size() - 1; i >= 0; i--) {
         ImageMapLink l = (ImageMapLink) definedLinks.elementAt(i);
         // Every defined link needs a non-null entity, since equals is called on it.
         if (l.getEntity().equals(entity)) {
            link = l;
            break;
         } else if (contains(l.getEntity(), entity)) {
            if (link == null || !contains(l.getEntity(), link.getEntity())) {
               link = l;
            }
         }
      }

      return link;
   }

   /**
    * This method calculates the extra path length of going from vertex i to vertex i+2
    * through vertex i+1 instead of directly.
    */
   private static double triangleDetour(int xi, int yi, int xi1, int yi1, int xi2, int yi2) {
      // calculate lines' lengths
      int dx = xi - xi1;
      int dy = yi - yi1;
      // The squares are int arithmetic, so coordinate differences above 46340 overflow before the
      // square root.
      double li = Math.sqrt(dx * dx + dy * dy);   // length of line from i to i+1
      dx = xi2 - xi1;
      dy = yi2 - yi1;
      double li1 = Math.sqrt(dx * dx + dy * dy);  // length of line from i+1 to i+2
      dx = xi2 - xi;
      dy = yi2 - yi;
      double d = Math.sqrt(dx * dx + dy * dy); // length of line from i to i+2 (hypothenuse)

      // Zero when vertex i+1 lies on the segment from i to i+2, larger the further it strays:
      // (0,0),(3,4),(6,0) gives 5+5-6 = 4.
      return li + li1 - d;
   }

   private Polygon reducePolygon(Polygon original) {
      // Polygons at or under the limit are returned as the same object, unchanged.
      if (original.npoints <= maxPolygonPoints) return original;

      // copy vertex coords to arrays, so we can easier remove vertex from them
      int len = original.npoints;
      int[] xPoints = new int[len];
      int[] yPoints = new int[len];
      // Working on copies leaves the caller's polygon unmodified.
      System.arraycopy(original.xpoints, 0, xPoints, 0, len);
      System.arraycopy(original.ypoints, 0, yPoints, 0, len);

      while (len > maxPolygonPoints) {
         // find vertex whose removal changes the outline the least
         int indexToRemove = 0;
         double minReduction = Double.MAX_VALUE;
         // Neighbours wrap around because the outline is closed: vertex 0's predecessor is vertex
         // len-1.
         for (int i = 0; i < len; i++) {
            double reduction = triangleDetour(xPoints[(i - 1 + len) % len], yPoints[(i - 1 + len) % len],
                  xPoints[i], yPoints[i],
                  xPoints[(i + 1) % len], yPoints[(i + 1) % len]);
            // Strictly smaller, so on a tie the lowest index is removed; collinear vertices, with
            // a detour of 0, go first.
            if (reduction < minReduction) {
               minReduction = reduction;
               indexToRemove = i;
            }
         }
         // Shifts the tail left over the removed vertex; slots from len on hold stale values and
         // are ignored.
         System.arraycopy(xPoints, indexToRemove + 1, xPoints, indexToRemove, len - indexToRemove - 1);
         System.arraycopy(yPoints, indexToRemove + 1, yPoints, indexToRemove, len - indexToRemove - 1);
         len--;
      }
      return new Polygon(xPoints, yPoints, len);
   }

   /**
    * Builds description of a polygon area used in HTML client-side map image.
    * This includes shape and coordinates of the polygon.
    *
    * @param polygon the polygon describing the area
    * @return HTML attributes of AREA tag in client-side image map
    */
   protected String buildHTMLdef(Polygon polygon) {
      // Simplified first, so the coords list holds at most maxPolygonPoints x,y pairs.
      polygon = reducePolygon(polygon);
      StringBuffer def = new StringBuffer();
      for (int i = 0; i < polygon.npoints; i++) {
         if (i != 0) def.append(",");
         def.append(polygon.xpoints[i]);
         def.append(",");
         def.append(polygon.ypoints[i]);
      }
      // The result looks like shape="poly" coords="0,0,3,4,6,0".
      def = new StringBuffer("shape=\"poly\" coords=\"").append(def.toString()).append("\"");
      return def.toString();
   }

   /**
    * Builds description of a rectangle area used in HTML client-side map image.
    * This includes shape and coordinates of the rectangle.
    *
    * @param rect the rectangle describing the area
    * @return HTML attributes of AREA tag in client-side image map
    */
   protected String buildHTMLdef(Rectangle rect) {
      StringBuffer def = new StringBuffer("shape=\"rect\" coords=\"");
      def.append(rect.x).append(",");
      def.append(rect.y).append(",");
      // HTML rect coords are left,top,right,bottom, so width and height are added: (5,5,10,20)
      // gives coords="5,5,15,25".
      def.append(rect.x + rect.width).append(",");
      def.append(rect.y + rect.height);
      return def.append("\"").toString();
   }

   /**
    * Renders <code>HotSpot</code>s of the areas that were mapped though the <code>mapEntity()</code>
    * methods, and the links associated with them, as client-side image map section.
    *
    * @return A string containing the AREA tags of a client-side image map definition for this chart.
    */
   public String renderMap() {
      StringBuffer buffer = new StringBuffer();
      // Written from the last mapped spot to the first, so later-mapped areas come first; where
      // areas overlap, the earliest AREA in an HTML map takes the click.
      for (int i = map.size() - 1; i >= 0; i--) {
         buffer.append(((LinkSpot) map.elementAt(i)).buildAreaTag());

         // add new line between elements
         if (i != 0) buffer.append("\n");
      }

      return buffer.toString();
   }

}
