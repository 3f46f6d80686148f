/*
 * Shows one record of a data set as a table of fields, with a record selector above it. DSRModel
 * owns the selector model, the table and column models, and the loaded data set and record.
 * Listeners on the selector's record model and combo box call updateData. updateData loads a data
 * set when the chosen descriptor changes, moves the record to the selected index and passes it to
 * the table model. When the system property "pds.obes" is "true", an editable table model is used,
 * and pending edits are offered for saving before the record or data set changes.
 */
package pds.gui.swing;

import synerio.types.UtcTransport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Observable;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

import pds.io.Dsd;

import sama.dataset.DataSet;
import sama.dataset.DataSetRecord;
import sama.gui.swing.ViewManager;
import sama.util.Debug;

public class DataSetRecordViewPanel extends JPanel {
    private final JTable table;


    /**
     * The view's model must be a DSRModel, otherwise the cast throws ClassCastException; the panel
     * ends by calling updateData so the table is filled on first display.
     */
    public DataSetRecordViewPanel(ViewManager.View v) {
        super(new BorderLayout());
        JPanel panel = this;
        DSRModel model = (DSRModel) v.getModel();
        table = new JTable(model.tm, model.tcm);

        // Columns are looked up by view index, so indices 1 and 2 must exist in the column model
        // at this point.
        table.getColumnModel().getColumn(1).setCellRenderer(new FieldNameRenderer());
        table.getColumnModel().getColumn(2).setCellRenderer(new FieldValueRenderer());

        DataSetFieldCellEditor cellEditor = new DataSetFieldCellEditor();
        table.getColumnModel().getColumn(2).setCellEditor(cellEditor);

        Font font = table.getFont();
        font = new Font("Courier",Font.PLAIN,font.getSize());
        table.setFont(font);
        table.getFontMetrics(font);

        // The selector is built on the same dsm as the model, so user selections in it reach the
        // listeners registered in DSRModel's constructor.
        PdsRecordSelector pds = new PdsRecordSelector(((DSRModel)v.getModel()).dsm);
        pds.addContextSensitiveHelpButton("enviview$5__viewing_data_in_tables_htm","Open Help");
        panel.add(pds, BorderLayout.NORTH);
        panel.add(new JScrollPane(table), BorderLayout.CENTER);

        ((DSRModel)v.getModel()).updateData();
    }


    public JTable getJTable() {
        return table;
    }
    

    /**
     * One renderer instance serves every cell. JTable prepares the renderer for the cell under the
     * mouse before asking for its tooltip, so toolTipText holds that cell's description.
     */
    public static class FieldNameRenderer extends DefaultTableCellRenderer {
        String toolTipText = null;

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            if (value != null && value instanceof DataSetRecordTableModel.FieldAndIndex) {
                toolTipText = ((DataSetRecordTableModel.FieldAndIndex) value).getDescription();
            } else {
                toolTipText = null;
            }

            Component renderer = super.getTableCellRendererComponent(table,
                    value, isSelected, hasFocus, row, column);

            // An empty description counts as none, so the cell keeps the table's normal colour and
            // shows no tooltip.
            if (toolTipText != null && toolTipText.length() == 0) toolTipText = null;
            
            if (toolTipText != null) {
                // Blue marks names that have a tooltip.
                super.setForeground(Color.blue);
            } else {
                super.setForeground(table.getForeground());
            }
            
            return renderer;
        }


        public String getToolTipText(MouseEvent event) {
            if (toolTipText != null) {
                // The fixed-width HTML table makes long descriptions wrap at 150 pixels instead of
                // forming one wide line.
                return new StringBuffer()
                        .append("<html><table width=150><tr valign=bottom><td><font size=-2>")
                        .append(toolTipText)
                        .append("</font></td></tr></table>")
                        .toString();
            }
            return null;
        }
    }

    

    public static class FieldValueRenderer extends DefaultTableCellRenderer {
        String toolTipText = null;

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            // Reset on every call because the shared renderer would otherwise carry the previous
            // cell's tooltip over.
            toolTipText = null;

            if (value != null) {
                // A UtcTransport cell displays its external value, and its transport string
                // becomes the tooltip.
                if (value instanceof UtcTransport) {
                    toolTipText = ((UtcTransport) value).getTransportValueAsString();
                    value = ((UtcTransport) value).getExternalValue();
                } else if (!(value instanceof String)) {
                    // Other non-string values are shown through toString.
                    value = value.toString();
                }
            }

            Component renderer = super.getTableCellRendererComponent(table,
                    value, isSelected, hasFocus, row, column);

            if (toolTipText != null && toolTipText.length() == 0) toolTipText = null;

            if (toolTipText != null) {
                super.setForeground(Color.blue);
            } else {
                super.setForeground(table.getForeground());
            }

            // Assumes the table uses a DataSetRecordTableModel, as DSRModel always supplies.
            DataSetRecordTableModel model = (DataSetRecordTableModel) table.getModel();
            // Set text to red if this table row is modified
            if ( model.isEditable()) {
            	// When editing is enabled, DSRModel created an EditableDataSetRecordTableModel, so
            	// this cast matches it.
            	EditableDataSetRecordTableModel editableModel = (EditableDataSetRecordTableModel) model;
            	if ( editableModel.isRowModified(row)) {
            		// Red for a modified row overrides the blue set above.
            		super.setForeground(Color.red);
            	}
            }
            return renderer;
        }


        public String getToolTipText(MouseEvent event) {
            if (toolTipText != null) {
                return new StringBuffer()
                        .append("<html><font size=-2>")
                        .append(toolTipText)
                        .append("</font>")
                        .toString();
            }
            return null;
        }
    }

    

    public static class DSRModel extends ViewManager.ViewModel {
        /**
         * Selector model shared with the PdsRecordSelector; its record model and combo box model
         * drive updates.
         */
        PdsRecordSelector.PdsDataSetRecordModel dsm;
        DataSetRecordTableModel tm;
        DefaultTableColumnModel tcm;
        /**
         * Holds the raw-bytes column while it is hidden and is null while it is shown.
         */
        TableColumn rawBytesColumn;
        DataSet ds;
        DataSetRecord dsr;
        /**
         * Descriptor whose data set was last loaded by updateData. Only updateData sets it, so the
         * first updateData call loads the data set again even though the constructor already
         * loaded it.
         */
        Dsd lastDsd = null;


        public DSRModel(PdsDocument document) throws IOException {
            this(document, null);
        }


        public DSRModel(PdsDocument document, Dsd selectedDsd) throws IOException {
            // Created first because the listeners and the initial load below read it.
            dsm = new PdsRecordSelector.PdsDataSetRecordModel(document, selectedDsd);
            // Editability is fixed here at construction, matching the model type the renderer and
            // saveDSRModifications cast to.
            if (isEditable()) {
            	tm = new EditableDataSetRecordTableModel(null);
            } else {
            	tm = new DataSetRecordTableModel(null);
            }
            tcm = new DefaultTableColumnModel();
            createDefaultColumnsFromModel();

            dsm.getRecordModel().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent evt) {
                    // Skips intermediate values while the selector is still being adjusted, so
                    // only the final record index is loaded.
                    if ( !dsm.getRecordModel().getValueIsAdjusting() ) {
                    	// Pending edits are offered for saving before the record under them
                    	// changes.
                    	if ( isEditable()) saveDSRModifications();
                        updateData();
                    }
                }
            });

            dsm.getComboBoxModel().addListDataListener(new ListDataListener() {
                public void intervalAdded(ListDataEvent evt) {}

                public void intervalRemoved(ListDataEvent evt) {}

                public void contentsChanged(ListDataEvent evt) {
                	if ( isEditable()) saveDSRModifications();
                    updateData();
                }
            });

            // Loads the initially selected data set so ds and dsr are set before any update runs.
            initialiseData(dsm.getComboBoxModel().getSelectedDsd());
        }

        
        public boolean isShowingDataSet(Dsd dsd) {
        	return dsm.isSelectedDsd(dsd);
        }

        
        static public boolean isEditable() {
        	// Read on every call; only the exact value "true" enables editing.
        	String isEditableProperty = System.getProperty("pds.obes");
        	return isEditableProperty != null && isEditableProperty.equals("true");
        }
        
        
        /**
         * When notified by an observed object, offers to save pending edits.
         */
        public void update(Observable observable, Object arg) {
        	if ( isEditable()) saveDSRModifications();
        }
        
        public void saveDSRModifications() {
        	if ( !isEditable()) return;
        	EditableDataSetRecordTableModel editableModel = (EditableDataSetRecordTableModel) tm;
        	// The dialog appears only when there is something to save.
        	if( editableModel.hasModification()) {
        		// Save current modified record ?
        	Object[] options = { "Yes", "No" };
        	String question = "Save modifications on record " + 
        		               String.valueOf(dsr.getRecordIndex()) + 
        		               " in data set '" + ds.getName() + "' ?";

        	// Only the two given buttons are shown. Choice 0 is "Yes"; "No" gives 1, and closing
        	// the dialog gives -1, so neither saves.
        	int choice = JOptionPane.showOptionDialog(null, question,
                    "Confirmation", 
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options, 
                    options[0]);
			if (choice == 0) {
				editableModel.saveModifications();
			}
        	}
        	// Always runs, so unsaved edits are discarded once the user has answered.
        	editableModel.flushModifications();
        }

        
        
        /**
         * Calling twice with the same flag does nothing. After hiding and showing again, the
         * column is appended as the last column rather than returned to its old place.
         */
        public void showRawBytesColumn(boolean show) {
            if (show && rawBytesColumn != null) {
                tcm.addColumn(rawBytesColumn);
                rawBytesColumn = null;
            } else if (!show && rawBytesColumn == null) {
                for (int column = 0; column < tcm.getColumnCount(); column++) {
                    // Model index 4 identifies the raw-bytes column regardless of where it
                    // currently sits in the view.
                    if (tcm.getColumn(column).getModelIndex() == 4) {
                        rawBytesColumn = tcm.getColumn(column);
                        break;
                    }
                }

                if (rawBytesColumn != null) {
                    tcm.removeColumn(rawBytesColumn);
                }
            }
        }


        /**
         * Rebuilds the column model with one column per table-model column, titled from the table
         * model's column names.
         */
        public void createDefaultColumnsFromModel() {
            if (tm != null) {
                while (tcm.getColumnCount() > 0)
                    tcm.removeColumn(tcm.getColumn(0));
                for (int i = 0; i < tm.getColumnCount(); i++) {
                    TableColumn newColumn = new TableColumn(i);
                    if (newColumn.getHeaderValue() == null) {
                        String columnName = tm.getColumnName(i);
                        newColumn.setHeaderValue(columnName);
                    }
                    tcm.addColumn(newColumn);
                }
            }
        }


        protected void updateData() {
            Dsd dsd = dsm.getComboBoxModel().getSelectedDsd();
            // The record model's maximum is compared with the descriptor's record count below.
            int max = dsm.getRecordModel().getMaximum();

            // Proceeds only when the selector's range matches the selected data set. For example,
            // a maximum of 10 against a dsrCount of 12 returns without change.
            if (max != dsd.dsrCount) return;

            // The data set is reloaded only when the descriptor changes; moving within the same
            // data set just repositions the record.
            if (dsd != lastDsd) {
                try {
                    initialiseData(dsd);
                } catch (Throwable e) {
                    Debug.printStackTrace(e);
                    // Level0 script errors get their own dialog from exceptionDueToLevel0Parsing,
                    // so the general dialog is shown only for other failures.
                    if (! exceptionDueToLevel0Parsing(e, "reading")) {
                        JOptionPane.showMessageDialog(null,
                                new StringBuffer()
                                .append("An error occurred reading the data set\n")
                                .append(e.getMessage())
                                .toString(),
                                "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    // back out of failed state

                    if (lastDsd != null) {
                        // Reselects the previously loaded data set by name so the selector matches
                        // the data still held in ds and dsr.
                        dsm.getComboBoxModel().setSelectedItem(lastDsd.name);
                    }
                    return;
                }

                // Recorded only after a successful load, so a failed load is retried the next time
                // that descriptor is selected.
                lastDsd = dsd;
            }

            int recordValue = dsm.getRecordModel().getValue();

            try {
                dsr.setRecordIndex(recordValue);
            } catch (Throwable e) {
                Debug.printStackTrace(e);
                // For a level0 error there is no return, so the record is still handed to the
                // table model below.
                if (! exceptionDueToLevel0Parsing(e, "running")) {
                    JOptionPane.showMessageDialog(null,
                            new StringBuffer()
                            .append("An error occurred reading the data set record: ")
                            .append(recordValue)
                            .append("\n")
                            .append(e.getMessage())
                            .toString(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            tm.setDsr(dsr);
        }

        /**
         * Looks for ":\n  " and then the next colon. For "Failed:\n  x.ParserException: bad
         * token", pos is 6 and the class part is ":\n  x.ParserException", so the message shown is
         * " bad token". It returns true only after showing its own dialog.
         */
        private boolean exceptionDueToLevel0Parsing(Throwable e, String type) {
            String errorString = e.getMessage();
            if (errorString == null) return false;
            int pos = errorString.indexOf(":\n  ");
            if (pos != -1) {
                // The search starts at pos+2 to skip the colon that opens the separator.
                int pos1 = errorString.indexOf(":", pos+2);
                if (pos1 != -1) {
                    String originalExceptionClass = errorString.substring(pos, pos1);
                    String errorMessage = errorString.substring(pos1+1, errorString.length());
                    if (originalExceptionClass.indexOf("ParserException") != -1) {
                        JOptionPane.showMessageDialog(null,
                            new StringBuffer()
                            .append("An error occurred ")
                            .append(type)
                            .append(" the level0 script file for this data set:\n")
                            .append(errorMessage)
                            .toString(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                        return true;
                    }
                    if (originalExceptionClass.indexOf("FileNotFoundException") != -1) {
                        JOptionPane.showMessageDialog(null,
                            new StringBuffer()
                            .append("There is no level0 script file for this data set:\n")
                            .append(errorMessage)
                            .toString(),
                            "Warning", JOptionPane.WARNING_MESSAGE);
                        return true;
                    }
                }
            }
            return false;
        }


        /**
         * Loads the data set of the given descriptor and creates a new record for it.
         */
        protected void initialiseData(Dsd dsd) throws IOException {
            // Both steps may throw, and the fields are assigned only after both succeed, so a
            // failed load leaves the previous data set and record in place.
            DataSet newds = dsd.getDataSet();
            DataSetRecord newdsr = newds.newDataSetRecord();
            ds = newds;
            dsr = newdsr;
        }
    }
}
