package lt.selmera.chart;

import lt.selmera.util.DefaultListenerList;

/**
 * Base of chart data models: keeps the ChartDataModelListeners (the attached series) and tells
 * them when the data changed.
 */
public abstract class AbstractChartDataModel implements ChartDataModel {

    private final DefaultListenerList listeners = new DefaultListenerList(new ChartDataModelListener[0]);

    public void addListener(ChartDataModelListener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(ChartDataModelListener listener) {
        listeners.removeListener(listener);
    }

    /**
     * Sends a plain change event, which makes series redraw as a whole.
     */
    protected void fireModelChanged() {
        ChartDataModelChangeEvent event = new ChartDataModelChangeEvent(this);
        ChartDataModelListener[] list = (ChartDataModelListener[]) listeners.getListeners();
        for (int i = 0; i < list.length; i++) {
            list[i].modelChanged(event);
        }
    }
}
