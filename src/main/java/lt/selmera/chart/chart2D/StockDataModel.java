/*
 * Supplies stock quotes by index: a time plus open, close, minimum and maximum prices for each
 * entry.
 */
package lt.selmera.chart.chart2D;

import lt.selmera.chart.ChartDataModel;

public interface StockDataModel extends ChartDataModel {
	public int getValueCount();
	
	public Object getValueTime(int index);
	
	public double getOpenValue(int index);
	public double getCloseValue(int index);
	public double getMinimumValue(int index);
	public double getMaximumValue(int index);
}
