/*
 * Shows pie data as both a 2D chart and a 3D chart, and a check box lets the user switch between
 * them. Both charts get the same name and graph manager. Every name change, added data set and
 * removed data set is passed to both, so they stay in step. CombGraphPanel stacks the two chart
 * panels in a CardLayout and shows the card that matches the check box. Printing always uses the
 * 2D chart, whichever card is showing.
 */
package sama.gui.swing.plot.graph;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lt.selmera.chart.MultiSeriesChartBase;
import lt.selmera.chart.View;

import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.Plugin;
import sama.gui.swing.plot.data.PieGraphData;

public final class CombPieGraph extends GraphModel1D {

	private final CombGraphPanel combGraphPanel;

	private final PieChart1D pieChart1D;

	private final PieGraph3D pieGraph3D;

	private final JPanel pieChart1DPanel;

	private final JPanel pieGraph3DPanel;

	public CombPieGraph(String name, boolean is3D, GraphManager graphManager) {
		super(name, graphManager);
		pieChart1D = new PieChart1D(name, graphManager);
		pieGraph3D = new PieGraph3D(name, graphManager);
		pieGraph3DPanel = pieGraph3D.getChart();
		pieChart1DPanel = pieChart1D.getChart();
		combGraphPanel = new CombGraphPanel(pieGraph3DPanel, pieChart1DPanel, is3D);
	}

	public JPanel getChart() {
		return combGraphPanel;
	}

	 protected void  setName(String s){
	    	super.setName(s);
	    	pieChart1D.setName(s);	
	    	pieGraph3D.setName(s);	
	    }



	protected void addDataToGraph(GraphData graphData) {
		pieChart1D.addDataToGraph(graphData);
		// Both charts get the same GraphData object, so it must suit each of them; the panel is
		// invalidated only after both have taken it.
		pieGraph3D.addDataToGraph(graphData);
		combGraphPanel.invalidate();
	}

	protected boolean isMultiple(){
		return false;
	}

	public GraphData getNewGraphData() {
		return new PieGraphData(" Pie Data", getGraphManager());
	}

	/**
	 * Reads the check box, not a stored flag, so it follows the user's latest choice rather than
	 * the is3D value given at construction.
	 */
	public boolean is3DGraph() {
		return combGraphPanel.tDCheckBox.isSelected();
	}

	protected void isDataAcceptable(GraphData graphData) throws IllegalArgumentException {
		if (!(graphData instanceof PieGraphData)) {
			throw new IllegalArgumentException(" Not of Pie Chart Type ");
		}
	}

	public View getPrintableChart() {
		return pieChart1D.getPrintableChart();
}

	/**
	 * No single chart object backs this graph, so null is returned; getPlugins below likewise
	 * offers no plugins.
	 */
	protected MultiSeriesChartBase getMChartObject() {
		return null;
	}


	protected Plugin[] getPlugins() {
		return null;
	}

	public void updateChart() {
		combGraphPanel.invalidate();
	}

	protected void removeDataFromGraph(GraphData graphData) {
		pieChart1D.removeDataFromGraph(graphData);
		pieGraph3D.removeDataFromGraph(graphData);
		combGraphPanel.invalidate();
	}


private class CombGraphPanel extends JPanel{
	
    private static final String tDStr = "3D";

    private static final String twoDStr = "2D";

    private final JCheckBox tDCheckBox = new JCheckBox("View As 3D");

    private final CardLayout cardLayout = new CardLayout();

    private final JPanel graphPanel = new JPanel(cardLayout);
	
	
	CombGraphPanel(JPanel tDGraph,JPanel twoDGraph, boolean is3D){
		setLayout(new BorderLayout());
        JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        southPanel.add(tDCheckBox);
        add(southPanel, BorderLayout.SOUTH);
		 // Cards are keyed by tDStr and twoDStr, and tDCheckBoxAction shows them by the same keys,
		 // so the strings must match.
		 graphPanel.add(tDGraph, tDStr);
	     graphPanel.add(twoDGraph,twoDStr);
	     // starts on the 2D chart; selecting the check box switches to 3D
	     cardLayout.last(graphPanel);
	     add(graphPanel, BorderLayout.CENTER);
	     // The listener must be attached before setSelected: with is3D true, setSelected then
	     // fires it and the 3D card is shown, whereas in the other order the 2D card would stay
	     // visible.
	     setAction();
	     tDCheckBox.setSelected(is3D);
	}

    private final void setAction() {
        tDCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
            	// A ChangeListener fires on rollover and press as well as on selection, so the
            	// action works out the card from isSelected each time instead of toggling.
            	tDCheckBoxAction();
            }
        });
    }
    private final void tDCheckBoxAction() {
    	if(tDCheckBox.isSelected()){
    		cardLayout.show(graphPanel,tDStr);
    	}else{
    		cardLayout.show(graphPanel,twoDStr);
    	}
    }
}
}
