/*
 * Turns two user-chosen variables into the X and Y series of a 2D chart model. Two combo selectors
 * share the graph manager's variable list, and their item events validate the choice and enable or
 * disable the add button. The selection panel built by getCentrePanel calls updateComponents to
 * copy the selectors into two slices, each pairing a variable with a data-set index. When one axis
 * is the index, it is an IndexVariable sized to the other axis and is rebuilt whenever data
 * growth, shrinkage or step changes alter that length. Each state change ends with
 * fireModelChanged so the chart re-reads values, counts and ranges through the slices.
 */
package sama.gui.swing.plot.data;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;

import lt.selmera.chart.ChartDataModel2D;

import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphDataVariableSelectionPanel;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.Variable;
import sama.gui.swing.plot.variable.IndexVariable;
import sama.util.Debug;
import sama.util.ProgressWatcher;

/**
 * Keeps one slice per axis, and chart reads go through the slice's variable and data-set index, so
 * changing an axis means replacing its slice contents and then firing a model change.
 */
public abstract class GraphData2D extends GraphData
        implements ChartDataModel2D {

    /**
     * Starts with no variable until updateComponents or a slice setter runs; most methods below
     * dereference the slice variable without a null check and so need it set first.
     */
    private GraphData.Slice xSlice = new GraphData.Slice();
    private GraphData.Slice ySlice = new GraphData.Slice();
    /**
     * Refreshed only when setXSlice or setYSlice runs; the value getters read through the slices
     * instead.
     */
    private Object[] xdata = null;
    private Object[] ydata = null;
    /**
     * Supplied by getCentrePanel and null until then, which is why every enable or disable below
     * checks it first.
     */
    private JButton addButton;
    private final GraphData.LabelComboPanel xSelector = new GraphData.LabelComboPanel(" X Variable ");
    private final GraphData.LabelComboPanel ySelector = new GraphData.LabelComboPanel(" Y Variable ");
    private GraphDataVariableSelectionPanel centrePanel;
    private final GraphManager graphManager;

    public GraphData2D(final String name, final GraphManager graphManager) {
        super(name, graphManager);
        this.graphManager = graphManager;
        // Both combos use the same list model, so X and Y are picked from the same set of
        // variables.
        xSelector.getComboBox().setModel(graphManager.getVariableList());
        ySelector.getComboBox().setModel(graphManager.getVariableList());

        xSelector.getComboBox().addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                selectionXEvent(e);
            }
        });

        ySelector.getComboBox().addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                selectionYEvent(e);
            }
        });
    }

    /**
     * Reacts to a new X choice: it leaves the button alone for hidden combos, deselect events and
     * a repeat of the current variable, disables it for None, and otherwise lets validate decide.
     */
    public void selectionXEvent(ItemEvent e) {
        // Events fired while the combo is not on screen are ignored, so selections made in code
        // before the panel is displayed neither validate nor touch the button.
        if (!xSelector.getComboBox().isShowing()) {
            return;
        }
        // only interested in select events
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }
        Variable tempVar = (Variable) e.getItem();
        // None can never be plotted, so the button is disabled at once without calling validate.
        if ((tempVar != null) && tempVar.equals(graphManager.getNoneVariable())) {
            if (addButton != null) {
                addButton.setEnabled(false);
            }
            return;
        }

        // Re-selecting the variable already in the slice changes nothing, so the button keeps its
        // current state.
        if (xSlice.getVariable() != null && xSlice.getVariable().equals(tempVar)) {
            return;
        }
        // A 2D variable cannot serve as an axis, so the combo is put back to the slice's variable;
        // execution then falls through to validate, which checks whatever the combo holds after
        // the revert.
        if (tempVar.is2D()) {
            Toolkit.getDefaultToolkit().beep();
            xSelector.getComboBox().setSelectedItem(xSlice.getVariable());
        }
        // Any exception from validate, not only IllegalArgumentException, leaves the button
        // disabled.
        try {
            validate();
            if (addButton != null) {
                addButton.setEnabled(true);
            }

        } catch (Exception de) {
            Debug.println(" exception " + de.getMessage());
            if (addButton != null) {
                addButton.setEnabled(false);
            }
        }
    }

    /**
     * Same handling as selectionXEvent, applied to the Y combo and Y slice.
     */
    public void selectionYEvent(ItemEvent e) {
        if (!ySelector.getComboBox().isShowing()) {
            return;
        }
        // only interested in select events
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }
        Variable tempVar = (Variable) e.getItem();
        if ((tempVar != null) && tempVar.equals(graphManager.getNoneVariable())) {
            if (addButton != null) {
                addButton.setEnabled(false);
            }
            return;
        }

        if (ySlice.getVariable() != null && ySlice.getVariable().equals(tempVar)) {
            return;
        }
        if (tempVar.is2D()) {
            Toolkit.getDefaultToolkit().beep();
            ySelector.getComboBox().setSelectedItem(ySlice.getVariable());
        }
        try {
            validate();
            if (addButton != null) {
                addButton.setEnabled(true);
            }

        } catch (Exception de) {
            Debug.println(" exception " + de.getMessage());
            if (addButton != null) {
                addButton.setEnabled(false);
            }
        }
    }

    /**
     * Advances each axis variable that has a next frame, Y before X, then notifies the chart once
     * for both.
     */
    protected void animate() {
        if (ySlice.getVariable().isNext()) {
            ySlice.getVariable().getNext();
        }
        if (xSlice.getVariable().isNext()) {
            xSlice.getVariable().getNext();
        }
        fireModelChanged();
    }

    /**
     * Running it only calls fireModelChanged.
     */
    private class Update implements Runnable {

        public void run() {
            fireModelChanged();
        }
    }

    /**
     * Index axes never count as animatable even if they report a next frame; the result is true
     * when at least one non-index axis has one.
     */
    protected boolean isAnimatable() {
        boolean yanimatable = !(ySlice.getVariable() instanceof IndexVariable) && ySlice.getVariable().isNext();
        boolean xanimatable = !(xSlice.getVariable() instanceof IndexVariable) && xSlice.getVariable().isNext();
        return yanimatable || xanimatable;
    }

    /**
     * Y comes first in the returned array, then X.
     */
    protected Variable[] getVariables() {
        return new Variable[]{ySlice.getVariable(), xSlice.getVariable()};
    }

    /**
     * The argument must be non-null, since equals is called on it.
     */
    protected boolean containsVariable(Variable variable) {
        return variable.equals(xSlice.getVariable()) || variable.equals(ySlice.getVariable());
    }

    /**
     * While both selector panels are showing, the combo choices are checked; otherwise the
     * committed slices are. It never returns false: any failure is an IllegalArgumentException
     * whose message describes the problem.
     */
    protected final boolean validate() throws IllegalArgumentException {
        if (ySelector.isShowing() && xSelector.isShowing()) {
            if (ySelector.getComboBox().getSelectedItem() == null) {
                throw new IllegalArgumentException(" No Y Data Selected ");
            }
            if (xSelector.getComboBox().getSelectedItem() == null) {
                throw new IllegalArgumentException(" No X Data Selected ");
            }
            // Reached only when both combos have a selection, so neither equals call here sees
            // null.
            if (xSelector.getComboBox().getSelectedItem().equals(graphManager.getNoneVariable()) || ySelector.getComboBox().getSelectedItem().equals(graphManager.getNoneVariable())) {
                throw new IllegalArgumentException(" Cannot plot None ");
            }
            // Compared by name, so Index against any other variable is allowed and only Index on
            // both axes is rejected.
            if (((Variable) xSelector.getComboBox().getSelectedItem()).getName().equals(GraphManager.getIndex().getName())) {
                if (((Variable) ySelector.getComboBox().getSelectedItem()).getName().equals(GraphManager.getIndex().getName())) {
                    throw new IllegalArgumentException(" Cannot plot the Index against Index ");
                }
            }
        } else {
            if (ySlice.getVariable() == null) {
                throw new IllegalArgumentException(" No Y Data Selected ");
            }
            if (xSlice.getVariable() == null) {
                throw new IllegalArgumentException(" No X Data Selected ");
            }
            if (xSlice.getVariable().getName().equals(GraphManager.getIndex().getName())) {
                if (ySlice.getVariable().getName().equals(GraphManager.getIndex().getName())) {
                    throw new IllegalArgumentException(" Cannot plot the Index against Index ");
                }
            }
        }
        return true;
    }

    /**
     * The variable must be non-null, since its data set is fetched at once; no model change is
     * fired here, so callers do that after setting both axes.
     */
    public final void setXSlice(final Variable var, final int index) {
        xSlice.setVariable(var);
        xSlice.setIndex(index);
        xdata = var.getDataSet(index);
    }

    /**
     * Grows each incremental axis, Y first. When the other axis is the index it is rebuilt to the
     * new length, e.g. Y growing from 100 to 150 points gives X an IndexVariable(150, Y's index
     * start), keeping both series the same length.
     */
    protected void plusData(final ProgressWatcher pw) throws Exception {
        if (ySlice.getVariable().isIncremental()) {
            ySlice.getVariable().increment(pw);
            if (xSlice.getVariable() instanceof IndexVariable) {
                setXSlice(new IndexVariable(ySlice.getVariable().getDataLength(),
                        ySlice.getVariable().getIndexStart()), 0);
            }
        }
        if (xSlice.getVariable().isIncremental()) {
            xSlice.getVariable().increment(pw);
            if (ySlice.getVariable() instanceof IndexVariable) {
                setYSlice(new IndexVariable(xSlice.getVariable().getDataLength(),
                        xSlice.getVariable().getIndexStart()), 0);
            }
        }
        fireModelChanged();
    }

    /**
     * False until both slices hold a variable; otherwise true if either axis can grow.
     */
    protected boolean isPlusData() {
        if ((ySlice.getVariable() == null) || (xSlice.getVariable() == null)) {
            return false;
        } else {
            return (ySlice.getVariable().isIncremental() || xSlice.getVariable().isIncremental());
        }
    }

    /**
     * False until both slices hold a variable; otherwise true if either axis can shrink.
     */
    protected boolean isMinusData() {
        if ((ySlice.getVariable() == null) || (xSlice.getVariable() == null)) {
            return false;
        } else {
            return (ySlice.getVariable().isDecremental() || xSlice.getVariable().isDecremental());
        }
    }

    /**
     * Mirror of plusData: each decremental axis shrinks, and an index on the opposite axis is
     * rebuilt to the reduced length before one model change is fired.
     */
    protected void minusData(final ProgressWatcher pw) throws Exception {
        if (ySlice.getVariable().isDecremental()) {
            ySlice.getVariable().decrement(pw);
            if (xSlice.getVariable() instanceof IndexVariable) {
                setXSlice(new IndexVariable(ySlice.getVariable().getDataLength(),
                        ySlice.getVariable().getIndexStart()), 0);
            }
        }
        if (xSlice.getVariable().isDecremental()) {
            xSlice.getVariable().decrement(pw);
            if (ySlice.getVariable() instanceof IndexVariable) {
                setYSlice(new IndexVariable(xSlice.getVariable().getDataLength(),
                        xSlice.getVariable().getIndexStart()), 0);
            }
        }
        fireModelChanged();
    }

    /**
     * Same rules as setXSlice: non-null variable, cached data set, no model change fired.
     */
    public final void setYSlice(final Variable var, final int index) {
        ySlice.setVariable(var);
        ySlice.setIndex(index);
        ydata = var.getDataSet(index);
    }

    protected final GraphData.LabelComboPanel getXSelector() {
        return xSelector;
    }

    protected final GraphData.LabelComboPanel getYSelector() {
        return ySelector;
    }

    /**
     * The point index runs from 0 to getValueCount() - 1, read from the slice's data set.
     */
    public final Object getYValueAt(final int index) {
        return ySlice.getVariable().getDataAt(ySlice.getIndex(), index);
    }

    public Object getXValueAt(final int index) {
        return xSlice.getVariable().getDataAt(xSlice.getIndex(), index);
    }

    /**
     * The count comes from the X variable alone and is 0 before X is set, so the chart relies on Y
     * having at least as many points; index rebuilds keep the two lengths equal when one axis is
     * the index.
     */
    public final int getValueCount() {
        return ((xSlice.getVariable() != null) ? xSlice.getVariable().getDataLength() : 0);
    }

    public GraphData.Slice getXSlice() {
        return xSlice;
    }

    public GraphData.Slice getYSlice() {
        return ySlice;
    }

    /**
     * Range queries pass the slice's variable and data-set index to the shared helpers in
     * GraphData.
     */
    public double getXMaxValue() {
        return getMaxValue(xSlice.getVariable(), xSlice.getIndex());
    }

    public double getYMaxValue() {
        return getMaxValue(ySlice.getVariable(), ySlice.getIndex());
    }

    public double getXMinValue() {
        return getMinValue(xSlice.getVariable(), xSlice.getIndex());
    }

    public double getYMinValue() {
        return getMinValue(ySlice.getVariable(), ySlice.getIndex());
    }

    /**
     * Stores the button on every call, even when the panel is cached, so the most recently passed
     * button is the one the selection events toggle.
     */
    public GraphDataVariableSelectionPanel getCentrePanel(final JButton addButton) {
        this.addButton = addButton;

        if (centrePanel != null) {
            return centrePanel;
        }

        // Built only once; later calls return the same panel with its selectors intact.
        final GraphDataVariableSelectionPanel2D retPanel = new GraphDataVariableSelectionPanel2D(this);
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        retPanel.setLayout(layout);
        // Preloads each selector with its committed variable, or None when that axis has never
        // been set, so a fresh panel starts with the add button's None path.
        if (xSlice.getVariable() != null) {
            xSelector.setSelectedItem(xSlice.getVariable());
        } else {
            xSelector.setSelectedItem(graphManager.getNoneVariable());
        }
        if (ySlice.getVariable() != null) {
            ySelector.setSelectedItem(ySlice.getVariable());
        } else {
            ySelector.setSelectedItem(graphManager.getNoneVariable());
        }

        // X sits at row 0 and Y at row 1, both anchored east with equal horizontal weight.
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 0.5;
        c.weighty = 1.0;
        layout.setConstraints(getXSelector(), c);
        retPanel.add(getXSelector());

        c.gridx = 0;
        c.gridy = 1;
        // Only the Y selector spans two columns; the constraints object is reused, and this is its
        // last use.
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 0.5;
        c.weighty = 1.0;
        layout.setConstraints(getYSelector(), c);
        retPanel.add(getYSelector());

        this.centrePanel = retPanel;
        return retPanel;
    }

    /**
     * Copies the selector choices into the slices. The first call, with both slices empty, always
     * builds them; later calls rebuild only when a choice changed, and every rebuild resets both
     * data-set indices to 0.
     */
    protected void updateComponents() {
        if (xSlice.getVariable() == null && ySlice.getVariable() == null) {
            // X is checked for the index first, so an Index-against-Index choice would take this
            // branch; validate rejects that pairing beforehand.
            if (xSelector.getVariable().equals(GraphManager.getIndex())) {
                // The index axis takes its length and start from the other axis, e.g. a 200-point
                // Y gives X an IndexVariable(200, Y's index start).
                setXSlice(new IndexVariable(
                        ySelector.getVariable().getDataLength(),
                        ySelector.getVariable().getIndexStart()), 0);
                setYSlice(ySelector.getVariable(), 0);

            } else if (ySelector.getVariable().equals(GraphManager.getIndex())) {
                setYSlice(new IndexVariable(
                        xSelector.getVariable().getDataLength(),
                        xSelector.getVariable().getIndexStart()), 0);
                setXSlice(xSelector.getVariable(), 0);
            } else {
                setYSlice(ySelector.getVariable(), 0);
                setXSlice(xSelector.getVariable(), 0);
            }
            fireModelChanged();
            return;
        }

        // don't reset variables if the variable/index has not changed
        boolean xNotChanged
                = xSlice.getVariable().equals(xSelector.getComboBox().getSelectedItem())
                || ((xSlice.getVariable() instanceof IndexVariable)
                && xSelector.getComboBox().getSelectedItem().equals(GraphManager.getIndex())
                && xSlice.getVariable().getDataLength() == ySlice.getVariable().getDataLength());

        // An index axis counts as unchanged only while Index is still selected and its length
        // still matches the other axis; e.g. an X index of 100 points with a Y now holding 120
        // counts as changed and is rebuilt.
        boolean yNotChanged
                = ySlice.getVariable().equals(ySelector.getComboBox().getSelectedItem())
                || ((ySlice.getVariable() instanceof IndexVariable)
                && ySelector.getComboBox().getSelectedItem().equals(GraphManager.getIndex())
                && ySlice.getVariable().getDataLength() == xSlice.getVariable().getDataLength());

        // Nothing changed, so no slices are replaced and no model change is fired.
        if (xNotChanged && yNotChanged) {
            return;
        }
        if (xSelector.getVariable().equals(GraphManager.getIndex())) {
            setXSlice(new IndexVariable(
                    ySelector.getVariable().getDataLength(), ySelector.getVariable().getIndexStart()), 0);
            setYSlice(ySelector.getVariable(), 0);
        } else if (ySelector.getVariable().equals(GraphManager.getIndex())) {
            setYSlice(new IndexVariable(
                    xSelector.getVariable().getDataLength(), xSelector.getVariable().getIndexStart()), 0);
            setXSlice(xSelector.getVariable(), 0);
        } else {
            setYSlice(ySelector.getVariable(), 0);
            setXSlice(xSelector.getVariable(), 0);
        }
        fireModelChanged();
    }

    /**
     * Runs the same unchanged test as updateComponents without applying anything; it assumes both
     * slices already hold variables.
     */
    private boolean isComponentsChanged() {
        boolean xNotChanged
                = xSlice.getVariable().equals(xSelector.getComboBox().getSelectedItem())
                || ((xSlice.getVariable() instanceof IndexVariable)
                && xSelector.getComboBox().getSelectedItem().equals(GraphManager.getIndex())
                && xSlice.getVariable().getDataLength() == ySlice.getVariable().getDataLength());
        boolean yNotChanged
                = ySlice.getVariable().equals(ySelector.getComboBox().getSelectedItem())
                || ((ySlice.getVariable() instanceof IndexVariable)
                && ySelector.getComboBox().getSelectedItem().equals(GraphManager.getIndex())
                && ySlice.getVariable().getDataLength() == xSlice.getVariable().getDataLength());
        return !(xNotChanged && yNotChanged);
    }

    /**
     * When both axes are non-index, Y's step count replaces X's; it is 0 when both axes are index
     * variables.
     */
    public int getNumberOfSteps() {
        int noOfSteps = 0;
        if (!(xSlice.getVariable() instanceof IndexVariable)) {
            noOfSteps = xSlice.getVariable().getNumberOfSteps();
        }
        if (!(ySlice.getVariable() instanceof IndexVariable)) {
            noOfSteps = ySlice.getVariable().getNumberOfSteps();
        }
        return noOfSteps;
    }

    /**
     * Moves each axis whose variable accepts the step, Y before X, rebuilding an index on the
     * opposite axis to the new length, then fires one model change.
     */
    public void setStepPosition(final int value, final int maxValue, final ProgressWatcher pw) {
        if (ySlice.getVariable().isStepValid(value, maxValue)) {
            ySlice.getVariable().setStepPosition(value, maxValue, pw);
            if (xSlice.getVariable() instanceof IndexVariable) {
                setXSlice(new IndexVariable(ySlice.getVariable().getDataLength(),
                        ySlice.getVariable().getIndexStart()), 0);
            }
        }
        if (xSlice.getVariable().isStepValid(value, maxValue)) {
            xSlice.getVariable().setStepPosition(value, maxValue, pw);
            if (ySlice.getVariable() instanceof IndexVariable) {
                setYSlice(new IndexVariable(xSlice.getVariable().getDataLength(),
                        xSlice.getVariable().getIndexStart()), 0);
            }
        }
        fireModelChanged();
    }

    /**
     * Same sequence as setStepPosition for animation steps, without a progress watcher.
     */
    public void setAniStepPosition(final int pos, final int max) {
        if (ySlice.getVariable().isStepValid(pos, max)) {
            ySlice.getVariable().setAniStepPosition(pos, max);
            if (xSlice.getVariable() instanceof IndexVariable) {
                setXSlice(new IndexVariable(ySlice.getVariable().getDataLength(),
                        ySlice.getVariable().getIndexStart()), 0);
            }
        }
        if (xSlice.getVariable().isStepValid(pos, max)) {
            xSlice.getVariable().setAniStepPosition(pos, max);
            if (ySlice.getVariable() instanceof IndexVariable) {
                setYSlice(new IndexVariable(xSlice.getVariable().getDataLength(),
                        xSlice.getVariable().getIndexStart()), 0);
            }
        }
        fireModelChanged();
    }

    /**
     * Static nested panel that holds an explicit owner and forwards its two update hooks to that
     * owner's updateComponents and isComponentsChanged.
     */
    private static final class GraphDataVariableSelectionPanel2D extends GraphDataVariableSelectionPanel {

        private final GraphData2D owner;

        private GraphDataVariableSelectionPanel2D(final GraphData2D owner) {
            this.owner = owner;
        }

        @Override
        protected void updateGraphComponents() {
            owner.updateComponents();
        }

        @Override
        protected boolean isGraphComponentsChanged() {
            return owner.isComponentsChanged();
        }
    }

}
