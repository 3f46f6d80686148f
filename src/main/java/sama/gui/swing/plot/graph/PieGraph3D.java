package sama.gui.swing.plot.graph;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import lt.selmera.chart.MultiSeriesChartBase;
import lt.selmera.chart.View;
import lt.selmera.chart.chart3D.ChartRotator;
import lt.selmera.chart.chart3D.PieChart3D;
import lt.selmera.chart.chart3D.PlaneMapper3DZ;
import lt.selmera.chart.legend.Legend;
import lt.selmera.chart.swing.JChartPanel;
import lt.selmera.chart.view.LabeledChart;

import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.Plugin;
import sama.gui.swing.plot.data.PieGraphData;
import sama.gui.swing.plot.variable.IndexVariable;
import sama.gui.swing.plot.variable.TestVariable;

/**
 * 3D pie view. Like the 2D pie, each add or remove discards the chart, legend and panel and builds
 * new ones inside holderPanel.
 */
public final class PieGraph3D extends GraphModel1D {

private PieChart3D pie;
private LabeledChart topChart;
private JChartPanel chartPanel;
/**
 * Placeholder data, shown when no data is attached and restored by removeDataFromGraph.
 */
private final GraphData pie3D;
/**
 * BorderLayout is fixed here so every later CENTER add in this class takes effect.
 */
private final JPanel holderPanel = new JPanel(new BorderLayout());

    public PieGraph3D(String name, GraphManager graphManager) {
        super(name,graphManager);
        pie3D = getNewGraphData();
        ((PieGraphData)pie3D).setXSlice(new TestVariable("init"),0);
        ((PieGraphData)pie3D).setYSlice(new IndexVariable(6),0);
        // The same two plane mappers are passed in addDataToGraph and removeDataFromGraph, so
        // rebuilt charts keep the same geometry.
        pie = new PieChart3D((PieGraphData)pie3D, new PlaneMapper3DZ(0.5), new PlaneMapper3DZ(0.4));
        // Plugins belong to the chart instance, so the rotator is attached again on each rebuild.
        pie.addPlugin(new ChartRotator());
        // create label view wrapper
        topChart = new LabeledChart(pie);
        topChart.setTitle(getName());
        // display center chart legend
        topChart.setRightView(
                new Legend(pie), 100);
        chartPanel=new JChartPanel(topChart);
        chartPanel.enableToolTips();
        holderPanel.add(chartPanel,BorderLayout.CENTER);
    }

   /**
     * Name of the Graph; Also used for printing
     */
protected void setName(String name)
    {
        super.setName(name);
        // topChart is still null if this runs from the super constructor.
        if (topChart != null) {
            topChart.setTitle(name);
            topChart.invalidate();
        }
    }

/**
   * This will return the chart view for printing to local printers using custom printing data
*/

public View getPrintableChart() {

return topChart;

}


/**
     * return the plugin array to be added corresponding to this chart
     * return null if none
     */
protected final Plugin[] getPlugins() {

return null;

}


/**
     * Throws an IllegalArgumentException if the graph type and the passed data is incompatible
*/

protected void isDataAcceptable(GraphData graphData) throws IllegalArgumentException {

        if (!(graphData instanceof PieGraphData)) {

            throw new IllegalArgumentException(" Not of Pie Chart Type ");

        }

}

 /**
   * This will return the JPanel that will be added to the display
*/

public JPanel getChart() {

return holderPanel;

}

  /**
   * returns true if this uses Multi Graph Data, false if it uses a single GraphData object
*/

public boolean isMultiple() {

return false;

}

  /**
   * This will return a dummy graphData that will be allocated for the adding purpose.
   * The returned object will be of same type as handled by the underlying graph
   */
public final GraphData getNewGraphData() {

return new PieGraphData("Pie Graph Data",getGraphManager());

}

   /**
   * shall be called when the graph does updation of its data;
*/

public void updateChart() {

holderPanel.invalidate();

}
protected void addDataToGraph(GraphData graphData) {
        // Detach the old panel; adding to CENTER alone would leave it a child of holderPanel.
        holderPanel.remove(chartPanel);
        pie = new PieChart3D((PieGraphData)graphData, new PlaneMapper3DZ(0.5), new PlaneMapper3DZ(0.4));
        pie.addPlugin(new ChartRotator());
        topChart = new LabeledChart(pie);
        topChart.setTitle(getName());
        // display center chart legend
        topChart.setRightView(
                new Legend(pie), 100);
        chartPanel=new JChartPanel(topChart);
        chartPanel.enableToolTips();
        holderPanel.add(chartPanel,BorderLayout.CENTER);
    }

 protected MultiSeriesChartBase getMChartObject() {

return null;

}

    /**
     * Ignores which data is removed and returns to the pie3D placeholder.
     */
    protected void removeDataFromGraph(GraphData graphData) {

        holderPanel.remove(chartPanel);
        pie = new PieChart3D((PieGraphData)pie3D, new PlaneMapper3DZ(0.5), new PlaneMapper3DZ(0.4));
        pie.addPlugin(new ChartRotator());
        topChart = new LabeledChart(pie);
        topChart.setTitle(getName());
        // display center chart legend
        topChart.setRightView(
                new Legend(pie), 100);
        chartPanel=new JChartPanel(topChart);
        chartPanel.enableToolTips();
        holderPanel.add(chartPanel,BorderLayout.CENTER);
    }
}
