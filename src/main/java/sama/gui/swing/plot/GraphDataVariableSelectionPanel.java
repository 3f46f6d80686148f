/*
 * Abstract Swing panel whose subclasses apply selections to graph components and report whether
 * they have changed.
 */
package sama.gui.swing.plot;

import javax.swing.JPanel;

public abstract class GraphDataVariableSelectionPanel extends JPanel{

  protected abstract void updateGraphComponents();

  protected abstract boolean isGraphComponentsChanged();

}
