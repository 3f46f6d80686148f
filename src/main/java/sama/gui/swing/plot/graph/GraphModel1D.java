/*
 * Base class for graph models that have no axes: getAxis is final and returns null, and
 * updateRanges does nothing.
 */
package sama.gui.swing.plot.graph;

import sama.gui.swing.plot.GraphAxis;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.GraphModel;

public abstract class GraphModel1D extends GraphModel {
    public GraphModel1D(String name, GraphManager graphManager) {
        super(name, graphManager);
    }

    protected final GraphAxis[] getAxis() {
        return null;
    }

    public void updateRanges() {
    }
}
