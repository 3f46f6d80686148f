package sama.gui.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A table whose first column (the column of class TreeTableModel) shows a
 * tree: each row of the table is a visible row of the tree, and the other
 * columns show the values the TreeTableModel gives for the node of the row.
 * <p>
 * The tree (getTree) paints the tree column row by row, and mouse events in
 * that column are passed on to it, so its handles expand and collapse nodes
 * and its own mouse listeners hear the clicks. Tree and table keep the same
 * row height and the same selection.
 */
public class JTreeTable extends JTable {

    protected TreeTableCellRenderer tree;

    public JTreeTable(TreeTableModel treeTableModel) {
        super();
        tree = new TreeTableCellRenderer(treeTableModel);
        super.setModel(new TreeTableModelAdapter(treeTableModel, tree));

        // one selection for tree and table
        getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) return;
                int[] rows = getSelectedRows();
                tree.setSelectionRows(rows);
            }
        });

        setDefaultRenderer(TreeTableModel.class, tree);
        setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());
        setShowGrid(false);
        setRowHeight(tree.getRowHeight() > 0 ? tree.getRowHeight() : 18);
    }

    /** the tree painted in the tree column */
    public JTree getTree() {
        return tree;
    }

    /** keeps the row heights of tree and table the same */
    public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);
        if (tree != null && tree.getRowHeight() != rowHeight) tree.setRowHeight(rowHeight);
    }

    public void updateUI() {
        super.updateUI();
        if (tree != null) tree.updateUI();
    }

    /** the column showing the tree, or -1 */
    private int treeColumn() {
        for (int c = 0; c < getColumnCount(); c++)
            if (getColumnClass(c) == TreeTableModel.class) return c;
        return -1;
    }

    /**
     * The tree used as renderer of the tree column: it is as tall as all
     * rows, and moved up for each row so that the row's part is painted.
     */
    public class TreeTableCellRenderer extends JTree implements TableCellRenderer {

        private int visibleRow;

        TreeTableCellRenderer(TreeTableModel model) {
            super(model);
        }

        public void setRowHeight(int rowHeight) {
            if (rowHeight <= 0) return;
            super.setRowHeight(rowHeight);
            if (JTreeTable.this.getRowHeight() != rowHeight) JTreeTable.this.setRowHeight(rowHeight);
        }

        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, 0, w, JTreeTable.this.getHeight());
        }

        public void paint(Graphics g) {
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            visibleRow = row;
            return this;
        }
    }

    /**
     * The editor of the tree column: it never edits, but passes the mouse
     * events of the column to the tree.
     */
    private class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor {

        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            return tree;
        }

        public Object getCellEditorValue() {
            return null;
        }

        public boolean isCellEditable(EventObject e) {
            if (e instanceof MouseEvent) {
                MouseEvent me = (MouseEvent)e;
                int column = treeColumn();
                if (column >= 0) {
                    Rectangle cell = getCellRect(0, column, true);
                    tree.setBounds(cell.x, 0, cell.width, getHeight());
                    MouseEvent te = new MouseEvent(tree, me.getID(), me.getWhen(), me.getModifiers(),
                            me.getX() - cell.x, me.getY(), me.getClickCount(), me.isPopupTrigger());
                    tree.dispatchEvent(te);
                    if (me.getID() == MouseEvent.MOUSE_PRESSED) {
                        MouseEvent released = new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, me.getWhen(),
                                me.getModifiers(), me.getX() - cell.x, me.getY(), me.getClickCount(), me.isPopupTrigger());
                        tree.dispatchEvent(released);
                    }
                }
            }
            return false;
        }
    }

    /**
     * The table model over the visible rows of the tree; it changes when
     * nodes are expanded or collapsed or the tree model changes.
     */
    private static class TreeTableModelAdapter extends AbstractTableModel {

        private final TreeTableModel model;
        private final JTree tree;

        TreeTableModelAdapter(TreeTableModel model, JTree tree) {
            this.model = model;
            this.tree = tree;
            tree.addTreeExpansionListener(new TreeExpansionListener() {
                public void treeExpanded(TreeExpansionEvent e) { changedLater(); }
                public void treeCollapsed(TreeExpansionEvent e) { changedLater(); }
            });
            model.addTreeModelListener(new TreeModelListener() {
                public void treeNodesChanged(TreeModelEvent e) { changedLater(); }
                public void treeNodesInserted(TreeModelEvent e) { changedLater(); }
                public void treeNodesRemoved(TreeModelEvent e) { changedLater(); }
                public void treeStructureChanged(TreeModelEvent e) { changedLater(); }
            });
        }

        private void changedLater() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() { fireTableDataChanged(); }
            });
        }

        public int getColumnCount() { return model.getColumnCount(); }

        public String getColumnName(int column) { return model.getColumnName(column); }

        public Class getColumnClass(int column) { return model.getColumnClass(column); }

        public int getRowCount() { return tree.getRowCount(); }

        private Object nodeForRow(int row) {
            TreePath path = tree.getPathForRow(row);
            return (path == null) ? null : path.getLastPathComponent();
        }

        public Object getValueAt(int row, int column) {
            Object node = nodeForRow(row);
            return (node == null) ? null : model.getValueAt(node, column);
        }

        public boolean isCellEditable(int row, int column) {
            Object node = nodeForRow(row);
            return node != null && model.isCellEditable(node, column);
        }

        public void setValueAt(Object value, int row, int column) {
            Object node = nodeForRow(row);
            if (node != null) model.setValueAt(value, node, column);
        }
    }
}
