/*
 * Shows an ExtractedPdsDataTableModel in a JTable with cell selection turned off, inside this
 * scroll pane.
 */
package pds.gui.swing;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ExtractedPdsDataTable extends JScrollPane {
  
    public ExtractedPdsDataTable( ExtractedPdsDataTableModel model ) {
        JTable jt = new JTable( model );
        jt.setCellSelectionEnabled(false);
        JScrollPane scrollpane = new JScrollPane( jt );
        // The table is placed in this scroll pane's own viewport.
        setViewportView( jt);
        setVisible(true);
    }
}
