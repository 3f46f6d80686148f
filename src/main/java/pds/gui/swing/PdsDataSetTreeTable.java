/*
 * Scroll pane, with both scroll bars always shown, that displays a PdsFileModel as a tree table;
 * double-clicking a data set row hands that row's Dsd back to the model through fireDsdAction. The
 * constructor stores the model before calling createTreeTable, because that method builds the
 * JTreeTable from the model field, and only then adjusts cell spacing, grid lines and row height.
 */
package pds.gui.swing;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import pds.io.Dsd;

import sama.gui.swing.JTreeTable;
import sama.util.Debug;

public class PdsDataSetTreeTable extends JScrollPane {
    protected PdsFileModel model;
    protected JTreeTable treeTable;

    public PdsDataSetTreeTable(PdsFileModel model) {
        super(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        this.model = model;

        treeTable = createTreeTable();

        treeTable.setIntercellSpacing(new Dimension(1, 1));
        treeTable.setShowHorizontalLines(true);
        treeTable.getTree().setRowHeight(treeTable.getRowHeight() + 5);

        treeTable.getTree().setOpaque(false);

        setViewportView(treeTable);
    }

    protected JTreeTable createTreeTable() {
        JTreeTable treeTable = new JTreeTable(model);
        JTree tree = treeTable.getTree();
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);

        // open categories node up to a depth of 3.
        tree.expandRow(3);
        tree.expandRow(2);
        tree.expandRow(1);
        tree.expandRow(0);

        // add a listener to the tree (double-click only)
        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Single clicks are ignored; the handler acts from the second click of a sequence
                // onward.
                if (e.getClickCount() < 2) {
                    return;
                }

                JTreeTable treeTable = PdsDataSetTreeTable.this.treeTable;
                Point p = e.getPoint();
                int row = treeTable.rowAtPoint(p);
                int col = treeTable.columnAtPoint(p);

                JTree tree = treeTable.getTree();
                ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();

                Object selection = null;

                // no path when the click is outside any row
                TreePath path = tree.getPathForRow(row);
                if (path != null) {
                    selection = path.getLastPathComponent();
                }

                Debug.println(
                    "Row :" + row
                    + "  element:" + selection);
                // A click below the last row ends here. Any node that is not a group node is cast
                // to a DsdNode whose user object is a Dsd.
                if (selection == null) return;
                if (selection instanceof PdsFileModel.GroupNode) {
                    // nothing to do for group nodes
                    return;
                }
                Dsd dsd = (Dsd) ((PdsFileModel.DsdNode) selection).getUserObject();
                model.fireDsdAction(dsd);
            }
        });

        return treeTable;
    }

    /**
     * Builds a single parentless node whose user object is the string "root".
     */
    protected static DefaultMutableTreeNode createRoot() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        return root;
    }
}
