package sama.gui.plot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import sama.lang.MathUtils;

/**
 * Class for use as a Cartesian graph.
 */
public class CartesianGraphCanvas extends GraphCanvas {
    private GraphAxis xAxis, yAxis;
    private GraphAxis topAxis = null, rightAxis = null;
    private GraphData data = null;
    private GraphData y2data = null;
    private Vector underlayedData = new Vector();
    private Vector overlayedData = new Vector();

    /**
     * Create a <code>CartesianGraphCanvas</code> object.
     * <code>xAxis</code> and <code>yAxis</code> are set to default axes.
     */
    public CartesianGraphCanvas() {
        this( new GraphAxis( GraphAxis.BOTTOM ), new GraphAxis( GraphAxis.LEFT ) );
    }
    
    /**
     * Create a <code>CartesianGraphCanvas</code> object with specified axes.
     * @param xAxis x axis.
     * @param yAxis y axis.
     */
    public CartesianGraphCanvas( GraphAxis xAxis, GraphAxis yAxis ) {
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        // The given axes are forced to the locations that getAxis maps to xAxis and yAxis,
        // whatever location they had before.
        xAxis.setLocation( GraphAxis.BOTTOM );
        yAxis.setLocation( GraphAxis.LEFT );
        
        setBackground( Color.white );
    }
    
    /**
     * Get x axis.
     * @return x axis.
     */
    public GraphAxis getXAxis() { return xAxis; }
    /**
     * Get y axis.
     * @return y axis.
     */
    public GraphAxis getYAxis() { return yAxis; }
    /**
     * Get y axis on the right side.
     * This will allocate a <code>y2Axis</code> if there is none.
     * @return y axis on the right side.
     */
    public GraphAxis getY2Axis() {
        // Created on first use, so this never returns null. Code that reads rightAxis directly
        // sees null until this runs, and again after removeY2Axis.
        if ( rightAxis == null ) rightAxis = new GraphAxis( GraphAxis.RIGHT );
        return rightAxis;
    }
    
    /**
     * Get an axis for the specified location.
     * @param axisLocation The location of the axis.
     * @return An axis for the specified location.
     */
    public GraphAxis getAxis( int axisLocation ) {
        switch ( axisLocation ) {
        case GraphAxis.BOTTOM: return xAxis;
        case GraphAxis.LEFT: return yAxis;
        case GraphAxis.RIGHT: return rightAxis;
        case GraphAxis.TOP: return topAxis;
        // An unknown location falls back to xAxis. RIGHT and TOP return null while those axes
        // do not exist.
        default: return xAxis;
        }
    }
    
    /**
     * Get graph data.
     * @return Graph data.
     */
    public GraphData getData() { return data; }
    /**
     * Get graph data for <code>y2Axis</code>.
     * @return Graph data.
     */
    public GraphData getY2Data() { return y2data; }
    
    /**
     * Set the graph data.
     * The graph data is bound to <code>xAxis</code> and <code>yAxis</code>.
     * If the data has color data, <code>y2data</code> is removed and
     * the right axis is used as the color axis.
     */
    public void setData( GraphData data ) {
        this.data = data;
        // Null data clears only the main data; y2data and the right axis are left as they are.
        if ( data == null ) return;
        data.setXAxis( xAxis );
        data.setYAxis( yAxis );
        // Color data takes over the right axis as its color axis, so any separate y2 data is
        // dropped.
        if ( data.hasColorData() ) {
            y2data = null;
            rightAxis = getY2Axis();
            rightAxis.setSpacing( 0 );
            data.setCAxis( rightAxis );
        }
    }
    
    /**
     * Set a further graph data along <code>y2Axis</code>.
     */
    public void setY2Data( GraphData data ) {
        y2data = data;
        if ( y2data == null ) return;
        y2data.setXAxis( xAxis );
        // This creates the right axis if needed, so setting y2 data alone is enough for draw to
        // show that axis.
        y2data.setYAxis( getY2Axis() );
    }
    
    /**
     * Add a graph data to be drawn beneath the current data,
     * bound to the specified <code>xAxis</code> and <code>yAxis</code>.
     */
    public void addUnderlayedData( GraphData data, GraphAxis xAxis, GraphAxis yAxis ) {
        // Null is ignored. The same data added twice is drawn twice. The given axes are bound as
        // they are and need not be this canvas's axes.
        if ( data == null ) return;
        underlayedData.addElement( data );
        data.setXAxis( xAxis );
        data.setYAxis( yAxis );
    }

    /**
     * Add a graph data to be drawn beneath the current data,
     * bound to the <code>xAxis</code> and <code>yAxis</code> of this graph.
     */
    public void addUnderlayedData( GraphData data ) {
        addUnderlayedData( data, xAxis, yAxis );
    }
    
    /**
     * Add a graph data to be drawn on top of the current data,
     * bound to the specified <code>xAxis</code> and <code>yAxis</code>.
     */
    public void addOverlayedData( GraphData data, GraphAxis xAxis, GraphAxis yAxis ) {
        if ( data == null ) return;
        overlayedData.addElement( data );
        data.setXAxis( xAxis );
        data.setYAxis( yAxis );
    }

    /**
     * Add a graph data to be drawn on top of the current data,
     * bound to the <code>xAxis</code> and <code>yAxis</code> of this graph.
     */
    public void addOverlayedData( GraphData data ) {
        addOverlayedData( data, xAxis, yAxis );
    }
    
    /**
     * Remove all underlay data.
     */
    public void removeAllUnderlayedData() {
        underlayedData.removeAllElements();
    }
    
    /**
     * Remove all overlay data.
     */
    public void removeAllOverlayedData() {
        overlayedData.removeAllElements();
    }
    
    /**
     * Remove the <code>y2Axis</code>.
     */
    public void removeY2Axis() {
        rightAxis = null;
        y2data = null;
    }
    
    /**
     * Get X-Y value of a point on the screen
     * related to current <code>xAxis</code> and <code>yAxis</code>.
     * @param screenPoint a screen point.
     * @return X-Y double value pair or <code>null</code>
     * if the point is not in the area of <code>xAxis</code> and <code>yAxis</code>.
     */
    public double[] getXYValue( Point screenPoint ) {
        Point p = new Point( screenPoint );
        // Screen y grows downward, so this flips it to the height above the plot's bottom edge.
        // For example, origin.y 300 and screen y 250 give p.y 50. Points exactly on the border
        // count as inside.
        p.y = origin.y - p.y;
        p.x = p.x - origin.x;
        if ( p.y < 0 || p.x < 0
		|| p.y > graphSize.height || p.x > graphSize.width )
            return null;
        double xy[] = new double[] {
            xAxis.valueFromScreenPoint( p.x ),
            yAxis.valueFromScreenPoint( -p.y ) };
        return xy;
    }

    /**
     * Get X-Y2 value of a point on the screen
     * related to current <code>xAxis</code> and <code>y2Axis</code>.
     * @param screenPoint a screen point.
     * @return X-Y2 double value pair or <code>null</code>
     * if the point is not in the area of <code>xAxis</code> and <code>y2Axis</code>.
     */
    public double[] getXY2Value( Point screenPoint ) {
        Point p = new Point( screenPoint );
        p.y = origin.y - p.y;
        p.x = p.x - origin.x;
        if ( p.y < 0 || p.x < 0
		|| p.y > graphSize.height || p.x > graphSize.width )
            return null;
        if ( rightAxis == null ) return null;
        double xy2[] = new double[] {
            xAxis.valueFromScreenPoint( p.x ),
            rightAxis.valueFromScreenPoint( -p.y ) };
        return xy2;
    }
    
    /**
     * Select an axis by a point on the screen.
     * @param screenPoint a screen point (usually <code>MouseEvent.getPoint()</code>).
     * @return selected axis among current <code>xAxis</code>,
     * <code>yAxis</code>, top axis and <code>y2Axis</code>.
     * <code>null</code> if the point is not in any area of them.
     */
    public GraphAxis selectAxis( Point screenPoint ) {
        Point p = new Point( screenPoint );
        p.y = origin.y - p.y;
        p.x = p.x - origin.x;
        // Below the plot, the x axis is selected when the point is right of the origin. Otherwise
        // the y axis is selected left of the plot, the top axis above it within its width, and the
        // right axis beyond its width. Corners and points inside the plot give null.
        if ( p.y < 0 ) {        // below the plot: X axis
            if ( p.x > 0 ) return xAxis;
        } else {
            if ( p.x < 0 ) return yAxis;
            else if ( p.y > graphSize.height ) {
                if ( p.x < graphSize.width ) 
                    return topAxis;
            } else if ( p.x > graphSize.width ) {
                return rightAxis;
            }
        }
        return null;
    }
    
    /**
     * Implements <code>GraphCanvas.draw( Graphics, Dimension )</code>.
     */
    protected void draw( Graphics g, Dimension size ) {
        int annotationHeight = getAnnotationHeight( g );
        // The margins are percentages of the canvas size, each at least 20 pixels. The third one
        // adds the annotation height. The fourth widens from 8 to 15 percent of the width when a
        // right axis exists.
        Rectangle r = positionPlot( size,
                Math.max( MathUtils.pcent( size.height, 10 ), 20 ),
                Math.max( MathUtils.pcent( size.width, 15 ), 20 ),
                Math.max( MathUtils.pcent( size.height, 15 ) + annotationHeight, 20 ),
                Math.max( MathUtils.pcent( size.width, rightAxis == null ? 8 : 15 ), 20 ) );
        
        // Shifting by the plot height lets everything below work with the plot spanning y from
        // -height to 0.
        origin.y += r.height;
        g.translate( origin.x, origin.y );

        // Drawing goes to a copy, so its translations and clip never reach g, and the annotation
        // is later drawn unclipped.
        Graphics oGraphics = g.create();
        
        xAxis.draw( oGraphics, graphSize );
        yAxis.draw( oGraphics, graphSize );

        // With color data, the right axis shows the color bar instead of being drawn as an axis.
        if ( data != null && data.hasColorData() && rightAxis != null ) {
            loadColorBar( data.getColorScale() );
            drawColorBar( oGraphics, rightAxis );
        } else if ( rightAxis != null ) {
            // Shift to the right edge and back, so later drawing still starts at the plot origin.
            oGraphics.translate( graphSize.width, 0 );
            rightAxis.draw( oGraphics, graphSize );
            oGraphics.translate( -graphSize.width, 0 );
        }
        if ( topAxis != null ) {
            oGraphics.translate( 0, -graphSize.height );
            topAxis.draw( oGraphics, graphSize );
            oGraphics.translate( 0, graphSize.height );
        }

        // The clip is set only after the axes, so axis labels outside the plot stay visible while
        // data is cut to the plot area.
        oGraphics.setClip( 0, -graphSize.height, graphSize.width, graphSize.height );
        
        // Drawing order sets stacking: underlays, then main data, then y2 data, then overlays on
        // top.
        int count = underlayedData.size();
        for ( int i = 0; i < count; i ++ )
            ((GraphData) underlayedData.elementAt( i )).draw( oGraphics );
        
        if ( data != null ) data.draw( oGraphics );
        if ( y2data != null ) y2data.draw( oGraphics );
        
        count = overlayedData.size();
        for ( int i = 0; i < count; i ++ )
            ((GraphData) overlayedData.elementAt( i )).draw( oGraphics );
        
        oGraphics.dispose();

        // Undo the translation, because the annotation is drawn in canvas coordinates.
        g.translate( -origin.x, -origin.y );
        
        drawAnnotation( g, size );
    }
}
