/*
 * Callback invoked with a ChartDataModelChangeEvent that describes a change in a data model.
 */
package lt.selmera.chart;

public interface ChartDataModelListener {

  public void modelChanged(ChartDataModelChangeEvent event);

}
