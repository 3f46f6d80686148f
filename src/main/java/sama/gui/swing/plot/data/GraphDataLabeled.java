/*
 * Treats the x variable of a two-variable chart as category labels. The constructor renames the
 * two selectors to label and data, getXValueAt returns each x value as a string with a leading
 * space, and animation is switched off.
 */
package sama.gui.swing.plot.data;

import lt.selmera.chart.ChartDataModel2D;

import sama.gui.swing.plot.GraphManager;

public abstract class GraphDataLabeled extends GraphData2D implements ChartDataModel2D {

	
	// ***********************************************************************************
	// Constructor
	
	public GraphDataLabeled(String name, GraphManager graphManager) {
		super(name, graphManager);
		getXSelector().setLabel(" Label Variable ");
		getYSelector().setLabel(" Data Variable ");
	}
	
	// ***********************************************************************************
	// Override Methods
	
	// From ChartDataModel2D
	public final Object getXValueAt(int index) {
		// The superclass value is concatenated after a space, so 3 becomes " 3" and a null value
		// becomes " null".
		return new String(" " + super.getXValueAt(index));
	}
	
	// From GraphData
	/**
	 * @see sama.gui.swing.plot.GraphData#animate()
	 */
	protected void animate() {
		
	}
	
	/**
	 * @see sama.gui.swing.plot.GraphData#isAnimatable()
	 */
	protected boolean isAnimatable() {
		return false;
	}
}
