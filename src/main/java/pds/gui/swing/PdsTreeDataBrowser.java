/*
 * Presents the PDS documents in a Swing list model as a read-only tree for a JTree. The list model
 * itself is the root and its elements are PdsDocument nodes. Each document's Dsd list gives the
 * next level, each Dsd's data set record format gives field entries, and a field entry branches
 * into either atoms or subfield entries. getChild, getChildCount, isLeaf and getIndexOfChild each
 * test the node's runtime type in the same order, so all four must change together when a level is
 * added. Any change to the document list fires one treeStructureChanged event rooted at the list,
 * and the nested renderer labels nodes by the same type tests.
 */
package pds.gui.swing;

import java.awt.Component;
import java.io.IOException;

import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import pds.io.Dsd;

import sama.dataset.meta.DataSetRecordFormatEntry;

public final class PdsTreeDataBrowser implements TreeModel {

  /**
   * Keeps track of the tree model listeners   
   */
  protected EventListenerList listenerList = new EventListenerList();

  /**
   * Root of the tree; the constructor calls addListDataListener on it at once, so passing null
   * throws NullPointerException.
   */
  private ListModel documentListModel;

  /**
   * The renderer for the data in the tree.
   */
  TreeRenderer treeRenderer;

  public PdsTreeDataBrowser(ListModel pdsDocumentListModel) {

    documentListModel = pdsDocumentListModel;
    treeRenderer = new TreeRenderer();

    /**
     * Listens for model changes in the list of PDS document files.
     */
    documentListModel.addListDataListener(new ListDataListener() {

      // Added, removed and changed intervals are all handled alike: the event's indexes are
      // ignored and the whole tree is reported as changed from the root.
      public void intervalAdded(ListDataEvent event) {

        ctChanged();
      }

      public void intervalRemoved(ListDataEvent event) {

        ctChanged();
      }

      public void contentsChanged(ListDataEvent event) {

        ctChanged();
      }
    });

  }

  /**
   * This is to be used to notify the Tree, when any of the models involved changes.
   */
  public void ctChanged() {fireTreeStructureChanged(documentListModel);

  }

  /**
   * Builds one TreeModelEvent whose path holds only the given root and hands it to each registered
   * TreeModelListener, so a JTree reloads everything below that root.
   */
  protected void fireTreeStructureChanged(ListModel oldRoot) {

    int len = listenerList.getListenerCount();
    TreeModelEvent e = new TreeModelEvent(this, new Object[] {oldRoot});

    for (int i = 0; i < len; i++) {
      listenerList.getListeners(
          TreeModelListener.class)[i]
        .treeStructureChanged(e);
    }

  }

  /******************************** Implementation of the TreeModel plugin point ********************************/

  public TreeRenderer getRenderer() {

    return treeRenderer;
  }

  public Object getRoot() {

    return documentListModel;
  }

  /**
   * Finds child's zero-based position by a linear equals() search that mirrors getChild. Field and
   * subfield entries are fetched with i+1 because those accessors are one-based, while atoms use i
   * directly, so the returned index always lines up with getChild. The result is -1 for a null
   * argument, an unknown parent type, no match, or an IOException while reading a Dsd's record
   * format.
   */
  public int getIndexOfChild(Object parent, Object child) {

    if (parent == null || child == null)
      return -1;

    if (parent.equals(documentListModel)) {
      for (int i = 0; i < documentListModel.getSize(); i++)
        if (documentListModel.getElementAt(i).equals(child))
          return i;
    } else if (parent instanceof PdsDocument) {
      for (int i = 0;
          i < ((PdsDocument) parent).getDsdListModel().getSize();
          i++)
        if (((PdsDocument) parent).getDsdListModel().getElementAt(i).equals(
          child))
          return i;
    } else if (parent instanceof Dsd) {

      try {
        for (int i = 0;
            i < ((Dsd) parent).getDataSetRecordFormat().entryCount();
            i++)
          if (((Dsd) parent).getDataSetRecordFormat().getFieldEntry(i+1).equals(child))
            return i;

      } catch (IOException e) {
        return -1;
      }
    }

    else if (parent instanceof DataSetRecordFormatEntry) {
      if (((DataSetRecordFormatEntry) parent).isAtom()) {
        for (int i = 0;
            i < ((DataSetRecordFormatEntry) parent).getAtomCount();
            i++)
          if (((DataSetRecordFormatEntry) parent).getAtom(i).equals(child))
            return i;
      } else {
        for (int i = 0;
            i < ((DataSetRecordFormatEntry) parent).getSubfieldCount();
            i++)
          if (((DataSetRecordFormatEntry) parent).getSubfieldEntry(i+1).equals(
            child))
            return i;
      }
    }

    return -1;
  }

  /**
   * A node is a leaf when the same source getChildCount reads is empty. A Dsd whose record format
   * throws is reported as not a leaf, so it shows as expandable, yet getChildCount gives 0 for it.
   * A null node throws NullPointerException from equals.
   */
  public boolean isLeaf(Object node) {

    { if (node.equals(documentListModel))
      return documentListModel.getSize() == 0;

    else if (node instanceof PdsDocument)
      return ((PdsDocument) node).getDsdListModel().getSize() == 0;

    else if (node instanceof Dsd) {
      try {
        return ((Dsd) node).getDataSetRecordFormat().entryCount() == 0;
      } catch (Exception e) {
        return false;
      }
    }

    else if (node instanceof DataSetRecordFormatEntry) {
      if (((DataSetRecordFormatEntry) node).isAtomised())
        return ((DataSetRecordFormatEntry) node).getAtomCount() == 0;
      else
        return ((DataSetRecordFormatEntry) node).getSubfieldCount() == 0;
    }

    else
      return false;
    }
  }

  /**
   * Uses the same type dispatch as getChildCount. For a Dsd, index 0 maps to getFieldEntry(1). If
   * the record format fails, the plain String "Error" is returned; it matches none of the
   * renderer's types, so in row 3 it is drawn as " row 3". Unknown node types give null.
   */
  public Object getChild(Object node, int index) {

    if (node.equals(documentListModel))
      return documentListModel.getElementAt(index);

    else if (node instanceof PdsDocument)
      return ((PdsDocument) node).getDsdListModel().getElementAt(index);

    else if (node instanceof Dsd) {
      try {
        return ((Dsd) node).getDataSetRecordFormat().getFieldEntry(index+1);
        //TODO If we're believing the REFDOC, then the index should be index+1, if not, index??.
        // IS THE getFieldEntry(index) method wrong???
      } catch (Exception e) {
        return "Error";
      }
    }

    else if (node instanceof DataSetRecordFormatEntry) {
      if (((DataSetRecordFormatEntry) node).isAtomised())
        return ((DataSetRecordFormatEntry) node).getAtom(index);
      else
        return ((DataSetRecordFormatEntry) node).getSubfieldEntry(index+1);
    }

    else
      return null;
  }

  /**
   * Editing through the tree is not supported: the new value is ignored and no event is fired.
   */
  public void valueForPathChanged(TreePath treePath, Object object) {

  }

  /**
   * A Dsd whose record format throws gets 0 children rather than an error.
   */
  public int getChildCount(Object node) {

    if (node.equals(documentListModel))
      return documentListModel.getSize();

    else if (node instanceof PdsDocument)
      return ((PdsDocument) node).getDsdListModel().getSize();

    else if (node instanceof Dsd) {
      try {
        return ((Dsd) node).getDataSetRecordFormat().entryCount();
      } catch (Exception e) {
        return 0;
      }
    }

    else if (node instanceof DataSetRecordFormatEntry) {
      if (((DataSetRecordFormatEntry) node).isAtomised())
        return ((DataSetRecordFormatEntry) node).getAtomCount();
      else
        return ((DataSetRecordFormatEntry) node).getSubfieldCount();
    }

    else
      return 0;
  }

  public void addTreeModelListener(TreeModelListener treeModelListener) {

    // Stored under the TreeModelListener class key, which is the key fireTreeStructureChanged
    // reads back.
    listenerList.add(
      TreeModelListener.class,
      treeModelListener);
  }

  public void removeTreeModelListener(TreeModelListener treeModelListener) {

    listenerList.remove(
      TreeModelListener.class,
      treeModelListener);
  }

  /**
   * The superclass call sets icons, colours and selection look first; the type tests below then
   * replace only the label text.
   */
  public static class TreeRenderer extends DefaultTreeCellRenderer {

    /**
     * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree,
     *  java.lang.Object, boolean, boolean, boolean, int, boolean).
     */
    public Component getTreeCellRendererComponent(
      JTree jTree,
      Object object,
      boolean isSelected,
      boolean isExpanded,
      boolean isLeaf,
      int row,
      boolean hasFocus) {

      super.getTreeCellRendererComponent(
        jTree,
        object,
        isSelected,
        isExpanded,
        isLeaf,
        row,
        hasFocus);

      // The root list model is labelled "Files" instead of its default string form.
      if (object instanceof ListModel) {
        setText("Files");
        return this;
      }

      if (object instanceof PdsDocument) {
        setText(((PdsDocument) object).getTitle());
        return this;
      }

      if (object instanceof Dsd) {
        setText(((Dsd) object).name);
        return this;
      }

      if (object instanceof DataSetRecordFormatEntry) {
        setText(((DataSetRecordFormatEntry) object).getFieldName());
        return this;
      }

      // Fallback for anything not matched above, such as the "Error" string from getChild.
      setText(" row " + row);
      return this;
    }
  }
}
