/*
 * Draws a single contour map on linear x and y axes, with a colour legend along the bottom. Only
 * one contour is on the chart at a time. addDataToGraph removes any earlier one, rebuilds the
 * legend from the data's z range and contour count, and adds the new contour. It runs again when
 * the data reports an x selection change and after each increment. removeDataFromGraph clears both
 * contour and legend, so the next add starts empty. Axis titles are copied once at construction,
 * and the axes are made non-configurable.
 */
package sama.gui.swing.plot.graph;

import java.awt.Color;

import javax.swing.JPanel;

import lt.selmera.chart.Axis;
import lt.selmera.chart.ChartDataModelChangeEvent;
import lt.selmera.chart.ChartObject;
import lt.selmera.chart.MultiSeriesChartBase;
import lt.selmera.chart.View;
import lt.selmera.chart.chart2D.Axis2DX;
import lt.selmera.chart.chart2D.Axis2DY;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart2D.ContourMap;
import lt.selmera.chart.legend.Legend;
import lt.selmera.chart.legend.LegendBoxSymbol;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.swing.JChartPanel;
import lt.selmera.chart.view.LabeledChart;

import sama.gui.swing.plot.GraphAxis;
import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.Plugin;
import sama.gui.swing.plot.data.ContourGraphData;

public final class ContourMapGraph extends GraphModel2D {

	private final Chart2D chart = new Chart2D();

	private LabeledChart topChart;

	// axis of chart
	MathAxisMapper yMapper;

	MathAxisMapper xMapper;

	Axis2DX axisX;

	Axis2DY axisY;
	
	/**
	 * Field initializers run after the superclass constructor returns, so these hold the GraphAxis
	 * objects before the constructor body reads their titles.
	 */
	GraphAxis xAxis = getXAxis();
	
	GraphAxis yAxis = getYAxis();
	

	/**
	 * The contour currently on the chart, or null; addDataToGraph uses it to remove the previous
	 * map before adding a new one.
	 */
	ChartObject contour;
	
	private final JChartPanel chartPanel;

	private final Legend legend;

	
	public ContourMapGraph(String name, GraphManager graphManager) {
		super(name, graphManager);
		axisY.setTitle(yAxis.getTitle());
		axisX.setTitle(xAxis.getTitle());
		
		xAxis.setConfigurable(false);
		yAxis.setConfigurable(false);
		
		chart.setObjects(new ChartObject[]{axisX,axisY});
		chart.setYAxis(axisY);
		chart.setXAxis(axisX);
		topChart= new LabeledChart(chart);
		topChart.setTitle(getName());


		legend = new Legend(chart);
		// The legend is built on the chart itself but filled only by addDataToGraph; its rows are
		// limited to ten columns.
		legend.setMaxColumns(10);

		topChart.setBottomView(legend);
		chartPanel = new JChartPanel(topChart);

	
	}

	
	protected  boolean isXAxisLogAllowed(){
		return false;
	}
	

	protected  boolean isYAxisLogAllowed(){
		return false;
	}
	
	
	
	protected void isDataAcceptable(GraphData graphData)
    throws IllegalArgumentException {
		
		if(!(graphData instanceof ContourGraphData))
			throw new IllegalArgumentException(" Not of Conyour Chart Type ") ;
	}
	
	protected void  setName(String s){
    	super.setName(s);
    	if(topChart != null){
    		topChart.setTitle(s);			
    	}
    }

	public void modelChanged(ChartDataModelChangeEvent chartdatamodelchangeevent) {
		GraphData graphData = getGraphData();
		// The cast assumes the current data is a ContourGraphData, as isDataAcceptable requires.
		// The flag is cleared whether or not a rebuild ran, so one x selection change triggers at
		// most one rebuild before the superclass handles the event.
		if (((ContourGraphData) graphData).isXSelectionChange()) {
			addDataToGraph(graphData);
		}
		((ContourGraphData) graphData).setXSelectionChange(false);
		super.modelChanged(chartdatamodelchangeevent);
	}
	
	public View getPrintableChart() {
		return topChart;
	}

	public JPanel getChart() {
		return chartPanel;
	}

	protected Plugin[] getPlugins() {
		return null;
	}


	public boolean isMultiple(){
		return false;
	}


	protected Axis getMChartYAxis() {
		 yMapper = new MathAxisMapper(0, 1);
		 axisY = new Axis2DY(yMapper);
		 return axisY;
	}

	protected void updateAfterIncrement(){
		GraphData graphData = getGraphData();
		// Rebuilds the contour from the current data each time, replacing the one already on the
		// chart.
		addDataToGraph(graphData);		
	}

	protected Axis getMChartXAxis() {
		 xMapper = new MathAxisMapper(0, 1);
		 axisX = new Axis2DX(xMapper);
		 return axisX;
	}

	protected void addDataToGraph(GraphData graphData) {
		if(contour != null)
			chart.removeObject(contour);
		contour = ((ContourGraphData) graphData).getContour(); 
		ContourMap tmp = (ContourMap)contour;
		Color[] colors = ContourMap.createDefaultPalette(((ContourGraphData)graphData).getContourCount());
		// The legend is emptied even when colors is null, which leaves it with no entries.
		legend.removeAllEntries();
		// one legend entry per colour, each covering an equal slice of the z range
		if (colors!= null)
		{
			double min = ((ContourGraphData)graphData).getZMinValue();
			double max = ((ContourGraphData)graphData).getZMaxValue();
			// Example: z from 0 to 10 with four colours gives stepSize 2.5 and labels "0.0 to
			// 2.5", "2.5 to 5.0", "5.0 to 7.5" and "7.5 to 10.0". If max equals min, the step is
			// zero and every label shows the same range.
			double stepSize = (max-min)/colors.length;
			double incr = min;
			for (int i = 0; i < colors.length; i++)
			{
				LegendBoxSymbol l = new LegendBoxSymbol(colors[i]);
				String str = incr+" to "+ (incr+stepSize);
				incr += stepSize;
				legend.addEntry(str, l);
			}
		}
		updateRanges();
		chart.addObject(contour);
	}

	protected void removeDataFromGraph(GraphData graphData) {
		
		 // The map to remove is fetched from the data again, so removal only works if getContour
		 // returns the map that was added. Setting contour to null means the next addDataToGraph
		 // has nothing to remove.
		 chart.removeObject(((ContourGraphData)graphData).getContour());
		 legend.removeAllEntries();	
		 contour = null;		

	}


	protected MultiSeriesChartBase getMChartObject() {
		return chart;
	}


	protected ChartObject getGraphDataAsChartObject(GraphData graphData){
		return ((ContourGraphData)graphData).getContour(); 
	}
	
  public GraphData getNewGraphData(){
   return new ContourGraphData("Contour ", getGraphManager());
  }

  public void updateChart() {
  	// Only the Chart2D is invalidated, not the surrounding chart panel.
  	chart.invalidate();
  }

}
