/*
 * Serves stock bars from five parallel arrays indexed together, with the value count taken from
 * the times array. The arrays are stored as passed, not copied, so later changes by the caller
 * show through. getDescriptionAt builds a tooltip-style text of the four prices rounded to two
 * decimals, and getLabelAt uses the time's string form.
 */
package lt.selmera.chart.chart2D;

import java.util.Date;

import lt.selmera.chart.AbstractChartDataModel;
import lt.selmera.chart.ChartDataModelAnnotations;

/**
 * A simple data model class that implements StockDataModel.
 * The type and meaning of underlying data is undefined.
 */
public class SimpleStockDataModel
        extends AbstractChartDataModel
        implements StockDataModel, ChartDataModelAnnotations {

    private Date[] times;
    private double[] openValues;
    private double[] closeValues;
    private double[] minimumValues;
    private double[] maximumValues;

    /**
     * Parameters come in open, min, max, close order, which differs from the field order; every
     * price array must be at least as long as time or lookups past its end throw.
     */
    public SimpleStockDataModel(Date[] time, double[] open, double[] min, double[] max, double[] close) {
        this.times = time;
        this.openValues = open;
        this.closeValues = close;
        this.minimumValues = min;
        this.maximumValues = max;
    }

    public int getValueCount() {
        return times.length;
    }

    public Object getValueTime(int idx) {
        return times[idx];
    }

    public double getOpenValue(int idx) {
        return openValues[idx];
    }

    public double getCloseValue(int idx) {
        return closeValues[idx];
    }

    public double getMinimumValue(int idx) {
        return minimumValues[idx];
    }

    public double getMaximumValue(int idx) {
        return maximumValues[idx];
    }

    public String getDescriptionAt(int idx) {
        return new StringBuffer()
                .append("Open=")
                .append(Math.round((getOpenValue(idx)) * 100.0) / 100.0)
                .append("\n Close=")
                .append(Math.round((getCloseValue(idx)) * 100.0) / 100.0)
                .append("\n Minimum=")
                .append(Math.round((getMinimumValue(idx)) * 100.0) / 100.0)
                .append("\n Maximum=")
                .append(Math.round((getMaximumValue(idx)) * 100.0) / 100.0)
                .toString();
    }

    public String getLabelAt(int idx) {
        // Uses the Date's own toString form.
        return getValueTime(idx).toString();
    }

}
