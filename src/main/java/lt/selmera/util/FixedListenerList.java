/*
 * Serves a fixed set of listeners given at construction; adding and removing do nothing, so
 * getListeners always returns the constructor's array.
 */
package lt.selmera.util;

public class FixedListenerList implements ListenerList {
    private Object[] listeners;

    public FixedListenerList(Object[] classes) {
        // The array is stored as passed, not copied, so later changes by the caller show through
        // here.
        this.listeners = classes;
    }

    //////////////////////////////////////////////
    // Realization ListenerList
    //////////////////////////////////////////////

    public final void addListener(Object listener) {
    }

    public final void removeListener(Object listener) {
    }

    //////////////////////////////////////////////
    // Accessible methods
    //////////////////////////////////////////////

    /**
     * @return Array of registered listeners
     */
    public Object getListeners() {
        return this.listeners;
    }
}
