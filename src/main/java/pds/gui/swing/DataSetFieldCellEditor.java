/*
 * A text-field table cell editor that treats an edit leaving the text unchanged as a cancel, so
 * the table model is not written.
 */
package pds.gui.swing;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

public class DataSetFieldCellEditor extends DefaultCellEditor
{
    private Object _oldValue;
    public DataSetFieldCellEditor() {super(new JTextField());}
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        // Keeps the starting value's text for comparison; value must not be null.
        _oldValue = value.toString();
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
    public boolean stopCellEditing()
    {
        Object newValue = getCellEditorValue();
        if (newValue.equals(_oldValue))
        {
            cancelCellEditing();
            return true;
        }
        return super.stopCellEditing();
    }
}
