/*
 * Common base of chart data models: registers and removes listeners for model changes.
 */
package lt.selmera.chart;

public interface ChartDataModel {

  public void addListener(ChartDataModelListener listener);

  public void removeListener(ChartDataModelListener listener);

}
