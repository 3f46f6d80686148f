package sama.gui.swing.plot.graph;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import lt.selmera.chart.Axis;
import lt.selmera.chart.ChartDataModelChangeEvent;
import lt.selmera.chart.ChartObject;
import lt.selmera.chart.Grid;
import lt.selmera.chart.MultiSeriesChartBase;
import lt.selmera.chart.View;
import lt.selmera.chart.chart3D.Axis3D;
import lt.selmera.chart.chart3D.Axis3DX;
import lt.selmera.chart.chart3D.Axis3DY;
import lt.selmera.chart.chart3D.Axis3DZ;
import lt.selmera.chart.chart3D.Chart3D;
import lt.selmera.chart.chart3D.ChartRotator;
import lt.selmera.chart.chart3D.PlaneMapper3DX;
import lt.selmera.chart.chart3D.PlaneMapper3DY;
import lt.selmera.chart.chart3D.PlaneMapper3DZ;
import lt.selmera.chart.legend.Legend;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.swing.JChartPanel;
import lt.selmera.chart.view.LabeledChart;

import sama.gui.swing.plot.GraphAxis;
import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.Plugin;
import sama.gui.swing.plot.data.SurfaceSeriesGraphData;

/**
 * Surface plot that, unlike the pie views, keeps one Chart3D and swaps only the surface and
 * contour objects when data changes.
 */
public final class SurfaceGraph3D extends GraphModel3D
{

  private double minimumSteps = 2.0;
  private int griddepth = 1;
  private LabeledChart topChart;
  private Chart3D chart = new Chart3D();
  private final ChartRotator rotator = new ChartRotator();
  private MathAxisMapper xMapper;
  private MathAxisMapper yMapper;
  private MathAxisMapper zMapper;
  /**
   * These fields have no initializer, so values set by getMChartXAxis/Y/Z during the super
   * constructor are kept. The constructor body dereferences them and needs those methods to have
   * run.
   */
  private Axis3D axisX;
  private Axis3D axisY;
  private Axis3D axisZ;
  private final GraphAxis xAxis = getXAxis();
  private final GraphAxis yAxis = getYAxis();
  private final GraphAxis zAxis = getZAxis();
  private JChartPanel panel;
  private ChartObject surface;
  private ChartObject contour;
  private final JPanel outPanel = new JPanel(new BorderLayout());
  //For Grid Setting
  Grid gridX = new Grid(new PlaneMapper3DX(0.0), yMapper, zMapper);
  Grid gridY = new Grid(new PlaneMapper3DY(0.0), xMapper, zMapper);
  Grid gridZ = new Grid(new PlaneMapper3DZ(0.0), xMapper, yMapper);

  public SurfaceGraph3D(String name, GraphManager graphManager)
  {
    super(name,graphManager);

    int index = 0;
    // Three grids plus three axes; this must equal the number of assignments below.
    int no_of_chart_objs = 6;
    ChartObject[] chartObjects = new ChartObject[no_of_chart_objs];

    chart.addPlugin(rotator);
    axisX.setTitle(xAxis.getTitle());
    axisY.setTitle(yAxis.getTitle());
    axisZ.setTitle(zAxis.getTitle());

    xAxis.setConfigurable(false);
    yAxis.setConfigurable(false);
    zAxis.setConfigurable(false);


	// compose all the objects in one array
    chartObjects[index++] = gridX;
    chartObjects[index++] = gridY;
    chartObjects[index++] = gridZ;
    chartObjects[index++] = axisX;
    chartObjects[index++] = axisY;
    chartObjects[index++] = axisZ;

	// set axes
    chart.setAxis(axisX, axisY, axisZ);
    chart.setObjects(chartObjects);
    topChart = new LabeledChart(chart);
    topChart.setTitle(getName());
    topChart.setRightView(new Legend(chart), 100);
    panel = new JChartPanel(topChart);
    outPanel.add(panel, BorderLayout.CENTER);
  }

  	/**
	* return the plugin array to be added corresponding to this chart
	* return null if none
	*/
    protected Plugin[] getPlugins(){
    return new Plugin[]{pluggrid};
    }

    /**
	 * Should be false if XAxis is not log allowed
	*/

	protected boolean isXAxisLogAllowed(){

	    return false;

	}

	/**
	 * Should be false if YAxis is not log allowed
	*/
	protected boolean isYAxisLogAllowed(){

	    return false;

	}

	/**
	 * Should be false if ZAxis is not log allowed
	*/

	protected boolean isZAxisLogAllowed(){
  		return false;
	}

 	/**
     * This will return the JPanel that will be added to the display
	 */
public JPanel getChart() {

return outPanel;

}

/**
 * Surface and contour are rebuilt only when the X selection changed. getGraphData() must return a
 * non-null SurfaceSeriesGraphData.
 */
public void modelChanged(ChartDataModelChangeEvent event){
	GraphData graphData = getGraphData();
    if (((SurfaceSeriesGraphData) graphData).isXSelectionChange()) {
	   	addDataToGraph(graphData);
    }
	((SurfaceSeriesGraphData) graphData).setXSelectionChange(false);
	super.modelChanged(event);
}


/**
   * Name of the Graph; Also used for printing
   */
protected void setName(String name)
{
    super.setName(name);
    if (topChart != null)
    {
        topChart.setTitle(name);

    }
}

/**
   * This will return the chart view for printing to local printers using custom printing data
*/
public View getPrintableChart() {

return topChart;

}



/**
	* This will return a dummy graphData that will be allocated for the adding purpose.
	* The returned object will be of same type as handled by the underlying graph
	*/
public GraphData getNewGraphData(){

    return new SurfaceSeriesGraphData("Surface ",getGraphManager());

}

  /**
	* Throws an IllegalArgumentException if the graph type and the passed data is incompatible
	*/
protected void isDataAcceptable(GraphData graphData)
       throws IllegalArgumentException {

        if (!(graphData instanceof SurfaceSeriesGraphData)) {

            throw new IllegalArgumentException(" Not of Surface Chart Type ");

        }

  }

public boolean isMultiple(){

	return false;

}

public void updateChart(){ chart.invalidate(); }

	protected void addDataToGraph(GraphData graphData){

		// Both are null before the first add. Removing the previous pair keeps repeated calls from
		// stacking surfaces.
		if(surface != null){
			chart.removeObject(surface);
		}
		if(contour != null){
			chart.removeObject(contour);
		}
		surface = ((SurfaceSeriesGraphData)graphData).getSurface();
		contour = ((SurfaceSeriesGraphData)graphData).getContourMap();
		chart.addObject(contour);
		chart.addObject(surface);

	}

 protected MultiSeriesChartBase getMChartObject() {

return chart;

}

protected void removeDataFromGraph(GraphData graphData){

		// Removes the objects the data returns now; the surface and contour fields keep their old
		// references.
		chart.removeObject(((SurfaceSeriesGraphData)graphData).getSurface());
    	chart.removeObject(((SurfaceSeriesGraphData)graphData).getContourMap());

	}

    /**
     * Re-adds the current graph data to the chart
	*/
    protected void updateAfterIncrement() {

    // Calling addDataToGraph again replaces rather than duplicates the surface and contour.
    GraphData graphData = getGraphData();
    addDataToGraph(graphData);

    }

protected Axis getMChartYAxis(){

    // Each call makes a new mapper and axis over 0.0 to 1.0 and overwrites the field.
    yMapper = new MathAxisMapper(0.0, 1.0);
    axisY = new Axis3DY(yMapper);
    return axisY;
  }


	  protected Axis  getMChartXAxis(){

		xMapper = new MathAxisMapper(0.0, 1.0);
		axisX = new Axis3DX(xMapper);
		return axisX;
	  }

	  protected Axis  getMChartZAxis(){

		zMapper = new MathAxisMapper(0.0, 1.0);
		axisZ = new Axis3DZ(zMapper);
		return axisZ;

	  }

}
