package lt.selmera.chart.chart2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import lt.selmera.chart.AxisMapperRange;
import lt.selmera.chart.AxisMapperRangeListener;
import lt.selmera.chart.AxisScale;
import lt.selmera.chart.Projector;
import lt.selmera.chart.ScrollableAxisMapper;
import lt.selmera.chart.util.Graphics2DFallback;

/**
 * An X axis whose view range can be scrolled and
 * zoomed with the pointer.
 */
public class ScrollableAxis2DX extends Axis2DX {

    /////////////////////////////////////////////////////
    // listening
    /////////////////////////////////////////////////////

    class RangeListener implements AxisMapperRangeListener {
        /**
         * Shifts made while the range is not adjusting trigger no repaint here.
         */
        public void rangeShifted(AxisMapperRange range) {
            if (range.isAdjusting()) chart().repaint();
        }

        public void rangeChanged(AxisMapperRange range) {
            // Old layout is no longer valid.
            labelLayouter = null;
        }

        /**
         * Draft mode lasts exactly as long as the range is adjusting, which mousePressed starts
         * only for scrolling.
         */
        public void rangeAdjusting(AxisMapperRange range) {
            // Adjust the Chart.
            ((Chart2D) chart()).setDraftMode(range.isAdjusting());
        }
    }

    /////////////////////////////////////////////////////
    // data members
    /////////////////////////////////////////////////////

    private final RangeListener rangeListener = new RangeListener();
    private AxisMapperRange viewRange;
    private MouseListener mouseListener;
    private MouseMotionListener mouseMotionListener;
    private LinearLabelLayouter labelLayouter;
    private boolean zoomEnabled = true, zooming;
    private double zoomStart, zoomEnd;
    private Point dragStart;

    /////////////////////////////////////////////////////
    // axis methods
    /////////////////////////////////////////////////////

    /**
     * Creates a new Scrollable X axis.
     *
     * @param mapper the mapper to use.
     */
    public ScrollableAxis2DX(ScrollableAxisMapper mapper) {
        super(mapper);

        // Obtain the view range.
        viewRange = mapper.getViewRange();

        // Create listeners.
        mouseListener = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // React only when the event was not handled yet and
                // the pointer is over the axis.
                if (e.isConsumed() || !getActiveArea().contains(e.getPoint())) return;

                // Determine what the user is doing.
                int zoomModifiers = chart().getStyle().getFlag(".", "zoomModifiers");
                int scrollModifiers = chart().getStyle().getFlag(".", "scrollModifiers");
                // Modifiers must match exactly. Zoom is tested first, so if both settings are
                // equal every press zooms.
                zooming = (e.getModifiers() == zoomModifiers);
                if (zooming && !zoomEnabled) {
                    zooming = false;
                    return;
                }
                if (!zooming && e.getModifiers() != scrollModifiers) return;

                // Start adjusting.
                Projector projector = chart().projector();
                Point zeroLoc = projector.project(new Point2D(0.0, 0.0));
                Point oneLoc = projector.project(new Point2D(1.0, 0.0));
                dragStart = e.getPoint();
                // Converts the pointer x to unit space. For example, zeroLoc.x 100, oneLoc.x 500
                // and a press at 200 give 0.25.
                double loc = (double) (dragStart.x - zeroLoc.x) / (double) (oneLoc.x - zeroLoc.x);
                zoomEnd = zoomStart = loc;

                // Only scrolling adjusts the range continuously.
                viewRange.setIsAdjusting(!zooming);

                // We do not care where the event propagates.
                e.consume();
            }

            // A press and release without movement leaves zoomStart equal to zoomEnd, so zooming
            // is still true and the click that follows zooms out.
            public void mouseClicked(MouseEvent e) {
                // Only handle this when the event was not handled yet
                // and the user has zoomed previously.
                if (e.isConsumed() || !zooming) return;

                // Zoom out.
                double zoomSize = viewRange.getMaximum() - viewRange.getMinimum();
                // Zooming out triples the width around the same center, so 10..20 becomes 0..30.
                viewRange.setRange(
                        viewRange.getMinimum() - zoomSize,
                        viewRange.getMaximum() + zoomSize);

                zooming = false;

                // Stop propagating the event.
                e.consume();
            }

            public void mouseReleased(MouseEvent e) {
                // Only handle this when the mouse was pressed over the axis.
                // Note: This may have been consumed already.
                if (dragStart == null) return;

                // Determine the actual range if performing a zoom operation.
                if (zooming) {
                    // The rectangle was drawn in XOR mode, so drawing it once more erases it.
                    Graphics g = chart().container().getUpdateGraphics();
                    drawZoomRectangle(g, zoomStart, zoomEnd);
                    g.dispose();

                    // Snap this to the level of finest detail.
                    zoomStart = snapToMark(zoomStart);
                    zoomEnd = snapToMark(zoomEnd);

                    // If the start and the end are the same we do not zoom at all.
                    if (zoomStart != zoomEnd) {
                        double zoomSize = viewRange.getMaximum() - viewRange.getMinimum();
                        // Min and max let the drag go either way. For example, range 10..20 with
                        // ends 0.75 and 0.25 gives 12.5..17.5.
                        viewRange.setRange(
                                viewRange.getMinimum() + zoomSize * Math.min(zoomStart, zoomEnd),
                                viewRange.getMinimum() + zoomSize * Math.max(zoomStart, zoomEnd));

                        zooming = false;
                        if (Axis2D.flowFlag) viewRange.setIsAdjusting(false);
                    }
                } else {
                    // Ending a scroll clears adjusting, which turns draft mode off again.
                    viewRange.setIsAdjusting(false);
                }

                // Null anything that was adjusted with the pointer.
                dragStart = null;

                // We do not care where the event propagates.
                e.consume();
            }
        };
        mouseMotionListener = new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                // Cancel if the drag did not start here.
                if (dragStart == null) return;

                // Cancel if is not over the axis.
                if (!getActiveArea().contains(e.getPoint())) return;

                // Perform the move.
                Projector projector = chart().projector();
                Point zeroLoc = projector.project(new Point2D(0.0, 0.0));
                Point oneLoc = projector.project(new Point2D(1.0, 0.0));
                // Same pixel-to-unit conversion as in mousePressed.
                double loc = (double) (e.getPoint().x - zeroLoc.x) / (double) (oneLoc.x - zeroLoc.x);
                if (zooming) {
                    Graphics g = chart().container().getUpdateGraphics();
                    // XOR-drawing only the strip between the old end and loc turns the rectangle
                    // start..zoomEnd into start..loc without redrawing it.
                    drawZoomRectangle(g, zoomEnd, loc);
                    g.dispose();

                    if (Axis2D.flowFlag) {
                        double zoomFactor = zoomEnd - loc;
                        double cur = viewRange.getMaximum() - viewRange.getMinimum();
                        viewRange.setMinimum(viewRange.getMinimum() + zoomFactor * cur);
                    }
                } else {
                    // compute shift
                    double zoomFactor = zoomEnd - loc;
                    // Moving the pointer right gives a negative factor and lowers the minimum. For
                    // example, a move from 0.5 to 0.6 over a width of 10 lowers it by 1.
                    double cur = viewRange.getMaximum() - viewRange.getMinimum();
                    // proposed new range
                    viewRange.setMinimum(viewRange.getMinimum() + zoomFactor * cur);
                }
                // Each drag step is measured from the previous pointer position, not from
                // dragStart.
                zoomEnd = loc;

                // We do not care to which level this propagates.
                e.consume();
            }
        };
    }

    /////////////////////////////////////////////////////
    // setting
    /////////////////////////////////////////////////////

    /**
     * @see Axis2D#setBounds(Rectangle)
     */
    public void setBounds(Rectangle b) {
        // Setting labelLayouter to null makes the next draft-mode draw rebuild it for the new
        // bounds.
        super.setBounds(b);
        // Old layout is no longer valid.
        labelLayouter = null;
    }

    /**
     * Enables or disables zooming. Scrolling is
     * allowed in either case; zooming will only be
     * if the switch is set to <code>true</code>.
     *
     * @param enable <code>true</code> to enable zooming.
     */
    public void enableZooming(boolean enable) {
        zoomEnabled = enable;
    }

    /////////////////////////////////////////////////////
    // helpers
    /////////////////////////////////////////////////////

    /**
     * Returns the area this axis will react to.
     *
     * @return the active area.
     */
    protected Rectangle getActiveArea() {
        Projector projector = chart().projector();
        Point labelLoc = projector.project(new Point2D(0.0, 1.0));
        Point labelOffset = projector.project(new Point2D(1.0, 0.0));
        // The area spans from the projection of (0, 1) to that of (1, 0) and reaches getHeight()
        // pixels further in y.
        return new Rectangle(labelLoc.x, labelLoc.y,
                labelOffset.x - labelLoc.x,
                labelOffset.y - labelLoc.y + getHeight());
    }

    /**
     * Snaps the given value to the nearest finest detail mark.
     * The finest scale is obtained via <code>getFinestScale()
     * </code>.
     *
     * @param value value in unit space to perform snapping on.
     * @return the nearest snapped value.
     */
    private double snapToMark(double value) {
        AxisScale m = getFinestScale();
        // Without a finest scale the value is returned unsnapped.
        if (m != null) value = m.mapMark(m.findNearestMark(value));
        return value;
    }

    /////////////////////////////////////////////////////
    // Chart2DComponent methods
    /////////////////////////////////////////////////////

    protected void activate() {
        // Set up the parent.
        super.activate();

        // Listen to range changes.
        viewRange.addListener(rangeListener);

        // Listen to actions.
        chart().container().addMouseListener(mouseListener);
        chart().container().addMouseMotionListener(mouseMotionListener);
    }

    protected void deactivate() {
        // Do not monitor for actions anymore.
        chart().container().removeMouseListener(mouseListener);
        // Listeners are removed in the reverse order of activate, and the parent is cleaned last.
        chart().container().removeMouseMotionListener(mouseMotionListener);

        // Do not monitor for range changes anymore.
        viewRange.removeListener(rangeListener);

        // Clean the parent.
        super.deactivate();
    }

    /////////////////////////////////////////////////////
    // zooming
    /////////////////////////////////////////////////////

    /**
     * Draws the zooming rectangle.
     *
     * @param g     graphics to use for drawing.
     * @param start x in unit space.
     * @param end   x in unit space.
     */
    protected void drawZoomRectangle(Graphics g, double start, double end) {
        Projector projector = chart().projector();
        // Both ends are snapped here, so the strips drawn while dragging line up with the whole
        // rectangle erased on release.
        Point startLoc = projector.project(new Point2D(snapToMark(start), 0.0));
        Point endLoc = projector.project(new Point2D(snapToMark(end), 0.0));

        // In XOR mode, drawing the same rectangle twice restores the original pixels.
        g.setXORMode(Color.darkGray);
        g.setColor(Color.white);
        g.fillRect(
                Math.min(startLoc.x, endLoc.x),
                startLoc.y + 1,
                Math.abs(startLoc.x - endLoc.x),
                getMarkHeight() + 1);
        g.setPaintMode();
    }

    /////////////////////////////////////////////////////
    // drawing
    /////////////////////////////////////////////////////

    /**
     * Draws this axis.
     *
     * @param g graphics to use for drawing.
     */
    public void draw(Graphics g) {
        // Just draw the labels when in draft mode.
        if (!chart().isDraftMode()) {
            // Normal axis drawing.
            super.draw(g);
            return;
        }

        // Prepare drawing.
        Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
        // In draft mode, only the base line, title, labels and any zoom rectangle are drawn, using
        // a cached layouter.
        Projector projector = chart().projector();
        Point zeroPoint = projector.project(new Point2D(0.0, 0.0));
        Point onePoint = projector.project(new Point2D(1.0, 1.0));

        // Draw the base line.
        Graphics2DFallback.strategy.setStroke(g, style.getStroke());
        g.setColor(style.getForeground());
        g.drawLine(zeroPoint.x, zeroPoint.y, onePoint.x, zeroPoint.y);
        Graphics2DFallback.strategy.setStroke(g, null);

        // It might be the case that labels have not yet been set.
        // When scrolling the axis around for example.
        if (labelLayouter == null) {
            // Re-layout the labels.
            labelLayouter = (LinearLabelLayouter) getLabelLayout().clone();
            // Labels are laid out sparsely while scrolling and fully while zooming.
            labelLayouter.setSparseMode(!zooming);
            Rectangle r = this.getBounds();
            labelLayouter.setVisibleRange(r.x, r.x + r.width);
        }

        // Paint the axis elements.
        drawTitle(g, labelLayouter);
        drawLabels(g, labelLayouter);
        // Redraws the zoom rectangle after a repaint, so the XOR toggles in the drag handlers
        // still match the screen.
        if (zooming) drawZoomRectangle(g, zoomStart, zoomEnd);
    }

}
