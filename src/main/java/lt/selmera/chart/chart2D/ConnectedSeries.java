/*
 * Draws a 2D series as lines joining its points in normalized plane coordinates, either direct or
 * stepped, with an optional fill down to the zero baseline. drawLine visits values in order of
 * increasing mapped x and splits runs at null values into separate polygons. It cuts segments at
 * normalized x 0 and 1 and records each projected point in clipList, so that data-change events
 * can repaint only the affected regions. A static manager shared by all instances tracks activated
 * series so that drawMarkers can draw markers for every series on a given chart.
 */
package lt.selmera.chart.chart2D;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;

import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.Chart;
import lt.selmera.chart.ChartDataModel2D;
import lt.selmera.chart.ChartDataModelChangeEvent;
import lt.selmera.chart.IndexedDataModelChangeEvent;
import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.legend.LegendLineSymbol;
import lt.selmera.chart.legend.LegendSymbol;
import lt.selmera.chart.util.Graphics2DFallback;
import lt.selmera.util.ObjectArray;

public class ConnectedSeries extends ScatterSeries {
    public static final int DIRECT_LINE = 0;
    public static final int STEPPED_LINE = 1;

    /**
     * Holds only DIRECT_LINE or STEPPED_LINE, because setLineType ignores any other value.
     */
    private int lineType = DIRECT_LINE;

    /**
     * Static, so one list serves every chart; drawMarkers2 filters its entries by chart.
     */
    private static final ConnectedSeriesManager manager = new ConnectedSeriesManager();

    public ConnectedSeries(ChartDataModel2D m, PlaneMapper mapper, AxisMapper xMapper, AxisMapper yMapper) {
        super(m, mapper, xMapper, yMapper);
        style.setTag("connected2D");
    }

    public ConnectedSeries(ChartDataModel2D m, Axis2D xAxis, Axis2D yAxis) {
        super(m, xAxis, yAxis);
        style.setTag("connected2D");
    }

    @Override
    public LegendSymbol createLegendSymbol() {
        LegendSymbol ls = new LegendLineSymbol(style);
        ls.setReferencedEntity(this);
        return ls;
    }

    public void setFillColor(Color color) {
        style.setColor("fill", color);
    }

    public void setFillComposite(Composite conposite) {
        style.setComposite(conposite);
    }

    public void setStroke(Stroke st) {
        style.setStroke(st);
    }

    /**
     * An unknown value is silently dropped and the previous line type stays in effect.
     */
    public void setLineType(int lineType) {
        if (lineType == DIRECT_LINE || lineType == STEPPED_LINE)
            this.lineType = lineType;
    }

    public int getLineType() {
        return lineType;
    }

    protected void drawLine(Graphics g) {
        Polygon[] polygons;
        int i;

        double x;
        double y;
        double prevY;
        double[] startX, endX;
        NormalizedPoint np;

        // The clip is inset by one pixel on the left and top of the projection area, and is set
        // only for a Projector2D.
        if (chart().projector() instanceof Projector2D) {
            Rectangle rec = chart().projector().getProjectionArea();
            g.clipRect(rec.x + 1, rec.y + 1, rec.width - 1, rec.height - 1);
        }

        double firstX1 = 0, lastX1 = 0;

        // If every x value is null, firstX1 and lastX1 both stay 0 and the order is not reversed.
        int size = model.getValueCount();
        // first and last non-null x values decide the drawing order
        for (i = 0; i < size; i++) {
            if (model.getXValueAt(i) != null) {
                firstX1 = xMapper.map(model.getXValueAt(i));
                break;
            }
        }
        for (i = size - 1; i > -1; i--) {
            if (model.getXValueAt(i) != null) {
                lastX1 = xMapper.map(model.getXValueAt(i));
                break;
            }
        }

        int points = 0,
                k,
                start;
        boolean reverseOrder = false;

        // Decreasing mapped x, for example first 0.9 and last 0.1, is walked from the end so
        // points go left to right; the break at x > 1 depends on this.
        if (lastX1 < firstX1) {
            reverseOrder = true;
        }
        // Every null that closes a non-empty polygon starts another, so size + 1 slots bound the
        // count.
        polygons = new Polygon[size + 1];
        startX = new double[size + 1];
        endX = new double[size + 1];
        prevY = 0;

        // np and point are reused as output buffers for every map and project call.
        np = mapper.map(0d, 0d);
        Point point = new Point();
        k = 0;
        polygons[points] = new Polygon();
        startX[points] = 0;
        endX[points] = 0;
        for (int j = 0; j < size; j++) {
            if (reverseOrder) {
                start = size - j - 1;
            } else {
                start = j;
            }
            // null values split the line into separate polygons
            if (model.getXValueAt(start) == null || model.getYValueAt(start) == null) {
                // Resetting k stops the first point after a gap from interpolating from the point
                // before the gap.
                k = 0;
                if (polygons[points].npoints == 0) {
                    continue;
                }
                points++;
                polygons[points] = new Polygon();
                startX[points] = 0;
                endX[points] = 0;
                continue;
            }

            x = xMapper.map(model.getXValueAt(start));
            y = yMapper.map(model.getYValueAt(start));
            if (x >= 0 && polygons[points].npoints == 0) {
                startX[points] = x;
                if (k > 0) {
                    // Left-edge interpolation: with prevY 0.2 at endX -0.5 and y 0.6 at x 0.5,
                    // edgeY = 0.2 + 0.4 / 1.0 * 0.5 = 0.4.
                    double edgeY = prevY + (y - prevY) / (x - endX[points]) * (0 - endX[points]);
                    if (lineType == STEPPED_LINE)
                        edgeY = prevY;
                    startX[points] = 0;
                    chart().projector().project(mapper.map(startX[points], edgeY, np), point);
                    polygons[points].addPoint(point.x, point.y);
                    // The edge point belongs to the segment from the previous index in walking
                    // order, which is start + 1 when reversed.
                    clipList.extendAt(reverseOrder ? start + 1 : start - 1, new Rectangle(point));
                }
            }
            // The first point past the right edge gets an interpolated point at x = 1, for example
            // prevY 0.4 at 0.8 and y 0.8 at 1.2 give 0.6, and no later points are drawn.
            if (x > 1) {
                double edgeY = prevY + (y - prevY) / (x - endX[points]) * (1 - endX[points]);
                if (lineType == STEPPED_LINE)
                    edgeY = prevY;
                endX[points] = 1;
                chart().projector().project(mapper.map(endX[points], edgeY, np), point);
                polygons[points].addPoint(point.x, point.y);
                clipList.extendAt(start, new Rectangle(point));
                break;
            }
            if (x >= 0) {
                // A stepped line first adds a corner at the new x with the previous y, so the rise
                // is vertical.
                if (lineType == STEPPED_LINE && polygons[points].npoints > 0) {
                    chart().projector().project(mapper.map(x, prevY, np), point);
                    polygons[points].addPoint(point.x, point.y);
                }
                chart().projector().project(mapper.map(x, y, np), point);
                polygons[points].addPoint(point.x, point.y);
                clipList.extendAt(start, new Rectangle(point));
            }
            // endX is updated even for points left of 0, because it is the anchor for the next
            // edge interpolation.
            endX[points] = x;

            prevY = y;
            k++;
        }
        // draw filled polygons
        points++;
        Color c = style.getColor("fill");

        for (int p = 0; p < points; p++) {
            if (polygons[p].npoints == 0) {
                continue;
            }
            if (c != null) {
                // The copy is closed down to the baseline at endX and startX, which leaves the
                // polyline drawn below unchanged.
                Polygon polygon = new Polygon(polygons[p].xpoints, polygons[p].ypoints, polygons[p].npoints);
                // The mapped y of zero is clamped to [0, 1], so when zero is off the plot the fill
                // reaches the nearer visible edge.
                double baseLine = Math.max(Math.min(yMapper.map(new Double(0)), 1), 0);
                chart().projector().project(mapper.map(endX[p], baseLine, np), point);
                polygon.addPoint(point.x, point.y);
                chart().projector().project(mapper.map(startX[p], baseLine, np), point);
                polygon.addPoint(point.x, point.y);

                Graphics2DFallback.strategy.setComposite(g, style.getComposite());
                g.setColor(c);
                g.fillPolygon(polygon);
                // The composite and the stroke are reset to null after use so that later drawing
                // is not affected.
                Graphics2DFallback.strategy.setComposite(g, null);
            }

            Graphics2DFallback.strategy.setStroke(g, style.getStroke());
            g.setColor(style.getForeground());
            g.drawPolyline(polygons[p].xpoints,
                    polygons[p].ypoints,
                    polygons[p].npoints);
            Graphics2DFallback.strategy.setStroke(g, null);
        }
    }

    @Override
    protected void handleDataModelChangeEvent(ChartDataModelChangeEvent event) {
        if (event instanceof IndexedDataModelChangeEvent) {
            IndexedDataModelChangeEvent ide = (IndexedDataModelChangeEvent) event;
            switch (ide.getAction()) {
                case IndexedDataModelChangeEvent.INSERTED:
                    // Neighbours are included because their connecting segments change; clipList
                    // is shifted after the repaint request.
                    repaint(rangeBounds(ide.getFirstIndex() - 1, ide.getLastIndex() + 1));
                    clipList.insertRange(ide.getFirstIndex(), ide.getLastIndex());
                    return;
                case IndexedDataModelChangeEvent.DELETED:
                    // The old recorded bounds must be read before removeRange discards them.
                    repaint(clipList.getRangeBounds(ide.getFirstIndex() - 1, ide.getLastIndex() + 1));
                    clipList.removeRange(ide.getFirstIndex(), ide.getLastIndex());
                    return;
                case IndexedDataModelChangeEvent.CHANGED:
                    // The union covers both where the points were drawn and where they will now be
                    // drawn.
                    repaint(unionBounds(clipList.getRangeBounds(ide.getFirstIndex() - 1, ide.getLastIndex() + 1), rangeBounds(ide.getFirstIndex() - 1, ide.getLastIndex() + 1)));
                    return;
                default:
            }
        }
        // Non-indexed or unrecognised events repaint the whole series.
        repaint();
    }

    @Override
    protected void activate() {
        super.activate();
        // When stacked on another series, changes in that series' model also trigger a refresh.
        if (stackOnSeries != null) stackOnSeries.model.addListener(refreshListener);
        // Only a series attached to a chart is registered with the shared manager.
        if (chart() != null) manager.addSeries(this);
    }

    @Override
    protected void deactivate() {
        if (stackOnSeries != null) stackOnSeries.model.removeListener(refreshListener);
        manager.removeSeries(this);
        super.deactivate();
    }

    public static void drawMarkers(Chart chart, Graphics g) {
        manager.drawMarkers2(chart, g);
    }

    protected static class ConnectedSeriesManager {
        private ObjectArray series;

        public ConnectedSeriesManager() {
            series = new ObjectArray();
        }

        void addSeries(ConnectedSeries ser) {
            // Duplicates are skipped, so repeated activation registers a series only once.
            if (series.indexOf(ser) == -1) {
                series.addElement(ser);
            }
        }

        void removeSeries(ConnectedSeries series) {
            this.series.removeElement(series);
        }

        void drawMarkers2(Chart chart, Graphics g) {
            for (int i = 0; i < series.size(); i++) {
                // The chart passed in must not be null, and only series whose chart equals it draw
                // their markers.
                if (chart.equals(((ConnectedSeries) series.elementAt(i)).chart())) {
                    ((ScatterSeries) series.elementAt(i)).drawMarkers(g);
                }
            }
        }
    }
}
