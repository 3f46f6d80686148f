package lt.selmera.chart.mapper;

/**
 * A mapping internal to <code>AxisMapper</code> implementations.
 */
public interface MathRange
{
  /**
   * Bounds are plain, unmapped values. LogMathRange returns powers of ten here.
   */
  double getMinimum ();
  double getMaximum ();
}
