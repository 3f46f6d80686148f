package lt.selmera.chart.chart2D;

import lt.selmera.chart.ChartDataModel;

/**
 * Event chart data model interface. Every event chart data should comply with this
 * interface.
 */
public interface EventChartDataModel extends ChartDataModel {
    /**
     * Number of events; each index is passed to the three getters below.
     */
    int getValueCount();

    Object getEventValue(int valueIndex);

    Object getEventStart(int valueIndex);

    Object getEventEnd(int valueIndex);
}
