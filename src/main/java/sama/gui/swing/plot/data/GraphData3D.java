/*
 * Supplies three-axis chart data to the chart through ChartDataModel3D, built from three Slice
 * objects (a variable plus an index) for X, Y and Z. Three combo-box selectors, bound to the graph
 * manager's variable list, hold the user's pending choice. Item listeners on the selectors beep
 * and revert the choice when a 2D variable is picked, then re-run validate to enable or disable
 * the add button. When the selection panel asks for an update, updateComponents copies the
 * selectors into the slices, turns an Index choice into a fresh IndexVariable, and fires a model
 * change. The chart then reads values and bounds from the slices, and stepping and plus/minus
 * requests go to all three variables together.
 */
package sama.gui.swing.plot.data;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;

import lt.selmera.chart.ChartDataModel3D;

import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphDataVariableSelectionPanel;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.Variable;
import sama.gui.swing.plot.variable.IndexVariable;
import sama.util.ProgressWatcher;

/**
 * Slices hold what is currently plotted and selectors hold what the user is choosing; the two are
 * reconciled only in updateComponents, so the chart never reads a half-made selection.
 */
public abstract class GraphData3D extends GraphData implements ChartDataModel3D {
	
	/**
	 * The variable starts unset, which the code tests with null checks; accessors that dereference
	 * getVariable directly need setXSlice or updateComponents to have run first.
	 */
	private Slice xSlice = new Slice();

	private Slice ySlice = new Slice();
	
	private Slice zSlice = new Slice();
	
	private final LabelComboPanel xSelector = new LabelComboPanel(" X Variable ");
	
	private final LabelComboPanel ySelector = new LabelComboPanel(" Y Variable ");
	
	private final LabelComboPanel zSelector = new LabelComboPanel(" Z Variable ");
	
	/**
	 * Built once by getCentrePanel and then returned on every later call.
	 */
	private GraphDataVariableSelectionPanel3D centrePanel;
	
	/**
	 * The button most recently passed to getCentrePanel; it is null until then, which is why every
	 * handler checks it before enabling or disabling.
	 */
	private JButton addButton;
	
	private final GraphManager graphManager;

	public GraphData3D(String varName, GraphManager graphManager) {
		super(varName, graphManager);
		
		this.graphManager=graphManager;
		
		// Each combo box gets the manager's variable list as its model, so all three axes offer
		// the same choices, including the None and Index entries.
		xSelector.getComboBox().setModel(graphManager.getVariableList());
		ySelector.getComboBox().setModel(graphManager.getVariableList());
		zSelector.getComboBox().setModel(graphManager.getVariableList());

		// Each listener forwards to its axis handler below.
		xSelector.getComboBox().addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				selectionXEvent(e);
			}
		});
		
		ySelector.getComboBox().addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				selectionYEvent(e);
			}
		});
		zSelector.getComboBox().addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				selectionZEvent(e);
			}
		});
		
	}
	
	/**
	 * Always false, so animate and setAniStepPosition are left as no-ops.
	 */
	protected boolean isAnimatable() {
		return false;
	}
	
	protected void animate() {
		
	}
	
	/**
	 * The order is Y, X, Z, not X, Y, Z; callers that index this array must follow it.
	 */
	protected Variable[] getVariables() {
		return new Variable[] {ySlice.getVariable(), xSlice.getVariable(), zSlice.getVariable()};
	}

	protected boolean containsVariable(Variable variable) {
		// The argument must not be null, since equals is called on it; a slice that has no
		// variable yet simply fails its comparison.
		return (variable.equals(xSlice.getVariable()) || variable.equals(ySlice.getVariable()) || variable.equals(zSlice.getVariable()));
	}
	
	/**
	 * Checks the pending combo choices when all three selectors are on screen, otherwise the
	 * slices already applied. It either returns true or throws, never returns false.
	 */
	protected final boolean validate() throws IllegalArgumentException {
		if (ySelector.isShowing() && xSelector.isShowing() && zSelector.isShowing()) {
			if (ySelector.getVariable() == null)
				throw new IllegalArgumentException(" No Y Data Selected ");
			if (xSelector.getVariable() == null)
				throw new IllegalArgumentException(" No X Data Selected ");
			if (zSelector.getVariable() == null)
				throw new IllegalArgumentException(" No Z Data Selected ");
			// None is a real list entry, so it passes the null checks above and has to be rejected
			// here.
			if (xSelector.getComboBox().getSelectedItem().equals(graphManager.getNoneVariable()) || ySelector.getComboBox().getSelectedItem().equals(graphManager.getNoneVariable()) || zSelector.getComboBox().getSelectedItem().equals(graphManager.getNoneVariable()))
			{
				throw new IllegalArgumentException(" Cannot plot None ");
			}
			// Only Index on all three axes is refused, compared by name; Index on one or two axes
			// is allowed, e.g. X=Index with Y and Z as data passes.
			if (ySelector.getVariable().getName().equals(GraphManager.getIndex().getName()) && xSelector.getVariable().getName().equals(GraphManager.getIndex().getName()) && zSelector.getVariable().getName().equals(GraphManager.getIndex().getName()))
			{
				throw new IllegalArgumentException(" Cannot plot the Index against Index ");
			}
		}
		else
		{
			if (ySlice.getVariable() == null)
				throw new IllegalArgumentException(" No Y Data Selected ");
			if (xSlice.getVariable() == null)
				throw new IllegalArgumentException(" No X Data Selected ");
			if (zSlice.getVariable() == null)
				throw new IllegalArgumentException(" No Z Data Selected ");
			
			if (ySlice.getVariable().getName().equals(GraphManager.getIndex().getName()) && xSlice.getVariable().getName().equals(GraphManager.getIndex().getName()) && zSlice.getVariable().getName().equals(GraphManager.getIndex().getName()))
			{
				throw new IllegalArgumentException(" Cannot plot the Index against Index ");
			}
		}
		return true;
	}
	
	/**
	 * Swing fires DESELECTED for the old item and SELECTED for the new one, so only the second
	 * half is acted on. Events while the combo is hidden are ignored, which covers the priming
	 * done in getCentrePanel.
	 */
	public void selectionXEvent(ItemEvent e) {
		if (!xSelector.getComboBox().isShowing())
		{
			return;
		}
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }
        Variable tempVar = (Variable) e.getItem();
		// Picking None disables Add and skips validation entirely.
		if (tempVar != null && tempVar.equals(graphManager.getNoneVariable()))
		{
			if (addButton != null)
			{
				addButton.setEnabled(false);
			}
			return;
		}
        // Reselecting the variable already plotted on X changes nothing, including the button
        // state.
        if (xSlice.getVariable() != null && xSlice.getVariable().equals(tempVar))
		{
			return;
		}
		
		// A 2D variable cannot be an axis, so the combo is put back to the X slice's variable.
		// That call fires a nested event into this same method, and afterwards execution still
		// falls through to validation.
		if (tempVar.is2D()) {
			Toolkit.getDefaultToolkit().beep();
			xSelector.getComboBox().setSelectedItem(xSlice.getVariable());
		}
		
		// The Add button is enabled only when all three current selections pass validate.
		try {
			this.validate();
			if (addButton != null)
			{
				addButton.setEnabled(true);
			}
		} catch (Exception ex) {
			if (addButton != null)
			{
				addButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * Same rules as selectionXEvent, applied to the Y selector and Y slice.
	 */
	public void selectionYEvent(ItemEvent e) {
		if (!ySelector.getComboBox().isShowing())
		{
			return;
		}
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }
        Variable tempVar = (Variable) e.getItem();
		if (tempVar != null && tempVar.equals(graphManager.getNoneVariable()))
		{
			if (addButton != null)
			{
				addButton.setEnabled(false);
			}
			return;
		}

        if (ySlice.getVariable() != null && ySlice.getVariable().equals(tempVar))
		{
			return;
		}

		if (tempVar.is2D()) {
			Toolkit.getDefaultToolkit().beep();
			ySelector.getComboBox().setSelectedItem(ySlice.getVariable());
		}
		
		try {
			this.validate();
			if (addButton != null)
			{
				addButton.setEnabled(true);
			}
		} catch (Exception ex) {
			if (addButton != null)
			{
				addButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * Same rules as selectionXEvent, applied to the Z selector and Z slice.
	 */
	public void selectionZEvent(ItemEvent e) {
		if (!zSelector.getComboBox().isShowing())
		{
			return;
		}
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }
        Variable tempVar = (Variable) e.getItem();
		if (tempVar != null && tempVar.equals(graphManager.getNoneVariable()))
		{
			if (addButton != null)
			{
				addButton.setEnabled(false);
			}
			return;
		}
        if (zSlice.getVariable() != null && zSlice.getVariable().equals(tempVar))
		{
			return;
		}

		if (tempVar.is2D()) {
			Toolkit.getDefaultToolkit().beep();
			zSelector.getComboBox().setSelectedItem(zSlice.getVariable());
		}
		
		try {
			this.validate();
			if (addButton != null)
			{
				addButton.setEnabled(true);
			}
		} catch (Exception ex) {
			if (addButton != null)
			{
				addButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * Reads element index from the row chosen by the slice index; the Z slice must already hold a
	 * variable.
	 */
	public final Object getZValueAt(int index)
	{
		return zSlice.getVariable().getDataAt(zSlice.getIndex(), index);
	}
	
	public final Object getYValueAt(int index)
	{
		return ySlice.getVariable().getDataAt(ySlice.getIndex(), index);
	}
	
	public final Object getXValueAt(int index)
	{
		return xSlice.getVariable().getDataAt(xSlice.getIndex(), index);
	}
	
	/**
	 * The count comes from the X variable alone and is 0 before any X is applied; Y and Z are read
	 * with the same indices.
	 */
	public final int getValueCount() {
		return xSlice.getVariable() != null ? xSlice.getVariable().getDataLength() : 0;
	}
	
	/**
	 * Bounds are computed by the inherited getMaxValue and getMinValue over the slice's variable
	 * and row.
	 */
	public double getXMaxValue() {
		return getMaxValue(xSlice.getVariable(), xSlice.getIndex());
	}
	
	public double getYMaxValue() {
		return getMaxValue(ySlice.getVariable(), ySlice.getIndex());
	}
	
	public double getZMaxValue() {
		return getMaxValue(zSlice.getVariable(), zSlice.getIndex());
	}
	
	public double getXMinValue() {
		return getMinValue(xSlice.getVariable(), xSlice.getIndex());
	}
	
	public double getYMinValue() {
		return getMinValue(ySlice.getVariable(), ySlice.getIndex());
	}

	public double getZMinValue() {
		return getMinValue(zSlice.getVariable(), zSlice.getIndex());
	}
	
	/**
	 * Grows each incremental variable in Y, X, Z order, then fires one change so the chart redraws
	 * once rather than per axis.
	 */
	protected void plusData(ProgressWatcher pw) throws Exception {
		if (ySlice.getVariable().isIncremental())
		{
			ySlice.getVariable().increment(pw);
		}
		if (xSlice.getVariable().isIncremental())
		{
			xSlice.getVariable().increment(pw);
		}
		if (zSlice.getVariable().isIncremental())
		{
			zSlice.getVariable().increment(pw);
		}
		fireModelChanged();
	}
	/**
	 * False until all three slices are set; true as soon as any one axis can grow.
	 */
	protected boolean isPlusData() {
		if (ySlice.getVariable() == null || xSlice.getVariable() == null || zSlice.getVariable() == null)
		{
			return false;
		}
		return ySlice.getVariable().isIncremental() || xSlice.getVariable().isIncremental() || zSlice.getVariable().isIncremental();
	}
	/**
	 * Mirrors isPlusData for shrinking.
	 */
	protected boolean isMinusData() {
		if (ySlice.getVariable() == null || xSlice.getVariable() == null || zSlice.getVariable() == null)
		{
			return false;
		}
		return ySlice.getVariable().isDecremental() || xSlice.getVariable().isDecremental() || zSlice.getVariable().isDecremental();
	}
	/**
	 * Shrinks each decremental axis, then fires a single change.
	 */
	protected void minusData(ProgressWatcher pw) throws Exception {
		if (ySlice.getVariable().isDecremental())
		{
			ySlice.getVariable().decrement(pw);
		}
		if (xSlice.getVariable().isDecremental())
		{
			xSlice.getVariable().decrement(pw);
		}
		if (zSlice.getVariable().isDecremental())
		{
			zSlice.getVariable().decrement(pw);
		}
		fireModelChanged();
	}

	public final Slice getXSlice() {
		return this.xSlice;
	}

	public final Slice getYSlice() {
		return this.ySlice;
	}

	public final Slice getZSlice() {
		return this.zSlice;
	}

	/**
	 * Sets the index before the variable. No change event is fired here; updateComponents fires it
	 * after setting all three.
	 */
	public void setXSlice(Variable variable, int index) {
		xSlice.setIndex(index);
		xSlice.setVariable(variable);
	}

	public void setYSlice(Variable variable, int index) {
		ySlice.setIndex(index);
		ySlice.setVariable(variable);
	}
	
	public void setZSlice(Variable variable, int index) {
		zSlice.setIndex(index);
		zSlice.setVariable(variable);
	}
	
	/**
	 * An IndexVariable takes its length from the first non-Index selector in Y, X, Z order. For
	 * example, Y=Index, X with 500 points and Z with 300 points gives 500. If all three are Index
	 * it returns 0.
	 */
	private final int getIndexLength() {
		if (!ySelector.getVariable().equals(graphManager.getIndex())) {
			return ySelector.getVariable().getDataLength();
		}
		else if (!xSelector.getVariable().equals(graphManager.getIndex())) {
			return xSelector.getVariable().getDataLength();
		}
		else if (!zSelector.getVariable().equals(graphManager.getIndex())) {
			return zSelector.getVariable().getDataLength();
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Uses the same Y, X, Z order as getIndexLength, so length and start come from the same
	 * variable.
	 */
	private final int getIndexStart() {
		if (!ySelector.getVariable().equals(graphManager.getIndex())) {
			return ySelector.getVariable().getIndexStart();
		}
		else if (!xSelector.getVariable().equals(graphManager.getIndex())) {
			return xSelector.getVariable().getIndexStart();
		}
		else if (!zSelector.getVariable().equals(graphManager.getIndex())) {
			return zSelector.getVariable().getIndexStart();
		}
		else {
			return 0;
		}
	}
	
	/**
	 * On the first call all three slices are filled unconditionally. Later calls rebuild only when
	 * some axis changed, and each Index choice becomes a new IndexVariable at slice index 0.
	 */
	protected void updateComponents() {
		if (ySlice.getVariable() == null && xSlice.getVariable() == null && zSlice.getVariable() == null) {
			
			if (ySelector.getVariable().equals(graphManager.getIndex()))
			{
				setYSlice(new IndexVariable(getIndexLength(), getIndexStart()), 0);
			}
			else
			{
				setYSlice(ySelector.getVariable(), 0);
			}
			if (xSelector.getVariable().equals(graphManager.getIndex()))
			{
				setXSlice(new IndexVariable(getIndexLength(), getIndexStart()), 0);
			}
			else
			{
				setXSlice(xSelector.getVariable(), 0);
			}
			if (zSelector.getVariable().equals(graphManager.getIndex()))
			{
				setZSlice(new IndexVariable(getIndexLength(), getIndexStart()), 0);
			}
			else
			{
				setZSlice(zSelector.getVariable(), 0);
			}
			fireModelChanged();
		} else {
			// An axis counts as unchanged if it still holds the selected variable, or if it holds
			// an IndexVariable, Index is still selected, and its length matches the Y slice (for
			// X) or the X slice (for Y and Z). For example, an X index of 100 with a 100-point Y
			// stays unchanged.
			boolean bXNotChanged = xSlice.getVariable().equals(xSelector.getComboBox().getSelectedItem()) ? true : ((xSlice.getVariable() instanceof IndexVariable) && xSelector.getComboBox().getSelectedItem().equals(graphManager.getIndex()) && xSlice.getVariable().getDataLength() == ySlice.getVariable().getDataLength()) ? true : false;
			boolean bYNotChanged = ySlice.getVariable().equals(ySelector.getComboBox().getSelectedItem()) ? true : ((ySlice.getVariable() instanceof IndexVariable) && ySelector.getComboBox().getSelectedItem().equals(graphManager.getIndex()) && ySlice.getVariable().getDataLength() == xSlice.getVariable().getDataLength()) ? true : false;
			boolean bZNotChanged = zSlice.getVariable().equals(zSelector.getComboBox().getSelectedItem()) ? true : ((zSlice.getVariable() instanceof IndexVariable) && zSelector.getComboBox().getSelectedItem().equals(graphManager.getIndex()) && zSlice.getVariable().getDataLength() == xSlice.getVariable().getDataLength()) ? true : false;
			// If any one axis changed, all three are rebuilt, so IndexVariables are resized to the
			// new data length.
			if (!(bXNotChanged && bYNotChanged && bZNotChanged)) {
				if (ySelector.getVariable().equals(graphManager.getIndex()))
				{
					setYSlice(new IndexVariable(getIndexLength(), getIndexStart()), 0);
				}
				else
				{
					setYSlice(ySelector.getVariable(), 0);
				}
				if (xSelector.getVariable().equals(graphManager.getIndex()))
				{
					setXSlice(new IndexVariable(getIndexLength(), getIndexStart()), 0);
				}
				else
				{
					setXSlice(xSelector.getVariable(), 0);
				}
				if (zSelector.getVariable().equals(graphManager.getIndex()))
				{
					setZSlice(new IndexVariable(getIndexLength(), getIndexStart()), 0);
				}
				else
				{
					setZSlice(zSelector.getVariable(), 0);
				}
				fireModelChanged();
			} 
		}
	}

	/**
	 * The button is stored even when the cached panel is returned, so the handlers always drive
	 * the latest button.
	 */
	@Override
	public GraphDataVariableSelectionPanel getCentrePanel(JButton addButton) {
		this.addButton = addButton;
		if (centrePanel != null) {
			return centrePanel;
		}
		GraphDataVariableSelectionPanel3D retPanel = new GraphDataVariableSelectionPanel3D(this);
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		retPanel.setLayout(layout);
		
		// Primes each selector from its slice, or with None if the slice is empty. The resulting
		// item events are ignored because the combos are not yet showing.
		if (xSlice.getVariable() != null) {
			xSelector.setSelectedItem(xSlice.getVariable());
		}
		else
		{
			xSelector.setSelectedItem(graphManager.getNoneVariable());
		}
		
		if (ySlice.getVariable() != null) {
			ySelector.setSelectedItem(ySlice.getVariable());
		}
		else
		{
			ySelector.setSelectedItem(graphManager.getNoneVariable());
		}
		if (zSlice.getVariable() != null) {
			zSelector.setSelectedItem(zSlice.getVariable());
		}
		else
		{
			zSelector.setSelectedItem(graphManager.getNoneVariable());
		}

		// X Selector
		
		c.gridx = 0;
		// One constraints object is reused, which works because GridBagLayout.setConstraints
		// stores a copy. X sits in row 0 with width 1, and Y and Z sit in rows 1 and 2 with width
		// 2.
		c.gridy = 0;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0.5;
		c.weighty = 1;
		layout.setConstraints(xSelector, c);
		retPanel.add(xSelector);
		
		// Y Selector

		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0.5;
		c.weighty = 1;
		layout.setConstraints(ySelector, c);
		retPanel.add(ySelector);
		
		// Z Selector

		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0.5;
		c.weighty = 1;
		layout.setConstraints(zSelector, c);
		retPanel.add(zSelector);

		centrePanel = retPanel;

		return retPanel;
	}
	
	/**
	 * Lets the generic selection panel ask this model whether the selection changed and to apply
	 * it.
	 */
	private static final class GraphDataVariableSelectionPanel3D extends GraphDataVariableSelectionPanel {
		private final GraphData3D outer;
		
		private GraphDataVariableSelectionPanel3D(GraphData3D outer) {
			this.outer = outer;
		}
		
		protected void updateGraphComponents() {
			outer.updateComponents();
		}
		
		protected boolean isGraphComponentsChanged() {
			return outer.isComponentsChanged();
		}
	}
	
	/**
	 * Uses the same test as updateComponents, so it is true exactly when an update would rebuild
	 * the slices. All three slices must be set before calling it.
	 */
	private boolean isComponentsChanged() {
		
			boolean bXNotChanged = xSlice.getVariable().equals(xSelector.getComboBox().getSelectedItem()) ? true : ((xSlice.getVariable() instanceof IndexVariable) && xSelector.getComboBox().getSelectedItem().equals(graphManager.getIndex()) && xSlice.getVariable().getDataLength() == ySlice.getVariable().getDataLength()) ? true : false;
			boolean bYNotChanged = ySlice.getVariable().equals(ySelector.getComboBox().getSelectedItem()) ? true : ((ySlice.getVariable() instanceof IndexVariable) && ySelector.getComboBox().getSelectedItem().equals(graphManager.getIndex()) && ySlice.getVariable().getDataLength() == xSlice.getVariable().getDataLength()) ? true : false;
			boolean bZNotChanged = zSlice.getVariable().equals(zSelector.getComboBox().getSelectedItem()) ? true : ((zSlice.getVariable() instanceof IndexVariable) && zSelector.getComboBox().getSelectedItem().equals(graphManager.getIndex()) && zSlice.getVariable().getDataLength() == xSlice.getVariable().getDataLength()) ? true : false;
			return !(bXNotChanged && bYNotChanged && bZNotChanged); 
		
	}

	/**
	 * The axis with the most steps decides the step range.
	 */
	@Override
	public int getNumberOfSteps() {
		int max = Math.max(ySlice.getVariable().getNumberOfSteps(), xSlice.getVariable().getNumberOfSteps());
		max = Math.max(max, zSlice.getVariable().getNumberOfSteps());
		return max;
	}

	@Override
	public void setStepPosition(int value, int stepSize, ProgressWatcher pw) {
		// A step applies only if all three variables accept it, so the axes never move out of step
		// with each other.
		if (ySlice.getVariable().isStepValid(value, stepSize) && xSlice.getVariable().isStepValid(value, stepSize) && zSlice.getVariable().isStepValid(value, stepSize)) {
			ySlice.getVariable().setStepPosition(value, stepSize, pw);
			xSlice.getVariable().setStepPosition(value, stepSize, pw);
			zSlice.getVariable().setStepPosition(value, stepSize, pw);
			fireModelChanged();
		}
		
	}

	@Override
	public void setAniStepPosition(int pos, int speed) {

	}
	
}
