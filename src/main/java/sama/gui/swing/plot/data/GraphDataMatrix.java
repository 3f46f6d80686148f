/*
 * Holds one two-dimensional data variable for a matrix plot and exposes its bounds, step position
 * and values as a normalized matrix. A combo box backed by the graph manager's variable list lets
 * the user choose the variable. selectionEvent filters each choice and sets the add button's state
 * from validate. The choice reaches dataSlice only when the selection panel calls
 * updateComponents, which then raises the x-selection flag and calls the subclass hook
 * xSelectionChanged. Most accessors read the slice's variable directly, so a variable must be
 * committed before they are called.
 */
package sama.gui.swing.plot.data;

import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import lt.selmera.chart.NormalizedMatrix;

import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphDataVariableSelectionPanel;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.Variable;
import sama.util.ProgressWatcher;

public abstract class GraphDataMatrix extends GraphData {

	private final GraphManager graphManager;
	/**
	 * Set to true by updateComponents whenever the slice takes a new variable; only
	 * setXSelectionChange clears it.
	 */
	private boolean xSelectionChange = false;
	private Variable vardata = null;
	/**
	 * The committed variable, which can differ from the combo box selection until updateComponents
	 * runs.
	 */
	private Slice dataSlice = new Slice();
	/**
	 * Stays null until getCentrePanel is called, so every use of it checks for null first.
	 */
	private JButton addButton;
	private GraphDataVariableSelectionPanel centrePanel;

	private final LabelComboPanel dataSelector = new LabelComboPanel(" Data Variable ");
	

	public GraphDataMatrix(String name, GraphManager graphManager) {
		super(name, graphManager);
		this.graphManager = graphManager;

		// The combo box uses the graph manager's shared variable list as its model.
		dataSelector.getComboBox().setModel(graphManager.getVariableList());
        dataSelector.getComboBox().addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
             	selectionEvent(e);
            }
            
        });
		
	}

	public boolean isXSelectionChange() {
		return xSelectionChange;
	}

	public void setXSelectionChange(boolean changed) {
		xSelectionChange = changed;
	}

	protected abstract void xSelectionChanged();



    public void selectionEvent(ItemEvent e) {

        // Events fired while the combo box is not on screen are ignored.
        if (!dataSelector.getComboBox().isShowing()) {
            return;
        }

        // A selection change fires a deselect and then a select, and only the select is handled.
        if (e.getStateChange()==ItemEvent.DESELECTED) {
        	return;
        }

        Variable tempVar = (Variable) e.getItem();
        if (tempVar != null) {
        	// Choosing the none entry disables adding and skips validation.
        	if (tempVar.equals(graphManager.getNoneVariable())) {
        		if (addButton != null) {
        			addButton.setEnabled(false);
        		}
        		return;
        	}
        }

        //ignore the index variable while no data variable is set
        if ((dataSlice.getVariable()==null)&&(tempVar.equals(GraphManager.getIndex()))){
            return;
        }

        // Choosing the variable that is already committed changes nothing.
        if ( (dataSlice.getVariable() != null) && dataSlice.getVariable().equals(tempVar)) {
        	return;
        }

        // A variable that is not two-dimensional triggers a beep, and the combo box goes back to
        // the committed variable.
        if (!tempVar.is2D()) {
        	Toolkit.getDefaultToolkit().beep();
        	dataSelector.getComboBox().setSelectedItem(dataSlice.getVariable());
        } else {
            Variable selectedItem = (Variable) dataSelector.getComboBox().getSelectedItem();
            // If the combo box now shows the index variable, it also goes back to the committed
            // variable.
            if (selectedItem.equals(GraphManager.getIndex())) {
                dataSelector.getComboBox().setSelectedItem(dataSlice.getVariable());
            }
        }

        // Only whether validate throws matters here: an exception disables the add button and
        // success enables it.
        try {
            validate();
            if (addButton != null) {
            	addButton.setEnabled(true);
            }
        } catch (java.lang.Exception de) {
            if (addButton != null) {
            	addButton.setEnabled(false);
            }
        }

    }
	
	protected Variable[] getVariables() {
		return new Variable[] { dataSlice.getVariable() };
	}

	protected boolean containsVariable(Variable variable) {
		return variable.equals(dataSlice.getVariable());
	}
	
	/**
	 * While the selector is showing, its variable is checked, including against the none entry.
	 * Otherwise the committed slice variable is checked. The first failed check throws with a
	 * message, so the method only ever returns true.
	 */
	protected final boolean validate() throws IllegalArgumentException {
		
		if (dataSelector.isShowing()) {
			if (dataSelector.getVariable() == null) {
				throw new IllegalArgumentException(" No Data Selected ");
			} else if (dataSelector.getVariable().equals(graphManager.getNoneVariable())) {
				throw new IllegalArgumentException(" None Data Selected ");
			} else if (!dataSelector.getVariable().is2D()) {
				throw new IllegalArgumentException(" Data is not two dimensional ");
			}
		} else {
			if (dataSlice.getVariable() == null) {
				throw new IllegalArgumentException(" No Data Selected ");
			} else if (!dataSlice.getVariable().is2D()) {
				throw new IllegalArgumentException(" Data is not two dimensional ");				
			}
		}
		
		return true;
		
	}

	/**
	 * Requires a committed variable, so check isPlusData first.
	 */
	protected void plusData(ProgressWatcher pw) throws Exception {
		dataSlice.getVariable().increment(pw);
	}

	/**
	 * Returns false when no variable is committed.
	 */
	protected boolean isPlusData() {
		if (dataSlice.getVariable() !=null) {
			if (dataSlice.getVariable().isIncremental()) {
				return true;
			}
		}
		return false;
	}
	
	protected boolean isMinusData() {
		if (dataSlice.getVariable() !=null) {
			if (dataSlice.getVariable().isDecremental()) {
				return true;
			}
		}
		return false;		
	}

	protected void minusData(ProgressWatcher pw) throws Exception {
		dataSlice.getVariable().decrement(pw);
	}

	protected void animate() {
	}

	protected boolean isAnimatable() {
		return false;
	}

	/**
	 * X spans the variable's arrays and Y spans each array's data length, the same dimensions
	 * getNormalizedMatrix uses.
	 */
	public double getXMaxValue() {
		return dataSlice.getVariable().getNumberOfArrays();
	}

	public double getYMaxValue() {
		return dataSlice.getVariable().getDataLength();
	}

	public double getXMinValue() {
		return dataSlice.getVariable().getIndexStart();
	}

	public double getYMinValue() {
		return 0;
	}


	public double getZMaxValue() {

		// Starts at the lowest finite double so that any real maximum replaces it. With no arrays
		// this value is returned unchanged.
		double value = -Double.MAX_VALUE;
		for (int i = 0; i < dataSlice.getVariable().getNumberOfArrays(); i++) {
			value = Math.max(value, dataSlice.getVariable().getMaximumValue(i));
		}

		return value;
	}

	/**
	 * Mirrors getZMaxValue: array minima of 3 and -1 give -1, and with no arrays Double.MAX_VALUE
	 * is returned.
	 */
	public double getZMinValue() {

		double value = Double.MAX_VALUE;
		for (int i = 0; i < dataSlice.getVariable().getNumberOfArrays(); i++) {
			value = Math.min(value, dataSlice.getVariable().getMinimumValue(i));
		}

		return value;
	}

    public void setAniStepPosition(int pos, int max) {
	}

    @Override
	public int getNumberOfSteps() {
		return dataSlice.getVariable().getNumberOfSteps();
	}

	public void setStepFraction(double fraction) {
		dataSlice.getVariable().setStepFraction(fraction);
	}

	public void setSlice(Variable variable) {
		dataSlice.setVariable(variable);
	}

	/**
	 * A position the variable rejects is silently ignored.
	 */
	public void setStepPosition(int value, int maxValue, ProgressWatcher pw) {
		if (dataSlice.getVariable().isStepValid(value, maxValue)) {
			dataSlice.getVariable().setStepPosition(value, maxValue, pw);
		}
	}

	/**
	 * Builds a matrix from the variable's array count and data length. It fills every cell of the
	 * matrix's resolution with getDataAt(x, y) cast to Number, so a value that is not a Number
	 * throws ClassCastException.
	 */
	public NormalizedMatrix getNormalizedMatrix() {

		vardata = dataSlice.getVariable();
		NormalizedMatrix matrix = new NormalizedMatrix(vardata.getNumberOfArrays(), vardata.getDataLength());

		for (int x = 0; x < matrix.resolutionX; x++) {
			for (int y = 0; y < matrix.resolutionY; y++) {
				matrix.z[x][y] = ((Number) vardata.getDataAt(x, y)).doubleValue();
			}
		}

		return matrix;
	}

	/**
	 * Every call stores the given button, but the panel is built only once and later calls return
	 * the cached panel.
	 */
	public GraphDataVariableSelectionPanel getCentrePanel(JButton addButton) {

		this.addButton = addButton;

		if (centrePanel != null) {
			return centrePanel;
		}

		final GraphDataVariableSelectionPanel retPanel = new GraphDataVariableSelectionPanelMatrix();
         
        //one component per row
        retPanel.setLayout(new GridLayout(0,1));

       	// Preselects the committed variable, or the none entry when nothing is committed yet.
       	if (dataSlice.getVariable()!=null) {
       		dataSelector.setSelectedItem(dataSlice.getVariable());
       	} else {
       		dataSelector.setSelectedItem(graphManager.getNoneVariable());
       	}
		retPanel.add(dataSelector);
        // Two empty panels take up the grid rows below the selector.
        retPanel.add(new JPanel());
        retPanel.add(new JPanel());

		centrePanel = retPanel;

		return retPanel;

	}

	public Slice getDataSlice() {
		return dataSlice;
	}
	
	/**
	 * Connects the selection panel's hooks to this object's commit and change check.
	 */
	private final class GraphDataVariableSelectionPanelMatrix extends GraphDataVariableSelectionPanel {

		@Override
		protected void updateGraphComponents() {
			GraphDataMatrix.this.updateComponents();
		}

		@Override
		protected boolean isGraphComponentsChanged() {
			return GraphDataMatrix.this.isComponentsChanged();
		}
		
	}

	/**
	 * Copies the combo box selection into the slice, returning early when it matches the committed
	 * variable. Otherwise it sets the flag and calls xSelectionChanged.
	 */
	protected void updateComponents() {
		
 		if (dataSlice.getVariable()!=null) {
			if (dataSlice.getVariable().equals((Variable) dataSelector.getComboBox().getSelectedItem())) {
				return;
			} else {
				dataSlice.setVariable((Variable) dataSelector.getComboBox().getSelectedItem());
			}
		} else {
			dataSlice.setVariable((Variable) dataSelector.getComboBox().getSelectedItem());
		}
 		
 		xSelectionChange = true;
		this.xSelectionChanged();	
 		
	}
	
	/**
	 * Tells the selection panel whether updateComponents has a new selection to commit.
	 */
	private boolean isComponentsChanged() {
		
		// A slice without a variable counts as changed.
		if (dataSlice.getVariable() == null || !dataSlice.getVariable().equals(dataSelector.getComboBox().getSelectedItem())) { 
			return true;
		}
		
		return false;
		
	}

}
