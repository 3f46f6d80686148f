/*
 * Adjustable axis range given by a minimum and an extent, with an adjusting flag and listeners;
 * setRange sets minimum and extent in one call.
 */
package lt.selmera.chart;

public interface AxisMapperRange {

  public void addListener(AxisMapperRangeListener listener);

  public void removeListener(AxisMapperRangeListener listener);

  public double getMinimum();

  public double getMaximum();

  public boolean isAdjusting();

  public void setMinimum(double minimum);

  public void setExtent(double extent);

  public void setRange(double minimum, double extent);

  public void setIsAdjusting(boolean adjusting);

}
