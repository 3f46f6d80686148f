package lt.selmera.util;

/**
 * A list of listeners; getListeners returns a typed array (e.g. StylesheetListener[]).
 */
public interface ListenerList {

    public void addListener(Object listener);

    public void removeListener(Object listener);

    public Object getListeners();
}
