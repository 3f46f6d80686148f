package sama.gui.swing.plot.data;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;

import lt.selmera.chart.ChartDataModel1D;

import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphDataVariableSelectionPanel;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.Variable;
import sama.util.ProgressWatcher;

/**
 * Class representation of a graphical plot of the data from a given variable.
 * <p>
 * 2D variables and the index cannot be selected; the data is plotted
 * along the given index of the slice.
 * </p>
 */
public abstract class GraphData1D extends GraphData implements ChartDataModel1D {
	
	// ***********************************************************************************
	// Variables
	
	private Slice dataSlice = new Slice();
	
	/**
	 * Set by getCentrePanel and null until then, so every use is null-checked.
	 */
	private JButton addButton;
	private LabelComboPanel dataSelector = new LabelComboPanel(" Data Variable ");
	private GraphDataVariableSelectionPanel centrePanel;

	private final GraphManager graphManager;
	
	// ***********************************************************************************
	// Constructor
	
	public GraphData1D(String name, GraphManager graphManager) {
		super(name, graphManager);
		this.graphManager = graphManager;
		dataSelector.getComboBox().setModel(graphManager.getVariableList());
		// Every combo box selection change is routed to selectionEvent.
		dataSelector.getComboBox().addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				selectionEvent(e);
			}
		});
	}
	
	// ***********************************************************************************
	// Override Methods

	// From GraphData
	protected void animate() {
		
	}
	
	/**
	 * Can not animate.
	 */
	protected boolean isAnimatable() {
		return false;
	}

	/**
	 * @see GraphData#getVariables()
	 */
	protected Variable[] getVariables() {
		// The array always has one element, which is null while no variable is plotted.
		return new Variable[] {dataSlice.getVariable()};
	}
	
	/**
	 * @see GraphData#containsVariable(Variable)
	 */
	protected boolean containsVariable(Variable variable) {
		// The argument must not be null, because equals is called on it.
		return variable.equals(dataSlice.getVariable());
	}
	
	// From AbstractDataModel
	/**
	 * Increments the plotted variable.
	 */
	protected void plusData(ProgressWatcher pw) throws Exception {
		// The slice variable must be non-null here, so isPlusData is expected to be checked first.
		dataSlice.getVariable().increment(pw);
		fireModelChanged();
	}
	
	/**
	 * The variable of the dataSlice must be
	 * valid (not be null) and be incremental.
	 */
	protected boolean isPlusData() {
		if (dataSlice.getVariable() == null) {
			return false;
		} else if (!dataSlice.getVariable().isIncremental()) {
			return false;
		}
		return true;
	}

	/**
	 * The variable of the dataSlice must be
	 * valid (not be null) and be decremental.
	 */
	protected boolean isMinusData() {
		if (dataSlice.getVariable() == null) {
			return false;
		} else if (!dataSlice.getVariable().isDecremental()) {
			return false;
		}
		return true;
	}

	/**
	 * Decrements the plotted variable.
	 */
	protected void minusData(ProgressWatcher pw) throws Exception {
		dataSlice.getVariable().decrement(pw);
		fireModelChanged();
	}

	// From ChartDataModel1D
	public final Object getValueAt(int index) {
		// The slice index fixes the second-dimension position, and index walks along the data.
		return dataSlice.getVariable().getDataAt(dataSlice.getIndex(), index);
	}

	/**
	 * The selection event from the label/spinner/combo boxes.
	 *	Validate the selection
	 */
	public void selectionEvent(ItemEvent e) {
		// Events fired while the combo box is off screen are ignored, so selections made in code
		// before display do not run validation.
		if (!dataSelector.getComboBox().isShowing()) {
			return;
		}
		// A change fires DESELECTED for the old item and SELECTED for the new one. Only the new
		// selection is handled.
		if (e.getStateChange() == ItemEvent.DESELECTED) {
			return;
		}
		Variable tempVar = (Variable) e.getItem();
		if (tempVar == null) {
			return;
		} else if (tempVar.equals(graphManager.getNoneVariable())) {
			if (addButton != null) {
				addButton.setEnabled(false);
			}
			return;
		} else if (dataSlice.getVariable() != null) {
			// Reselecting the plotted variable does nothing.
			if (dataSlice.getVariable().equals(tempVar)) {
				return;
			}
		}
		// 2D variables are rejected with a beep, and the combo box reverts to the plotted
		// variable.
		if (tempVar.is2D()) {
			Toolkit.getDefaultToolkit().beep();
			dataSelector.getComboBox().setSelectedItem(dataSlice.getVariable());
		} else if ((((Variable)dataSelector.getComboBox().getSelectedItem()).equals(GraphManager.getIndex()))) {
			dataSelector.getComboBox().setSelectedItem(dataSlice.getVariable());
			return;
		} else {
			// The slice is not changed here; updateComponents copies the selection into it.
			fireModelChanged();
		}
		// Enable/disable the plus button
		try {
			// validate throws for the none entry or the index, which disables the add button.
			validate();
			if (addButton != null) {
				addButton.setEnabled(true);
			}
		} catch (Exception de) {
			if (addButton != null) {
				addButton.setEnabled(false);
			}
		}
	}
	

	// From ChartDataModel
	public int getValueCount() {
		// A plotted variable is required.
		return dataSlice.getVariable().getDataLength();
	}
	
	// ***********************************************************************************
	// Class Methods
	
	/**
	 * @return Returns the dataSlice.
	 */
	public final Slice getDataSlice() {
		return dataSlice;
	}
	
	public double getMaxValue() {
		return getMaxValue(dataSlice.getVariable(), dataSlice.getIndex());
	}

	public double getMinValue() {
		return getMinValue(dataSlice.getVariable(), dataSlice.getIndex());
	}
	
	/**
	 * Set the plotted variable. The variable must not be null
	 *
	 * @param variable	The given variable for the data plot.
	 * @param index	The index of the second dimension to be plotted.
	 */
	public void setSlice(Variable variable, int index) {
		dataSlice.setVariable(variable);
		dataSlice.setIndex(index);
	}
	
	// From GraphData
	/**
	 * Checks to determine if this model is valid.
	 * @see GraphData#validate()
	 */
	protected final boolean validate() throws IllegalArgumentException {
		// While on screen, the combo box selection is checked. Otherwise the plotted variable is
		// compared with the index by name.
		if (dataSelector.isShowing()) {
			if (dataSelector.getVariable().equals(graphManager.getNoneVariable())) {
				throw new IllegalArgumentException(" Cannot plot Nothing ");
			} else if (dataSelector.getVariable().equals(GraphManager.getIndex())) {
				throw new IllegalArgumentException(" Cannot plot the Index ");
			}
		} else {
			if (dataSlice.getVariable().getName().equals(GraphManager.getIndex().getName())) {
				throw new IllegalArgumentException(" Cannot plot the Index ");
			}
		}
		return true;
	}
	
	// From PlotDataPanel
	/**
	 * Update the GraphData class with any changed in the
	 * values of the panel to keep the graph consistent.
	 */
	protected void updateComponents() {
		if (dataSlice.getVariable() != null) {
			if (!dataSlice.getVariable().equals(dataSelector.getComboBox().getSelectedItem())) {
				// A newly chosen variable always starts at index 0.
				setSlice((Variable) dataSelector.getComboBox().getSelectedItem(), 0);
				fireModelChanged();
			}
		} else {
			setSlice((Variable) dataSelector.getComboBox().getSelectedItem(), 0);
			fireModelChanged();
		}
	}
	
	/**
	 * Determine if the selection of the panel differs from the plotted variable.
	 * 
	 * @return	True if the selected variable differs from the variable
	 * 			 of the dataSlice and False otherwise.
	 */
	private boolean isComponentsChanged() {
		// The plotted variable must not be null here.
		return (!dataSlice.getVariable().equals(dataSelector.getComboBox().getSelectedItem()));
	}
	
	public GraphDataVariableSelectionPanel getCentrePanel(JButton addButton) {
		// The button is stored on every call, even when the cached panel is returned, so the
		// latest button is the one that gets enabled or disabled.
		this.addButton = addButton;
		if (centrePanel != null) {
			return centrePanel;
		}
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		GraphDataVariableSelectionPanel1D retPanel = new GraphDataVariableSelectionPanel1D();
		retPanel.setLayout(layout);
		// Set values
		if (dataSlice.getVariable() != null) {
			// Preselects the plotted variable, or the none entry when nothing is plotted.
			dataSelector.setSelectedItem(dataSlice.getVariable());
		} else {
			dataSelector.setSelectedItem(graphManager.getNoneVariable());
		}
		// Add objects
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0.5;
		c.weighty = 1;
		layout.setConstraints(dataSelector, c);
		retPanel.add(dataSelector);

		centrePanel = retPanel;
		return retPanel;
	}
	
	// ***********************************************************************************
	// All Animatable Methods
	
	public int getNumberOfSteps() {
		return dataSlice.getVariable().getNumberOfSteps();
	}

	public void setStepPosition(int value, int maxValue, ProgressWatcher pw) {
		// Positions rejected by isStepValid are ignored, and listeners are not notified.
		if (dataSlice.getVariable().isStepValid(value, maxValue)) {
			dataSlice.getVariable().setStepPosition(value, maxValue, pw);
			fireModelChanged();
		}
	}
	
	public void setAniStepPosition(int pos, int max) {
		
	}
	
	/**
	 * The panel used in the GraphDataPanelManager
	 * for getting data for the graph.
	 */
	private final class GraphDataVariableSelectionPanel1D extends GraphDataVariableSelectionPanel {
		
		protected void updateGraphComponents() {GraphData1D.this.updateComponents();}
		protected boolean isGraphComponentsChanged() {return GraphData1D.this.isComponentsChanged();}
		
	}
}
