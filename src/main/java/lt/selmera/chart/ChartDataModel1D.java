/*
 * Indexed sequence of single values, with a count and a value per index.
 */
package lt.selmera.chart;

public interface ChartDataModel1D extends ChartDataModel {

  public int getValueCount();

  public Object getValueAt(int index);

}
