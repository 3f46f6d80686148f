/*
 * Shows a scroll pane holding a JTable with three fixed column headers and ten empty rows, with
 * cell selection switched off.
 */
package pds.gui.swing;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import sama.util.Debug;

public class FieldSelectionTable extends JScrollPane {
  String[] columns = {"column 1","column 2", "column 3"};

  public FieldSelectionTable() {
    // This constructor creates ten rows of null cells, one cell per header.
    DefaultTableModel model = new DefaultTableModel(columns,10);
    JTable jt = new JTable(model);
    Debug.println("Column names " + jt.getColumnName(0));
    jt.setCellSelectionEnabled(false);
    Debug.println("table header" + jt.getTableHeader().toString());
    setViewportView(jt);
    setVisible(true);
  }

  /**
   * A DefaultTableModel subclass that keeps a reference to its owning table and two int arrays.
   */
  public static class FieldSelectionTableModel extends DefaultTableModel {
    int[] xData;
    int[] yData;
    private final FieldSelectionTable owner;

    public FieldSelectionTableModel(FieldSelectionTable owner, Object[] columnNames, int numRows) {
      super(columnNames,numRows);
      this.owner = owner;
    }
  }
}
