package lt.selmera.chart.chart2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.ChartDataModel2D;
import lt.selmera.chart.ChartDataModelChangeEvent;
import lt.selmera.chart.ChartDataModelListener;
import lt.selmera.chart.ChartEntity;
import lt.selmera.chart.HotSpotMap;
import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.IndexedDataModelChangeEvent;
import lt.selmera.chart.Marker;
import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.Projector;
import lt.selmera.chart.legend.LegendMarkerSymbol;
import lt.selmera.chart.legend.LegendSymbol;
import lt.selmera.chart.mapper.ColorMapper;
import lt.selmera.chart.util.Graphics2DFallback;

/**
 * Class for drawing scatter graph.
 */

public class ScatterSeries extends AbstractChartSeries {
    /////////////////////////////////////////////////////
    // instance data members
    /////////////////////////////////////////////////////

    /**
     * List of clip rectangles for markers.
     */
    transient IndexedClipList clipList = new IndexedClipList();

    protected final ChartDataModel2D model;

    protected final PlaneMapper mapper;

    protected final AxisMapper xMapper;

    protected final AxisMapper yMapper;

    /**
     * Object, which encapsulates the value 0.
     */
    public static final Double zeroDouble = new Double(0.0);

    /**
     * The series this series is stacked upon.
     */
    protected ScatterSeries stackOnSeries;

    /**
     * ColorMapper for marker color.
     */
    private ColorMapper colorMapper = null;

    protected ChartDataModelListener refreshListener;

    /////////////////////////////////////////////////////
    // constructors
    /////////////////////////////////////////////////////

    /**
     * Creates chart series with specified
     * chart data model and maps.
     *
     * @param model      chart data model.
     * @param mapper     plane mapper.
     * @param xMapperRef reference axis mapper.
     * @param yMapperRef reference axis mapper.
     */
    public ScatterSeries(ChartDataModel2D model, PlaneMapper mapper, AxisMapper xMapperRef, AxisMapper yMapperRef) {
        // The constructor (model, xRef, yRef) supplies a new PlaneMapper2D and the mappers of both
        // axes.
        super(model);
        style.setTag("connected2D");
        // Forwards change events from the base series' model into this series' own repaint
        // handling. It is attached only through setStackBaseSeries.
        refreshListener = new ChartDataModelListener() {
            public void modelChanged(ChartDataModelChangeEvent event) {
                handleStackOnDataModelChangeEvent(event);
            }
        };

        this.model = model;
        this.mapper = mapper;
        this.xMapper = xMapperRef;
        this.yMapper = yMapperRef;
    }

    public ScatterSeries(ChartDataModel2D model, Axis2D xRef, Axis2D yRef) {
        this(model, new PlaneMapper2D(), xRef.getMapper(), yRef.getMapper());
    }

    public void setColorMapper(ColorMapper colorMapper) {
        this.colorMapper = colorMapper;
    }

    /**
     * Creates a legend symbol which represents this <code>ScatterSeries</code>.
     *
     * @return a legend symbol.
     */
    public LegendSymbol createLegendSymbol() {
        LegendSymbol legendSymbol = new LegendMarkerSymbol(style);
        legendSymbol.setReferencedEntity(this);
        return legendSymbol;
    }

    /////////////////////////////////////////////////////
    // public methods
    /////////////////////////////////////////////////////

    /**
     * Shows point markers for this series.
     *
     * @param marker marker to show.
     */
    public void showMarkers(Marker marker) {
        style.setObject("marker", marker);
    }

    /**
     * Sets line color.
     *
     * @param foreground line color.
     */
    public void setLineColor(Color foreground) {
        style.setForeground(foreground);
    }

    /**
     * Checks repaint area on receiving an indexed change event.
     * Otherwise repaints without a clip area.
     *
     * @param event to process.
     */
    protected void handleDataModelChangeEvent(ChartDataModelChangeEvent event) {
        // Only indexed events can limit the repaint to a region. Any other event, or an action
        // other than INSERTED, DELETED or CHANGED, falls through to a full repaint.
        if (event instanceof IndexedDataModelChangeEvent) {
            IndexedDataModelChangeEvent indexedEvent = (IndexedDataModelChangeEvent) event;
            switch (indexedEvent.getAction()) {
                case IndexedDataModelChangeEvent.INSERTED:
                    // Bounds come from the model as it is now. Then clipList is shifted to make
                    // room for the inserted indices.
                    repaint(rangeBounds(indexedEvent.getFirstIndex(), indexedEvent.getLastIndex()));
                    clipList.insertRange(
                            indexedEvent.getFirstIndex(),
                            indexedEvent.getLastIndex());
                    return;
                case IndexedDataModelChangeEvent.DELETED:
                    // The old clip rectangles must be read before removeRange drops them. After
                    // removal, the area those markers covered can no longer be found.
                    repaint(clipList.getRangeBounds(
                            indexedEvent.getFirstIndex(),
                            indexedEvent.getLastIndex()));
                    clipList.removeRange(
                            indexedEvent.getFirstIndex(),
                            indexedEvent.getLastIndex());
                    return;
                case IndexedDataModelChangeEvent.CHANGED:
                    // Repaints both where the markers were last drawn and where the current values
                    // place them, so a moved marker leaves no trace.
                    repaint(unionBounds(
                            clipList.getRangeBounds(
                                    indexedEvent.getFirstIndex(),
                                    indexedEvent.getLastIndex()),
                            rangeBounds(
                                    indexedEvent.getFirstIndex(),
                                    indexedEvent.getLastIndex())));
                    return;
            }
        }
        repaint();
    }

    /**
     * Returns marker bounds that have rage index.
     *
     * @param firstIndex start index of marker.
     * @param endIndex   end index of marker.
     */
    Rectangle rangeBounds(int firstIndex, int endIndex) {
        // Measures, without drawing, the screen area the points in [firstIndex, endIndex] would
        // cover. The update graphics is owned here and disposed before returning.
        Graphics g = chart().container().getUpdateGraphics();
        Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
        Rectangle r = null;
        Projector pr = (Projector2D) chart().projector();
        Marker marker = (Marker) style.getObject("marker");
        Point p = new Point();
        NormalizedPoint zeroPoint = mapper.map(0.0, 0.0);
        // The range is clamped to the model. An empty model, or a range wholly outside it, returns
        // null.
        firstIndex = Math.max(0, firstIndex);
        endIndex = Math.min(model.getValueCount() - 1, endIndex);
        for (int i = firstIndex; i <= endIndex; i++) {
            if (model.getXValueAt(i) != null &&
                    (model.getYValueAt(i) != null || Axis2D.flowFlag)) {
                double x = xMapper.map(model.getXValueAt(i));
                double y = yMapper.map(model.getYValueAt(i));
                pr.project(mapper.map(x, y, zeroPoint), p);
                if (r == null) {
                    // The first point seeds a zero-size rectangle. Later points and marker bounds
                    // widen it.
                    r = new Rectangle(p);
                }
                r.add(p);
                // The marker is prepared only to read its bounds and is reset after each point,
                // the same sequence drawMarkers uses.
                if (marker != null) {
                    ChartEntity e = getMarkerEntity(i);
                    marker.setLocation(pr, zeroPoint);
                    marker.setEntity(e);
                    marker.prepare(g);
                    r.add(marker.getBounds());
                    marker.reset();
                }
            }
        }
        g.dispose();
        return r;
    }

    /**
     * Draws markers of this chart series.
     *
     * @param g graphics to use for drawing.
     */
    public void draw(Graphics g) {
        Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
        // Antialiasing is turned off in draft mode.
        if (chart().isDraftMode())
            Graphics2DFallback.strategy.setAntialiasing(g, false);
        HotSpotMap hsm = chart().container().getHotSpotMap();
        // Hot spots and clip rectangles are rebuilt from scratch by drawMarkers, so the entries
        // from the previous draw are dropped first.
        hsm.clearEntity(this);
        clipList.clear();
        drawLine(g);
        drawMarkers(g);
    }

    /**
     * Draws line.
     *
     * @param g graphics to use for drawing.
     */
    protected void drawLine(Graphics g) {
    }

    /**
     * Draws markers.
     *
     * @param g graphics to use for drawing.
     */
    protected void drawMarkers(Graphics g) {
        Marker marker = (Marker) style.getObject("marker");
        Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
        HotSpotMap hsm = chart().container().getHotSpotMap();
        Projector pr = chart().projector();
        Rectangle projectionArea = pr.getProjectionArea();
        Point p = new Point();
        NormalizedPoint zeroPoint = mapper.map(0.0, 0.0);
        g.setColor(style.getForeground());
        int endIndex = model.getValueCount();
        // Normalized x of the first point having an x value.
        double firstX = 0.0;
        // If no point has an x value, firstX and lastX both stay 0.0 and the walk runs in index
        // order.
        for (int i = 0; i < endIndex; i++) {
            if (model.getXValueAt(i) != null) {
                firstX = xMapper.map(model.getXValueAt(i));
                break;
            }
        }
        // Normalized x of the last point having an x value.
        double lastX = 0.0;
        for (int i = endIndex - 1; i > -1; i--) {
            if (model.getXValueAt(i) != null) {
                lastX = xMapper.map(model.getXValueAt(i));
                break;
            }
        }
        // Walk the points in ascending x order when the first and last x values allow.
        boolean descending = lastX < firstX;
        for (int i = 0; i < endIndex; i++) {
            // With descending set, index runs from endIndex - 1 down to 0.
            int index = descending ? endIndex - i - 1 : i;
            if (model.getXValueAt(index) == null ||
                    (model.getYValueAt(index) == null && !Axis2D.flowFlag)) continue;
            if (colorMapper != null) {
                // The mapped color stays set on g for the following points until another mapping
                // replaces it.
                g.setColor(colorMapper.getColor(model.getYValueAt(index)));
            }
            double x = xMapper.map(model.getXValueAt(index));
            double y = yMapper.map(model.getYValueAt(index));
            // Points above, below, left or right of the unit square are skipped.
            if (y < 0 || y > 1 || x < 0) continue;
            if (x > 1) continue;
            pr.project(mapper.map(x, y, zeroPoint), p);
            // The point itself is recorded even without a marker, so later indexed repaints still
            // cover it.
            clipList.extendAt(index, new Rectangle(p));
            if (marker != null) {
                ChartEntity e = getMarkerEntity(index);
                marker.setLocation(pr, zeroPoint);
                marker.setEntity(e);
                marker.prepare(g);
                marker.draw(g);
                // Hot spots are not mapped in draft mode, though the clip list is still extended.
                // The marker area is cut to the projection area, so the part outside the plot is
                // not mapped.
                if (!chart().isDraftMode()) {
                    hsm.mapEntity(e, projectionArea.intersection(marker.getBounds()));
                    hsm.mapEntity(e, pr.project(zeroPoint));
                }
                clipList.extendAt(index, marker.getBounds());
                marker.reset();
            }
        }
    }

    /////////////////////////////////////////////////////
    // helpers
    /////////////////////////////////////////////////////

    /**
     * Returns the union of the two specified rectangles.
     * When one of the rectangles is <code>null</code>,
     * the non-null rectangle is returned.
     * Otherwise the call is equivalent to the call
     * <code>r1.union(r2)</code>.
     *
     * @param r1 one rectangle (can be <code>null</code>).
     * @param r2 one rectangle (can be <code>null</code>).
     * @return union bounds.
     */
    static Rectangle unionBounds(Rectangle r1, Rectangle r2) {
        if (r1 == null) {
            return r2;
        }
        if (r2 == null) {
            return r1;
        }
        return r1.union(r2);
    }

    /**
     * Returns the chart entity indexed by the specified index.
     *
     * @param index index.
     * @return chart entity.
     */
    public ChartEntity getMarkerEntity(int index) {
        return new MarkerEntity(index);
    }

    /**
     * Represents a marker entity by a series index.
     */

    public class MarkerEntity extends IndexedChartElementEntity {

        /**
         * Instantiates a scatter-series markers entity with specified index.
         *
         * @param index index of marker.
         */
        public MarkerEntity(int index) {
            super(ScatterSeries.this, ScatterSeries.this.model, index);
        }

        /**
         * Gets position of marker.
         *
         * @return marker position.
         */
        public NormalizedPoint getPosition() {
            // Unlike drawing, a missing y value gives null here whatever Axis2D.flowFlag is.
            if (model.getXValueAt(getIndex()) != null &&
                    model.getYValueAt(getIndex()) != null) {
                double x = xMapper.map(model.getXValueAt(getIndex()));
                double y = yMapper.map(model.getYValueAt(getIndex()));
                return mapper.map(x, y);
            }
            return null;
        }
    }

    /**
     * Represents the position of a marker on a stacked series.
     */

    class StackedMarkerPosition {

        /**
         * Normalized y of the value 0, the level every stack starts from.
         */
        private final double baseValue = yMapper.map(zeroDouble);
        private double stackTop;
        private double positiveSum;
        private double negativeSum;

        /**
         * Gets current yTop value.
         */
        double getTop() {
            return stackTop;
        }

        /**
         * Resets all sums.
         */
        void reset() {
            stackTop = positiveSum = negativeSum = baseValue;
        }

        /**
         * Applies specified value to this position.
         *
         * @param value normalized y value.
         */
        void accumulate(double value) {
            // Non-negative values raise positiveSum, negative ones lower negativeSum, and stackTop
            // takes the sum just changed. For example, baseValue 0.5, then 0.2 gives a top of 0.7,
            // and then -0.1 gives a top of 0.4.
            if (value>=0) {
                positiveSum += value;
                stackTop = positiveSum;
                if (!Axis2D.flowFlag) return;
            }
            negativeSum -= -value;
            stackTop = negativeSum;
        }
    }

    /**
     * Traverses (recursively) chart series stack and
     * computes the absolute position of the point at the given index.
     *
     * @param index index of the point.
     * @param sp    position of the point accumulates on this object, starting from 0 base.
     */
    void computeStackPosition(int index, StackedMarkerPosition sp) {
        // Every level resets before recursing, so all resets happen before any accumulation, which
        // then runs from the lowest series up. The stack chain must not lead back to this series,
        // or the recursion never ends.
        sp.reset();
        if (stackOnSeries != null) {
            stackOnSeries.computeStackPosition(index, sp);
        }
        double zeroY = yMapper.map(zeroDouble);
        // Only the offset from the zero line is accumulated. For example, zeroY 0.5 and a mapped y
        // of 0.8 add 0.3.
        sp.accumulate(yMapper.map(model.getYValueAt(index)) - zeroY);
    }

    /**
     * Sets the series this series is stacked upon.
     */
    public void setStackBaseSeries(ScatterSeries series) {
        // The listener moves with the base series only while this series is attached to a chart.
        // Without a chart, only the reference changes.
        if (chart() != null && stackOnSeries != null)
            stackOnSeries.model.removeListener(refreshListener);
        stackOnSeries = series;
        if (chart() != null && stackOnSeries != null)
            stackOnSeries.model.addListener(refreshListener);
    }

    /**
     * Returns the series this series is stacked upon.
     */
    ScatterSeries getStackOnSeries() {
        return stackOnSeries;
    }

    /////////////////////////////////////////////////////
    // model change processing
    /////////////////////////////////////////////////////

    /**
     * Model change handler.
     */
    protected void handleStackOnDataModelChangeEvent(ChartDataModelChangeEvent event) {
        handleDataModelChangeEvent(event);
    }

}
