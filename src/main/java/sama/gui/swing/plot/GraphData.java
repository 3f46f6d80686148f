/*
 * Abstract base for named chart data models built on AbstractChartDataModel. Subclasses supply
 * their variables, validation, configuration panels and step or animation positioning, while the
 * default min and max lookups ask each Variable for its range on a given axis. The nested Slice
 * pairs a variable with an index, and LabelComboPanel is a labelled combo box that keeps any
 * IndexVariable selection pinned to the single index held by GraphManager.
 */
package sama.gui.swing.plot;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lt.selmera.chart.AbstractChartDataModel;

import sama.gui.swing.plot.variable.IndexVariable;
import sama.util.ProgressWatcher;

public abstract class GraphData extends AbstractChartDataModel{

  private String name;

  /**
   * The graphManager argument is accepted but not kept.
   */
  public GraphData(final String name, final GraphManager graphManager){
    this.name = name;
  }

  /**
   * Returning the name lets Swing lists and combo boxes show the data set by name.
   */
  public String toString(){
    return name;
  }

  public final String getName(){
    return name;
  }

  public final void setName(final String name){
    this.name = name;
  }

  protected abstract void animate();

  protected abstract boolean isAnimatable();

  protected abstract Variable[] getVariables();

  protected abstract boolean containsVariable(Variable v);

  protected abstract boolean validate() throws IllegalArgumentException;

  public abstract GraphDataVariableSelectionPanel getCentrePanel(final JButton okButton);

  public abstract SpecificGraphDataPanel getSpecificPanel();

  public abstract int getNumberOfSteps();

  public abstract void setAniStepPosition(final int stepPosition, final int incrementalStepPosition);

  public abstract void setStepPosition(final int stepPosition, final int incrementalStepPosition, final ProgressWatcher progressWatcher);

  /**
   * The axis code is passed to the variable unchanged; subclasses may override either lookup.
   */
  public double getMaxValue(final Variable v, final int correspondingGraphAxis) {
    return v.getMaximumValue(correspondingGraphAxis);
  }

  public double getMinValue(final Variable v, final int correspondingGraphAxis) {
    return v.getMinimumValue(correspondingGraphAxis);
  }

  public static final class Slice{

    private Variable variable;
    private int index;

    /**
     * The protected constructor sets both fields; the public no-argument one leaves variable null
     * and index 0 until the setters are called.
     */
    protected Slice(final Variable variable, final int index){
      this.variable = variable;
      this.index = index;
    }

    public Slice(){}

    public final Variable getVariable(){
      return variable;
    }

    public final int getIndex(){
      return index;
    }

    public final void setVariable(final Variable variable){
      this.variable = variable;
    }

    public final void setIndex(final int index){
      this.index = index;
    }
  }

  public static final class LabelComboPanel extends JPanel{

    private final JLabel label = new JLabel();
    private final JComboBox comboBox = new JComboBox();

    private Slice slice = null;

    public LabelComboPanel(final String name){

      label.setText(name);
      setLayout(new FlowLayout(FlowLayout.LEADING));
      add(label);
      add(comboBox);
      // The minimum size is fixed to the preferred size at construction time, before any model is
      // set.
      comboBox.setMinimumSize(comboBox.getPreferredSize());
      comboBox.addItemListener(new ItemListener(){
        @Override
        public void itemStateChanged(final ItemEvent e) {selectionEvent(e);}});
      setAction();
    }

    /**
     * When an IndexVariable other than GraphManager's shared index is selected, the shared index
     * is selected in its place. The resulting second event carries the shared index, so it returns
     * at the second check and the swap does not repeat.
     */
    private final void selectionEvent(final ItemEvent e){
      if(e.getItem() == null){return;}
      if(!(e.getItem() instanceof IndexVariable && !e.getItem().equals(GraphManager.getIndex()))){return;}
      comboBox.setSelectedItem(GraphManager.getIndex());
    }

    private final void setAction(){}

    public void setLabel(final String name){label.setText(name);}

    public void setSlice(final Slice slice){this.slice = slice;}

    public final void setModel(final ComboBoxModel comboBoxModel){this.comboBox.setModel(comboBoxModel);}

    /**
     * A selected item that is not a Variable makes this cast throw ClassCastException; an empty
     * selection returns null.
     */
    public final Variable getVariable(){return (Variable)this.comboBox.getSelectedItem();}

    public final void setSelectedItem(final Object value){comboBox.setSelectedItem(value);}

    public final JComboBox getComboBox(){return comboBox;}
  }
}
