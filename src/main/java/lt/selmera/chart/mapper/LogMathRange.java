/*
 * Holds an axis range as base-ten logarithms of its bounds, for use by LogAxisScale. The requested
 * bounds keep what callers set, while adjustRange widens the working bounds to whole steps. map
 * and mapBack convert between values and 0-to-1 positions in log space.
 */
package lt.selmera.chart.mapper;

public class LogMathRange implements MathRange
{
  private double requestedLogMinimum = 0;
  private double requestedLogMaximum = 100;

  private double logMinimum;
  private double logMaximum;
  private double step;
  private double firstMark;

  private int stepCount;

  public LogMathRange (double min, double max)
  {
    setRange (min, max);
  }

  private static double log10 (double value)
  {
    if (value <= 0)
      return Double.NaN;
    else
      return Math.log (value) / Math.log (10);
  }

  public void setRange (double min, double max)
  {
    // Bounds are stored as exponents, so setRange(1, 1000) gives 0 and 3, and a bound of zero or
    // less becomes NaN.
    this.logMinimum = this.requestedLogMinimum = log10 (min);
    this.logMaximum = this.requestedLogMaximum = log10 (max);

    this.firstMark = computeFirstMark ();
  }

  public void setRange (MathRange range)
  {
    setRange (range.getMinimum (), range.getMaximum ());
  }

  public void setRangeMinimum (double min)
  {
    double rangeSize = this.logMaximum - this.logMinimum;

    // min is an exponent here, not a plain value, and both the working and requested spans keep
    // their sizes, so 1..3 moved to 2 becomes 2..4.
    this.logMinimum = min;
    this.logMaximum = this.logMinimum + rangeSize;

    double requestedSize = this.requestedLogMaximum
      - this.requestedLogMinimum;
    this.requestedLogMinimum = min;
    this.requestedLogMaximum = min + requestedSize;

    firstMark = computeFirstMark ();

    updateSteps ();
  }

  public double getMinimum ()
  {
    return Math.pow (10, logMinimum);
  }

  public double getMaximum ()
  {
    return Math.pow (10, logMaximum);
  }

  public final int getStepCount ()
  {
    // stepCount is recomputed on every call from the current bounds, while getStep returns
    // whatever the last recomputation left.
    updateSteps ();
    return stepCount;
  }

  public final double getStep ()
  {
    return step;
  }

  public final double getRange ()
  {
    return logMaximum - logMinimum;
  }

  public final double getFirstMark ()
  {
    return firstMark;
  }

  public void updateRange (double value)
  {
    if (value > 0)
    {
      // setRange expects plain values, the requested bounds are stored as logarithms
      setRange (Math.min (Math.pow (10, this.requestedLogMinimum), value)
                , Math.max (Math.pow (10, this.requestedLogMaximum), value));
    }
  }

  public double map (double value)
  {
    if (getRange () == 0) return Double.NaN;
    return (log10 (value) - logMinimum) / (logMaximum - logMinimum);
  }

  public double mapBack (double mapped)
  {
    if (getRange () == 0) return Double.NaN;
    // The position is clamped to 0..1 first, so with exponents 0..3, 0.5 gives ten to the 1.5,
    // about 31.6, and 2 gives 1000.
    return Math.pow (10, Math.max (0, (Math.min (mapped, 1))) * getRange ()
      + logMinimum);
  }

  public void adjustRange ()
  {
    this.logMinimum = this.requestedLogMinimum;
    this.logMaximum = this.requestedLogMaximum;

    if(this.requestedLogMinimum == Double.MAX_VALUE
      || this.requestedLogMaximum == Double.MIN_VALUE
      || this.logMaximum - this.logMinimum <= 0)
    {
      throw new IllegalStateException ("Invalid range");
    }
    updateSteps ();

    logMinimum = Math.floor (logMinimum / step) * step;
    logMaximum = Math.ceil (logMaximum / step) * step;

    firstMark = computeFirstMark ();

    updateSteps ();
  }

  public final boolean inRange (double value)
  {
    return log10 (value) >= logMinimum && log10 (value) <= logMaximum;
  }

  private double computeFirstMark ()
  {
    // Ends at the largest whole number not above logMinimum, counting up from 1 and then down: 2.5
    // gives 2 and -1.3 gives -2.
    double mark = 1;
    if (this.logMinimum >= 1)
    {
      boolean greater = false;
      while (!greater)
      {
        if (mark + 1 <= this.logMinimum)
          mark++;
        else
          greater = true;
      }
    }

    boolean smaller = false;
    while (!smaller)
    {
      if (mark > this.logMinimum)
        mark--;
      else
        smaller = true;
    }
    return mark;
  }

  private void updateSteps ()
  {
    // Marks run from firstMark to the ceiling of logMaximum, one per whole exponent, so first mark
    // 0 and maximum 2.4 give 4 marks with step 1.
    double ceiledRange = Math.ceil (logMaximum);
    stepCount = (int) ((ceiledRange
      - firstMark) + 1);
    step = (ceiledRange - firstMark) / (stepCount - 1);
  }
}
