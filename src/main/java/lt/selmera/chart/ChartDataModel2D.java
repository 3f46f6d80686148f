/*
 * Indexed sequence of x and y value pairs that share one count.
 */
package lt.selmera.chart;

public interface ChartDataModel2D extends ChartDataModel {

    public int getValueCount();

    public Object getXValueAt(int index);

    public Object getYValueAt(int index);

}
