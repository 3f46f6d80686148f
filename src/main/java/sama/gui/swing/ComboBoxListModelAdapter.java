/*
 * Presents any ListModel as a ComboBoxModel by handing size and elements to it while keeping the
 * selection itself. Listeners are registered both here, to hear selection changes, and on the
 * wrapped model, to hear element changes; setListModel moves them to a new model and resets the
 * selection.
 */
package sama.gui.swing;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

public class ComboBoxListModelAdapter extends AbstractListModel implements ComboBoxModel {
    protected ListModel lm;
    private Object selectedObject = null;

    public ComboBoxListModelAdapter(ListModel lm) {
        this.lm = lm;
    }
    public int getSize() {
        return lm.getSize();
    }
    public Object getElementAt(int index) {
        return lm.getElementAt(index);
    }
    public void addListDataListener(ListDataListener l) {
        super.addListDataListener(l);
        lm.addListDataListener(l);
    }
    public void removeListDataListener(ListDataListener l) {
        super.removeListDataListener(l);
        lm.removeListDataListener(l);
    }
    public void setSelectedItem(Object anObject) {
        // Fires only on a real change by equals, so null to null or an equal object sends no
        // event.
        if ((selectedObject != null && !selectedObject.equals( anObject )) || (selectedObject == null && anObject != null)) {
            selectedObject = anObject;
            fireContentsChanged(this, -1, -1);
        }
    }
    public int getSelectedIndex() {
        int N = getSize();
        for(int i=0;i<N;i++) {
            // Compares by identity, so an equal but distinct object yields -1.
            if (getElementAt(i) == selectedObject)
                return i;
        }
        return -1;
    }
    public Object getSelectedItem() {
        return selectedObject;
    }
    
    public ListModel getListModel() {
        return lm;
    }
    
    static Class listDataListenerClass;
    public void setListModel(ListModel newListModel) {
        Object[] listeners = listenerList.getListenerList();
	// listenerList stores class and listener in pairs, hence the step of two; each
	// ListDataListener registered here is moved from the old model to the new one.
	for (int i = listeners.length - 2; i >= 0; i -=2 ) {
	    // Resolves the ListDataListener class once and caches it in the static field.
	    if (listeners[i] == (listDataListenerClass == null ? (listDataListenerClass = classForName("javax.swing.event.ListDataListener")) :listDataListenerClass))  {
		if (lm != null)
		    lm.removeListDataListener((ListDataListener)listeners[i+1]);
		if (newListModel != null)
		    newListModel.addListDataListener((ListDataListener)listeners[i+1]);
	    }
	}
        lm = newListModel;
        Object newSelection = null;
        // A null or empty model leaves no selection.
        if (lm != null && lm.getSize() > 0)
            newSelection = getElementAt(0);
        setSelectedItem(newSelection);
    }
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    } 
}
