/*
 * Draws a 2D data model as bars and registers each drawn shape in the chart's hot-spot map. One
 * static manager tracks every active bar series in every chart. It computes a shared slot width
 * per chart and gives each stack of series its own offset and width within that slot. Stacking
 * follows the stackOnSeries links: computeStackedPosition recurses down to the base series and
 * sums mapped values per index, and a change in a base model is passed on to the series stacked on
 * it. For one draw pass, RenderContext caches projection values and re-targets a single
 * BarRenderContext per index to produce rectangles, polygons and label rectangles. The clip list
 * filled while drawing lets later model events repaint only the affected bars.
 */
package lt.selmera.chart.chart2D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Hashtable;

import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.Chart;
import lt.selmera.chart.ChartDataModel2D;
import lt.selmera.chart.ChartDataModelAnnotations;
import lt.selmera.chart.ChartDataModelChangeEvent;
import lt.selmera.chart.ChartDataModelListener;
import lt.selmera.chart.ChartEntity;
import lt.selmera.chart.HotSpotMap;
import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.IndexedDataModelChangeEvent;
import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.Projector;
import lt.selmera.chart.StylesheetConstants;
import lt.selmera.chart.legend.Legend;
import lt.selmera.chart.legend.LegendBoxSymbol;
import lt.selmera.chart.legend.LegendSymbol;
import lt.selmera.chart.mapper.LabelAxisMapper;
import lt.selmera.chart.mapper.ScrollableLabelAxisMapper;
import lt.selmera.chart.util.Graphics2DFallback;
import lt.selmera.util.ObjectArray;
import lt.selmera.util.TextPainter;

/**
 * <p>Data series with values represented as bars.</p>
 *
 */
public class BarSeries extends AbstractChartSeries
        implements StylesheetConstants {

    /**
     * Boxed zero used both to map the value baseline through yMapper and to test y values with
     * equals; Double.equals matches only another Double, so a zero of another Number type is not
     * treated as zero here.
     */
    public static final Double zeroDouble = new Double(0);

    /**
     * Bar label position, specifies that the label be rendered just above the
     * tip of the bar.
     */
    public static final int LABEL_POSITION_TOP = 0;

    /**
     * Bar label position, specifies that the label be rendered inside the bar.
     */
    public static final int LABEL_POSITION_INSIDE = 1;

    /**
     * Bar label position, specifies that the label be hidden.
     */
    public static final int LABEL_HIDDEN = 2;

    /**
     * Per-index bounds of each drawn bar and its label, rebuilt by drawBarsWithLabels on every
     * pass and dropped by invalidate; while it is null, handleDataModelChangeEvent repaints the
     * whole series.
     */
    transient IndexedClipList clipList;

    /**
     * Base plane mapper.
     */
    private final PlaneMapper basePlaneMapper;

    /**
     * The model.
     */
    protected final ChartDataModel2D model;

    /**
     * xMapper.
     */
    protected final AxisMapper xMapper;

    /**
     * yMapper.
     */
    protected final AxisMapper yMapper;

    /**
     * The current plane mapper.
     */
    protected PlaneMapper planeMapper;

    /**
     * The bar series we're currently stacked on.
     */
    protected BarSeries stackOnSeries;

    /**
     * The paint mode.
     */
    protected int paintMode;

    /**
     * Bar width as a fraction of the slot width; RenderContext multiplies it by the slot width to
     * get seriesOffset, the bar's own width in normalized units.
     */
    private float relativeWidth = 0.7f;
    /**
     * Start of the bar within its slot, as a fraction; setIndex shifts the origin by
     * slot*(offset-0.5), so with the defaults 0.15 and 0.7 the bar covers the middle 70% of a slot
     * centred on the x value.
     */
    private float relativeOffset = 0.15f;
    /**
     * Shared by all series of all charts, so every manager pass must filter series by chart().
     */
    private static final BarSeriesManager manager = new BarSeriesManager();
    /**
     * Registered on the base series' model while this series is active and stacked, so that base
     * changes repaint this series too.
     */
    private ChartDataModelListener modelListener;

    /**
     * Repaints this series for a change in the model it is stacked on, then repeats the call for
     * each managed series whose stackOnSeries is this one, so a change climbs the whole stack;
     * only series registered with the manager are reached.
     */
    protected void handleStackOnDataModelChangeEvent(ChartDataModelChangeEvent event) {
        handleDataModelChangeEvent(event);
        // Series stacked on this one move as well, so the change is passed up the stack.
        for (int i = 0; i < manager.seriesList.size(); i++) {
            BarSeries s = (BarSeries) manager.seriesList.elementAt(i);
            if (s.stackOnSeries == this) s.handleStackOnDataModelChangeEvent(event);
        }
    }

    protected void activate() {
        // The superclass is activated first, and stack and manager bookkeeping follow it.
        super.activate();
        if (stackOnSeries != null) {
            // Mirrors setStackBaseSeries, which skips the listener while no chart is attached, so
            // the listener is added here once the series is attached.
            stackOnSeries.model.addListener(modelListener);
        }
        if (chart() != null) {
            // A series without a chart is left out of the manager, so layout and slot-width
            // computations ignore it.
            manager.addSeries(this);
        }
    }

    protected void deactivate() {
        // Undoes activate in reverse order before the superclass is deactivated.
        if (stackOnSeries != null) {
            stackOnSeries.model.removeListener(modelListener);
        }
        manager.removeSeries(this);
        super.deactivate();
    }

    /**
     * Sets the BarSeries we're currently stacked on. Assumes that both series
     * are compatible.
     *
     * @param series the series that we want to stack on.
     */
    public void setStackBaseSeries(BarSeries series) {
        // The listener is moved between base models only while attached; a detached series gets it
        // in activate, and passing null simply unstacks the series.
        if (chart() != null && stackOnSeries != null) {
            stackOnSeries.model.removeListener(modelListener);
        }
        stackOnSeries = series;
        if (chart() != null && stackOnSeries != null) {
            stackOnSeries.model.addListener(modelListener);
        }
    }

    /**
     * Gets the BarSeries we're currently stacked on.
     */
    BarSeries getStackOnSeries() {
        return stackOnSeries;
    }

    /**
     * Creates a bar series.
     *
     * @param model           the data model.
     * @param basePlaneMapper the base plane mapper.
     * @param xMapper         xAxis mapper.
     * @param yMapper         yAxis mapper.
     */
    public BarSeries(ChartDataModel2D model, PlaneMapper basePlaneMapper, AxisMapper xMapper, AxisMapper yMapper) {
        super(model);

        // Tags the style so that stylesheet entries for bars apply to this series.
        style.setTag("bar2D");

        // The anonymous listener only calls back when an event arrives, so building it before the
        // fields below are assigned does not matter.
        modelListener = new ChartDataModelListener() {
            public void modelChanged(ChartDataModelChangeEvent evt) {
                handleStackOnDataModelChangeEvent(evt);
            }
        };

        this.model = model;
        this.basePlaneMapper = basePlaneMapper;
        this.xMapper = xMapper;
        this.yMapper = yMapper;
        // FILL_PAINT is a plain fill. Only GRADIENT_PAINT selects the gradient.
        paintMode = FILL_PAINT;
        // Must run after basePlaneMapper is assigned, because the horizontal branch reads it
        // directly and the reversing mapper reads it at each call.
        updatePlaneMapper();
    }

    public BarSeries(ChartDataModel2D model, Axis2D xAxis, Axis2D yAxis) {
        // Builds a fresh PlaneMapper2D as the base mapper and takes the value mappers from the two
        // axes.
        this(model, new PlaneMapper2D(), xAxis.getMapper(), yAxis.getMapper());
    }

    public void invalidate() {
        // Dropping the clip list makes change events fall back to full repaints until the next
        // draw rebuilds it.
        clipList = null;
        super.invalidate();
        // The orientation flag may have changed through the style, so the mapper choice is redone.
        updatePlaneMapper();
    }

    /**
     * Sets the orientation of this bar series.
     *
     * @param orientation the orientation.
     */
    public void setOrientation(int orientation) {
        style.setFlag("orientation", orientation);
        // The plane mapper depends on the orientation flag and is rebuilt immediately.
        updatePlaneMapper();
    }

    /**
     * Gets the orientation of this bar series.
     *
     * @return the orientation.
     */
    public int getOrientation() {
        return style.getFlag("orientation");
    }

    private void updatePlaneMapper() {
        // In ORIENTATION_HORIZONTAL the category runs along x, so RenderContext measures bar width
        // in x pixels; every other flag value swaps the mapper arguments so the values run along x
        // instead.
        if (style.getFlag("orientation") == ORIENTATION_HORIZONTAL) {
            planeMapper = basePlaneMapper;
        } else {
            // A fresh reversing mapper reads basePlaneMapper on each call through the static
            // accessor.
            planeMapper = new ReversingPlaneMapper();
        }
    }

    public LegendSymbol createLegendSymbol() {
        // Without a series fill colour there is no series-level legend symbol, and callers get
        // null.
        if (style.getColor("fill") == null) return null;
        LegendSymbol symbol = new LegendBoxSymbol(style);
        symbol.setReferencedEntity(this);
        return symbol;
    }

    public LegendSymbol createLegendSymbol(int index) {
        // The sub-style keyed by the index string is the same key setBarColor writes, so the
        // legend box shows that bar's own colours.
        LegendSymbol symbol = new LegendBoxSymbol(
                style.getSubStyle(String.valueOf(index)));
        symbol.setReferencedEntity(getBarEntity(index));
        return symbol;
    }

    public Legend.Entry[] createLegendEntries() {
        // When Axis2D.fallbackLayout is set, the array keeps its length of one entry per value but
        // all entries stay null.
        boolean compatibilityMode = Axis2D.fallbackLayout;
        Legend.Entry[] entries = new Legend.Entry[model.getValueCount()];

        if (!compatibilityMode) for (int i = 0; i < model.getValueCount(); i++) {
            // Each entry pairs the x key, formatted by xMapper, with a symbol that references that
            // bar's entity.
            entries[i] = new Legend.Entry(
                    xMapper.formatKey(model.getXValueAt(i)),
                    createLegendSymbol(i));
        }

        return entries;
    }

    public void setRelativePosition(float offset, float width) {
        // Values are stored unclamped; layoutSeries calls this for each series of a stack with the
        // same offset and width.
        relativeWidth = width;
        relativeOffset = offset;
    }

    public void setOutlineColor(Color c) {
        style.setColor("outline", c);
    }

    public void setFillColor(Color c) {
        style.setColor("fill", c);
    }

    public void setBarColor(int index, Color c) {
        // Per-bar fill stored under the index string, which the drawing methods look up with
        // String.valueOf(index).
        style.setColor(String.valueOf(index), "fill", c);
    }

    public void setPaintMode(int paintMode) {
        // Only GRADIENT_PAINT changes drawing, and only when the Graphics is a Graphics2D.
        this.paintMode = paintMode;
    }

    public ChartEntity getBarEntity(int index) {
        // A new entity is built on each call; hot spots and legend symbols each hold their own
        // instance.
        return new IndexedChartElementEntity(this, model, index);
    }

    protected void handleDataModelChangeEvent(
            ChartDataModelChangeEvent event) {
        // Partial repaints need both the old bounds, kept in clipList, and the event's index
        // range; any other case repaints the whole series.
        if (clipList != null && event instanceof IndexedDataModelChangeEvent) {
            IndexedDataModelChangeEvent ievent = (IndexedDataModelChangeEvent) event;
            switch (ievent.getAction()) {
                case IndexedDataModelChangeEvent.INSERTED:
                    // Inserted bars have no old bounds yet, so their new bounds are computed from
                    // the model before the clip list shifts to make room.
                    repaint(getBarsBounds(
                            ievent.getFirstIndex(),
                            ievent.getLastIndex()));
                    // Update clip list.
                    clipList.insertRange(ievent.getFirstIndex(),
                            ievent.getLastIndex());
                    return;
                case IndexedDataModelChangeEvent.DELETED:
                    // Deleted bars no longer exist in the model, so their last drawn bounds are
                    // taken from the clip list before those entries are removed.
                    repaint(clipList.getRangeBounds(
                            ievent.getFirstIndex(),
                            ievent.getLastIndex()));
                    // Update clip list.
                    clipList.removeRange(ievent.getFirstIndex(),
                            ievent.getLastIndex());
                    return;
                case IndexedDataModelChangeEvent.CHANGED:
                    // A changed bar must be cleared where it was and drawn where it now is, so the
                    // old and new bounds are joined; either may be null.
                    repaint(unionRectangles(clipList.getRangeBounds(
                            ievent.getFirstIndex(),
                            ievent.getLastIndex()),
                            getBarsBounds(
                                    ievent.getFirstIndex(),
                                    ievent.getLastIndex())));
                    return;
            }
        }
        // Reached for non-indexed events, for unknown actions and while no clip list exists.
        repaint();
    }

    private void drawBarPolygons(Graphics g, RenderContext rc) {
        // Traces runs of neighbouring bars as one step-shaped polygon: "polygon" collects the edge
        // at each bar's end value, "top" collects the edge at its start value, and the second list
        // is appended in reverse to close the shape.
        boolean compatibilityMode = Axis2D.fallbackLayout;
        // Normal mode
        Polygon polygon = new Polygon();
        NormalizedPoint o = rc.normalizedOrigin;
        Polygon top = new Polygon();
        Point base = rc.baseCorner;
        Projector projector = chart().projector();
        // Only the pixel coordinate of the value zero is used, as the baseline for opening and
        // closing each polygon.
        Point zeroP = projector.project(planeMapper.map(
                0, yMapper.map(zeroDouble), o));
        // Each helper point starts on the baseline, so the first step of the first run rises from
        // zero.
        Point np = new Point(zeroP);
        Point tp = new Point(zeroP);
        Point bp = new Point(zeroP);
        Point bnp = new Point(zeroP);
        Point btp = new Point(zeroP);

        if (!compatibilityMode) for (int index = 0; index < model.getValueCount(); index++) {
            if (compatibilityMode || (getShowNullValues() || (model.getXValueAt(index) != null
                    && (model.getYValueAt(index) != null || compatibilityMode)))) {
                BarRenderContext currentCtx = rc.getBarContext(index);

                // Cull out-of-area bars.
                double curOrigin = BarRenderContext.getOrigin(currentCtx);
                // Skips a bar whose right edge, origin plus its own width, lies left of the
                // normalized range.
                if (curOrigin + rc.seriesOffset < 0) continue;
                // Writes into the shared rc.baseCorner, so that point now holds this bar's
                // end-value pixel and no longer the origin projection.
                projector.project(planeMapper.map
                        (curOrigin, currentCtx.getEndValue(), o), base);

                projector.project(planeMapper.map
                        (curOrigin, currentCtx.getStartValue(), o), btp);

                // Looks ahead to the next bar to measure the gap; for the last bar np keeps its
                // previous value, and currentCtx is the same re-targeted object and is not read
                // again.
                if (index < model.getValueCount() - 1) {
                    double nextOrigin = BarRenderContext.getOrigin(rc.getBarContext(index + 1));
                    projector.project(planeMapper.map
                            (nextOrigin,
                                    rc.getBarContext(index + 1).getEndValue(), o), np);
                    projector.project(planeMapper.map
                            (nextOrigin,
                                    rc.getBarContext(index + 1).getStartValue(), o), bnp);
                }
                // A next bar within two slots continues the run; with slotPixelWidth 12 a next bar
                // at most 23 pixels away keeps the outline connected.
                if (np.x - base.x <= rc.slotPixelWidth * 2 - 1 || compatibilityMode) {
                    // Adds a vertical step at base.x from the previous end height tp.y to this
                    // bar's end height.
                    polygon.addPoint(base.x, tp.y);
                    polygon.addPoint(base.x, base.y);
                    top.addPoint(base.x, bp.y);
                    top.addPoint(base.x, btp.y);
                } else {
                    // A gap follows: close the current polygon at the zero line.
                    if (polygon.npoints != 0) {
                        polygon.addPoint(base.x, tp.y);
                        polygon.addPoint(base.x, zeroP.y);
                        top.addPoint(base.x, bp.y);
                        top.addPoint(base.x, zeroP.y);
                    } else {
                        polygon.addPoint(base.x, tp.y);
                        polygon.addPoint(base.x, base.y);
                        top.addPoint(base.x, bp.y);
                        top.addPoint(base.x, btp.y);
                    }
                    // After a run is closed, the previous heights are reset to the baseline so the
                    // next run starts from zero.
                    base.y = zeroP.y;
                    btp.y = zeroP.y;
                    fillAndOutlinePolygon(g, polygon);
                    polygon = new Polygon();
                    top = new Polygon();
                }
                // This bar's end and start points become the previous heights for the next step.
                tp.x = base.x;
                tp.y = base.y;
                bp.x = btp.x;
                bp.y = btp.y;

                // The bar whose origin first passes 1 has already been traced when the loop stops.
                if (curOrigin > 1) {
                    break;
                }
            }
        }

        // Closes the last run at the right edge of the final bar, one bar width past its left x,
        // down to the baseline.
        polygon.addPoint(base.x + rc.barPixelWidth, tp.y);
        polygon.addPoint(base.x + rc.barPixelWidth, zeroP.y);
        top.addPoint(base.x + rc.barPixelWidth, bp.y);
        top.addPoint(base.x + rc.barPixelWidth, zeroP.y);

        // Appends the start-value edge backwards so the polygon outline returns to its beginning.
        for (int i = top.npoints - 1; !compatibilityMode && i >= 0; i--) {
            polygon.addPoint(top.xpoints[i], top.ypoints[i]);
        }
        fillAndOutlinePolygon(g, polygon);
    }

    private void fillAndOutlinePolygon(Graphics g, Polygon polygon) {
        // Render fill.
        Graphics2DFallback.strategy.setComposite(g, style.getComposite());
        g.setColor(style.getColor("fill"));
        g.fillPolygon(polygon);
        Graphics2DFallback.strategy.setComposite(g, null);

        // Render outline.
        Graphics2DFallback.strategy.setStroke(g, style.getStroke());
        g.setColor(style.getColor("outline"));
        // drawPolyline does not join the last point to the first, so the outline stays open along
        // the closing edge.
        g.drawPolyline(polygon.xpoints, polygon.ypoints, polygon.npoints);
        Graphics2DFallback.strategy.setStroke(g, null);
        if (!chart().isDraftMode()) {
            // The whole merged polygon maps to the series itself, not to individual bar entities.
            chart().container().getHotSpotMap().mapEntity(this, polygon);
        }
    }

    private void drawIndividualBars(Graphics g, RenderContext rc) {
        boolean compatibilityMode = Axis2D.fallbackLayout;
        // Draws one polygon per bar, skipping any bar with a null x or y regardless of
        // getShowNullValues.
        HotSpotMap hotSpotMap = chart().container().getHotSpotMap();

        // Normal mode
        for (int index = 0; !compatibilityMode && index < model.getValueCount(); index++) {
            if (compatibilityMode || (model.getXValueAt(index) != null
                    && (model.getYValueAt(index) != null || compatibilityMode))) {
                BarRenderContext currentCtx = rc.getBarContext(index);

                // Cull out-of-area bars.
                final double origin = BarRenderContext.getOrigin(currentCtx);
                // Bars whose right edge lies left of the normalized range are skipped; the first
                // bar whose origin passes 1 ends the method without being drawn.
                if (origin + rc.seriesOffset < 0) continue;

                if (!(origin > 1)) {
                    // Create renderable polygon object for current bar.
                    Polygon p = currentCtx.getPolygon();
                    // The index string selects the per-bar style written by setBarColor, for fill,
                    // outline, composite and stroke alike.
                    String key = String.valueOf(index);

                    // Render the filled polygon.
                    Graphics2DFallback.strategy.setComposite(g, style.getComposite(key));
                    g.setColor(style.getColor(key, "fill"));
                    g.fillPolygon(p);
                    Graphics2DFallback.strategy.setComposite(g, null);

                    // Render the polygon's outline.
                    Graphics2DFallback.strategy.setStroke(g, style.getStroke(key));
                    g.setColor(style.getColor(key, "outline"));
                    g.drawPolygon(p);
                    Graphics2DFallback.strategy.setStroke(g, null);

                    if (!chart().isDraftMode()) {
                        // Hot spots are mapped only outside draft mode, each polygon mapped to its
                        // own bar entity.
                        hotSpotMap.mapEntity(getBarEntity(index), p);
                    }
                } else {
                    return;
                }
            }
        }
    }

    private void drawBarsWithLabels(Graphics g, RenderContext rc) {
        boolean compatibilityMode = Axis2D.fallbackLayout;
        HotSpotMap hotSpotMap = chart().container().getHotSpotMap();
        // Get the projection area to clip each bar when the axes of the chart
        // are scrollable.
        Rectangle viewRect = chart().projector().getProjectionArea();

        // Same painter settings as getBarsBounds, so measured label sizes agree with those drawn.
        TextPainter painter = new TextPainter(null, ALIGN_CENTER, ALIGN_CENTER);
        painter.setMargin(30);

        // Gradient colors
        Color startColor = style.getColor("start", "paint");
        Color centerColor = style.getColor("center", "paint");
        Color endColor = style.getColor("end", "paint");

        // A new clip list is filled during this pass, so later change events compare against what
        // was just drawn.
        clipList = new IndexedClipList();

        for (int index = 0; compatibilityMode || index < model.getValueCount(); index++) {
            BarRenderContext currentCtx = rc.getBarContext(index);

            // Cull out-of-area bars.
            double curOrigin = BarRenderContext.getOrigin(currentCtx);
            // Culling matches the other drawing methods, except that the bar whose origin passes 1
            // is not drawn here.
            if (curOrigin + rc.seriesOffset < 0) continue;

            if (curOrigin > 1) {
                break;
            }

            // Create renderable rect object for current bar.
            Rectangle rect = currentCtx.getRectangle();

            // With null values shown and a nullSeriesColor set, a bar whose y is null or a Double
            // zero is drawn as a single line across its thickness instead of a rectangle.
            if (getShowNullValues() &&
                    style.getColor("nullSeriesColor") != null &&
                    (model.getYValueAt(index) == null || model.getYValueAt(index).
                            equals(zeroDouble)))
            {
                g.setColor(style.getColor("nullSeriesColor"));

                // Check if I'm at the axis
                int lineCorrection = 0;
                // The default nudge of one pixel applies when the bar starts at value zero; the
                // checks below replace it when the line falls on or beyond the view edge.
                if (currentCtx.getStartValue() == 0) lineCorrection = 1;

                if (getOrientation() == ORIENTATION_VERTICAL) {
                    // Pulls the line inside the view: with viewRect.x 50 and rect.x 50 the
                    // correction is -1, so the line is drawn at x 51, just inside the clip set by
                    // draw; at rect.x 250 with a view width of 200 it is 1, so the line is drawn
                    // at 249.
                    if (viewRect.x >= rect.x) lineCorrection =
                            rect.x - viewRect.x - 1;
                    else if (viewRect.x + viewRect.width <= rect.x)
                        lineCorrection =
                                rect.x - viewRect.x - viewRect.width + 1;

                    // In vertical orientation the values run along x, so a zero-length bar becomes
                    // a vertical line spanning the bar thickness.
                    g.drawLine(
                            rect.x - lineCorrection,
                            rect.y,
                            rect.x - lineCorrection,
                            rect.y + rect.height);

                    if (!compatibilityMode) continue;
                }
                // The same clamping as above, applied along y for the other orientation.
                if (viewRect.y >= rect.y) lineCorrection =
                        rect.y - viewRect.y - 1;
                else if (viewRect.y + viewRect.height <= rect.y)
                    lineCorrection = rect.y - viewRect.y - viewRect.height + 1;
                g.drawLine(
                        rect.x,
                        rect.y - lineCorrection,
                        rect.x + rect.width,
                        rect.y - lineCorrection);

                if (!compatibilityMode) continue;
            }

            // Do not draw "null" values.
            if (getShowNullValues() ||
                    (model.getXValueAt(index) != null &&
                            model.getYValueAt(index) != null &&
                            (!model.getYValueAt(index).equals(zeroDouble) ||
                                    compatibilityMode))) {
                // Reaching here means either null values are shown or both values exist and y is
                // not a Double zero; the index string selects the per-bar style.
                String key = String.valueOf(index);

                // Render the filled rect.
                Graphics2DFallback.strategy.setComposite(g, style.getComposite(key));
                g.setColor(style.getColor(key, "fill"));

                // Cyclic by default, so a three-colour gradient runs start to centre and mirrors
                // back to start at the far edge.
                boolean cycle = true;
                if (paintMode == GRADIENT_PAINT &&
                        Graphics2DFallback.strategy.isGraphics2D(g)) {
                    // The default gradient axis runs across the width from the left edge to its
                    // middle; with rect.x 100 and width 40 it goes from x 100 to x 120, and the
                    // cycle returns to the start colour at x 140.
                    float startX = rect.x;
                    float startY = rect.y;
                    float middleX = rect.x + rect.width / 2;
                    float middleY = rect.y;

                    int ori = getOrientation();
                    // In vertical orientation the gradient runs down the height instead.
                    if (ori == ORIENTATION_VERTICAL) {
                        middleX = rect.x;
                        middleY = rect.y + rect.height / 2;
                    }

                    // An unset start colour falls back to this bar's fill, and an unset end colour
                    // falls back to black.
                    if (style.getColor("start", "paint") == null) {
                        startColor = style.getColor(key, "fill");
                    }
                    if (style.getColor("end", "paint") == null) {
                        endColor = Color.black;
                    }
                    // Without a centre colour the end colour is placed at the far edge and the
                    // gradient does not cycle, giving a plain two-colour blend across the whole
                    // bar.
                    if (style.getColor("center", "paint") == null) {
                        centerColor = endColor;
                        cycle = false;
                        if (ori == ORIENTATION_VERTICAL) {
                            middleY = rect.y + rect.height;
                            if (compatibilityMode) middleX = rect.x + rect.width;
                        } else middleX = rect.x + rect.width;
                    }

                    // The constructor paints the rectangle as its only effect; no object is kept.
                    new GradientFill(g, startX, startY, startColor, middleX, middleY, centerColor,
                            cycle, rect);

                    if (compatibilityMode) g.fillRect(rect.x, rect.y, rect.width, rect.height);
                } else {
                    // Non-gradient bars use the fill colour set just above.
                    g.fillRect(rect.x, rect.y, rect.width, rect.height);
                }
                Graphics2DFallback.strategy.setComposite(g, null);

                // Render the rect's outline.
                Graphics2DFallback.strategy.setStroke(g, style.getStroke(key));
                g.setColor(style.getColor(key, "outline"));
                g.drawRect(rect.x, rect.y, rect.width, rect.height);
                Graphics2DFallback.strategy.setStroke(g, null);

                // drawRect covers one pixel more than the width and height, so the rectangle is
                // enlarged before it is recorded and a repaint of these bounds also clears the
                // outline.
                rect.width++;
                rect.height++;
                clipList.extendAt(index, rect);

                if (!chart().isDraftMode()) {
                    // The hot spot is limited to the visible part of the bar.
                    hotSpotMap.mapEntity(getBarEntity(index),
                            viewRect.intersection(rect));

                    // Render label.
                    if (model instanceof ChartDataModelAnnotations) {
                        String label = ((ChartDataModelAnnotations) model).
                                getLabelAt(index);

                        if (label != null) {
                            painter.setText(label);
                            String labelKey = "label." + index;
                            g.setColor(style.getForeground(labelKey));
                            g.setFont(style.getFont(labelKey));

                            Dimension lSize = painter.getMinimumSize(g);
                            // The label rectangle is based on the bar rectangle and flipped state
                            // just recorded for this index.
                            Rectangle labelRect = BarRenderContext.getLabelRectangle(currentCtx, lSize);

                            // A hidden label yields an empty rectangle and is neither painted nor
                            // recorded.
                            if (!labelRect.isEmpty()) {
                                // Recording the label bounds makes later change repaints clear the
                                // old label too.
                                clipList.extendAt(index, labelRect);
                                painter.paint(g, viewRect.intersection(labelRect));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the bounding rectangle for the specified range of bars.
     *
     * @param first the index of the first bar.
     * @param last  the index of the last bar.
     * @return the bounding box.
     */
    private Rectangle getBarsBounds(int first, int last) {
        // Create the graphics context to determine the bounding box. Use the
        // current update graphics.
        Graphics ug = chart().container().getUpdateGraphics();

        // Measuring is done on the container's update graphics with the series hints applied, so
        // text sizes agree with those used when drawing.
        Graphics2DFallback.strategy.setHints(ug, style.getRenderingHints());

        // A fresh context reflects the current layout and projection rather than those of the last
        // draw.
        RenderContext rc = new RenderContext();

        // The cast requires the chart's projector to be a Projector2D, or a ClassCastException is
        // thrown.
        Projector2D projector =
                (Projector2D) chart().projector();

        TextPainter painter = new TextPainter(null, ALIGN_CENTER, ALIGN_CENTER);
        painter.setMargin(30);

        Rectangle bounds = null;

        // Calculate the bounding box for the updated bars.
        int firstIndex = Math.max(0, first);
        // Clamps the range to existing indices: first -2 and last 10 with 5 values give 0..4; with
        // no values the loop does not run and null is returned.
        int lastIndex = Math.min(model.getValueCount() - 1, last);

        for (int index = firstIndex; index <= lastIndex; index++) {
            BarRenderContext currentCtx = rc.getBarContext(index);

            // Cull out-of-area bars.
            double curOrigin = BarRenderContext.getOrigin(currentCtx);
            // Culls the same way as drawBarsWithLabels, so the bounds cover only bars that would
            // be drawn.
            if (curOrigin + rc.seriesOffset < 0) continue;
            else if (curOrigin > 1) break;

            // Calculate bar's bounding box.
            Rectangle barBounds = currentCtx.getRectangle();
            // Same one-pixel enlargement as when drawing, to include the outline.
            barBounds.width++;
            barBounds.height++;

            if (bounds == null) bounds = new Rectangle(barBounds);
            bounds.add(barBounds);

            if (!chart().isDraftMode() && model instanceof ChartDataModelAnnotations) {
                // Calculate bounding box for the associated label.
                String label = ((ChartDataModelAnnotations) model).
                        getLabelAt(index);

                if (label != null) {
                    painter.setText(label);
                    ug.setFont(style.getFont("label." + index));
                    Dimension lSize = painter.getMinimumSize(ug);
                    Rectangle labelRect = BarRenderContext.getLabelRectangle(currentCtx, lSize);
                    // bounds is already set for this index, so adding the label cannot hit null;
                    // hidden labels are empty and skipped.
                    if (!labelRect.isEmpty()) bounds.add(labelRect);
                }
            }
        }

        // The update graphics is disposed here once measuring is done.
        ug.dispose();
        // Null when no bar of the range lies in the visible range.
        return bounds;
    }

    public void draw(Graphics g) {
        boolean compatibilityMode = Axis2D.fallbackLayout;
        // Clears this series' earlier hot spots before new ones are mapped during the pass.
        Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());

        chart().container().getHotSpotMap().clearEntity(this);

        RenderContext rc = new RenderContext();

        // With a 2D projector, drawing is clipped to the projection area minus a one-pixel border,
        // and rectangles with labels are drawn; other projectors get per-bar polygons.
        if (chart().projector() instanceof Projector2D) {
            Rectangle area = chart().projector().getProjectionArea();
            g.clipRect(area.x + 1, area.y + 1,
                    area.width - 1, area.height - 1);

            // When bars are thinner than 5 pixels in horizontal orientation, the outline colour is
            // set to the fill for this pass so the outline does not swamp the fill, and the
            // previous value is put back afterwards.
            if (rc.horizontal && rc.slotPixelWidth < 5) {
                Color outline = style.getColor("outline");
                setOutlineColor(style.getColor("fill"));

                drawBarsWithLabels(g, rc);

                setOutlineColor(outline);

                if (!compatibilityMode) return;
            }
            drawBarsWithLabels(g, rc);
            if (!compatibilityMode) return;
        }
        drawIndividualBars(g, rc);
    }

    void computeStackedPosition(int seriesIndex, StackedBarPosition stackBarPosition) {
        // Each level resets and then first lets its base add its values, so sums build from the
        // bottom of the stack upward and pair bars by index, not by x value.
        stackBarPosition.reset();
        if (stackOnSeries != null) {
            stackOnSeries.computeStackedPosition(seriesIndex, stackBarPosition);
        }
        // The value is added as the distance from this series' mapped zero, which keeps the sum
        // independent of where zero sits on the axis.
        double myZero = yMapper.map(zeroDouble);
        if (model.getYValueAt(seriesIndex) != null) {
            // With a base at +0.3 above zero and this bar at +0.2, the bar spans zero+0.3 to
            // zero+0.5; had this bar been -0.2 it would span zero to zero-0.2, since negatives
            // stack separately.
            stackBarPosition.addValue(
                    yMapper.map(model.getYValueAt(seriesIndex)) - myZero
            );
        } else {
            // A null y adds nothing, giving a zero-height bar at the current positive end.
            stackBarPosition.addValue(0.0d);
        }
    }

    private static Rectangle unionRectangles(Rectangle r1, Rectangle r2) {
        // Either side may be null, and the other is then returned as it is.
        if (r1 == null) return r2;
        if (r2 == null) return r1;
        return r1.union(r2);
    }

    protected double getBarWidth() {
        boolean compatibilityMode = Axis2D.fallbackLayout;
        // Returns a slot width as a fraction of the normalized x range, starting from the upper
        // bound 1.
        double min = 1.0;

        // The string test matches only the exact LabelAxisMapper class, not subclasses; 4 labels
        // give 0.25.
        if (xMapper.getClass().toString().endsWith(
                "lt.selmera.chart.mapper.LabelAxisMapper")) {
            min /= ((LabelAxisMapper) xMapper).getElementsCount();
            if (!compatibilityMode) return min;
        }

        if (xMapper instanceof ScrollableLabelAxisMapper) {
            // One element's share of the view range: a view from 0 to 0.5 with 10 elements gives
            // 1/0.5/10 = 0.2.
            min = (double) 1 /
                    (((ScrollableLabelAxisMapper) xMapper).getViewRange().getMaximum() -
                            ((ScrollableLabelAxisMapper) xMapper).getViewRange().getMinimum()) /
                    ((ScrollableLabelAxisMapper) xMapper).getElementsCount();
            if (!compatibilityMode) return min;
        }

        double lastPos = 0;

        // Otherwise the smallest gap between consecutive mapped x positions is used; at idx -1
        // only the first position is recorded, so positions 0.1, 0.3 and 0.4 give 0.1, and a
        // single value leaves 1.
        for (int idx = -1; compatibilityMode || idx < model.getValueCount() - 1; idx++) {
            double pos = xMapper.map(model.getXValueAt(idx + 1));

            // When the value count equals the scale's mark count every gap counts, even zero or
            // negative ones; otherwise only increasing gaps count.
            if (model.getValueCount() == xMapper.getScale().getMarkCount()) {
                if (idx >= 0) min = Math.min(min, pos - lastPos);
            }
            else if (idx >= 0 && pos > lastPos) min = Math.min(min, pos - lastPos);

            lastPos = pos;
        }
        return min;
    }

    /**
     * Lays out all bar series.
     */
    public static void layout(Chart chart) {
        // Must run before drawing whenever series are added, stacked or respaced, since it sets
        // every series' relative position.
        manager.layoutSeries(chart);
    }

    public static void setSeriesSpacing(Chart chart, float spacing) {
        // Clamps to [0, 1]; it is stored per chart and read by layoutSeries.
        if (spacing > 1) spacing = 1;
        if (spacing < 0) spacing = 0;
        manager.setSeriesSpacing2(chart, spacing);
    }

    public static void setBarSpacing(Chart chart, float spacing) {
        // Clamps to [0, 1]; this is the fraction of each slot left empty, split equally on both
        // sides.
        if (spacing > 1) spacing = 1;
        if (spacing < 0) spacing = 0;
        manager.setBarSpacing2(chart, spacing);
    }

    static BarSeriesManager getManager() {
        return manager;
    }

    static float getRelativeWidth(BarSeries series) {
        // Static accessors let the inner classes and the manager read the private fields.
        return series.relativeWidth;
    }

    static float getRelativeOffset(BarSeries series) {
        return series.relativeOffset;
    }

    static PlaneMapper getBasePlaneMapper(BarSeries series) {
        return series.basePlaneMapper;
    }

    /**
     * The Bar Series Manager.
     */
    protected static class BarSeriesManager {
        /**
         * Series of all charts, without duplicates, in activation order.
         */
        private ObjectArray seriesList;
        /**
         * Per-chart settings keyed by Chart; an absent entry gives the defaults 0.2 and 0.3.
         */
        private Hashtable seriesSpacings = new Hashtable();
        private Hashtable barSpacings = new Hashtable();

        public BarSeriesManager() {
            seriesList = new ObjectArray();
        }

        /**
         * Adds a bar series to this layout manager.
         */
        void addSeries(BarSeries s) {
            // Adding an already managed series does nothing, so repeated activation does not
            // duplicate it.
            if (seriesList.indexOf(s) == -1) {
                seriesList.addElement(s);
            }
        }

        /**
         * Removes a series from this layout manager.
         */
        void removeSeries(BarSeries s) {
            seriesList.removeElement(s);
        }

        /**
         * Computes the width of one bar.
         */
        double computeBarWidth(Chart chart) {
            boolean compatibilityMode = Axis2D.fallbackLayout;
            // Takes the smallest slot width among this chart's series, capped at 1, so every
            // series in a chart shares one slot width.
            double minWidth = 1;

            for (int i = 0; compatibilityMode || i < seriesList.size(); i++) {
                if (((BarSeries) seriesList.elementAt(i)).chart().equals(chart)) {
                    minWidth = Math.min(minWidth,
                            ((BarSeries) seriesList.elementAt(i)).getBarWidth());
                }
            }
            return minWidth;
        }

        void setSeriesSpacing2(Chart chart, float spacing) {
            seriesSpacings.put(chart, new Float(spacing));
        }

        void setBarSpacing2(Chart chart, float spacing) {
            barSpacings.put(chart, new Float(spacing));
        }

        float getSeriesSpacing(Chart chart) {
            return (seriesSpacings.get(chart) != null) ? (( Float )
                    seriesSpacings.get(chart)).floatValue()
                    : 0.2f;
        }

        float getBarSpacing(Chart chart) {
            return (barSpacings.get(chart) != null) ? (( Float )
                    barSpacings.get(chart)).floatValue()
                    : 0.3f;
        }

        /**
         * Performs the layout of all bar series in this instance.
         */
        void layoutSeries(Chart chart) {
            // Roots are series of this chart that no other managed series stacks on; each root
            // starts one stack.
            boolean compatibilityMode = Axis2D.fallbackLayout;
            ObjectArray rootSeries = new ObjectArray();
            for (int i = 0; compatibilityMode || i < seriesList.size(); i++) {
                boolean top = true;
                for (int j = 0; compatibilityMode || j < seriesList.size(); j++) {
                    if (j == i) continue;
                    BarSeries current = (BarSeries) seriesList.elementAt(j);
                    if (current.getStackOnSeries() != null &&
                            current.getStackOnSeries().equals(seriesList.elementAt(i))) {
                        top = false;
                        if (compatibilityMode) break;
                    }
                }
                if (!top && !compatibilityMode) continue;
                if (((BarSeries) seriesList.elementAt(i)).chart().equals(chart)) {
                    rootSeries.addElement(seriesList.elementAt(i));
                }
            }
            // Build the stacks as ObjectArrays. Each stack starts at a series
            // that no other series is stacked on and follows the stackOnSeries
            // links down to its base.
            ObjectArray stacks = new ObjectArray(rootSeries.size());
            // Each stack is walked from its root down through stackOnSeries links to the bottom
            // series.
            for (int i = 0; compatibilityMode || i < rootSeries.size(); i++) {
                ObjectArray currentStack;
                if (!compatibilityMode) currentStack = new ObjectArray(); else continue;
                BarSeries seriesProbe = (BarSeries) rootSeries.elementAt(i);
                do {
                    // Skip base series that are no longer attached to a chart.
                    if (seriesProbe.getStackOnSeries() != null &&
                            seriesProbe.getStackOnSeries().chart() == null) {
                        // A base series that has left its chart is bypassed by linking to its own
                        // base; continue re-tests the same probe with the new link.
                        seriesProbe.setStackBaseSeries(seriesProbe.getStackOnSeries().getStackOnSeries());
                        if (!compatibilityMode) continue;
                    }
                    currentStack.addElement(seriesProbe);
                    seriesProbe = seriesProbe.getStackOnSeries();
                } while (true && !(seriesProbe == null));
                stacks.addElement(currentStack);
            }

            // Give each stack its own slot; all series of a stack share the
            // same relative position and width.
            float barSpacing = getBarSpacing(chart);
            float barSpread = 0, barWidth = 1.0f - barSpacing;
            if (!compatibilityMode) {
                barSpread = 0;
                if (stacks.size() > 1) {
                    // With the defaults and 3 stacks the gap is 0.7*0.2/2 = 0.07 and the width
                    // 0.7*0.8/3 ≈ 0.187, so the offsets are 0.15, ≈0.407 and ≈0.663 and the last
                    // stack ends at 0.85; one stack keeps width 0.7 at offset 0.15.
                    barSpread = (1 - barSpacing) * getSeriesSpacing(chart) /
                            (stacks.size() - 1);
                }
                if (stacks.size() > 1) {
                    barWidth = (1 - barSpacing) * (1 - getSeriesSpacing(chart)) /
                            stacks.size();
                }
                for (int k = 0; compatibilityMode || k < stacks.size(); k++) {
                    ObjectArray stack = (ObjectArray) stacks.elementAt(k);
                    for (int v = 0; compatibilityMode || v < stack.size(); v++) {
                        // Every series in a stack gets the same offset and width, so they overlap
                        // along x and differ only in stacked values.
                        if (((BarSeries) stack.elementAt(v)).chart().equals(chart)) {
                            ((BarSeries) stack.elementAt(v)).setRelativePosition
                                    (barSpacing / 2 + barSpread * k + barWidth * k, barWidth);
                        }
                        if (compatibilityMode) continue;
                    }
                    if (compatibilityMode) continue;
                }
            }
        }
    }

    /**
     * A plane mapper which works with swapped parameters.
     * This lets us reverse axes for horizontal bar charts.
     */
    class ReversingPlaneMapper implements PlaneMapper {
        /**
         * Swaps the two coordinates, so the value axis and the category axis trade places on the
         * base mapper.
         */
        public NormalizedPoint map(double x, double y) {
            return BarSeries.
                    getBasePlaneMapper(BarSeries.this).
                    map(y, x);
        }

        public NormalizedPoint map(double x, double y, NormalizedPoint np) {
            return BarSeries.
                    getBasePlaneMapper(BarSeries.this).
                    map(y, x, np);
        }
    }

    /**
     * The start and end positions of a bar, including the stacking logic.
     */
    class StackedBarPosition {

        /**
         * Mapped once when the bar context is built; RenderContext creates a new one for each
         * pass, so a rescaled axis takes effect on the next pass.
         */
        private final double zeroValue = yMapper.map(BarSeries.zeroDouble);
        /**
         * Positive and negative running ends are kept apart, so values of both signs stack away
         * from zero without cancelling.
         */
        private double positiveEnd, negativeEnd, startValue, endValue;

        /**
         * Gets the end value. This value has been mapped from the original
         * y value given to the model.
         *
         * @return the end value.
         */
        double getEnd() {
            return endValue;
        }

        /**
         * Gets the start value. This value has been mapped from the original
         * y value given to the model.
         *
         * @return the start value.
         */
        double getStart() {
            return startValue;
        }

        /**
         * Resets all positions to the zero value.
         */
        void reset() {
            // Every position starts at the mapped zero before the stack is summed.
            positiveEnd = negativeEnd = startValue = endValue = zeroValue;
        }

        void addValue(double value) {
            // Zero counts as positive and gives a bar of no height at the current positive end.
            if (value >= 0) {
                startValue = positiveEnd;
                positiveEnd += value;
                endValue = positiveEnd;
                return;
            }
            // A negative value extends the negative end below the previous negative end.
            startValue = negativeEnd;
            negativeEnd -= -value;
            endValue = negativeEnd;
        }
    }

    /**
     * Converts a data model coordinate (x,y) [(origin, value)] to a pixel where
     * the bar will be rendered. Also handles negative values and stacked bars.
     */
    class BarRenderContext {

        /**
         * Refilled on each call that needs stack values, because the context moves between
         * indices.
         */
        private final StackedBarPosition stackPosition = new StackedBarPosition();
        private final RenderContext renderContext;
        /**
         * Set by getRectangle when a negative extent had to be normalized, and used to put the
         * label on the other side of the bar.
         */
        private boolean flipped;
        private int seriesIndex;
        private double origin;
        /**
         * Last rectangle from getRectangle, which computeLabelRectangle starts from, so
         * getRectangle must come first for the same index.
         */
        private Rectangle rect;

        // This class is used as instance variable in RenderContext objects.
        BarRenderContext(RenderContext rc) {
            renderContext = rc;
        }

        void setIndex(int index) {
            // Centres the slot on the mapped x: with x 0.5, slot 0.2 and offset 0.15 the origin is
            // 0.43, and a width of 0.14 ends at 0.57.
            seriesIndex = index;
            origin = xMapper.map(model.getXValueAt(index)) +
                    renderContext.barWidth * (getRelativeOffset(BarSeries.this) - 0.5);
        }

        public double getEndValue() {
            // Each call recomputes the full stack through computeStackedPosition.
            computeStackedPosition(seriesIndex, stackPosition);
            return stackPosition.getEnd();
        }

        public double getStartValue() {
            computeStackedPosition(seriesIndex, stackPosition);
            return stackPosition.getStart();
        }

        public Rectangle getRectangle() {
            // Overwrites the shared corner points of the render context with this bar's start and
            // end pixels.
            computeStackedPosition(seriesIndex, stackPosition);
            int barPixelWidth = renderContext.barPixelWidth;
            Point base = renderContext.baseCorner;
            Point tip = renderContext.tipCorner;
            renderContext.projector.project(planeMapper.
                    map(origin, stackPosition.getEnd(), renderContext.normalizedOrigin), tip);
            renderContext.projector.project(planeMapper.
                    map(origin, stackPosition.getStart(), renderContext.normalizedOrigin), base);
            // The category thickness is barPixelWidth on the fixed axis, and the value extent runs
            // from the start pixel to the end pixel.
            Rectangle rectangle = renderContext.horizontal ?
                    new Rectangle(
                            tip.x,
                            tip.y,
                            barPixelWidth,
                            base.y - tip.y) :
                    new Rectangle(
                            base.x,
                            base.y - barPixelWidth,
                            tip.x - base.x,
                            barPixelWidth);
            // Normalize negative extents and remember that the bar is flipped.
            flipped = false;
            // Negative extents come from values below zero: base.y 100 and tip.y 140 give height
            // -40, normalized to height 40 at y 100.
            if (rectangle.height < 0) {
                rectangle.height = -rectangle.height;
                rectangle.y -= rectangle.height;
                flipped = true;
            }
            if (rectangle.width < 0) {
                rectangle.width = -rectangle.width;
                rectangle.x -= rectangle.width;
                flipped = true;
            }
            rect = rectangle;
            return rectangle;
        }

        private Rectangle computeLabelRectangle(Dimension labelDim) {
            boolean compatibilityMode = Axis2D.fallbackLayout;
            Rectangle labelRect = new Rectangle(rect);

            Rectangle displayRect = renderContext.projectionArea;

            // The position flag is looked up per label index; LABEL_POSITION_INSIDE and any
            // unlisted value keep the bar rectangle, so the label is centred on the bar.
            int labelPosition = style.getFlag(
                    "label." + seriesIndex, "position");
            switch (labelPosition) {
                case LABEL_POSITION_TOP:
                    // A flipped bar gets its label past its other end: below the bar, clamped to
                    // the display bottom, or left of it, clamped to the display's left edge.
                    if (flipped) {
                        if (renderContext.horizontal) {
                            labelRect.y += labelRect.height;
                            labelRect.height = labelDim.height;
                            labelRect.y = Math.min(labelRect.y + labelRect.height,
                                    displayRect.y + displayRect.height) -
                                    labelRect.height;
                            int width = Math.max(labelRect.width, labelDim.width);
                            labelRect.x += (labelRect.width - width) / 2;
                            labelRect.width = width;
                            if (!compatibilityMode) break;
                        }
                        labelRect.width = labelDim.width;
                        labelRect.x -= labelRect.width;
                        labelRect.x = Math.max(labelRect.x, displayRect.x);
                        int height = Math.max(labelRect.height, labelDim.height);
                        labelRect.y += (labelRect.height - height) / 2;
                        labelRect.height = height;
                        if (!compatibilityMode) break;
                    }
                    // Above the bar and clamped to the display top: bar (100,60,20,40) with a
                    // 30x12 label gives (95,48,30,12), widened and kept centred.
                    if (renderContext.horizontal) {
                        labelRect.height = labelDim.height;
                        labelRect.y -= labelRect.height;
                        labelRect.y = Math.max(labelRect.y, displayRect.y);
                        int width = Math.max(labelRect.width, labelDim.width);
                        labelRect.x += (labelRect.width - width) / 2;
                        labelRect.width = width;
                        if (!compatibilityMode) break;
                    }
                    // To the right of the bar end, clamped to the right display edge, at least as
                    // tall as the bar and centred on it.
                    labelRect.x += labelRect.width;
                    labelRect.width = labelDim.width;
                    labelRect.x = Math.min(labelRect.x + labelRect.width,
                            displayRect.x + displayRect.width) -
                            labelRect.width;
                    int height = Math.max(labelRect.height, labelDim.height);
                    labelRect.y += (labelRect.height - height) / 2;
                    labelRect.height = height;
                    break;

                case LABEL_HIDDEN:
                    // An empty size tells callers to skip painting and bounds for this label.
                    labelRect.setSize(0, 0);
                    break;
            }

            return labelRect;
        }

        public Polygon getPolygon() {
            computeStackedPosition(seriesIndex, stackPosition);
            double origin = this.origin;
            // Here barWidth is this series' own bar width, not the slot width.
            double barWidth = renderContext.seriesOffset;
            double min = stackPosition.getStart();
            double max = stackPosition.getEnd();
            Polygon polygon = new Polygon();
            Point base = renderContext.baseCorner;
            NormalizedPoint o = renderContext.normalizedOrigin;
            // Corners are added in order end-left, end-right, start-right, start-left, from the
            // origin to the origin plus the bar width.
            renderContext.projector.project(planeMapper.
                    map(origin - 0, max, o), base);
            polygon.addPoint(base.x, base.y);
            renderContext.projector.project(planeMapper.
                    map(origin + barWidth, max, o), base);
            polygon.addPoint(base.x, base.y);
            renderContext.projector.project(planeMapper.
                    map(origin + barWidth, min, o), base);
            polygon.addPoint(base.x, base.y);
            renderContext.projector.project(planeMapper.
                    map(origin - 0, min, o), base);
            polygon.addPoint(base.x, base.y);
            return polygon;
        }

        // Static access to private members.
        static double getOrigin(BarRenderContext element) {
            // Static accessors give the outer class access to the private state.
            return element.origin;
        }

        static Rectangle getLabelRectangle(BarRenderContext element, Dimension labelDim) {
            return element.computeLabelRectangle(labelDim);
        }
    }

    /**
     * Holds properties for rendering a number of BarRenderContexts.
     */
    class RenderContext {
        /**
         * Rendering information for a single bar shape.
         */
        private BarRenderContext barContext;

        /**
         * base of bar.
         */
        public final Point baseCorner;

        /**
         * tip of bar.
         */
        public final Point tipCorner;

        /**
         * Normalized point reused when mapping coordinates.
         */
        public final NormalizedPoint normalizedOrigin;

        /**
         * The chart's projector.
         */
        public Projector projector;

        /**
         * projection area
         */
        public Rectangle projectionArea;

        /**
         * whether chart is horizontal
         */
        public boolean horizontal;

        /**
         * series offset
         */
        public double seriesOffset;

        /**
         * bar width
         */
        public double barWidth;

        /**
         * bar width in pixels
         */
        public int barPixelWidth;

        /**
         * slot width
         */
        public int slotPixelWidth;

        public RenderContext() {
            // Built once per pass; the single bar context is re-targeted for each index by
            // getBarContext.
            barContext = new BarRenderContext(this);
            baseCorner = new Point();
            tipCorner = new Point();
            projector = chart().projector();
            projectionArea = projector.getProjectionArea();

            horizontal = style.getFlag("orientation") == ORIENTATION_HORIZONTAL;

            // The slot width is shared by all series of the chart, while seriesOffset is this
            // series' bar width within it.
            barWidth = manager.computeBarWidth(chart());
            seriesOffset = barWidth * getRelativeWidth(BarSeries.this);

            // Created once and then passed as the output argument of later map calls to avoid new
            // allocations.
            normalizedOrigin = planeMapper.map(0, 0);

            // The pixel bar width is the projected difference between normalized 0 and
            // seriesOffset along the category axis; the y difference is reversed because screen y
            // grows downward.
            projector.project(planeMapper.map(seriesOffset, 0, normalizedOrigin), tipCorner);
            projector.project(planeMapper.map(0, 0, normalizedOrigin), baseCorner);
            barPixelWidth = horizontal ?
                    tipCorner.x - baseCorner.x :
                    baseCorner.y - tipCorner.y;

            // baseCorner still holds the projection of 0, so only the tip is projected again to
            // measure the slot in pixels.
            projector.project(planeMapper.map(barWidth, 0, normalizedOrigin), tipCorner);
            slotPixelWidth = horizontal ?
                    tipCorner.x - baseCorner.x :
                    baseCorner.y - tipCorner.y;
        }

        /**
         * Reuses a single BarRenderContext for every bar; a context obtained
         * earlier is re-targeted by later calls.
         */
        public BarRenderContext getBarContext(int seriesIndex) {
            barContext.setIndex(seriesIndex);
            return barContext;
        }
    }

    private class GradientFill {
        /**
         * Painting is the constructor's only effect, and it requires a Graphics2D because of the
         * cast.
         */
        public GradientFill(
                Graphics g,
                float x,
                float y,
                Color startColor,
                float tx,
                float ty,
                Color toColor,
                boolean cycle,
                Rectangle rect) {
            Graphics2D g2 = (Graphics2D) g;
            // The previous paint is saved so that later fills use the colour set before the
            // gradient.
            Paint before = g2.getPaint();
            g2.setPaint(new GradientPaint(
                    x, y, startColor, tx, ty, toColor, cycle));
            g2.fill(rect);
            // Restore old paint.
            g2.setPaint(before);
        }
    }
}
