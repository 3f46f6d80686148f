/*
 * Radar chart that draws through one polar projector, created once, and holds an axis set;
 * replacing that set invalidates the chart.
 */
package lt.selmera.chart.chart2D;

import lt.selmera.chart.MultiSeriesChartBase;
import lt.selmera.chart.Projector;

public class RadarChart extends MultiSeriesChartBase {
	protected final PolarProjector projector;
	protected RadarAxisSet axis;

	public RadarChart() {
		style.setTag("radar");
		projector = new PolarProjector();
	}

	public Projector projector() {
		return projector;
	}

	public void setAxis(RadarAxisSet axis) {
		this.axis = axis;
		invalidate();
	}

}
