package lt.selmera.chart;

import lt.selmera.util.DefaultListenerList;

/**
 * Base of axis mappers: keeps the AxisMapperListeners (Axis is the main one) and tells them when
 * the mapping changed.
 */
public abstract class AbstractAxisMapper implements AxisMapper {

    private final DefaultListenerList listeners = new DefaultListenerList(new AxisMapperListener[0]);

    public void addListener(AxisMapperListener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(AxisMapperListener listener) {
        listeners.removeListener(listener);
    }

    protected void fireMappingChanged() {
        AxisMapperListener[] list = (AxisMapperListener[]) listeners.getListeners();
        for (int i = 0; i < list.length; i++) {
            list[i].mappingChanged(this);
        }
    }
}
