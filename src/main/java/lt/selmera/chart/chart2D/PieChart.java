/*
 * Draws a pie chart from a one-dimensional value model; a two-dimensional model is wrapped so that
 * its Y values become the slice values. Each value's share of the total becomes an angle, and a
 * PolarProjector turns angles and a fractional radius into pixels, so the projector's area must be
 * set before painting. paintChart fills and outlines one arc per value, draws radial separators
 * and records a hot-spot polygon per slice; in outside-label mode it then builds Label objects
 * that CircularLabelLayouter moves apart before they are painted. Slice styles are keyed by the
 * index as a string ("0", "1", …) and label styles by "label.<index>", and activate/deactivate
 * attach and detach the chart as a model listener so that model changes repaint it.
 */
package lt.selmera.chart.chart2D;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

import lt.selmera.chart.AbstractChart;
import lt.selmera.chart.ChartDataModel1D;
import lt.selmera.chart.ChartDataModel2D;
import lt.selmera.chart.ChartDataModelAnnotations;
import lt.selmera.chart.ChartDataModelChangeEvent;
import lt.selmera.chart.ChartDataModelListener;
import lt.selmera.chart.ChartEntity;
import lt.selmera.chart.HotSpotMap;
import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.Projector;
import lt.selmera.chart.legend.Legend;
import lt.selmera.chart.legend.LegendBoxSymbol;
import lt.selmera.chart.legend.LegendSymbol;
import lt.selmera.chart.util.CircularLabelLayouter;
import lt.selmera.chart.util.Graphics2DFallback;
import lt.selmera.chart.util.TextLabelBase;

public class PieChart extends AbstractChart implements ChartDataModelListener {
    
    /**
     * The value 0 serves both as the chart's labelMode and as the per-label style flag "position"
     * that drawLabels compares against.
     */
    public static final int LABEL_POSITION_OUTSIDE = 0;
    public static final int LABEL_HIDDEN = 1;
    private CircularLabelLayouter labelLayouter = new CircularLabelLayouter();
    /**
     * Pie radius as a fraction of the projector's square side; with PolarProjector 0.3 spans from
     * 0.2 to 0.8 of the side, a diameter of 60%.
     */
    private double radius = 0.3;
    private int labelMode = LABEL_HIDDEN;
    protected final PolarProjector projector;
    protected final ChartDataModel1D model;

    /**
     * Presents a two-dimensional model as one-dimensional by using only its Y values, and supplies
     * annotations when the wrapped model has none.
     */
    private static class ModelAdapter_2Dto1D implements ChartDataModel1D,
            ChartDataModelAnnotations {

        private ChartDataModel2D model;

        ModelAdapter_2Dto1D(ChartDataModel2D model) {
            this.model = model;
        }

        public int getValueCount() {
            return model.getValueCount();
        }

        public Object getValueAt(int i) {
            return model.getYValueAt(i);
        }

        public void addListener(ChartDataModelListener listener) {
            model.addListener(listener);
        }

        public void removeListener(ChartDataModelListener listener) {
            model.removeListener(listener);
        }

        /**
         * Without model annotations, gives the slice's share as a whole percent truncated toward
         * zero, so values 1, 1, 1 each give "33%".
         */
        public String getDescriptionAt(int i) {
            if (model instanceof ChartDataModelAnnotations)
                return ((ChartDataModelAnnotations) model).getDescriptionAt(i);
            double total = 0;
            for (int g = 0; g < model.getValueCount(); g++) {
                total += ((Number) model.getYValueAt(g)).doubleValue();
            }
            double val = ((Number) model.getYValueAt(i)).doubleValue();
            return ((int) (val * 100 / total)) + "%";
        }

        /**
         * Without model annotations, the X value's text is the slice label, and a null X gives no
         * label.
         */
        public String getLabelAt(int i) {
            if (model instanceof ChartDataModelAnnotations)
                return ((ChartDataModelAnnotations) model).getLabelAt(i);
            Object x = model.getXValueAt(i);
            if (x == null)
                return null;
            return x.toString();
        }
    }
    

    /**
     * Does not register as a model listener; that happens in activate.
     */
    public PieChart(ChartDataModel1D model, int labelMode) {
        super();
        this.style.setTag("pie2D");
        projector = new PolarProjector();
        projector.setRoundingEnabled(false);
        this.labelMode = labelMode;
        this.model = model;
    }

    public PieChart(ChartDataModel1D model) {
        this(model, LABEL_POSITION_OUTSIDE);
    }

    public PieChart(ChartDataModel2D model, int labelMode) {
        this(new ModelAdapter_2Dto1D(model), labelMode);
    }

    public PieChart(ChartDataModel2D model) {
        this(new ModelAdapter_2Dto1D(model), LABEL_POSITION_OUTSIDE);
    }

    public Projector projector() {
        return projector;
    }

    /**
     * The array always has one slot per value; slots stay null where the model has no annotations
     * or getLabelAt returns null.
     */
    public Legend.Entry[] createLegendEntries() {
        Legend.Entry[] ret = new Legend.Entry[model.getValueCount()];
        if (!(model instanceof ChartDataModelAnnotations))
            return ret;

        for (int i = 0; i < ret.length; i++) {
            String descr = ((ChartDataModelAnnotations) model).getLabelAt(i);
            if (descr == null)
                continue;

            // The legend box uses the same sub-style as the slice, so it shows the slice's
            // colours.
            LegendSymbol symbol = new LegendBoxSymbol(style.getSubStyle(i + ""));
            symbol.setReferencedEntity(getSegmentEntity(i));
            ret[i] = new Legend.Entry(descr, symbol);
        }
        return ret;
    }

    /**
     * Writes the "fill" colour under the index key that paintChart reads.
     */
    public void setSegmentColor(int segmentNum, Color color) {
        style.setColor(segmentNum + "", "fill", color);
    }

    public ChartEntity getSegmentEntity(int segmentNum) {
        return new IndexedChartElementEntity(this, model, segmentNum);
    }

    /**
     * Unregisters from the model so that a deactivated chart no longer repaints on model changes.
     */
    public void deactivate() {
        model.removeListener(this);
        super.deactivate();
    }

    public void activate() {
        super.activate();
        model.addListener(this);
    }

    public void modelChanged(ChartDataModelChangeEvent evt) {
        repaint();
    }

    /**
     * Each value must be a Number, or the cast fails.
     */
    private double sumValues() {
        double sum = 0;
        for (int i = 0; i < model.getValueCount(); i++)
            sum += ((Number) model.getValueAt(i)).doubleValue();
        return sum;
    }

    protected void paintChart(Graphics gr) {
        HotSpotMap hotSpotMap = container().getHotSpotMap();
        // Old hot spots are cleared first, so even a chart with a zero total keeps no stale slice
        // areas.
        hotSpotMap.clearEntity(this);

        double sum = sumValues();
        // A zero total draws nothing, and the shares below would otherwise be divisions by zero.
        if (sum == 0)
            return;

        Graphics2DFallback.strategy.setStroke(gr, style.getStroke());
        Graphics2DFallback.strategy.setComposite(gr, style.getComposite());

        Point corner = new Point();
        Point center = projector.project(new PolarPoint(0, 0));
        // Bounding box of the circle: the center plus the rim points at 0, 90, 180 and 270
        // degrees. For a 200x200 area at 0,0 the points are (100,40), (160,100), (100,160) and
        // (40,100), giving 40,40,120,120, then 39,39,122,122 after growing by one pixel on each
        // side.
        Rectangle arcRect = new Rectangle(center.x, center.y, 0, 0);
        for (int i = 0; i < 4; i++)
            arcRect.add(projector.project(new PolarPoint(Math.PI * i / 2,
                    radius)));
        arcRect.grow(1, 1);

        int strokeCompens = 0;

        // outline arcs are drawn one pixel smaller on runtimes outside the 1.2 - 1.9 version range
        if (System.getProperty("java.version").compareTo("1.2") < 0
                || System.getProperty("java.version").compareTo("1.9") > 0)
            strokeCompens = 1;

        // accAngle holds radians, while accDeg holds whole degrees truncated from the running
        // total. Each arc spans the difference of two cumulative values, so truncation never adds
        // up and neighbouring arcs share their edges.
        double accAngle = 0;
        int accDeg = 0;
        for (int i = 0; i < model.getValueCount(); i++) {
            double val = ((Number) model.getValueAt(i)).doubleValue();
            double spanAngle = val / sum * Math.PI * 2;
            // The last slice takes whatever angle is left, so the slices close the circle despite
            // floating-point rounding.
            if (i == model.getValueCount() - 1)
                spanAngle = Math.PI * 2 - accAngle;
            int lastAccDeg = accDeg;
            accDeg = (int) ((accAngle + spanAngle) * 360 / Math.PI / 2);

            String element = i + "";
           
            gr.setColor(style.getColor(element, "fill"));
            // AWT arcs run counterclockwise from three o'clock, while the projector runs clockwise
            // from twelve. Starting at 90 - accDeg with a positive extent covers the slice
            // backwards from its end: a first slice of 120 degrees starts at -30 with extent 120,
            // which is twelve o'clock clockwise to four o'clock.
            gr.fillArc(arcRect.x, arcRect.y, arcRect.width, arcRect.height, 90
                    - accDeg, accDeg - lastAccDeg);
            gr.setColor(style.getColor(element, "outline"));

            gr.drawArc(arcRect.x, arcRect.y, arcRect.width - strokeCompens,
                    arcRect.height - strokeCompens, 90 - accDeg, accDeg
                            - lastAccDeg);

            // Draft mode skips building the per-degree polygons.
            if (!draftMode)
                hotSpotMap.mapEntity(getSegmentEntity(i), createSegmentPolygon(
                        accAngle, spanAngle));
            accAngle += spanAngle;
        }

        // draw separators
        gr.setColor(style.getColor("outline"));
        // Separators are drawn in a second pass so that they lie on top of every filled slice.
        accAngle = 0;
        for (int i = 0; i < model.getValueCount(); i++) {
            double val = ((Number) model.getValueAt(i)).doubleValue();
            double spanAngle = (val / sum * Math.PI * 2);
            // Truncated like accDeg, so each separator lands on the edge where the arcs meet.
            int startDeg = (int) (accAngle * 360 / Math.PI / 2);
            // Slices narrower than two whole degrees draw no separator at their start, and a
            // single slice covering the full circle draws none.
            if ((int) (spanAngle * 360 / Math.PI / 2) < 2) {
                accAngle += spanAngle;
                continue;
            }
            if ((int) (spanAngle * 360 / Math.PI / 2) == 360)
                continue;
            projector.project(new PolarPoint(startDeg * Math.PI * 2 / 360,
                    radius), corner);

            gr.drawLine(center.x, center.y, corner.x, corner.y);
            accAngle += spanAngle;
        }
      
        // Composite and stroke are reset to null before drawLabels runs.
        Graphics2DFallback.strategy.setComposite(gr, null);
        Graphics2DFallback.strategy.setStroke(gr, null);

        if (labelMode == LABEL_POSITION_OUTSIDE)
            drawLabels(gr);

    }

    /**
     * Builds a fan polygon for hit testing: the center, then rim points one degree apart from
     * start to end. The last step is clamped to end so that the exact equality test can stop the
     * loop. For a 2.5-degree span the points are the center plus rim points at 0, 1, 2 and 2.5
     * degrees.
     */
    private Polygon createSegmentPolygon(double accAngle, double spanAngle) {
        Projector projector = projector();
        PolarPoint p = new PolarPoint(0, 0);
        Point px = projector.project(p);
        Polygon partPoly = new Polygon();
        partPoly.addPoint(px.x, px.y);
        double step = Math.PI * 2 / 360;
        double end = accAngle + spanAngle;
        for (double a = accAngle;;) {
            p.angle = a;
            p.radius = radius;
            projector.project(p, px);
            partPoly.addPoint(px.x, px.y);
            if (a == end)
                break;
            a += step;
            if (a > end)
                a = end;
        }
        return partPoly;
    }

    private void drawLabels(Graphics gr) {
        HotSpotMap hotSpotMap = container().getHotSpotMap();
        if (!(model instanceof ChartDataModelAnnotations))
            return;
        double sum = sumValues();

        Label[] labels = new Label[model.getValueCount()];

        double aStart = 0;
        Point labelAnchor = projector.project(new PolarPoint(0, 0));
        // Pie radius in pixels, taken from the horizontal distance between the center and the rim
        // point at 90 degrees.
        int pieRadiusPx = labelAnchor.x
                - projector.project(new PolarPoint(Math.PI / 2, radius)).x;
        pieRadiusPx = Math.abs(pieRadiusPx);

        for (int i = 0; i < model.getValueCount(); i++) {
            double val = ((Number) model.getValueAt(i)).doubleValue();
            double spanAngle = (val / sum * Math.PI * 2);
            double valAngle = aStart + spanAngle / 2;
            aStart += spanAngle;

            String descr = ((ChartDataModelAnnotations) model).getLabelAt(i);
            if (descr == null)
                continue;

            // The leader line runs from just inside the rim (p) to just outside it (endPoint),
            // along the middle angle of the slice.
            Point p = projector.project(new PolarPoint(valAngle, radius - 0.03));
            Point endPoint = projector.project(new PolarPoint(valAngle,
                    radius + 0.04));

            String marker = "label." + i;

            Font font = style.getFont(marker);
            Rectangle r;
            FontMetrics fm = gr.getFontMetrics(font);
            int labelHeight = fm.getHeight();
            int labelWidth = fm.stringWidth(" " + descr + " ");

            // Labels right of center start at endPoint; labels at or left of it end there. In both
            // cases the text's bottom edge sits at endPoint.y.
            int labelX = endPoint.x;
            if (labelX <= labelAnchor.x)
                labelX -= labelWidth;
            r = new Rectangle(labelX, endPoint.y - labelHeight, labelWidth,
                    labelHeight);
            // A label in the lower half whose x lies within the pie would overlap it, so its top
            // is pushed down to the circle's y at that x. With a 60-pixel radius and a 36-pixel
            // offset, sqrt(3600 - 1296) = 48, so the top goes to at least center.y + 48.
            if (endPoint.y > labelAnchor.y) {
                int pointSqLen = Math.abs(endPoint.x - labelAnchor.x);
                if (pieRadiusPx > pointSqLen) {
                    int pointY = (int) Math.sqrt(pieRadiusPx * pieRadiusPx
                            - pointSqLen * pointSqLen) + labelAnchor.y;
                    if (r.y < pointY)
                        r.y = pointY;
                }
            }
            // A "position" flag other than LABEL_POSITION_OUTSIDE suppresses the label and its
            // hot spot.
            if (style.getFlag(marker, "position") != LABEL_POSITION_OUTSIDE)
                continue;
            labels[i] = new Label(i, descr, font, style
                    .getForeground(marker), r, p, endPoint, labelAnchor);

        }
        // The array still holds null at the indices that were skipped above.
        labelLayouter.layout(labels);

        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == null)
                continue;
            labels[i].paint(gr);
            // Hot spots use the bounds after layout, so clicks match where the text is drawn.
            hotSpotMap.mapEntity(getSegmentEntity(labels[i].index),
                    labels[i].labelBounds);
        }
    }

    /**
     * Keeps a label's text box and leader-line points; extendedBounds is the text box grown to
     * include outerPoint, so it also covers the leader's elbow.
     */
    private class Label extends TextLabelBase implements
            CircularLabelLayouter.Label {

        Rectangle labelBounds;
        Rectangle extendedBounds;
        Color color;
        Point innerPoint;
        Point outerPoint;
        Point centerPoint;
        int index;

        Label(int index, String text, Font font, Color color,
                Rectangle textBounds, Point innerPoint, Point outerPoint,
                Point centerPoint) {
            super(text, font);
            this.index = index;
            labelBounds = textBounds;
            this.color = color;
            this.innerPoint = innerPoint;
            this.outerPoint = outerPoint;
            this.centerPoint = centerPoint;
          
            extendedBounds = new Rectangle(textBounds);
            extendedBounds.add(outerPoint);
        }

        /**
         * Draws the leader from innerPoint to outerPoint, then to the text's nearer bottom corner,
         * then a line under the text.
         */
        public void paint(Graphics gr) {
            gr.setColor(color);
            gr.drawLine(innerPoint.x, innerPoint.y, outerPoint.x, outerPoint.y);
            gr.drawLine(
                    outerPoint.x,
                    outerPoint.y,
                    (outerPoint.x > centerPoint.x) ? (labelBounds.x)
                            : (labelBounds.x + labelBounds.width),
                    labelBounds.y + labelBounds.height);
            gr
                    .drawLine(labelBounds.x, labelBounds.y + labelBounds.height,
                            labelBounds.x + labelBounds.width, labelBounds.y
                                    + labelBounds.height);
            drawText(gr, labelBounds);
        }

        /**
         * Tests this label's text box against the other label's extended box, so the test is not
         * symmetric.
         */
        public boolean intersects(CircularLabelLayouter.Label lrl) {
            Label l = (Label) lrl;
            if (labelBounds.intersects(l.extendedBounds))
                return true;
            return false;
        }

        /**
         * Labels in the upper half move up until their bottom meets the top of the other's
         * extended box, and those in the lower half move down below its bottom. extendedBounds
         * grows so that it still reaches outerPoint. Upper example: y=50, height 12, other top 55
         * gives delta 7, so y becomes 43 and the bottom becomes 55. Lower example: other box 100
         * to 120 and y=110 give delta 10, so y becomes 120.
         */
        public void adjustPosition(CircularLabelLayouter.Label lrl) {
            Label l = (Label) lrl;
            if (outerPoint.y < centerPoint.y) {
                int delta = labelBounds.y - l.extendedBounds.y
                        + labelBounds.height;
                labelBounds.y -= delta;
                extendedBounds.y -= delta;
                extendedBounds.height += delta;
            } else {
                int delta = l.extendedBounds.y + l.extendedBounds.height
                        - labelBounds.y;
                labelBounds.y += delta;
                extendedBounds.height += delta;
            }
        }

        /**
         * The sign tells the layouter which side of the pie the label is on.
         */
        public int xOffsetFromCenter() {
            return outerPoint.x - centerPoint.x;
        }

    }

}
