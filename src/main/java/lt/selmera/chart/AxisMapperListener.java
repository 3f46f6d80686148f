/*
 * Callback an AxisMapper calls with itself on a mapping change; Axis uses it to invalidate its
 * chart.
 */
package lt.selmera.chart;

public interface AxisMapperListener {

  public void mappingChanged(AxisMapper mapper);

}
