/*
 * Adapts a NormalizedMathRange to the axis mapper interface and builds a MathAxisScale lazily.
 * setRange and updateRange drop the cached scale and notify listeners. The next query then re-runs
 * step and range adjustment before answering.
 */
package lt.selmera.chart.mapper;

import java.text.NumberFormat;

import lt.selmera.chart.AbstractAxisMapper;
import lt.selmera.chart.AxisScale;

public class MathAxisMapper extends AbstractAxisMapper
{
  private AxisScale scale;
  protected final NormalizedMathRange range;

  private NumberFormat numberFormat = null;

  public MathAxisMapper ()
  {
    // The inverted bounds put every value outside the range, so the first updateRange(5) sets
    // 5..5. A second, distinct value is needed before adjustment stops throwing
    // IllegalStateException.
    this (Double.MAX_VALUE, Double.MIN_VALUE);
  }

  public MathAxisMapper (double min, double max)
  {
    range = new NormalizedMathRange (min, max);
  }

  public void setMinimumSteps (int minimumSteps)
  {
    range.setMinimumSteps (minimumSteps);
  }

  public void setRange (double min, double max)
  {
    range.setRange (min, max);
    scale = null;
    fireMappingChanged ();
  }

  public MathRange getRange ()
  {
    ensureScale ();
    return range;
  }

  public AxisScale getScale ()
  {
    ensureScale ();
    return scale;
  }

  public double map (double value)
  {
    ensureScale ();
    return range.map (value);
  }

  public Object mapBack (double mapped)
  {
    ensureScale ();
    return new Double (range.mapBack (mapped));
  }

  public double map (Object key)
  {
    ensureScale ();
    return map (((Number)key).doubleValue ());
  }

  public void updateRange (double value)
  {
    if (!range.inRange (value))
    {
      range.updateRange (value);
      scale = null;

      fireMappingChanged ();
    }
  }

  private void ensureScale ()
  {
    if (scale == null)
    {
      adjustRange(range);
      scale = createScale ();
    }
  }

  protected void adjustRange (NormalizedMathRange range)
  {
    // adjustSteps must run first, because adjustRange snaps the bounds to multiples of the step it
    // chooses.
    range.adjustSteps ();
    range.adjustRange ();
  }

  public String formatKey (Object key)
  {
    ensureScale ();
    return range.formatPrecise (((Number)key).doubleValue ());
  }

  protected AxisScale createScale ()
  {
    MathAxisScale mathScale = new MathAxisScale (range);
    if (numberFormat != null)
      mathScale.setNumberFormat (numberFormat);
    return mathScale;
  }

  public void setNumberFormat (NumberFormat format)
  {
    this.numberFormat = format;

    // A cached scale is cast to MathAxisScale and updated in place.
    if (scale != null)
      ((MathAxisScale)scale).setNumberFormat (numberFormat);
  }
}
