/*
 * Pie chart data built on labeled graph data; it offers no specific settings panel, and update
 * simply calls fireModelChanged.
 */
package sama.gui.swing.plot.data;

import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.SpecificGraphDataPanel;

public final class PieGraphData extends GraphDataLabeled {

    public PieGraphData(String name,final GraphManager graphManager) {
        super(name,graphManager);
    }

    public SpecificGraphDataPanel getSpecificPanel() {
        return null;
    }

    public void update() {
        fireModelChanged();
    }

}
