/*
 * Base state for a 2D chart axis: the pixel bounds assigned by layout, the finest scale whose
 * ticks were last drawn, the minimum tick spacing, and the title position and label layouter kept
 * in the style.
 */
package lt.selmera.chart.chart2D;

import java.awt.Insets;
import java.awt.Rectangle;

import lt.selmera.chart.Axis;
import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.AxisScale;

public abstract class Axis2D extends Axis {

    public final static int TITLE_POSITION_INLINE = 0;
    public final static int TITLE_POSITION_BELOW = 1;

    private Rectangle bounds;
    
    protected AxisScale finestVisibleScale;
    /**
     * Axis2DY stops at a scale once the axis length divided by its mark count plus one is no more
     * than this many pixels.
     */
    protected int minTickSpacing = 4;

    /**
     * Read by Axis2DY as its compatibility mode, which switches several of its measuring and
     * drawing branches.
     */
    public static boolean fallbackLayout;

    /**
     * Library switch read by ScatterSeries and ScrollableAxis2DX; off by default.
     */
    public static boolean flowFlag;

    public Axis2D (AxisMapper axisMapper) {
        super (axisMapper);
    }

    protected AxisScale getFinestScale() {
        return this.finestVisibleScale;
    }

    public void setBounds (Rectangle bounds) {
        this.bounds = bounds;
    }

    /**
     * Returns a copy, so callers such as Axis2DY.drawTitle may adjust it without moving the axis.
     */
    public Rectangle getBounds() {
        return this.bounds == null ? null : new Rectangle (this.bounds);
    }

    public void setMinimumTickSpacing (int minTickSpacing) {
        this.minTickSpacing = minTickSpacing;
    }

    public Insets getPreferredInsets() {
        return new Insets (0, 0, 0, 0);
    }

    public void setTitlePosition (int position) {
        this.style.setFlag ("title", "position", position);
    }

    public void setLabelLayout (LinearLabelLayouter labelLayouter) {
        this.style.setObject ("labelLayout", labelLayouter);
    }

    public LinearLabelLayouter getLabelLayout() {
        return (LinearLabelLayouter)this.style.getObject ("labelLayout");
    }
}
