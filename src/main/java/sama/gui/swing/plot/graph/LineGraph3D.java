/*
 * Draws connected 3D line series in a rotatable chart with a grid on each coordinate plane, three
 * axes and a legend below. The base class builds the axes first by calling the getMChart*Axis
 * overrides, which store a 0-to-1 MathAxisMapper and an Axis3D per dimension in fields. The
 * constructor then uses those fields to build the grids and the chart, and each added series is
 * mapped through the same three mappers, so it follows the axes' scaling. Only
 * ConnectedSeriesGraphData3D is accepted, and the legend is rebuilt when a series is removed.
 */
package sama.gui.swing.plot.graph;

import javax.swing.JPanel;

import lt.selmera.chart.Axis;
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
import lt.selmera.chart.chart3D.ConnectedSeries3D;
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
import sama.gui.swing.plot.data.ConnectedSeriesGraphData3D;

@SuppressWarnings("serial")
public final class LineGraph3D extends GraphModel3D {

	private final Chart3D chart = new Chart3D();

	/**
	 * Assigned during the base constructor by getMChart*Axis; these fields must stay without
	 * initialisers, since an initialiser would run afterwards, reset them to null and make the
	 * constructor fail on axisX.
	 */
	private MathAxisMapper xMapper;
	private MathAxisMapper yMapper;
	private MathAxisMapper zMapper;

	private Axis3D axisX;
	private Axis3D axisY;
	private Axis3D axisZ;

	/**
	 * These initialisers run after the base constructor, so the base axes already exist.
	 */
	private final GraphAxis xAxis = getXAxis();
	private final GraphAxis yAxis = getYAxis();
	private final GraphAxis zAxis = getZAxis();

	private LabeledChart topChart;
	private final JChartPanel chartPanel;
	private final Legend legend;

	public LineGraph3D(String name, GraphManager graphManager) {
		super(name, graphManager);

		int index = 0;
		// Three grids plus three axes; the array size must match the number of objects stored
		// below.
		int no_of_chart_objs = 6;

		ChartObject[] chartObjects = new ChartObject[no_of_chart_objs];

		axisX.setTitle(xAxis.getTitle());
		axisY.setTitle(yAxis.getTitle());
		axisZ.setTitle(zAxis.getTitle());
		
		chart.addPlugin(new ChartRotator());

		// Each grid lies in the plane where one coordinate is 0 and is scaled by the mappers of
		// the other two axes.
		Grid gridX = new Grid(new PlaneMapper3DX(0), yMapper, zMapper);
		chartObjects[index++] = gridX;
		Grid gridY = new Grid(new PlaneMapper3DY(0), xMapper, zMapper);
		chartObjects[index++] = gridY;
		Grid gridZ = new Grid(new PlaneMapper3DZ(0), xMapper, yMapper);
		chartObjects[index++] = gridZ;

		// Add axes:
		chartObjects[index++] = axisX;
		chartObjects[index++] = axisY;
		chartObjects[index++] = axisZ;

		chart.setObjects(chartObjects);
		chart.setAxis(axisX, axisY, axisZ);
		topChart = new LabeledChart(chart);
		topChart.setTitle(getName());
		legend = new Legend(chart);
		legend.setMaxColumns(10);
		topChart.setBottomView(legend);
		chartPanel = new JChartPanel(topChart);
	}

	@Override
	protected void setName(String name) {
		super.setName(name);
		// topChart is assigned only near the end of the constructor, so a call made before that
		// updates just the name.
		if (topChart != null)
			topChart.setTitle(name);
	}

	@Override
	public View getPrintableChart() {
		return topChart;
	}

	@Override
	protected Plugin[] getPlugins() {
		return new Plugin[] { pluggrid };
	}

	@Override
	public JPanel getChart() {
		return chartPanel;
	}

	@Override
	public boolean isMultiple() {
		return true;
	}

	@Override
	protected void isDataAcceptable(GraphData graphData)
			throws IllegalArgumentException {
		// addDataToGraph and removeDataFromGraph cast to this type, so only data passing this
		// check fits them.
		if (!(graphData instanceof ConnectedSeriesGraphData3D))
			throw new IllegalArgumentException(" Not of 3D Chart Type ");
	}

	@Override
	public void updateChart() {
		chart.invalidate();
	}

	@Override
	public GraphData getNewGraphData() {
		return new ConnectedSeriesGraphData3D("3D Line", getGraphManager());
	}

	@Override
	protected void addDataToGraph(GraphData graphData) {
		// Built from the shared mappers, so its points sit on the same scales as the axes and
		// grids.
		ChartObject conn = ((ConnectedSeriesGraphData3D) graphData)
				.getConnectedSeries(xMapper, yMapper, zMapper);
		chart.addObject(conn);
		legend
				.addEntry(graphData.getName(), ((ConnectedSeries3D) conn)
						.createLegendSymbol());
	}

	@Override
	protected MultiSeriesChartBase getMChartObject() {
		return chart;
	}

	@Override
	protected void removeDataFromGraph(GraphData graphData) {
		chart.removeObject(((ConnectedSeriesGraphData3D) graphData)
				.getConnectedSeries(xMapper, yMapper, zMapper));

		// The legend is cleared and rebuilt from the data still held, skipping the removed item by
		// equals in case it is still listed.
		legend.removeAllEntries();

		ConnectedSeriesGraphData3D temp;
		for (int i = 0; i < getNoOfGraphData(); i++) {
			temp = (ConnectedSeriesGraphData3D) getGraphData(i);
			if (!temp.equals(graphData))
				legend
						.addEntry(temp.getName(), temp.getConnectedSeries(
								xMapper, yMapper, zMapper)
								.createLegendSymbol());
		}
	}

	@Override
	protected Axis getMChartYAxis() {
		// Each call makes a new mapper and axis and replaces the stored ones; the base class calls
		// this once per construction, from a field initialiser.
		yMapper = new MathAxisMapper(0.0, 1.0);
		axisY = new Axis3DY(yMapper);
		return axisY;
	}

	@Override
	protected Axis getMChartXAxis() {
		xMapper = new MathAxisMapper(0.0, 1.0);
		axisX = new Axis3DX(xMapper);
		return axisX;
	}

	@Override
	protected Axis getMChartZAxis() {
		zMapper = new MathAxisMapper(0.0, 1.0);
		axisZ = new Axis3DZ(zMapper);
		return axisZ;
	}

	@Override
	protected boolean isXAxisLogAllowed() {
		// Together with the two hooks below, this makes the base class create all three axes with
		// log scale disallowed.
		return false;
	}

	@Override
	protected boolean isYAxisLogAllowed() {
		return false;
	}

	@Override
	protected boolean isZAxisLogAllowed() {
		return false;
	}
}
