package lt.selmera.chart;

import lt.selmera.util.DefaultListenerList;

/**
 * Base of axis mapper ranges: keeps the AxisMapperRangeListeners and the adjusting flag (set
 * while the user drags a scroll bar or zoom box).
 */
public abstract class AbstractAxisMapperRange implements AxisMapperRange {

    private final DefaultListenerList listeners = new DefaultListenerList(new AxisMapperRangeListener[0]);
    private boolean adjusting;

    public void addListener(AxisMapperRangeListener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(AxisMapperRangeListener listener) {
        listeners.removeListener(listener);
    }

    public boolean isAdjusting() {
        return adjusting;
    }

    /**
     * Listeners hear rangeAdjusting only when the flag actually changes.
     */
    public void setIsAdjusting(boolean adjusting) {
        if (this.adjusting != adjusting) {
            this.adjusting = adjusting;
            AxisMapperRangeListener[] list = listeners();
            for (int i = 0; i < list.length; i++) {
                list[i].rangeAdjusting(this);
            }
        }
    }

    protected void fireRangeChanged() {
        AxisMapperRangeListener[] list = listeners();
        for (int i = 0; i < list.length; i++) {
            list[i].rangeChanged(this);
        }
    }

    protected void fireRangeShifted() {
        AxisMapperRangeListener[] list = listeners();
        for (int i = 0; i < list.length; i++) {
            list[i].rangeShifted(this);
        }
    }

    private AxisMapperRangeListener[] listeners() {
        return (AxisMapperRangeListener[]) listeners.getListeners();
    }
}
