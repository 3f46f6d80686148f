/*
 * Turns axis values into positions and back, exposes the mark scale and key formatting, and
 * notifies listeners of mapping changes.
 */
package lt.selmera.chart;

public interface AxisMapper {

  public void addListener(AxisMapperListener listener);

  public void removeListener(AxisMapperListener listener);

  public AxisScale getScale();

  public double map(Object value);

  public Object mapBack(double position);

  public String formatKey(Object key);

}
