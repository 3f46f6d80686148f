/*
 * Builds a 200x200 tabbed pane, tabs on the right, pairing a field selection viewer with a table
 * of extracted data, both fed by the same extracted data model.
 */
package pds.gui.swing;

import javax.swing.JTabbedPane;

public class SelectedDataPanel extends JTabbedPane {
	
	public SelectedDataPanel(FieldSelectionModel fieldSelectionModel, ExtractedPdsDataModel extractedDataModel) {
		setSize(200, 200);
		setTabPlacement(JTabbedPane.RIGHT);
		addTab("Select Data", new FieldSelectionViewer(fieldSelectionModel, extractedDataModel));
		addTab("View Data", new ExtractedPdsDataTable(new ExtractedPdsDataTableModel(extractedDataModel)));
		setVisible(true);
	}
	
}
