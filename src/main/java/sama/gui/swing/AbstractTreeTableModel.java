package sama.gui.swing;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base of the tree table models: it keeps the root and the listeners and
 * answers the TreeModel questions that follow from getChild and
 * getChildCount. Only the tree column (the column of class TreeTableModel)
 * is editable, so that a JTreeTable can pass mouse clicks to its tree.
 */
public abstract class AbstractTreeTableModel extends ViewManager.ViewModel implements TreeTableModel {

    protected Object root;
    protected EventListenerList listenerList = new EventListenerList();

    public AbstractTreeTableModel(Object root) {
        this.root = root;
    }

    public Object getRoot() {
        return root;
    }

    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    public int getIndexOfChild(Object parent, Object child) {
        if (parent == null || child == null) return -1;
        for (int i = 0; i < getChildCount(parent); i++) {
            if (getChild(parent, i).equals(child)) return i;
        }
        return -1;
    }

    /** a changed node is reported to the listeners; the model itself keeps its values */
    public void valueForPathChanged(TreePath path, Object newValue) {
        TreePath parent = path.getParentPath();
        if (parent == null) {
            fireTreeNodesChanged(this, path.getPath(), null, null);
            return;
        }
        Object node = path.getLastPathComponent();
        int index = getIndexOfChild(parent.getLastPathComponent(), node);
        fireTreeNodesChanged(this, parent.getPath(), new int[] { index }, new Object[] { node });
    }

    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(TreeModelListener.class, l);
    }

    public Class getColumnClass(int column) {
        return Object.class;
    }

    /** only the tree column is editable */
    public boolean isCellEditable(Object node, int column) {
        return getColumnClass(column) == TreeTableModel.class;
    }

    /** values are not edited through the table by default */
    public void setValueAt(Object aValue, Object node, int column) {
    }

    protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2)
            if (listeners[i] == TreeModelListener.class) ((TreeModelListener)listeners[i + 1]).treeNodesChanged(e);
    }
}
