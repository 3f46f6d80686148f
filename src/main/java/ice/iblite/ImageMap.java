package ice.iblite;

import java.net.URL;
import java.util.Vector;

class ImageMap {

    private URL url;    // URL of the map
    private AreaPoly polygon;   // Current polygon under construction
    private Vector shapes;  // The shapes
    private AreaShape hitShape; // Shape which is under the mouse

    ImageMap(URL url)
    {
        this.url = url;
        shapes = new Vector();
    }

    URL getURL() {
        return url;
    }

    /** Adds a rectangle. */
    void addRect(int x, int y, int w, int h, String linkURL, String target)
    {
        AreaRect rect = new AreaRect(x, y, w, h, linkURL, target);
        shapes.addElement(rect);
    }

    /** Adds a circle. */
    void addCircle(int x, int y, int r, String linkURL, String target)
    {
        AreaCircle circle = new AreaCircle(x, y, r, linkURL, target);
        shapes.addElement(circle);
    }

    /** Starts a new polygon. */
    void startPolygon(String linkURL, String target)
    {
        // An unfinished polygon not yet ended is discarded here.
        polygon = new AreaPoly(linkURL, target);
    }

    /** Adds a new vertice to the polygon. */
    void addPolygonVertex(int x, int y)
    {
        // Vertices given outside startPolygon and endPolygon are dropped.
        if(polygon != null)
            polygon.addVertex(x, y);
    }

    /** Ends the polynogon adding. */
    void endPolygon()
    {
        // Without a startPolygon, nothing is added.
        if(polygon != null)
            shapes.addElement(polygon);
        polygon = null;
    }

    /** Locates a shape under mouse. */
    boolean findShape(int x, int y, int imw, int imh)
    {
        // Shapes are tested in insertion order, so an earlier area wins where areas overlap; a
        // miss leaves hitShape unchanged.
        int n = shapes.size();
        for(int i = 0; i < n; i ++) {
            AreaShape shape = (AreaShape)shapes.elementAt(i);
            if(shape.isInside(x, y, imw, imh)) {
                hitShape = shape;
                return true;
            }
        }
        return false;
    }

    /**
     * Needs an earlier successful findShape, since hitShape is null until then.
     */
    String getLink()
    {
        return hitShape.getLink();
    }

    String getTarget()
    {
        return hitShape.getLinkTargetFrame();
    }
}
