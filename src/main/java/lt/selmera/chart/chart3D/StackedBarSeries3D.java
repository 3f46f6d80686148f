/*
 * Draws several BarSeries3D as stacked bars under one series. For each item it asks every member
 * for that item's stacked lower and upper bound and orders the members by the top of their bar. It
 * then draws one Bar3D per member in that order: in 2D mode shifted by the series depth offset and
 * labelled, and in 3D mode through a lit Environment3D. The data comes from the members, since
 * super receives no model. In 2D the bar width comes from the axis mark spacing, in 3D from the
 * item count. An item beyond a member's value count is skipped unless useLegacyPath is set.
 */
package lt.selmera.chart.chart3D;

import java.awt.Graphics;
import java.awt.Rectangle;

import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.AxisScale;
import lt.selmera.chart.Chart;
import lt.selmera.chart.ChartDataModel2D;
import lt.selmera.chart.ChartDataModelAnnotations;
import lt.selmera.chart.chart2D.Projector2D;
import lt.selmera.chart.chart3D.engine.Bar3D;
import lt.selmera.chart.chart3D.engine.Environment3D;
import lt.selmera.chart.chart3D.engine.Point3D;
import lt.selmera.chart.chart3D.engine.Vector3D;
import lt.selmera.chart.util.Graphics2DFallback;
import lt.selmera.util.TextPainter;

class StackedBarSeries3D extends BarSeries3D {
    /**
     * setChart skips null entries, but getMaxValueCount and both draw loops dereference every
     * entry, so drawing needs all entries to be non-null.
     */
    protected BarSeries3D[] seriesArray;

    public StackedBarSeries3D(AxisMapper xMapper, AxisMapper yMapper, BarSeries3D[] series) {
        super(null, xMapper, yMapper);
        this.seriesArray = series;
    }

    public void setChart(Chart chart) {
        super.setChart(chart);
        // Forwards the chart so every member resolves its state against the same chart.
        for (int i = 0; i < seriesArray.length; i++) {
            if (seriesArray[i] != null) seriesArray[i].setChart(chart);
        }
    }

    protected void draw2D(Projector2D proj, Graphics g) {
        StackedBarPosition pos = new StackedBarPosition();
        Bar3D bar = new Bar3D(proj);
        // Items run from 1 to the longest member count; the data index is i - 1.
        int valueCount = getMaxValueCount();
        double maxWidth = 1.0 / valueCount;
        bar.width = getBarWidth();
        // Removes the relativeSpace share, e.g. a spacing of 0.1 with relativeSpace 0.2 leaves
        // 0.08.
        bar.width -= bar.width * relativeSpace;
        bar.depth = bar.width * relativeDepth;
        bar.depth = barDepth;

        bar.angleY = angleY;
        bar.angleX = angleX;
        // Derives an offset from barSeriesDepth through the two rotation helpers with angleY and
        // angleX; its x and y shift every bar and the label area.
        Point3D xOffset = rotateAboutYAxis(0, 0, barSeriesDepth, angleY);
        Point3D sOffset = rotateAboutXAxis(xOffset.x, xOffset.y, xOffset.z, angleX);

        for (int i = 1; i <= valueCount; i++) {
            // The order is recomputed for each item because each stack's tops differ from item to
            // item.
            int[] seriesOrder = getSeriesOrder(i);
            for (int j = 0; j < seriesArray.length; j++) {
                ChartDataModel2D dataModel = (ChartDataModel2D) seriesArray[seriesOrder[j]].getDataModel();
                if (dataModel.getValueCount() < i && !useLegacyPath) continue;
                double x = xMapper.map(dataModel.getXValueAt(i - 1));
                String tag = "" + i;
                // Centres the bar on the mapped x value.
                bar.x = x - bar.width / 2;
                seriesArray[seriesOrder[j]].computeStackedPosition(i - 1, pos);

                // Keeps the height non-negative: lower 2 and upper 5 give y 2 and height 3. The
                // legacy path gives y 5 and height -3. Equal bounds fall to the else branch with
                // height 0.
                if (pos.getUpperBound() > pos.getLowerBound()) {
                    bar.y = pos.getLowerBound();
                    bar.height = pos.getUpperBound() - bar.y;
                    if (useLegacyPath) {
                        bar.y = pos.getUpperBound();
                        bar.height = pos.getLowerBound() - bar.y;
                    }
                } else {
                    bar.y = pos.getUpperBound();
                    bar.height = pos.getLowerBound() - bar.y;
                }
                bar.x += sOffset.x;
                bar.y += sOffset.y;
                // Transparency and colours come from the member series, keyed by the 1-based item
                // number.
                bar.alpha = seriesArray[seriesOrder[j]].getTransparencyValue();
                bar.outLineColor = seriesArray[seriesOrder[j]].style.getColor(tag, "outline");
                bar.fillColor = seriesArray[seriesOrder[j]].style.getColor(tag, "fill");
                bar.draw(g);

                if (dataModel instanceof ChartDataModelAnnotations) {
                    Rectangle bounds = proj.getProjectionArea();
                    // Bounds become the union of the area and a copy shifted by the projected
                    // offset, so labels of shifted bars are not clipped.
                    Rectangle b2 = new Rectangle(bounds);
                    b2.x += proj.project(planeMapper.map(sOffset.x, sOffset.y)).x;
                    b2.y += proj.project(planeMapper.map(sOffset.x, sOffset.y)).y;
                    bounds = bounds.union(b2);
                    TextPainter painter = new TextPainter(null, 1, 1);

                    String text = ((ChartDataModelAnnotations) dataModel).getLabelAt(i - 1);
                    if (text != null) {
                        painter.setText(text);
                        // Label colour and font come from this stacked series' style, not from the
                        // member's.
                        g.setColor(style.getForeground(tag));
                        g.setFont(style.getFont(tag));
                        // Bounds come from the text's minimum size and the per-item flag
                        // "label.<index>"; an empty result skips painting.
                        Rectangle lb = bar.getLabelBounds(painter.getMinimumSize(g), style.getFlag("label." + (i - 1), "position"));
                        if (!lb.isEmpty()) painter.paint(g, bounds.intersection(lb));
                    }
                }
            }
        }
    }

    protected void draw3D(Projector3D proj, Graphics g) {
        StackedBarPosition pos = new StackedBarPosition();
        Environment3D environment = new Environment3D(proj);
        // The light vector tells the environment how bar faces are shaded.
        environment.setLightVector(new Vector3D(-2.0, 0.0, 1.0));
        Graphics2DFallback.strategy.setComposite(g, style.getComposite());
        Graphics2DFallback.strategy.setStroke(g, style.getStroke());

        Bar3D bar = new Bar3D(environment, rightMapper, leftMapper);

        int valueCount = getMaxValueCount();
        double nullWidth = 1.0 / valueCount;
        ChartDataModel2D dataModel = seriesArray.length > 0 ? (ChartDataModel2D) seriesArray[0].getDataModel() : null;

        AxisScale scale = xMapper.getScale();
        // One slot per item, e.g. 4 items give 0.25, and relativeSpace 0.2 then leaves 0.2; with
        // no items the loop below does not run.
        if (valueCount > 0) bar.width = 1.0 / valueCount;
        bar.width -= bar.width * relativeSpace;

        for (int i = 1; i <= valueCount; i++) {
            int[] seriesOrder = getSeriesOrder(i);
            for (int j = 0; j < seriesArray.length; j++) {
                dataModel = (ChartDataModel2D) seriesArray[seriesOrder[j]].getDataModel();
                // Same skip rule as draw2D: members shorter than item i are passed over unless
                // useLegacyPath is set.
                if (dataModel.getValueCount() < i && !useLegacyPath) {
                    continue;
                }
                double x = xMapper.map(dataModel.getXValueAt(i - 1));
                String tag = "" + i;
                bar.x = x - bar.width / 2;
                // The bounds fill the shared pos object, which is reused for every member and
                // item.
                seriesArray[seriesOrder[j]].computeStackedPosition(i - 1, pos);
                if (pos.getUpperBound() > pos.getLowerBound()) {
                    bar.y = pos.getLowerBound();
                    bar.height = pos.getUpperBound() - bar.y;
                    if (useLegacyPath) {
                        bar.y = pos.getUpperBound();
                        bar.height = pos.getLowerBound() - bar.y;
                    }
                } else {
                    bar.y = pos.getUpperBound();
                    bar.height = pos.getLowerBound() - bar.y;
                }

                bar.alpha = seriesArray[seriesOrder[j]].getTransparencyValue();
                bar.outLineColor = seriesArray[seriesOrder[j]].style.getColor(tag, "outline");
                bar.fillColor = seriesArray[seriesOrder[j]].style.getColor(tag, "fill");
                bar.draw(g);
            }// for j 
        } // for i
    }

    //---------------------------- HELPER METHODS --------------------------------
    private int getMaxValueCount() {
        // Largest value count among the members; 0 for an empty array.
        int count = 0;
        for (int i = 0; i < seriesArray.length; i++) {
            count = Math.max(count, ((ChartDataModel2D) seriesArray[i].getDataModel()).getValueCount());
        }
        return count;
    }

    protected double getBarWidth() {
        // Smallest first-mark spacing over all member x scales, capped at 1; a scale with fewer
        // than two marks counts as 1. E.g. marks at 0.1 and 0.3 give 0.2.
        double minValue = 1;
        for (int i = 0; i < seriesArray.length; i++) {
            double nullWidth = 1.0;
            double width = 1.0;
            double x2 = 0;
            double x1 = 0;

            AxisScale scale = seriesArray[i].getXMapper().getScale();
            if (scale.getMarkCount() >= 2) {
                x1 = scale.mapMark(0);
                x2 = scale.mapMark(1);
                width = x2 - x1;
            }
            if (getMaxValueCount() > 0) {
                nullWidth = width / getMaxValueCount();
            }
            minValue = Math.min(width, minValue);
        }
        return minValue;
    }

    // indexes of the series ordered by the top of their stacked bar, lowest first
    private int[] getSeriesOrder(int itemNumber) {
        // Selection sort on each member's bar top, taking the larger of its two bounds; itemNumber
        // is 1-based. Each pass takes the smallest remaining top and then marks it used with
        // Integer.MAX_VALUE; on ties the lower index comes first. E.g. tops [5,2,7] give [1,0,2].
        StackedBarPosition pos = new StackedBarPosition();
        double[] v = new double[seriesArray.length];
        for (int i = 0; i < seriesArray.length; i++) {
            seriesArray[i].computeStackedPosition(itemNumber - 1, pos);
            v[i] = Math.max(pos.getLowerBound(), pos.getUpperBound());
        }
        int[] order = new int[seriesArray.length];
        for (int i = 0; i < seriesArray.length; i++) {
            double max = Integer.MAX_VALUE;
            int idx = 0;

            for (int j = 0; j < seriesArray.length; j++) {
                if (v[j] < max) {
                    idx = j;
                    max = v[j];
                }
            } // for j

            order[i] = idx;
            v[idx] = Integer.MAX_VALUE;
        }// for i
        return order;
    }
}
