package lt.selmera.chart.chart2D;

import lt.selmera.chart.AbstractChartDataModel;
import lt.selmera.util.ObjectArray;

/**
 * This convenience class implements {@link EventChartDataModel EventChartDataModel} interface.
 * It provides methods for adding data items to the model.
 * Allows to build simple models without implementing interface methods directly.
 */
public class SimpleEventChartDataModel
        extends AbstractChartDataModel
        implements EventChartDataModel {

    /**
     * The three arrays are parallel: index i of each describes the same event.
     */
    protected final ObjectArray values;
    protected final ObjectArray start;
    protected final ObjectArray stop;

    public SimpleEventChartDataModel() {
        this.values = new ObjectArray();
        this.start = new ObjectArray();
        this.stop = new ObjectArray();
    }


    public int getValueCount() {
        return values.size();
    }


    public Object getEventValue(int idx) {
        return values.elementAt(idx);
    }


    public Object getEventStart(int idx) {
        return start.elementAt(idx);
    }


    public Object getEventEnd(int idx) {
        return stop.elementAt(idx);
    }


    public void removeAll() {
        values.removeAllElements();
        start.removeAllElements();
        stop.removeAllElements();
    }

    public void addEvent(Object timeStart, Object timeStop, Object value) {
        values.addElement(value);
        start.addElement(timeStart);
        stop.addElement(timeStop);
        // Listeners are notified only after all three arrays hold the new event, so every index
        // they read is complete.
        fireModelChanged();
    }
}
