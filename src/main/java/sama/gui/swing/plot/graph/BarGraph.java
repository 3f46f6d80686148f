/*
 * Shows bar series in a Swing chart panel, with a category x axis and a linear y axis. The
 * constructor builds a Chart2D from a grid and both axes, wraps it in a labelled chart with a
 * legend on the right, and places it in a panel with tool tips enabled. Each added
 * BarSeriesGraphData becomes a BarSeries tied to the shared x and y mappers, and
 * removeDataFromGraph takes it back off the chart. Every log-axis query returns false.
 */
package sama.gui.swing.plot.graph;

import javax.swing.JPanel;

import lt.selmera.chart.Axis;
import lt.selmera.chart.ChartObject;
import lt.selmera.chart.Grid;
import lt.selmera.chart.MultiSeriesChartBase;
import lt.selmera.chart.View;
import lt.selmera.chart.chart2D.Axis2DX;
import lt.selmera.chart.chart2D.Axis2DY;
import lt.selmera.chart.chart2D.BarSeries;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart2D.PlaneMapper2D;
import lt.selmera.chart.chart2D.SimpleLinearLabelLayouter;
import lt.selmera.chart.legend.Legend;
import lt.selmera.chart.mapper.LabelAxisMapper;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.swing.JChartPanel;
import lt.selmera.chart.view.LabeledChart;

import sama.gui.swing.plot.GraphAxis;
import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.Plugin;
import sama.gui.swing.plot.data.BarSeriesGraphData;

public final class BarGraph extends GraphModel2D {

	private LabeledChart topChart;

	private final Chart2D chart = new Chart2D();

	private final Legend legend = new Legend();

	/**
	 * Instance constants passed to BarSeries.setOrientation; orientation starts at HORIZONTAL (0)
	 * and nothing in this class changes it.
	 */
	public final int VERTICAL = 1;

	public final int HORIZONTAL = 0;
	
    private int orientation = HORIZONTAL;


	// axis of chart
	private MathAxisMapper yMapper;

	private LabelAxisMapper xMapper;

	private Axis2DX axisX;

	private Axis2DY axisY;

	GraphAxis yAxis = getYAxis();
	
	GraphAxis xAxis = getXAxis();
	
    boolean chartAdded = false;
    
    
    private BarSeriesGraphData conn;

	private BarSeries connBar;


    private final String[] strorientation = {"Vertical",
            "Horizontal"};

    private final JChartPanel panel;

	public BarGraph(String name, GraphManager graphManager) {
		super(name, graphManager);
		int index = 0;
		int no_of_chart_objs = 3;
		ChartObject[] chartObjects = new ChartObject[no_of_chart_objs];
	
		// axisY and yMapper must already hold the objects built by getMChartYAxis when this line
		// runs, or it throws NullPointerException. The grid below shares that same yMapper with
		// axisY and with every bar series.
		axisY.setLabelLayout(new SimpleLinearLabelLayouter());
		Grid grid = new Grid(new PlaneMapper2D(), yMapper, null);
		chartObjects[index] = grid;

		index++;
		chartObjects[index] = axisX;

		index++;
		chartObjects[index] = axisY;
		
		index++;

		// The three objects fill the array exactly; bar series are not placed here but appended
		// one by one by addDataToGraph.
		chart.setObjects(chartObjects);
		chart.setYAxis(axisY);
		chart.setXAxis(axisX);

		topChart = new LabeledChart(chart);
		topChart.setTitle(getName());
		topChart.setRightView(legend);
		panel = new JChartPanel(topChart);
		panel.enableToolTips();
	}

	protected  boolean isXAxisLogAllowed(){
		return false;
	}
	

	protected  boolean isYAxisLogAllowed(){
		return false;
	}
	
	public final boolean isLogAllowed() {
		return false;
	}

	public final boolean isAxisCurrentlyLog() {
		return false;
	}

	protected void isDataAcceptable(GraphData graphData) throws IllegalArgumentException {
		if (!(graphData instanceof BarSeriesGraphData)) {
			throw new IllegalArgumentException(" Not of BarGraph Type ");
		}
	}

	public boolean isMultiple(){
		return false;
	}

	public JPanel getChart() {
		return panel;
	}
	
	public View getPrintableChart() {
		return topChart;
	}

    protected void setName(String name){
    	super.setName(name);
    	// topChart is null until the constructor assigns it, so a call made before then only
    	// updates the stored name.
    	if(topChart != null){
    		topChart.setTitle(name);		
			topChart.invalidate();
    	}
    }

	public final GraphData getNewGraphData() {
		return new BarSeriesGraphData("Bar Graph Data", getGraphManager());
	}
	protected ChartObject getGraphDataAsChartObject(GraphData graphData){
		// The cast relies on isDataAcceptable having turned away other GraphData types; any other
		// type throws ClassCastException here.
		return ((BarSeriesGraphData) graphData).getBarSeries(xMapper, yMapper);
	}
	protected Plugin[] getPlugins() {
		return new Plugin[] { pluggrid };
	}

	public void updateChart() {
		panel.invalidate();
	}

	protected Axis getMChartYAxis() {
		// Each call replaces yMapper and axisY with a new pair whose range starts at 0 to 1, and
		// later code uses whichever pair was assigned last.
		yMapper = new MathAxisMapper(0, 1);
		axisY = new Axis2DY(yMapper);
		return axisY;
	}

	protected Axis getMChartXAxis() {
		xMapper = new LabelAxisMapper();
		axisX = new Axis2DX(xMapper);
		return axisX;
	}

	protected void addDataToGraph(GraphData graphData) {
		conn = (BarSeriesGraphData) graphData; 
		// the first data set defines the category keys of the x axis
		if(getNoOfGraphData() == 1){
			String[] keys= conn.getKeys();
			// Keys are registered in the order getKeys returns them; data sets added after the
			// first register none.
			for(int i=0;i<keys.length;i++){
				xMapper.registerKey(keys[i]);
			}
		}
		BarSeries connBar = conn.getBarSeries(xMapper, yMapper);
		// Every new series takes the current orientation, which stays HORIZONTAL because nothing
		// in this class reassigns it.
		connBar.setOrientation(orientation);
		chart.addObject(connBar);
	}
	
	protected MultiSeriesChartBase getMChartObject() {
		return chart;
	}

	protected void removeDataFromGraph(GraphData graphData) {
			conn = (BarSeriesGraphData) graphData;
			// The series is fetched from the data again, so removal only works if getBarSeries
			// returns the object that addDataToGraph put on the chart.
			BarSeries connBar = conn.getBarSeries(xMapper, yMapper);
			chart.removeObject(connBar);
	}

}
