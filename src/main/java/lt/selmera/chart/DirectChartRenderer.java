/*
 * Renders a View straight into a Graphics context supplied by the caller, acting as the view's
 * container without any on-screen component. The caller sets bounds and then calls renderInto; the
 * view is validated on the first render and again after each bounds change, then clipped to the
 * bounds and rendered. Container services such as repaint, revalidation, mouse listeners and hot
 * spots are ignored or stubbed.
 */
package lt.selmera.chart;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class DirectChartRenderer implements ViewContainer {
    public DirectChartRenderer( View view ) {
        this.bounds = new Rectangle();
        this.chart = view;
        this.chart.setContainer( this );
    }

    public synchronized void setBounds( Rectangle bounds ) {
        // Only a real change of x, y, width or height forces revalidation; the caller's Rectangle
        // object is stored as is and becomes the value the next call compares against.
        if( !this.bounds.equals( bounds ) ) {
            this.bounds = bounds;
            this.chart.setBounds( this.bounds );
            this.validated = false;
        }
    }

    public synchronized void renderInto( Graphics context ) {
        if( !this.validated ) {
            this.chart.validate( context );
            this.validated = true;
        }
        // clipRect intersects with any clip already on the context, so drawing stays inside both.
        context.clipRect( this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height );
        this.chart.render( context );
    }

    public Component getComponent() {
        return null;
    }

    public Graphics getUpdateGraphics() {
        return null;
    }

    public HotSpotMap getHotSpotMap() {
        // Hot spots are never recorded here; every lookup goes to the shared null map.
        return NullHotSpotMap.instance;
    }

    public void repaint( Rectangle clip ) {
    }

    public void revalidate() {
    }

    public void addMouseListener( MouseListener listener ) {
    }

    public void removeMouseListener( MouseListener listener ) {
    }

    public void addMouseMotionListener( MouseMotionListener listener ) {
    }

    public void removeMouseMotionListener( MouseMotionListener listener ) {
    }

    protected Rectangle bounds;
    protected View chart;
    private boolean validated;
}
