package sama.gui.swing.plot.graph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;

import lt.selmera.chart.MultiSeriesChartBase;
import lt.selmera.chart.SimpleHotSpotMap;
import lt.selmera.chart.View;
import lt.selmera.chart.chart2D.PieChart;
import lt.selmera.chart.legend.Legend;
import lt.selmera.chart.marker.LabeledMarker;
import lt.selmera.chart.swing.JChartPanel;
import lt.selmera.chart.view.LabeledChart;
import lt.selmera.chart.view.ToolTipManager;

import sama.gui.swing.plot.GraphAxis;
import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.Plugin;
import sama.gui.swing.plot.data.PieGraphData;
import sama.gui.swing.plot.variable.IndexVariable;
import sama.gui.swing.plot.variable.TestVariable;

/**
 * Pie chart view whose Swing panel is rebuilt from scratch on each data add or remove. holderPanel
 * stays the one component handed out by getChart.
 */
public final class PieChart1D extends GraphModel1D {

private PieChart pie;
LabeledChart topChart;
PieGraphData conn;
JChartPanel panel;
private final JPanel holderPanel = new JPanel();
/**
 * Placeholder data shown when nothing is attached. Field initializers run after the super
 * constructor returns, so getGraphManager() must already be usable here.
 */
private final PieGraphData pie3D = (PieGraphData) getNewGraphData();

    public PieChart1D(String name,GraphManager graphManager) {
        super(name,graphManager);

        // The placeholder gets an X and a Y slice before the chart is built from it.
        pie3D.setXSlice(new TestVariable("init"), 0);

        pie3D.setYSlice(new IndexVariable(6), 0);

        pie = new PieChart (pie3D);
        // define some coloring
        LabeledMarker tip = new LabeledMarker();
        tip.setOutlineColor(Color.green);
        tip.setFillColor(Color.black);
        tip.setColor(Color.green);
        tip.setFont(new Font("dialog", Font.PLAIN, 12));
        tip.setOffset(12, 16);
        // add tool tip manager
        pie.addPlugin(
        new ToolTipManager(tip));
        topChart = new LabeledChart(pie);
       topChart.setTitle(getName());
        // display center chart legend
        topChart.setRightView(
                new Legend(pie), 100);
        panel = new JChartPanel(topChart);
        panel.setHotSpotMap(new SimpleHotSpotMap());

        // JPanel defaults to FlowLayout, which ignores the CENTER constraint, so the layout is set
        // before the add.
        holderPanel.setLayout(new BorderLayout());

        holderPanel.add(panel, BorderLayout.CENTER);

    }




/**
     * return the plugin array to be added corresponding to this chart
     * return null if none
     */
protected final Plugin[] getPlugins() {

return null;

}


/** Throws an IllegalArgumentException if the graph type and the passed data is incompatible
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
     * Name of the Graph; Also used for printing
     */
protected void setName(String name)
    {
        super.setName(name);
        // topChart is null until the constructor body has built it, so a call reaching here during
        // super construction only renames the model.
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
   * This will return a dummy graphData that will be allocated for the adding purpose.
   * The returned object will be of same type as handled by the underlying graph
   */
public final GraphData getNewGraphData() {

return new PieGraphData("Pie Graph Data",getGraphManager());

}

  /**
   * This specifies the default mapper (XAxis and YAxis)for the graph.
   * If no mapping is required this method may return null.
   * If this does not return null then it will be the associated mapper for the graph
   * that was inited with this object
   */
protected final GraphAxis[] getDefaultAxis() {

return null;

}

   /**
   * returns true if this uses Multi Graph Data, false if it uses a single GraphData object
*/

public boolean isMultiple() {

return false;

}

   /**
   * shall be called when the graph does updation of its data;
*/

public void updateChart() {

// Only marks the layout stale; the chart objects are not rebuilt.
holderPanel.invalidate();

}
protected void addDataToGraph(GraphData graphData) {
        // Adding to CENTER does not detach the previous child, so the old panel is removed first.
        holderPanel.remove(panel);
        // Throws ClassCastException for any data that isDataAcceptable rejects.
        pie = new PieChart ((PieGraphData) graphData);
        // define some coloring
        LabeledMarker tip = new LabeledMarker();
        tip.setOutlineColor(Color.green);
        tip.setFillColor(Color.black);
        tip.setColor(Color.green);
        tip.setFont(new Font("dialog", Font.PLAIN, 12));
        tip.setOffset(12, 16);
        // add tool tip manager
        pie.addPlugin(
        new ToolTipManager(tip));
        topChart = new LabeledChart(pie);
        topChart.setTitle(getName());
        // display center chart legend
        topChart.setRightView(
                new Legend(pie), 100);
        panel = new JChartPanel(topChart);

        panel.setHotSpotMap(new SimpleHotSpotMap());


        holderPanel.add(panel, BorderLayout.CENTER);
    }

 protected MultiSeriesChartBase getMChartObject() {

return null;

}

    /**
     * The argument is not used; the chart always falls back to the pie3D placeholder.
     */
    protected void removeDataFromGraph(GraphData graphData) {


        holderPanel.remove(panel);
        pie = new PieChart (pie3D);
        // define some coloring
        LabeledMarker tip = new LabeledMarker();
        tip.setOutlineColor(Color.green);
        tip.setFillColor(Color.black);
        tip.setColor(Color.green);
        tip.setFont(new Font("dialog", Font.PLAIN, 12));
        tip.setOffset(12, 16);
        // add tool tip manager
        pie.addPlugin(
        new ToolTipManager(tip));
        topChart = new LabeledChart(pie);
        topChart.setTitle(getName());
        // display center chart legend
        topChart.setRightView(
                new Legend(pie), 100);
        panel = new JChartPanel(topChart);
        panel.setHotSpotMap(new SimpleHotSpotMap());
        holderPanel.add(panel,BorderLayout.CENTER);
    }

}
