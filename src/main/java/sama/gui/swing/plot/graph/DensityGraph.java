/*
 * Shows one density map as a 2D chart with axis titles and a colour legend, wrapped in a labelled
 * view and a Swing panel. The X and Y axes come from getMChartXAxis and getMChartYAxis, and the
 * constructor then wires them into the chart. Each data load swaps the chart's single map object
 * and rebuilds the legend from the data's Z range.
 */
package sama.gui.swing.plot.graph;

import java.awt.Color;

import javax.swing.JPanel;

import lt.selmera.chart.Axis;
import lt.selmera.chart.ChartDataModelChangeEvent;
import lt.selmera.chart.ChartObject;
import lt.selmera.chart.MultiSeriesChartBase;
import lt.selmera.chart.View;
import lt.selmera.chart.chart2D.Axis2D;
import lt.selmera.chart.chart2D.Axis2DX;
import lt.selmera.chart.chart2D.Axis2DY;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart2D.DensityMap;
import lt.selmera.chart.legend.Legend;
import lt.selmera.chart.legend.LegendBoxSymbol;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.swing.JChartPanel;
import lt.selmera.chart.view.LabeledChart;

import sama.gui.swing.plot.GraphAxis;
import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.Plugin;
import sama.gui.swing.plot.data.DensityGraphData;

public final class DensityGraph extends GraphModel2D {

    private final Chart2D chart = new Chart2D();

    private LabeledChart topChart;

    private MathAxisMapper xMapper, yMapper;

    private Axis2DY axisY;

    private Axis2DX axisX;

    /**
     * These are set after the superclass constructor returns but before the constructor body runs,
     * so the body can read their titles.
     */
    GraphAxis xAxis = getXAxis(), yAxis = getYAxis();

    private final JChartPanel chartPanel;

    /**
     * The map currently on the chart. addDataToGraph removes it before adding its replacement, so
     * the chart shows at most one map.
     */
    private ChartObject density = null;

    private final Legend legend;

    public DensityGraph(String name, GraphManager graphManager) {
        super(name, graphManager);
        // axisY and axisX are assigned only in getMChartYAxis and getMChartXAxis, so these lines
        // depend on those methods having run during superclass construction.
        axisY.setTitle(yAxis.getTitle());
        axisX.setTitle(xAxis.getTitle());
        axisX.setTitlePosition(Axis2D.TITLE_POSITION_BELOW);
        axisY.setTitlePosition(Axis2D.TITLE_POSITION_BELOW);
        xAxis.setConfigurable(false);
        yAxis.setConfigurable(false);
        chart.setObjects(new ChartObject[]{axisX, axisY});
        chart.setYAxis(axisY);
        chart.setXAxis(axisX);
        topChart = new LabeledChart(chart);
        topChart.setTitle(getName());
        legend = new Legend(chart);
        legend.setMaxColumns(10);
        topChart.setBottomView(legend);
        chartPanel = new JChartPanel(topChart);
    }

    protected void isDataAcceptable(GraphData graphData) throws IllegalArgumentException {
        if (!(graphData instanceof DensityGraphData)) {
            throw new IllegalArgumentException(" Not of Density Chart Type ");
        }
    }

    protected boolean isXAxisLogAllowed() {
        return false;
    }

    protected boolean isYAxisLogAllowed() {
        return false;
    }

    public void modelChanged(ChartDataModelChangeEvent event) {
        GraphData graphData = getGraphData();
        // Only a change in the X selection rebuilds the map and legend. The flag is then cleared
        // in every case, so the next event starts from false.
        if (((DensityGraphData) graphData).isXSelectionChange()) {
            addDataToGraph(graphData);
        }
        ((DensityGraphData) graphData).setXSelectionChange(false);
        super.modelChanged(event);
    }

    @Override
    protected void updateAfterIncrement() {
        GraphData graphData = getGraphData();
        addDataToGraph(graphData);
    }

    public boolean isMultiple() {
        return false;
    }

    protected Plugin[] getPlugins() {
        return null;
    }

    protected void setName(String name) {
        super.setName(name);
        // topChart stays null until the constructor body assigns it, so a rename that comes
        // earlier only updates the stored name.
        if (topChart != null) topChart.setTitle(name);
    }

    public View getPrintableChart() {
        return topChart;
    }

    public JPanel getChart() {
        return chartPanel;
    }

    public GraphData getNewGraphData() {
        return new DensityGraphData("Surface ", getGraphManager());
    }

    public void updateChart() {
        chart.invalidate();
    }

    protected void addDataToGraph(GraphData graphData) {
        // The old map is removed before the field is overwritten; otherwise the reference to it
        // would be lost and it would stay on the chart.
        if (this.density != null) chart.removeObject(this.density);
        this.density = ((DensityGraphData) graphData).getDensityMap();
        DensityMap density = (DensityMap) this.density;
        // Twelve colours, each given one legend entry below.
        Color[] pallette = DensityMap.createDefaultPalette(12);
        legend.removeAllEntries();
        if (pallette != null) {
            final double min = ((DensityGraphData) graphData).getZMinValue();
            final double max = ((DensityGraphData) graphData).getZMaxValue();
            // Splits the Z range into equal bands, one per colour. For example, min 0 and max 12
            // give a stepSize of 1 and entries from "0.0 to 1.0" up to "11.0 to 12.0". If max
            // equals min, every band reads min to min.
            final double stepSize = (max - min) / (double) pallette.length;
            double incr = min;
            for (int i = 0; i < pallette.length; i++) {
                LegendBoxSymbol symbol = new LegendBoxSymbol(pallette[i]);
                String legendText = new StringBuffer(String.valueOf(incr)).append(" to ").append(incr + stepSize).toString();
                incr = incr + stepSize;
                legend.addEntry(legendText, symbol);
            }
        }
        chart.addObject(this.density);
    }

    protected MultiSeriesChartBase getMChartObject() {
        return chart;
    }

    protected void removeDataFromGraph(GraphData graphData) {
        // Removes the map held by the given data, not the density field, and then clears the
        // legend.
        chart.removeObject(((DensityGraphData) graphData).getDensityMap());
        legend.removeAllEntries();
    }

    protected Axis getMChartYAxis() {
        // Each call builds a new mapper over 0 to 1 and replaces the stored axis and mapper.
        yMapper = new MathAxisMapper(0.0, 1.0);
        axisY = new Axis2DY(yMapper);
        return axisY;
    }

    protected Axis getMChartXAxis() {
        xMapper = new MathAxisMapper(0.0, 1.0);
        axisX = new Axis2DX(xMapper);
        return axisX;
    }
}
