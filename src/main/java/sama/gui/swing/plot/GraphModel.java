/*
 * Keeps the graph data shown on one chart in a combo box model, along with a step slider whose
 * range follows the largest step count among that data. Adding data first runs the subclass check,
 * an optional log-axis test, validation and a duplicate test, and only then hands the data to the
 * chart, the manager and the step range; removal undoes these steps. When the slider settles on a
 * new value, a background worker moves each data item to that step behind a progress dialog.
 * Animation threads push the shared range forward one step per tick until they reach the end or
 * are interrupted, and change listeners are told after each chart update.
 */
package sama.gui.swing.plot;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoundedRangeModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import lt.selmera.chart.ChartDataModelChangeEvent;
import lt.selmera.chart.ChartDataModelListener;
import lt.selmera.chart.MultiSeriesChartBase;
import lt.selmera.chart.View;

import sama.gui.Awt;
import sama.gui.ProgressDialog;
import sama.gui.swing.LazySwingWorker;
import sama.image.ImageResourceLoader;
import sama.io.parser.graphplot.GraphObject;
import sama.util.Debug;
import sama.util.ProgressWatcher;

public abstract  class GraphModel implements ChartDataModelListener {


	/**
	 * The combo box model is the only store of the plotted data; its size and order define the
	 * indices used by getGraphData and by every loop over the data.
	 */
	private final DefaultComboBoxModel graphDataComboBoxModel=new DefaultComboBoxModel();
	/**
	 * Step last handed to the data; the slider listener compares the settled value against it so
	 * that a repeated value does not start another worker.
	 */
	private int currValue=0;
	/**
	 * Largest step count currently in the range; it is reset together with the range and passed to
	 * the configuration panel.
	 */
	private int maxValue=0;

	public final static double LOWEST_RANGE_VALUE=-Double.MAX_VALUE;
	public final static double HIGHEST_RANGE_VALUE=Double.MAX_VALUE;

	protected final Plugin plugzoomer=new Plugin("Zoomer");
	protected final Plugin pluggrid=new Plugin("Grid  ");
	protected final Plugin plugrotator=new Plugin("3DRotator");

	//Actions
	private final Action plusButton;
	private final Action minusButton;
	private final Action animateButton;
	private final Action stopAnimateButton;

	/**
	 * Running AnimateAgent objects. Each agent removes itself when it finishes or is interrupted,
	 * and stopAnimate walks a copied array, so those removals do not disturb its loop.
	 */
	private final Vector activeAnimationThreads=new Vector();

	private String name;
	/**
	 * One event, with this model as its source, is reused for every notification.
	 */
	private ChangeEvent modelChanged=new ChangeEvent(this);

	private EventListenerList listenerList = new EventListenerList();

	private GraphObject graphObject;

	private final GraphManager graphManager;

	/**
	 * Value, extent, minimum and maximum all start at zero; the slider is built on this same
	 * model, so each setRangeProperties call also moves the slider.
	 */
	private final BoundedRangeModel range=new DefaultBoundedRangeModel(0,0,0,0);
	private final JSlider slider;
	/**
	 * Label table shared with the slider; at first it holds only the label for step 0.
	 */
	private final Hashtable labelHash=new Hashtable();
	private final JTextField stepNoTextField=new JTextField(4);

	private GraphConfigurationPanel graphConfigurationPanel;

	public  GraphModel(String name,GraphManager graphManager) {
		this.name=name;
		this.graphManager=graphManager;

		slider=new JSlider(range);
		slider.setPaintLabels(true);
		labelHash.put(new Integer(0), new JLabel("0"));
		slider.setLabelTable(labelHash);

		// Events that arrive while the value is still adjusting (a drag, or an animation tick) are
		// ignored, as are settled values equal to the step already applied, so one worker starts
		// per settled new value.
		slider.addChangeListener( new  ChangeListener(){
			public void stateChanged(ChangeEvent evt){


				if(!range.getValueIsAdjusting())
						{
			if(currValue==range.getValue())return;
			setStepValue();
			}
			}
		});

		 plusButton=
			new AbstractAction("next step",
				new ImageIcon(ImageResourceLoader.getImage("/resources/jlfgr/toolbarButtonGraphics/media/StepForward16.gif")))
			{
						public void actionPerformed(ActionEvent evt) {

					}
						};


		minusButton=
			new AbstractAction("prevoius step",
				new ImageIcon(ImageResourceLoader.getImage("/resources/jlfgr/toolbarButtonGraphics/media/StepBack16.gif")))
			{
						public void actionPerformed(ActionEvent evt) {

					}
						};
		animateButton=
			new AbstractAction("play",
				new ImageIcon(ImageResourceLoader.getImage("/resources/jlfgr/toolbarButtonGraphics/media/Play16.gif")))
			{
						public void actionPerformed(ActionEvent evt) {

					}
						};

		stopAnimateButton=
			new AbstractAction("pause",
				new ImageIcon(ImageResourceLoader.getImage("/resources/jlfgr/toolbarButtonGraphics/media/Pause16.gif")))
			{
						public void actionPerformed(ActionEvent evt) {

					}
						};

		// The step actions begin disabled; play and pause keep the default enabled state.
		plusButton.setEnabled(false);
		minusButton.setEnabled(false);
	}

	/**
	* Run a thread for updating the data
	*/
	private final void setStepValue()
	{
			// The panel's step controls are disabled before the worker starts; SetStepAgent
			// enables them again when it returns, whether the data list was empty, the steps
			// succeeded or an exception occurred.
			if(graphConfigurationPanel!=null)graphConfigurationPanel.setStepEnabled(false);
				// The worker starts itself in its constructor, so no reference is kept; currValue
				// is recorded as soon as the worker is started, not when it finishes.
				new SetStepAgent(this,0,range.getValue(),range.getMaximum(),graphConfigurationPanel);
				this.currValue=range.getValue();
	}



	public final String getName() {
		return name;
	}

	protected void setName(final String name) {
		this.name = name;
	}
	/**
	 * Returns true as soon as any data item reports the variable, and false when there is no data.
	 */
	protected boolean containsVariable(final Variable variable) {
		for(int i=0;i<this.getNoOfGraphData();i++)
			if(this.getGraphData(i).containsVariable(variable))return true;

		return false;
	}

	protected final GraphManager getGraphManager() {
		return graphManager;
	}

	/**
	 * Returns null when there is no data; otherwise it joins each item's variables in combo order,
	 * skipping items that return null, into a buffer sized at six per item, then trims it to the
	 * count copied. For example, items with 2 and 3 variables give a 5-element array.
	 */
	public Variable[] getVariables() {
		int p=0;
		if(getNoOfGraphData()==0)return null;

		Variable[] variables=new Variable[getNoOfGraphData()*6];

		for(int i=0;i<getNoOfGraphData();i++) {
			final GraphData graphData=getGraphData(i);
			final Variable[] vars=graphData.getVariables();
			if(vars==null)continue;
			System.arraycopy(vars,0,variables,p,vars.length);
			p+=vars.length;
            }

		Variable[] vars=new Variable[p];
			System.arraycopy(variables,0,vars,0,p);
			return vars;
	}

	/**
	 * Removes duplicates by equals and keeps the first occurrence of each, so [a, b, a, c] becomes
	 * [a, b, c]; each candidate is checked against the whole list of variables kept so far.
	 */
	public Variable[] getExclusiveVariables() {
		final Variable[] mixedVariables=getVariables();

		if(mixedVariables==null)return null;

                Variable[] singlarVariables= new Variable[mixedVariables.length];
                int p =0;
		// Marks that tmpVar is already kept; it is reset after each element so that it applies to
		// one candidate only.
		boolean init=false;

		for(int i=0;i<mixedVariables.length;i++) {
			final Variable tmpVar=mixedVariables[i];

			for(int m=0;m<singlarVariables.length;m++)
				if(singlarVariables[m]!=null &&  singlarVariables[m].equals(tmpVar))
					init=true;

				if(!init)
					singlarVariables[p++]=tmpVar;

			init=false;
			}

			Variable[] vars=new Variable[p];
			System.arraycopy(singlarVariables,0,vars,0,p);
			return vars;
		}

	public final Action getPlusButton() {
				return plusButton;
			}

	public final JSlider getSlider() {
			return slider;
			}

	public  void modelChanged(ChartDataModelChangeEvent event) {
			updateRanges();
			}

	public final Action getAnimateButton() {
					return animateButton;
					}

	public final Action getStopAnimateButton() {
					return stopAnimateButton;
					}

	public final Action getMinusButton() {
					return minusButton;
					}

	/**
	 * The item leaves the combo model first, so removeFromRange sees the count after removal and
	 * can tell when the list has become empty.
	 */
	public final void removeGraphData(final GraphData graphData) {
		this.graphDataComboBoxModel.removeElement(graphData);
		this.removeDataFromGraph(graphData);
		graphData.removeListener(this);
		this.removeFromRange(graphData);
		}

	public final DefaultComboBoxModel getGraphDataComboBoxModel() {
			return this.graphDataComboBoxModel;
			}

	public boolean containsGraphData(final GraphData graphData) {
			return this.graphDataComboBoxModel.getIndexOf(graphData)!=-1;
			}

	public View getPrintableView() {
				return this.getPrintableChart();

			}

	public GraphData getGraphData(final int index) {
						return index>this.graphDataComboBoxModel.getSize()?null:(GraphData)graphDataComboBoxModel.getElementAt(index);
					}



	public GraphData getGraphData() {
							// Returns the first item in combo order, or null when the list is
							// empty.
							return 0 == graphDataComboBoxModel.getSize()?null:(GraphData)graphDataComboBoxModel.getElementAt(0);
						}

	public int getNoOfGraphData() {
								return this.graphDataComboBoxModel.getSize();
							}

	/**
	 * No check touches the list, chart or range; a rejected item leaves them unchanged unless the
	 * subclass check or validate changes them.
	 */
	public final void addGraphData( final GraphData graphData)
								throws IllegalArgumentException
							{
								this.isDataAcceptable(graphData);
								// Applies only to models that implement GraphLogable while a log
								// axis is active; data the model reports as not plottable on that
								// axis is rejected.
								if( this instanceof GraphLogable
											&&((GraphLogable)this).isCurrentlyLog()&& !((GraphLogable)this).isGraphDataPlotable(graphData))
									throw new IllegalArgumentException("Data cannot be plotted on log axis");


								graphData.validate();

									if(this.graphDataComboBoxModel.getIndexOf(graphData)!=-1)
										throw new IllegalArgumentException(" Data already added to graph " );


									// A model that is not multiple keeps a single item, so the
									// list is cleared before the new one is added.
									if(this.isMultiple())
										this.graphDataComboBoxModel.addElement(graphData);
									else {
										this.graphDataComboBoxModel.removeAllElements();
										 this.graphDataComboBoxModel.addElement(graphData);
										 }

									// The chart receives the data before the ranges are
									// recomputed; after that the model listens for data changes,
									// which call updateRanges again through modelChanged.
									this.addDataToGraph(graphData);
									this.updateRanges();

									graphData.addListener(this);
									graphManager.addGraphData(graphData);
									this.addToRange(graphData);

							}


	/**
	 * The range only grows here. With a maximum of 10, an item with 25 steps resets the range to
	 * 0..25 at step 0, while an item with 8 steps leaves it unchanged.
	 */
	private void addToRange(final GraphData graphData)
							{
									final int steps=graphData.getNumberOfSteps();
									if(steps>this.range.getMaximum())
									{
									currValue=0;
									maxValue=steps;
									this.range.setRangeProperties(0,0,0,steps,false);

									if(this.graphConfigurationPanel!=null)
										this.graphConfigurationPanel.setMax(this.maxValue);
									}
							}

	/**
	 * The range drops back to 0..0 only when no data is left and the removed item's step count
	 * equals the current maximum.
	 */
	private void removeFromRange(final GraphData graphData)
							{

									final int steps=graphData.getNumberOfSteps();
									if(steps==this.range.getMaximum()&&this.getNoOfGraphData()==0)
									{
									currValue=0;
									maxValue=0;
									this.range.setRangeProperties(0,0,0,maxValue,false);
									if(this.graphConfigurationPanel!=null)
										this.graphConfigurationPanel.setMax(this.maxValue);
									}
							}
	public abstract GraphData getNewGraphData();



	public abstract View getPrintableChart();
	public abstract JPanel getChart();


	/**
	 * The chart is redrawn before listeners hear of it, and the shared modelChanged event is
	 * passed to them.
	 */
	public void updateChartAndFireEvent() {
				this.updateChart();
				this.fireStateChanged(this.modelChanged);
				}

	public abstract void updateChart();

	protected abstract GraphAxis[] getAxis();

	protected abstract Plugin[] getPlugins();

	protected abstract void isDataAcceptable(final GraphData graphData)
						throws IllegalArgumentException;

	protected abstract boolean isMultiple();

	protected abstract void updateRanges();

	protected abstract MultiSeriesChartBase getMChartObject();
	protected abstract void addDataToGraph(final GraphData graphData);

	protected abstract void removeDataFromGraph(final GraphData graphData);

	protected void updateAfterIncrement(){}

	/**
	 * Returns true if at least one data item can animate.
	 */
	protected boolean isAnimatable() {

		for(int i=0;i<getNoOfGraphData();i++) {
					if(this.getGraphData(i).isAnimatable())return true;

		}
					return false;
				}

	/**
	 * Works from a snapshot of the list, because each interrupt removes its agent from the live
	 * Vector.
	 */
	protected void stopAnimate() {
				final Object[] agents=activeAnimationThreads.toArray();
				for(int i=0;i<agents.length;i++)
					((AnimateAgent)agents[i]).interrupt();
					}

	/**
	 * The agent starts its own thread at once, running from the current slider value to the range
	 * maximum, and is stored so that stopAnimate can reach it.
	 */
	protected void  animate(final int animationSpeed,final GraphConfigurationPanel panel) {
					activeAnimationThreads.addElement(new AnimateAgent(this,0,activeAnimationThreads,
					animationSpeed,this.range.getValue(),this.range.getMaximum(),this.range,panel));
				}

	protected BoundedRangeModel getStepRange() {
		return range;
	}

	/**
	 * Returns a tenth of the value, so 250 gives 25.0.
	 */
	public static final double getTenPerCent(final double value) { return value*0.1;}

	/**
	 * Does nothing when the subclass has no chart object.
	 */
	protected void setActive(final boolean state){
		if(this.getMChartObject()==null)return;

		if(state)
			this.getMChartObject().activate();
		else
			this.getMChartObject().deactivate();
		}

	protected boolean isRangeApplicable() {
			return true;
		}

	public static abstract class SpecificPanel extends JPanel{
		public abstract  void updateOnOkButton();
	}

	protected SpecificPanel getSpecificConfigPanel() {	return null; }

	protected void setStepFraction(final double stepFraction){}

	protected final ComboBoxModel getDataGraphComboBoxModel() {
			return graphDataComboBoxModel;
		}

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError; it is used to fill
	 * changeListenerClass on first use.
	 */
	static Class classForName(String className) {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}

	public void addChangeListener(ChangeListener l) {
		listenerList.add((changeListenerClass==null)?(changeListenerClass=classForName("javax.swing.event.ChangeListener")):changeListenerClass, l);
		}

	public void removeChangeListener(ChangeListener l) {
		listenerList.remove((changeListenerClass==null)?(changeListenerClass=classForName("javax.swing.event.ChangeListener")):changeListenerClass, l);
	}

	/**
	 * Filled lazily by add, remove and fire; it is static, so every model shares it.
	 */
	static Class changeListenerClass;

	/**
	 * Notifies all listeners that have registered interest for
	 * notification on this event type.
	 * @see EventListenerList
	 */
	protected void fireStateChanged(ChangeEvent changeEvent) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2) {
			// Entries alternate between a listener type and a listener, so the type sits at i and
			// the listener at i+1.
			if (listeners[i]==((changeListenerClass==null)?(changeListenerClass=classForName("javax.swing.event.ChangeListener")):changeListenerClass)) {
				((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
			}
		}
	}
	/**
	 * Rebuilds the labels so that only the two ends show. For example, noOfSteps 40 with value 12
	 * labels "0" and "40" and puts the slider at 12, with minimum and extent zero.
	 */
	private void updateSlider(final int noOfSteps,final int value)
	{
		labelHash.clear();
		labelHash.put(new Integer(0), new JLabel("0"));
		labelHash.put(new Integer(noOfSteps), new JLabel(String.valueOf(noOfSteps)));
		this.range.setRangeProperties(value,0,0,noOfSteps,false);
		slider.setSnapToTicks(true);
		this.slider.setPaintLabels(true);
   		this.slider.setLabelTable(labelHash);
    	}

    public GraphObject getGraphObject() {
    	return graphObject;
    }

    public void setGraphObject(GraphObject graphObject) {
    	this.graphObject = graphObject;
    }

	public boolean isGraphAnimatable() {
    	return false;
    }

    /**
     * setStepValue, addToRange and removeFromRange check this panel for null before using it.
     */
    public void setGraphConfigPanel(final GraphConfigurationPanel panel) {
    	this.graphConfigurationPanel=panel;
    }

/**
 * Worker that moves each data item to one step position and reports through a progress dialog;
 * finished lets the subclass refresh through updateAfterIncrement.
 */
private static class SetStepAgent extends LazySwingWorker{

	private GraphModel graphModel;
	private int dataIndex;
	private int value;
	private int maxValue;
	private GraphConfigurationPanel panel;

    SetStepAgent(final GraphModel graphModel, int dataIndex, int value,int maxValue,
    		GraphConfigurationPanel panel) {
    	this.graphModel = graphModel;
    	this.dataIndex = dataIndex;
		this.value=value;
		this.maxValue=maxValue;
		this.panel=panel;

		start();
    }

    /**
     * With no data it only enables the step controls again. Otherwise the dialog is placed over
     * the window that holds the chart, which is cast to Frame, and an exception from any item ends
     * the loop, is logged, and is shown as a warning before the dialog is disposed.
     */
    public Object construct(){


	if(this.graphModel.getNoOfGraphData()==0){
		if(panel!=null)panel.setStepEnabled(true);
		return null;
		}

		ProgressWatcher pw;
		final ProgressDialog dialog=new ProgressDialog((Frame)
			SwingUtilities.windowForComponent(graphModel.getChart()));

				// The Regulator ties the dialog to the watcher passed into each setStepPosition
				// call.
				pw=new ProgressWatcher.Regulator(dialog);

    	try{
    			Awt.centerWindow(dialog,
    				graphModel.getChart(),null);
				dialog.show();


    		for(int i=0;i<graphModel.getNoOfGraphData();i++)
				graphModel.getGraphData(i).setStepPosition(value,maxValue,pw);

				dialog.dispose();

    		}catch(final Exception e){
			Debug.printStackTrace(e);

				JOptionPane.showMessageDialog(graphModel.getChart(),
					"Data Not Extracted "+e.getMessage(),
					"Warning", JOptionPane.WARNING_MESSAGE);

				dialog.dispose();
    		}
    		if(panel!=null)panel.setStepEnabled(true);
    		return null;
    	}
	public void finished(){
		this.graphModel.updateAfterIncrement();
	}
}

/**
 * Worker that shows a progress dialog centred on the chart and shows a warning if that fails;
 * finished calls updateAfterIncrement as SetStepAgent does.
 */
private static class CreateVariableAgent extends LazySwingWorker{

	private GraphModel graphModel;
	private int dataIndex;
	private boolean plus;

    CreateVariableAgent(final GraphModel graphModel, int dataIndex,boolean plus) {
    	this.graphModel = graphModel;
    	this.dataIndex = dataIndex;
		this.plus=plus;


		start();
    }

    public Object construct(){

		final ProgressDialog dialog=new ProgressDialog((Frame)
			SwingUtilities.windowForComponent(graphModel.getChart()));

			new ProgressWatcher.Regulator(dialog);

    	try{
    			Awt.centerWindow(dialog, graphModel.getChart(),null);
				dialog.show();

    		}catch(final Exception e){
			Debug.printStackTrace(e);
				JOptionPane.showMessageDialog(graphModel.getChart(),
					"Data Not Extracted "+e.getMessage(),
					"Warning", JOptionPane.WARNING_MESSAGE);

				dialog.dispose();
    		}
    		return null;
    	}
	public void finished(){
		this.graphModel.updateAfterIncrement();
	}
}

/**
 * An inner class, so run calls the enclosing model's getNoOfGraphData and updateAfterIncrement
 * directly; each agent owns one thread, started in its constructor.
 */
private class AnimateAgent implements Runnable {

		private GraphModel graphModel;
		private int dataIndex;
		private Vector activeAnimationThreads;
		private Thread p;
		private int animationSpeed;
		private int value;
		private int maxValue;
		private BoundedRangeModel range;
		private GraphConfigurationPanel panel;

		AnimateAgent(GraphModel gModel, int dataIndex,Vector activeAnimationThreads,
		int animationSpeed,int value, int maxValue,BoundedRangeModel range,
		GraphConfigurationPanel panel) {
		this.graphModel = gModel;
		this.dataIndex = dataIndex;
		this.activeAnimationThreads=activeAnimationThreads;
		this.animationSpeed=animationSpeed;
		this.value=value;
		this.maxValue=maxValue;
		this.range=range;
		this.panel= panel;

		p = new Thread(this);
		p.start();
		 }

		/**
		 * Each tick sets every item's animation step, sleeps animationSpeed milliseconds, advances
		 * the value and publishes it as adjusting, so the slider listener ignores it. From value 0
		 * with maximum 3, the items receive 0, 1 and 2; then value 3 is published as settled,
		 * which lets the slider listener apply it through SetStepAgent unless it equals currValue.
		 */
		public void run() {

		while(true){
			if(value<maxValue){
			for(int i=0;i<getNoOfGraphData();i++)
				graphModel.getGraphData(i).setAniStepPosition(this.value,this.maxValue);

				try {
					Thread.sleep(this.animationSpeed);
					} catch (InterruptedException ie) {

					if(activeAnimationThreads.contains(this))
						activeAnimationThreads.removeElement(this);

					break;
					}
				value+=1;
				this.range.setRangeProperties(this.value,0, 0, this.maxValue,true);
				updateAfterIncrement();
			}
			else {
				if(activeAnimationThreads.contains(this))
					activeAnimationThreads.removeElement(this);

				panel.setPauseEnabled(false);
				this.range.setRangeProperties(this.value, 0,0, this.maxValue,false);
				break;
			}

			}

		}

	/**
	 * Stops the thread, drops the agent from the list, resets the panel buttons and publishes the
	 * current value as settled, so the slider listener can apply that step.
	 */
	public void interrupt(){

		this.p.interrupt();
		if(activeAnimationThreads.contains(this))
			activeAnimationThreads.removeElement(this);
		this.panel.setPauseEnabled(false);
		if(panel!=null)
			this.panel.setStepEnabled(true);
		this.range.setRangeProperties(this.value, 0,0, this.maxValue,false);

	}

	}
}
