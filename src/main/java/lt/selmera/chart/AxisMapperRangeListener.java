/*
 * Receives an AxisMapperRange when its range shifts, changes, or is being adjusted.
 */
package lt.selmera.chart;

public interface AxisMapperRangeListener {

  public void rangeShifted(AxisMapperRange range);

  public void rangeChanged(AxisMapperRange range);

  public void rangeAdjusting(AxisMapperRange range);

}
