/*
 * Provides a do-nothing mapper: listeners are ignored, there is no scale, mapBack gives null and
 * keys format as the empty string.
 */
package lt.selmera.chart.mapper;

import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.AxisMapperListener;
import lt.selmera.chart.AxisScale;

/**
 * AxisMapper implementation without a scale; keys map to their own numeric value.
 */
public class NullAxisMapper implements AxisMapper
{
  public void addListener (AxisMapperListener l)
  {
  }

  public void removeListener (AxisMapperListener l)
  {
  }

  public AxisScale getScale ()
  {
    return null;
  }

  public double map (Object key)
  {
    // Keys that are not Numbers throw ClassCastException.
    return ((Number)key).doubleValue ();
  }

  public Object mapBack (double mapped)
  {
    return null;
  }

  public String formatKey (Object key)
  {
    return "";
  }
}
