/*
 * Indexed sequence of x, y and z value triples that share one count.
 */
package lt.selmera.chart;

public interface ChartDataModel3D extends ChartDataModel {

  public int getValueCount();

  public Object getXValueAt(int index);

  public Object getYValueAt(int index);

  public Object getZValueAt(int index);

}
