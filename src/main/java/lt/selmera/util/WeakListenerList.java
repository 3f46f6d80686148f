/*
 * Keeps listeners through weak references, so being registered does not keep them reachable, and
 * returns them as a typed array. The constructor's seed array fixes that array's type, and each
 * method drops cleared references it passes while walking the list from the end.
 */
package lt.selmera.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Vector;

public class WeakListenerList implements ListenerList {

  private Vector listeners;
  private Class componentType;

  public WeakListenerList(Object list) {
    listeners = new Vector();
    if (list == null) {
      throw new IllegalArgumentException("ListenerList can't determine "
          + "Listener class");
    }
    // The seed array's element type becomes the type of every array that getListeners returns.
    componentType = list.getClass().getComponentType();
    Object array[] = (Object[])list;
    for (int i=0;i<array.length;i++) {
      addListener(array[i]);
    }
  }

  public synchronized final void addListener(Object l) {
    for (int i=listeners.size()-1;i>=0;i--) {
      WeakReference r = (WeakReference)listeners.elementAt(i);
      if (r.get() == null) {
        listeners.removeElementAt(i);
      }
    }
    listeners.addElement(new WeakReference(l));
  }

  public synchronized final void removeListener(Object l) {
    for (int i=listeners.size()-1;i>=0;i--) {
      WeakReference r = (WeakReference)listeners.elementAt(i);
      Object listener = r.get();
      if (listener == null) {
        listeners.removeElementAt(i);
        continue;
      }
      // Compares by identity and removes only the newest match, so a listener added twice stays
      // registered once.
      if (listener == l) {
        listeners.removeElementAt(i);
        return;
      }
    }
  }

  //lightweight listener collection
  public synchronized final Object getListeners() {
    int i = listeners.size() - 1;
    Object[] ret = new Object[listeners.size()];
    int w = 0;
    for (; i >= 0; i--) {
        Object listener;
        WeakReference r = (WeakReference)listeners.elementAt(i);
        listener = r.get();
        if (listener == null) {
          listeners.removeElementAt(i);
        } else {
          ret[w++] = listener;
        }
    }
    // Entries were gathered newest first, so the result is in reverse registration order, trimmed
    // to the live count.
    Object obj = Array.newInstance(componentType, w);
    System.arraycopy(ret, 0, obj, 0, w);
    return obj;
  }

}
