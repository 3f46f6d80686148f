package lt.selmera.chart;

import java.util.Locale;

public interface AxisScale {

  /**
   * @param markIndex
   * @return axis2D position of the mark in [0;1] range
   */
  public double mapMark(int markIndex);

  /**
   * @param axis2D
   * @return nearest mark index, <code>axis2D</code> in [0;1] range
   */
  public int findNearestMark(double axis2D);

  /**
   * Grid walks mark indices from this count minus one down to 0.
   */
  public int getMarkCount();

  public String getLabelAt(int markIndex);

  public String getLabelAt(int markIndex, Locale locale);

  /**
   * May return null, and Grid stops descending at a null sub-scale.
   */
  public AxisScale getSubScale();

}
