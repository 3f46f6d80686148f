/*
 * Abstract panel, tied to a name fixed at construction, that builds a Variable on request through
 * getVariable.
 */
package sama.gui.swing.plot;

import javax.swing.JPanel;

public abstract class VariableCreationPanel extends JPanel {

	private final String name;
    public VariableCreationPanel(String name,GraphManager graphManager){
    	this.name=name;
    }
    public final String getName(){
    	return name;
    }
    public abstract Variable getVariable()throws IllegalArgumentException;

 }
