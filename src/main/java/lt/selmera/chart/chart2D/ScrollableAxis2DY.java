/*
 * Turns mouse gestures on a Y axis into changes of the mapper's shared view range. activate
 * registers the mouse listeners on the chart container and a range listener on the view range, and
 * deactivate removes them in reverse order. A Ctrl plus button-1 drag draws an XOR zoom band; on
 * release its ends are snapped to the nearest marks and the view range is narrowed to them. A
 * press matching the style's scrollModifiers instead drags the range minimum. While the range is
 * adjusting the chart is in draft mode, where draw paints a light axis using a cached label
 * layouter.
 */
package lt.selmera.chart.chart2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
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
 * Y-Axis component.
 */
public class ScrollableAxis2DY extends Axis2DY {

    private final RangeListener rangeListener;
    private AxisMapperRange viewRange;
    private MouseListener mouseListener;
    private MouseMotionListener mouseMotionListener;
    private boolean zoomingEnabled;
    private boolean dragging;
    private double zoomStart;
    private double zoomEnd;
    /**
     * Non-null only between an accepted press and its release; drag and release events arriving
     * without it are ignored.
     */
    private Point dragOrigin;
    /**
     * Cached clone used only by draft drawing; setBounds and rangeChanged reset it to null so the
     * next draft draw rebuilds it.
     */
    private LinearLabelLayouter labelLayouter;

    public ScrollableAxis2DY(ScrollableAxisMapper mapper) {
        super(mapper);
        this.rangeListener = new RangeListener();
        this.zoomingEnabled = true;
        this.viewRange = mapper.getViewRange();
        this.mouseListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Presses outside the axis strip and the plot area are ignored.
                if (!getActiveArea().contains(e.getPoint())) return;
                int scrollModifiers = chart().getStyle().getFlag(".", "scrollModifiers");
                // A press whose modifier mask is exactly button 1 with Ctrl starts a zoom
                // selection. Any other press starts a scroll only if its mask equals the style's
                // scrollModifiers flag; all other presses are ignored.
                dragging = e.getModifiers() == (MouseEvent.BUTTON1_MASK | MouseEvent.CTRL_MASK);
                // A zoom press while zooming is disabled is dropped entirely and does not fall
                // through to scrolling.
                if (dragging && !zoomingEnabled) {
                    dragging = false;
                    return;
                }
                if ((!dragging) && (e.getModifiers() != scrollModifiers)) return;
                Projector projector = chart().projector();
                Point t1 = projector.project(new Point2D(0, 0));
                Point t2 = projector.project(new Point2D(0, 1));
                dragOrigin = e.getPoint();
                // Pointer y as a fraction between the projected y=0 and y=1; e.g. t1.y=400,
                // t2.y=100, press at 250 gives (250-400)/(100-400)=0.5.
                double y = (double) (dragOrigin.y - t1.y) / (double) (t2.y - t1.y);
                zoomStart = zoomEnd = y;
                // A scroll marks the range as adjusting until release; a zoom press passes false.
                viewRange.setIsAdjusting(!dragging);
                e.consume();
            }


            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.isConsumed()) return;
                if (dragging) {
                    // Reached when a zoom release left dragging set because both ends snapped to
                    // one mark; the range grows by its width on each side, so 10..20 becomes
                    // 0..30.
                    double scale = viewRange.getMaximum() - viewRange.getMinimum();
                    viewRange.setRange(
                            viewRange.getMinimum() - scale,
                            viewRange.getMaximum() + scale);
                    dragging = false;
                    e.consume();
                }
            }


            @Override
            public void mouseReleased(MouseEvent e) {
                if (dragOrigin == null) {
                    return;
                }
                if (dragging) {
                    Graphics g = chart().container().getUpdateGraphics();
                    // Drawing the same XOR band again erases it before the range changes.
                    drawZoomRectangle(g, zoomStart, zoomEnd);
                    g.dispose();
                    zoomStart = snapToMark(zoomStart);
                    zoomEnd = snapToMark(zoomEnd);
                    if (zoomStart != zoomEnd) {
                        double scale = viewRange.getMaximum() - viewRange.getMinimum();
                        // Fractions map into the current range; for 0..100 with ends 0.6 and 0.2,
                        // min and max give 20..60 whatever the drag direction.
                        viewRange.setRange(
                                viewRange.getMinimum() + scale * Math.min(zoomStart, zoomEnd),
                                viewRange.getMinimum() + scale * Math.max(zoomStart, zoomEnd));
                        dragging = false;
                        if (Axis2D.fallbackLayout)
                            viewRange.setIsAdjusting(false);
                    }
                } else {
                    // Ends a scroll by clearing the adjusting flag set on press.
                    viewRange.setIsAdjusting(false);
                }
                dragOrigin = null;
                e.consume();
            }
        };
        this.mouseMotionListener = new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragOrigin == null) return;
                if (!getActiveArea().contains(e.getPoint())) return;
                Projector projector = chart().projector();
                Point t1 = projector.project(new Point2D(0, 0));
                Point t2 = projector.project(new Point2D(0, 1));
                double y = (double) (e.getPoint().y - t1.y) / (double) (t2.y - t1.y);
                if (dragging) {
                    Graphics g = chart().container().getUpdateGraphics();
                    // Each step XOR-toggles only the strip between the previous and new end, so
                    // the painted band always spans start to current end and one full pass on
                    // release clears it.
                    drawZoomRectangle(g, zoomEnd, y);
                    g.dispose();
                    if (Axis2D.fallbackLayout) {
                        double scale = zoomEnd - y;
                        double range = viewRange.getMaximum() - viewRange.getMinimum();
                        viewRange.setMinimum(viewRange.getMinimum() + scale * range);
                    }
                } else {
                    // Moves the minimum by the pointer delta times the range width; for range
                    // 0..100 and a drag from 0.5 to 0.4 the minimum rises by 10.
                    double scale = zoomEnd - y;
                    double range = viewRange.getMaximum() - viewRange.getMinimum();
                    viewRange.setMinimum(viewRange.getMinimum() + scale * range);
                }
                // Holding the last position makes each drag step use only the delta since the
                // previous event.
                zoomEnd = y;
                e.consume();
            }
        };
    }

    public void setBounds(Rectangle bounds) {
        super.setBounds(bounds);
        // The cached layouter's visible range is derived from the bounds, so it must be rebuilt.
        labelLayouter = null;
    }

    public void enableZooming(boolean zooming) {
        zoomingEnabled = zooming;
    }


    protected Rectangle getActiveArea() {
        Projector projector = chart().projector();
        Point t1 = projector.project(new Point2D(0, 1));
        Point t2 = projector.project(new Point2D(1, 0));
        // Spans from one axis width left of the projected x=0 to the plot's right edge, and from
        // y=1 at the top to y=0 at the bottom.
        return new Rectangle(t1.x - getWidth(), t1.y, t2.x - t1.x + getWidth(), t2.y - t1.y);
    }

    private double snapToMark(double value) {
        // Without a finest scale the value is returned unchanged.
        AxisScale scale = getFinestScale();
        if (scale != null) {
            value = scale.mapMark(scale.findNearestMark(value));
        }
        return value;
    }

    protected void activate() {
        super.activate();
        this.viewRange.addListener(rangeListener);
        chart().container().addMouseListener(mouseListener);
        chart().container().addMouseMotionListener(mouseMotionListener);
    }

    protected void deactivate() {
        chart().container().removeMouseListener(mouseListener);
        chart().container().removeMouseMotionListener(mouseMotionListener);
        this.viewRange.removeListener(rangeListener);
        super.deactivate();
    }

    protected void drawZoomRectangle(Graphics g, double z1, double z2) {
        Projector projector = chart().projector();
        Insets insets = getPreferredInsets();
        // The band is as wide as the top inset and sits just left of the axis line.
        int t = insets.top;
        Point a = projector.project(new Point2D(0, snapToMark(z1)));
        Point b = projector.project(new Point2D(0, snapToMark(z2)));
        // XOR mode lets a second identical fill restore the original pixels.
        g.setXORMode(Color.darkGray);
        g.setColor(Color.white);
        g.fillRect(a.x - t, Math.min(a.y, b.y), t, Math.abs(a.y - b.y));
        g.setPaintMode();
    }

    public void draw(Graphics g) {
        if (chart().isDraftMode()) {
            Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
            Projector projector = chart().projector();
            Point t1 = projector.project(new Point2D(0, 0));
            Point t2 = projector.project(new Point2D(1, 1));
            Graphics2DFallback.strategy.setStroke(g, style.getStroke());
            g.setColor(style.getForeground());
            g.drawLine(t1.x, t1.y, t1.x, t2.y);
            Graphics2DFallback.strategy.setStroke(g, null);
            if (labelLayouter == null) {
                labelLayouter = (LinearLabelLayouter) getLabelLayout().clone();
                // Scrolling uses sparse labels; zooming keeps them dense.
                labelLayouter.setSparseMode(!dragging);
                Rectangle b = getBounds();
                // The visible range reaches one bounds height above the top edge down to the
                // bottom edge.
                labelLayouter.setVisibleRange(b.y - b.height, b.y + b.height);
            }
            drawTitle(g, labelLayouter);
            drawLabels(g, labelLayouter);
            // Repaints the zoom band so a repaint during a zoom drag keeps the selection visible.
            if (dragging) {
                drawZoomRectangle(g, zoomStart, zoomEnd);
            }
        } else {
            super.draw(g);
        }
    }


// Nested Types

    class RangeListener implements AxisMapperRangeListener {


        /**
         * Draft mode follows the range's adjusting flag.
         */
        public void rangeAdjusting(AxisMapperRange mapperRange) {
            ((Chart2D) chart()).setDraftMode(mapperRange.isAdjusting());
        }


        public void rangeChanged(AxisMapperRange mapperRange) {
            labelLayouter = null;
        }


        public void rangeShifted(AxisMapperRange mapperRange) {
            // Repaints only while the range is still adjusting.
            if (mapperRange.isAdjusting())
                chart().repaint();
        }
    }
}
