/*
 * Adapts an ExtractedPdsDataModel to a Swing table by passing the column count, column names and
 * cell values straight through, and taking the row count from the model's maximum row count. Each
 * change event from a registered model fires a full table structure change, so views re-read
 * columns as well as rows.
 */
package pds.gui.swing;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import sama.util.Debug;

public class ExtractedPdsDataTableModel extends AbstractTableModel {
  private ExtractedPdsDataModel extractedPdsDataModel;

  public ExtractedPdsDataTableModel(ExtractedPdsDataModel extractedPdsDataModel) {
    this.extractedPdsDataModel = extractedPdsDataModel;
    // The listener is registered on the model given here and on any later model.
    extractedPdsDataModel.addChangeListener(new TableDataUpdated());
  }

  /**
   * Fires a structure change rather than a data change so that a JTable rebuilds its columns; an
   * update that alters the column count is then shown correctly.
   */
  public class TableDataUpdated implements ChangeListener{
    public void stateChanged(ChangeEvent e){
      Debug.println("ExtractedPdsDataTableModel.TableDataUpdated : called");
      Debug.println("ExtractedPdsDataTableModel.TableDataUpdated : event" + e.toString());
      Debug.println("ExtractedPdsDataTableModel.TableDataUpdated : extractedPdsDataModel.size =" +
                    extractedPdsDataModel.getBlockCount());
      Debug.println("ExtractedPdsDataTableModel.TableDataUpdated : columns =" +
                    extractedPdsDataModel.getColumnCount());
      Debug.println("ExtractedPdsDataTableModel.TableDataUpdated : rows = " +
                    extractedPdsDataModel.getMaxRowCount());
      Debug.println("sending tableStructureChanged signal");
      fireTableStructureChanged();
    }
  }

  /**
   * Swaps the reference, listens to the new model and fires a table structure change.
   */
  public void updateExtractedPdsDataModel(ExtractedPdsDataModel extractedPdsDataModel) {
    this.extractedPdsDataModel = extractedPdsDataModel;
    extractedPdsDataModel.addChangeListener(new TableDataUpdated());
    // Fired directly because swapping models sends no change event of its own.
    fireTableStructureChanged();
  }

  /**
   * The row count is the longest column's length; cells past the end of a shorter column are left
   * to the data model's getValueAt.
   */
  public int getRowCount() {
    return extractedPdsDataModel.getMaxRowCount();
  }

  public int getColumnCount() {
    return extractedPdsDataModel.getColumnCount();
  }

  public String getColumnName(int col) {
    return extractedPdsDataModel.getColumnName(col);
  }

  public Object getValueAt(int row, int col) throws IndexOutOfBoundsException {
    // Runs once for each cell rendered, so a large visible table writes many debug lines.
    Debug.println("ExtractedPdsDataTableModel.getValueAt(" + row + "," + col + ")");
    return extractedPdsDataModel.getValueAt(row,col);
  }


}
