package sama.gui.plot;

import java.awt.Color;
import java.awt.Graphics;

import sama.gui.symbol.Symbol;
import sama.util.Debug;

/**
 * A single set of data.
 */
public class GraphData extends AbstractGraphData {
    /**
     * In draw, any other drawType draws no connecting lines, but symbols are still drawn.
     */
    public static final int UNCLOSED_POLYLINE = 0;
    public static final int CLOSED_POLYGON = 1;
    public static final int FILLED_POLYGON = 2;
    
    private Object[] xPoints = null, yPoints = null;
    private Object[] cValues = null;
    
    private double xScaleFactor = 1.0, yScaleFactor = 1.0;
    private int drawType = UNCLOSED_POLYLINE;
    
    protected AxisData xData = new AxisData();
    protected AxisData yData = new AxisData();
    
    /**
     * Constructs graph data with the specified x and y points.
     * @param xPoints x coordinates.
     * @param yPoints y coordinates.
     */
    public GraphData( Object[] xPoints, Object[] yPoints ) {
        setXPoints( xPoints );
        setYPoints( yPoints );
    }
    
    /**
     * Constructs graph data with the specified x points, y points
     * and a color data.
     * @param xPoints x coordinates.
     * @param yPoints y coordinates.
     * @param cValues color values.
     */
    public GraphData( Object[] xPoints, Object[] yPoints,
		      Object[] cValues ) {
        setXPoints( xPoints );
        setYPoints( yPoints );
	setColorValues( cValues );
    }
    
    /**
     * Bind an x axis to this data.
     * @param xAxis x axis to be bound.
     */
    public void setXAxis( GraphAxis xAxis ) { xData.setAxis( xAxis ); }
    
    /**
     * Bind an y axis to this data.
     * @param yAxis y axis to be bound.
     */
    public void setYAxis( GraphAxis yAxis ) { yData.setAxis( yAxis ); }
    
    /**
     * Set x points array.
     * This method updates the axis type accordingly.
     * @param xPoints new x points array.
     */
    public void setXPoints( Object[] xPoints ) {
        this.xPoints = xPoints;
	xData.setArrayType( xPoints );
    }
    /**
     * Set y points array.
     * This method updates the axis type accordingly.
     * @param yPoints new y points array.
     */
    public void setYPoints( Object[] yPoints ) {
        this.yPoints = yPoints;
	yData.setArrayType( yPoints );
    }
    /**
     * Set x values scale factor.
     * @param xScaleFactor new x values scale factor.
     * If this parameter is 0, there is no change.
     */
    public void setXScaleFactor( double xScaleFactor ) {
        // A zero factor keeps the previous one. Touching makes the next preparePlot recompute the
        // x screen points.
        if ( xScaleFactor == 0.0 ) return;
        this.xScaleFactor = xScaleFactor;
	xData.touch();
    }
    /**
     * Set y values scale factor.
     * @param yScaleFactor new y values scale factor.
     * If this parameter is 0, there is no change.
     */
    public void setYScaleFactor( double yScaleFactor ) {
        if ( yScaleFactor == 0.0 ) return;
        this.yScaleFactor = yScaleFactor;
        yData.touch();
    }
    
    /**
     * Get the scale factor of x values.
     * @return scale factor of x values.
     */
    public double getXScaleFactor() { return xScaleFactor; }
    /**
     * Get the scale factor of y values.
     * @return scale factor of y values.
     */
    public double getYScaleFactor() { return yScaleFactor; }
    
    /**
     * Set <code>colorValues</code>.
     * This data will be drawn in symbols only without connected lines.
     * The symbols are colored by the C values.
     * @param cValues The color values, or <code>null</code> to remove color data.
     */
    public void setColorValues( Object[] cValues ) {
	this.cValues = cValues;
	// Color values always turn connecting lines off, and removing them turns lines back on,
	// overriding any earlier setting. Clearing colors makes prepareColors rebuild them.
	if ( cValues != null ) connectPoints = false;
	else connectPoints = true;
	cData.setArrayType( cValues );
	colors = null;
    }

    /**
     * Determine whether this data has a color data.
     * @return <code>true</code> if it has a color data,
     * <code>false</code> otherwise.
     */
    public boolean hasColorData() {
	if ( cValues != null ) return true;
	else return false;
    }
    
    /**
     * Set the line color to the specified color.
     * Any color data will be removed.
     * @param c The specified color.
     */
    public void setColor( Color c ) {
	// This also drops color values and so turns connecting lines back on.
	setColorValues( null );
	super.setColor( c );
    }
    
    /**
     * Set the line connected style.
     * @param drawType one of the following values:
     * <code>UNCLOSED_POLYLINE</code>,
     * <code>CLOSED_POLYGON</code> and
     * <code>FILLED_POLYGON</code>.
     */
    public void setConnectedStyle( int drawType ) {
        this.drawType = drawType;
    }
    
    /**
     * Get the line connected style.
     * @return One of the following values:
     * <code>UNCLOSED_POLYLINE</code>,
     * <code>CLOSED_POLYGON</code> and
     * <code>FILLED_POLYGON</code>.
     */
    public int getConnectedStyle() { return drawType; }
    
    /**
     * Prepare to draw the data.
     * This method updates array of the plot points in the screen coordinates.
     */
    public void preparePlot() {
        // draw catches this and only prints it, so data missing either array is never drawn.
        if ( xPoints == null || yPoints == null )
            throw new IllegalArgumentException();

        plotCount = xPoints.length;
        int yCount = yPoints.length;
        // plotCount is the shorter length. For example, 5 x entries and 3 y entries give 3 entries
        // plotted.
        if ( yCount < plotCount ) plotCount = yCount;
        
        prepareXPoints();
        prepareYPoints();
	prepareColors( cValues );
    }
    
    /**
     * Draw the data in the specified graphics.
     * The drawing is done in the screen coordinates in the graphics.
     * @param g graphics to draw the data.
     */
    public void draw( Graphics g ) {
        // Data that is not bound to both axes is silently skipped.
        if ( xData.axis == null ) return;
        if ( yData.axis == null ) return;

        try {
            // The x axis's graphics draws in both directions.
            AxisGraphics gr = xData.axis.getAxisGraphics( g );

            preparePlot();
            
            // point symbols are skipped while points are connected
            boolean drawSymbols = symbol != null
                && ( !connectPoints || symbol.getType() != Symbol.POINT );
            
            // Without colors, every entry uses lineColor and drawType. With colors, entries get
            // per-entry colors and drawType is ignored.
            if ( colors == null ) {
                g.setColor( lineColor );
                for ( int i = 0; i < plotCount; i ++ ) {
                    // Entries whose screen points were not computed are skipped.
                    if ( xScreenPoints[ i ] == null ) continue;
                    int pointCount = xScreenPoints[ i ].length;
                    if ( connectPoints ) {
                        switch ( drawType ) {
                        case UNCLOSED_POLYLINE:
                            gr.drawPolyline( xScreenPoints[ i ], yScreenPoints[ i ], pointCount );
                            break;
                        case CLOSED_POLYGON:
                            gr.drawPolygon( xScreenPoints[ i ], yScreenPoints[ i ], pointCount );
                            break;
                        case FILLED_POLYGON:
                            gr.fillPolygon( xScreenPoints[ i ], yScreenPoints[ i ], pointCount );
                            break;
                        }
                    }

                    if ( drawSymbols ) {
                        if ( symbolFill )
                            gr.fillSymbols( xScreenPoints[ i ], yScreenPoints[ i ], pointCount, symbol );
                        else
                            gr.drawSymbols( xScreenPoints[ i ], yScreenPoints[ i ], pointCount, symbol );
                    }
                }
            } else {
                for ( int i = 0; i < plotCount; i ++ ) {
                    if ( xScreenPoints[ i ] == null ) continue;
                    int pointCount = xScreenPoints[ i ].length;
                    if ( connectPoints )
                        gr.drawPolyline( xScreenPoints[ i ], yScreenPoints[ i ], pointCount );
                    if ( drawSymbols ) {
                        if ( symbolFill )
                            gr.fillSymbols( xScreenPoints[ i ], yScreenPoints[ i ], colors[ i ], pointCount, symbol );
                        else
                            gr.drawSymbols( xScreenPoints[ i ], yScreenPoints[ i ], colors[ i ], pointCount, symbol );
                    }
                }
            }
            
        } catch ( Throwable e ) {
	    Debug.printStackTrace( e );
        }
    }
    
    private void prepareXPoints() {
	if ( xData.axis == null ) return;
        xScreenPoints = preparePoints( xData, xPoints, xScaleFactor, xScreenPoints );
    }
    
    private void prepareYPoints() {
	if ( yData.axis == null ) return;
        yScreenPoints = preparePoints( yData, yPoints, yScaleFactor, yScreenPoints );
    }
    
    private int[][] preparePoints( AxisData data, Object[] dPoints, double scaleFactor, int[][] screenPoints ) {
	if ( data.axis == null ) return screenPoints;
        // New arrays start empty, so touching forces them to be filled now.
        if ( screenPoints == null
            || screenPoints.length != plotCount ) {
            screenPoints = new int[ plotCount ][];
	    data.touch();
	}
        
	data.checkTouchedAxis();
	// Untouched data keeps the previous screen points, so recomputation happens only after a
	// change.
	if ( !data.touched ) return screenPoints;
	data.untouch();
	
	computeScreenPoints( dPoints, data.type, scaleFactor, screenPoints, data.axis );
	return screenPoints;
    }
}
