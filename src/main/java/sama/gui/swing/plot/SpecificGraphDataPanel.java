/*
 * Abstract Swing panel with three hooks: take a GraphData, update its graph components, and report
 * whether they changed.
 */
package sama.gui.swing.plot;

import javax.swing.JPanel;

public abstract class SpecificGraphDataPanel extends JPanel {

    protected abstract void setGraphData(GraphData graphData);

    protected abstract void updateGraphComponents();

    protected abstract boolean isGraphComponentsChanged();
}
