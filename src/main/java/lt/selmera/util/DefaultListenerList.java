/*
 * Keeps a growable list of listener objects, changed under the instance lock, and hands out a
 * cached snapshot array whose element type matches the constructor's array; add and remove clear
 * the cache so the next getListeners call rebuilds it.
 */
package lt.selmera.util;

import java.lang.reflect.Array;

public class DefaultListenerList implements ListenerList {
    private int size;
    private Class componentType;
    private Object listeners[];
    private volatile Object cachedListeners[];

    /**
     * Creates listeners list. The component type of the given array
     * determines the listener class.
     */
    public DefaultListenerList(Object[] classes) {
        if (classes == null)
            throw new IllegalArgumentException("ListenerList can't determine Listener class");

        cachedListeners = null;
        // The passed array is only initial storage and fixes the snapshot type; size starts at 0,
        // so its existing entries are never reported.
        componentType = classes.getClass().getComponentType();
        listeners = classes;
    }

    /**
     * Adds the specified Listener to listeners
     */
    public final synchronized void addListener(Object listener) {
        if (size >= listeners.length) {
            // Grows ten slots past the count, e.g. a full 3-slot array becomes 13 slots.
            Object[] temp = new Object[size + 10];
            System.arraycopy(listeners, 0, temp, 0, size);
            listeners = temp;
        }

        listeners[size++] = listener;
        cachedListeners = null;
    }

    /**
     * Removes the specified listener
     */
    public final synchronized void removeListener(Object listener) {
        // Scanning from the end by identity removes the most recently added copy of a duplicate
        // listener.
        for (int i = size - 1; i >= 0; --i) {
            if (listeners[i] == listener) {
                Object[] temp;
                // With more than 30 spare slots the entries are copied into an exactly sized new
                // array, otherwise shifted left in place.
                if (listeners.length - size > 30) // optimized
                    temp = new Object[size - 1]; // reallocate
                else {
                    temp = listeners;
                }

                System.arraycopy(listeners, 0, temp, 0, i);
                System.arraycopy(
                        listeners, i + 1, temp, i, (--size) - i
                );
                listeners = temp;
                cachedListeners = null;
                break;
            }
        }
    }

    //////////////////////////////////////////////
    // Accessible methods
    //////////////////////////////////////////////

    /**
     * @return Array of registered listeners, typed with the listener class
     */
    public final Object getListeners() {
        // Reads the volatile cache without locking and rebuilds only under the lock, rechecking so
        // concurrent callers build one snapshot that all of them share.
        Object[] result = cachedListeners;
        if (result == null) {
            synchronized (this) {
                result = cachedListeners;
                if (result == null) {
                    result =
                            (Object[]) Array.newInstance(componentType, size);

                    System.arraycopy(
                            listeners, 0, result, 0, size
                    );
                    cachedListeners = result;
                }
            }
        }

        return result;
    }
}
