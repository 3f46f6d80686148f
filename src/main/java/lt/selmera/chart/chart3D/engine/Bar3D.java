package lt.selmera.chart.chart3D.engine;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

import lt.selmera.chart.AbstractChartObject;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.Projector;
import lt.selmera.chart.chart2D.PlaneMapper2D;
import lt.selmera.chart.chart2D.Point2D;
import lt.selmera.chart.chart2D.Projector2D;
import lt.selmera.chart.util.Graphics2DFallback;
import lt.selmera.util.ColorUtil;

/**
 * Draws a 3D bar shape in shades of the fill colour using the Graphics context.
 * This 3D rectangle is defined by specifying
 * the left, top, Height, Width and Depth.
 * A rotation about the X axis and A rotation about Y axis.
 *
 */
public class Bar3D {

    /**
     * Values for the position argument of getLabelBounds; any other value returns an empty
     * rectangle at 0,0.
     */
    public static final int    LABEL_POSITION_TOP     = 0;
    public static final int    LABEL_POSITION_INSIDE  = 1;
    public static final int    LABEL_HIDDEN           = 2;

    /**
     * The coordinates of the origin of this 3D rectangle on a virtual 2D rectangular plane.
     * The x and y coordinates are in the scale of the axes in a "real" 2D chart, (are unit free).
     *
     */
    public double x;
    public double y;

    /**
     * The width of this 3D Rectangle  in the scale of the axes in a "real" 2D chart.
     * <br>(That is, the width is unit free.)
     * <br><br>The Height of this 3D Rectangle  in the scale of the axes in a "real" 2D chart.
     * <br>(That is, the Height is unit free.)
     */
    public double width;
    public double height;


    /**
     * The depth of this 3D Rectangle  in the scale of the axes in a "real" 2D chart.
     * <br>(That is, the depth is unit free.)
     */
    public double depth;


    /**
     * The rotation about X axis(clockwise) specified in radians!!!
     */
    public double angleX;

    /**
     * The rotation about Y axis.(clockwise) specified in radians!!!
     */
    public double angleY;


     /**
     * The filled area .
     *
     */
    public Color fillColor = Color.black;

    /**
     * The  line around the  area .
     *
     */
    public Color outLineColor = Color.black;

    /**
     * The alpha value of the filled area as a number between 0:completely transparent and 255:completely opaque.
     *
     */
    public int alpha = 255;

    /**
     * The value used to convert lengths from data units to pixels.
     *
     */
    public Projector2D projector = null;

     /**
     * The visual mapper used to place the dats.
     *
     */
    protected PlaneMapper planeMapper = new PlaneMapper2D();

    // Cached result points.  The routines are run very often during rendering so we like to avoid excessive instantiations
    private Point2D tempPoint = new Point2D();

    /** All the rest is needed to support 3D drawing, for instance of a 3D plane

       */
    public Environment3D env3D=null;
    /**
     * Maps the far end of the column (the p points), while planeMapper maps its start (the q
     * points). The 3D path in draw needs env3D, planeMapper and this mapper all set.
     */
    public PlaneMapper planeMapper2 = null;

    /**
     * The constructor.
     */
    public Bar3D() {

    }

    /**
     * The constructor.
     * @param projector the converter from "real world" units to pixels in a 2D context
     */
    public Bar3D(Projector2D projector) {
        this.projector = projector;

    }

    /**
     * The constructor.
     * @param p a "plane-to-plane" transformation where coordinates used in the chart data can be transformed again
     * to erase distortion that may be introduced by the "real" 3D projection used in this class
     *
     */
    public Bar3D(Environment3D env3D, PlaneMapper p,PlaneMapper p2) {

        this.env3D = env3D;
        planeMapper = p;
        planeMapper2 = p2;

    }


     /**
     * Draws the bar figure. The start of the 3D figure in unit free coordinates is x,y. The angles should be in radians and
     * clockwise
     * @param g2 the graphic context being used.
     *
     */
    public void draw(Graphics g2) {

        // With a projector, the 2D faces are drawn first. The method then returns unless
        // Point3D.switchFlag is set, so the 3D path is skipped even when its fields are set.
        if( projector != null  ) {
            //2D
            drawFilledArea(g2);
            if(!Point3D.switchFlag)return;
        }
        if(env3D != null && planeMapper != null  && planeMapper2 != null){
            //3D
            draw3DFilledArea(g2);

        }

    }

    /**
     * Fills in space area for this 3D block using the Graphics context g2
     *
     *
     */
    public void drawFilledArea(Graphics g2) {

        // Changes the fields themselves: height <= 0 becomes one pixel and negative width or depth
        // becomes 0. Later calls, including drawOutLine, see the changed values.
        clampDimensions();

        // Rotates the depth vector (0,0,depth) about Y, then about X; only the resulting x and y
        // are used, as the 2D offset of the back face. This gives x = sin(angleY)*depth and y =
        // -sin(angleX)*cos(angleY)*depth. For example, depth 2, angleY pi/6 and angleX 0 give an
        // offset of (1, 0). With both angles 0 the offset is zero and the side faces collapse.
        Point3D depthMapped = rotateAboutYAxis(0,0,depth,angleY);
        Point3D unitOffsets = rotateAboutXAxis(depthMapped.x,depthMapped.y,depthMapped.z,angleX);

        // The face filled as the top below is built on the y+height edge.
        Point2D topLeft      = new Point2D(x,y);
        Point2D topRight     = new Point2D(x+width,y);
        Point2D bottomRight  = new Point2D(x+width,y+height);
        Point2D bottomLeft   = new Point2D(x,y+height);

        // All faces share the same alpha. The front uses fillColor as is, the right side uses
        // factor .50 and the top uses factor .80 in changeBrightness.
        g2.setColor(Graphics2DFallback.strategy.setTransparency(fillColor,alpha));

        // fill in front of rectangle.
        Polygon polygon=new Polygon();

        // The fill goes straight through projector without planeMapper, unlike drawOutLine, which
        // maps every point through planeMapper first.
        polygon.addPoint(projector.project(topLeft).x,projector.project(topLeft).y);

        polygon.addPoint(projector.project(topRight).x,projector.project(topRight).y);

        polygon.addPoint(projector.project(bottomRight).x,projector.project(bottomRight).y);

        polygon.addPoint(projector.project(bottomLeft).x,projector.project(bottomLeft).y);

        g2.fillPolygon(polygon);

        // fill in right side of rectangle
        g2.setColor(Graphics2DFallback.strategy.setTransparency(ColorUtil.changeBrightness(fillColor,.50d),alpha));

        polygon=new Polygon();

        polygon.addPoint(projector.project(topRight).x,projector.project(topRight).y);

        polygon.addPoint(projector.project(bottomRight).x,projector.project(bottomRight).y);

        // tempPoint is reused for every offset corner, so each value is projected before it is
        // overwritten.
        tempPoint.x=bottomRight.x+unitOffsets.x;tempPoint.y=bottomRight.y+unitOffsets.y;

        polygon.addPoint(projector.project(tempPoint).x,projector.project(tempPoint).y);

        tempPoint.x=topRight.x+unitOffsets.x;tempPoint.y=topRight.y+unitOffsets.y;

        polygon.addPoint(projector.project(tempPoint).x,projector.project(tempPoint).y);

        g2.fillPolygon(polygon);

        // fill in top of rectangle
        g2.setColor(Graphics2DFallback.strategy.setTransparency(ColorUtil.changeBrightness(fillColor,.80d),alpha));

        polygon=new Polygon();

        polygon.addPoint(projector.project(bottomRight).x,projector.project(bottomRight).y);

        tempPoint.x=bottomRight.x+unitOffsets.x;tempPoint.y=bottomRight.y+unitOffsets.y;

        polygon.addPoint(projector.project(tempPoint).x,projector.project(tempPoint).y);

        tempPoint.x=bottomLeft.x+unitOffsets.x;tempPoint.y=bottomLeft.y+unitOffsets.y;

        polygon.addPoint(projector.project(tempPoint).x,projector.project(tempPoint).y);

        polygon.addPoint(projector.project(bottomLeft).x,projector.project(bottomLeft).y);

        g2.fillPolygon(polygon);


        // Counts only while switchFlag is set. A nonzero counter makes drawOutLine toggle
        // switchFlag.
        if( Point3D.switchFlag ) {AbstractChartObject.counter++;}

        }





     /**
     * Draws the outline of the bar figure. The start of the 3D figure in unit free coordinates is x,y. The angles should be in radians.
     *
     * @param g2 the graphic context being used.
     */
    public void drawOutLine(Graphics g2) {

        Point2D topLeft      = new Point2D(x,y);
        Point2D topRight     = new Point2D(x+width,y);
        Point2D bottomRight  = new Point2D(x+width,y+height);
        Point2D bottomLeft   = new Point2D(x,y+height);


        // Same depth offset as in drawFilledArea. clampDimensions is not called here, so unclamped
        // values are used unless a fill ran first.
        Point3D depthMapped = rotateAboutYAxis(0,0,depth,angleY);
        Point3D unitOffsets = rotateAboutXAxis(depthMapped.x,depthMapped.y,depthMapped.z,angleX);

        g2.setColor(outLineColor);

        drawNormalizedLine(topLeft.x,topLeft.y,topRight.x,topRight.y,projector,planeMapper,g2);

        drawNormalizedLine(topRight.x,topRight.y,bottomRight.x,bottomRight.y,projector,planeMapper,g2);

        drawNormalizedLine(bottomRight.x,bottomRight.y,bottomLeft.x,bottomLeft.y,projector,planeMapper,g2);

        drawNormalizedLine(bottomLeft.x,bottomLeft.y,topLeft.x,topLeft.y,projector,planeMapper,g2);

        drawNormalizedLine(topRight.x,topRight.y,bottomRight.x,bottomRight.y,projector,planeMapper,g2);

        drawNormalizedLine(bottomRight.x,bottomRight.y,bottomRight.x+unitOffsets.x,bottomRight.y+unitOffsets.y,projector,planeMapper,g2);

        drawNormalizedLine(bottomRight.x+unitOffsets.x,bottomRight.y+unitOffsets.y,topRight.x+unitOffsets.x,topRight.y+unitOffsets.y,projector,planeMapper,g2);

        drawNormalizedLine(topRight.x+unitOffsets.x,topRight.y+unitOffsets.y,topRight.x,topRight.y,projector,planeMapper,g2);

        drawNormalizedLine(bottomRight.x,bottomRight.y,bottomRight.x+unitOffsets.x,bottomRight.y+unitOffsets.y,projector,planeMapper,g2);

        drawNormalizedLine(bottomRight.x+unitOffsets.x,bottomRight.y+unitOffsets.y,bottomLeft.x+unitOffsets.x,bottomLeft.y+unitOffsets.y,projector,planeMapper,g2);

        drawNormalizedLine(bottomLeft.x+unitOffsets.x,bottomLeft.y+unitOffsets.y,bottomLeft.x,bottomLeft.y,projector,planeMapper,g2);

        drawNormalizedLine(bottomLeft.x,bottomLeft.y,bottomRight.x,bottomRight.y,projector,planeMapper,g2);
         // Flips the shared static flag after each outline once counter is nonzero. This changes
         // whether the next draw stops after the 2D pass and whether getLabelBounds falls through
         // to later cases.
         if( AbstractChartObject.counter!=0 ) {Point3D.switchFlag=!Point3D.switchFlag;}
    }

    /**
     * A zero-height bar stays visible as a one-pixel sliver. The value is data units per pixel: if
     * one pixel spans 0.5 units, height becomes 0.5, and it is positive when screen y grows
     * downward as data y grows upward. Zero width and zero depth are allowed.
     */
    private void clampDimensions() {

        if( height <= 0) {
            // height of one pixel in data units
            height = projector.projectBack( new Point(0,0)).y-projector.projectBack( new Point(0,1)).y;
            }

        if( width < 0) width = 0;

        if( depth < 0) depth = 0;

        }

    /**
     * Rotates a coordinate about the 3D Y axis and returns the result.
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     * @param angleY angle about the Y axis
     *
     */


    public static Point3D rotateAboutYAxis(double x, double y , double z , double angleY) {

        // Standard rotation about Y that leaves y unchanged; angleY pi/2 turns (0,0,d) into
        // roughly (d,0,0).
        double projX = +Math.cos(angleY)*(x)+ 0*(y)+Math.sin(angleY)*(z);

        double projZ = -Math.sin(angleY)*(x)+ 0*(y)+Math.cos(angleY)*(z);

        return new Point3D(projX,y,projZ) ;

        }


    /**
     * Rotates a coordinate about the 3D X axis and returns the result.
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     * @param angleX anle about the X axis
     *
     */
    public static Point3D rotateAboutXAxis(double x, double y , double z, double angleX) {

        // Standard rotation about X that leaves x unchanged; angleX pi/2 turns (0,y,0) into
        // roughly (0,0,y).
        double projY = 0*(x)+ Math.cos(angleX)*(y)-Math.sin(angleX)*(z);

        double projZ = 0*(x)+ Math.sin(angleX)*(y)+Math.cos(angleX)*(z);

        return new Point3D(x,projY,projZ) ;

        }



    public Rectangle getLabelBounds(Dimension chartDimensions,int position) {

        Rectangle labelRect = new Rectangle();

        // This local PlaneMapper2D hides the planeMapper field, so labels ignore the mapper given
        // to the constructor. projector must be non-null.
        PlaneMapper2D planeMapper = new PlaneMapper2D();

        switch (position) {

            // HIDDEN gives a 0x0 rectangle, but while switchFlag is set it falls through to TOP,
            // and TOP in turn falls through to INSIDE, whose values overwrite it.
            case LABEL_HIDDEN:
                labelRect.setSize(0,0);
                if(!Point3D.switchFlag)break;

            case LABEL_POSITION_TOP:
                // Pixel width of the bar, capped at the chart width.
                labelRect.width = projector.project(planeMapper.map(x + width ,y )).x - projector.project(planeMapper.map(x,y)).x ;

                labelRect.width = Math.min(labelRect.width, chartDimensions.width);

                labelRect.height = projector.project(planeMapper.map(x,y)).y - projector.project(planeMapper.map(x,y + height )).y;

                labelRect.height = Math.min(labelRect.height, chartDimensions.height);

                // width/2 is integer division.
                labelRect.x = projector.project(planeMapper.map(x + width/ 2.0 ,y + height )).x  -  labelRect.width/2 ;

                // Places the rectangle directly above the bar's top edge: with the top at pixel y
                // 100 and height 40, the label spans y 60 to 100.
                labelRect.y = projector.project(planeMapper.map(x + width/ 2.0 ,y + height )).y - labelRect.height ;

                if(!Point3D.switchFlag)break;

            case LABEL_POSITION_INSIDE:

                labelRect.width = projector.project(planeMapper.map(x + width ,y )).x - projector.project(planeMapper.map(x,y)).x ;

                labelRect.width = Math.min(labelRect.width, chartDimensions.width);

                // The height is not capped here, unlike in TOP.
                labelRect.height = projector.project(planeMapper.map(x,y)).y - projector.project(planeMapper.map(x,y + height )).y;
 
                labelRect.x = projector.project(planeMapper.map(x + width/ 2.0 ,y)).x  -  labelRect.width/2 ;

                // Places the rectangle from the base up over the bar itself.
                labelRect.y = projector.project(planeMapper.map(x + width/ 2.0 ,y)).y - labelRect.height  ;

                break;

            default:
        }

        return labelRect;

        }





    /**
     * A line is drawn between two points which are specified in "real world" units
     *
     * @param x1 start x coordinate.
     * @param y1 start y coordinate.
     * @param x2 end x coordinate.
     * @param y2 end y coordinate.
     * @param projector the mapper used to project "real world" points to the canvas
     * @param planeMapper the mapper used to transform points
     * @param g2 the graphic context
     *
     */
    public void drawNormalizedLine(double x1,double y1, double x2,double y2, Projector projector, PlaneMapper planeMapper, Graphics g2) {

        // Each endpoint is mapped and projected twice, once for x and once for y.
        g2.drawLine(projector.project(planeMapper.map(x1,y1)).x,projector.project(planeMapper.map(x1,y1)).y, projector.project(planeMapper.map(x2,y2)).x,projector.project(planeMapper.map(x2,y2)).y );

        }



     /**
     * Fills in space area for this 3D block using the Graphics context g2
     * @param g2 the graphic context being used.
     *
     */

    public void draw3DFilledArea(Graphics g2) {

        Area3D a3DPlane;

        SurfaceColor color;

        Color outLine=outLineColor;

        Point3D p1,p2,p3,p4,q1,q2,q3,q4;

        // One SurfaceColor is shared by all five faces. No bottom face is built.
        color = new SurfaceColor(Graphics2DFallback.strategy.setTransparency(fillColor,alpha));

        // endPoint means the start of column.

        q1 = (Point3D)planeMapper.map(x,y);
        // planeMapper and planeMapper2 must return Point3D instances, or these casts throw
        // ClassCastException.
        env3D.projector.transform(q1);

        q2 = (Point3D)planeMapper.map(x + width,y);
        env3D.projector.transform(q2);

        q3 = (Point3D)planeMapper.map(x + width ,y + height );
        env3D.projector.transform(q3);

        q4 = (Point3D)planeMapper.map(x,y + height);
        env3D.projector.transform(q4);


        // endPoint means the  end of column.

        p1 = (Point3D)planeMapper2.map(x,y);
        env3D.projector.transform(p1);

        p2 = (Point3D)planeMapper2.map(x + width ,y);
        env3D.projector.transform(p2);

        p3 = (Point3D)planeMapper2.map(x + width ,y + height );
        env3D.projector.transform(p3);

        p4 = (Point3D)planeMapper2.map(x,y + height);
        env3D.projector.transform(p4);

        // left side

        a3DPlane = new Rectangle3D(q1,q4,p4,p1,color,outLine);

        // The left and right sides list their corners in the same order on opposite faces, and so
        // do the two caps. One face of each pair therefore has an inward normal, which is why
        // those faces use the opposite isBackface test. Faces are drawn in this fixed order,
        // without depth sorting.
        if(a3DPlane.isBackface(env3D))
                a3DPlane.draw(g2,env3D);

        // end cap, there will be no matching start cap
        a3DPlane = new Rectangle3D(p1,p2,p3,p4,color,outLine);

        if(!a3DPlane.isBackface(env3D))
           a3DPlane.draw(g2,env3D);


        // right side
        a3DPlane = new Rectangle3D(q2,q3,p3,p2,color,outLine);

        if(!a3DPlane.isBackface(env3D))
                 a3DPlane.draw(g2,env3D);

        // start cap where value is zero
        // 2D Rectangle
        a3DPlane = new Rectangle3D(q1,q2,q3,q4,color,outLine);

        if(a3DPlane.isBackface(env3D))
                 a3DPlane.draw(g2,env3D);

        // top side
        a3DPlane = new Rectangle3D(q3,q4,p4,p3,color,outLine);

        if(!a3DPlane.isBackface(env3D))
                 a3DPlane.draw(g2,env3D);


    }
}
