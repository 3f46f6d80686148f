/*
 * A chart model with x, y and z values for each grid cell, indexed by two integers, and the grid's
 * width in each direction.
 */
package lt.selmera.chart;

public interface SurfaceChartDataModel extends ChartDataModel {

	int getXGridWidth();
	int getYGridWidth();

	Object getZValueAt(int x, int y);
	Object getXValueAt(int x, int y);
	Object getYValueAt(int x, int y);
}
