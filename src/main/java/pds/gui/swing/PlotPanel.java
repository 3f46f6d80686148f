/*
 * Builds a 200x200 tabbed pane with tabs on the right, holding two placeholder labels: one for
 * choosing plot settings and one for showing the plot.
 */
package pds.gui.swing;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import sama.gui.swing.ViewManager;

public class PlotPanel extends JTabbedPane {
	
	public PlotPanel() {
		setSize(200, 200);
		setTabPlacement(JTabbedPane.RIGHT);
		addTab("Setup Plot", new JLabel("in this pane, the plot choices are made"));
		addTab("View Plot", new JLabel("in this pane, the plot is displayed"));
		setVisible(true);
	}
	
	public static class PlotPanelModel extends ViewManager.ViewModel {
		public static  String buttonText = "a button";
		public static  String labelText= "a label";
	}

}
