/*
 * Keeps a linear axis range in two forms: the requested bounds that callers set, and working
 * bounds snapped to a tidy step. adjustSteps picks the step, and adjustRange then widens the
 * working bounds to multiples of it. setRange and updateRange reset the working bounds to the
 * requested ones until the next adjustment. The step, precisionPlaces and roundingUnit drive mark
 * placement, mark count and the labels from format and formatPrecise.
 */
package lt.selmera.chart.mapper;

import java.math.BigDecimal;

public final class NormalizedMathRange implements MathRange
{
  private double requestedMinimum = 0.0d;
  private double requestedMaximum = 100.0d;

  private double minimum;
  private double maximum;
  private double firstMark;
  private double step;

  private int minimumSteps = 3;

  private int stepCount;
  private int precisionPlaces;
  private int labelDecimals;
  private double roundingUnit;

  public NormalizedMathRange (double min, double max)
  {
    setRange (min, max);
  }

  public NormalizedMathRange (MathRange range)
  {
    setRange (range);
  }

  public void setRange (MathRange range)
  {
    setRange (range.getMinimum (), range.getMaximum ());
  }

  public void setRange (double min, double max)
  {
    minimum = requestedMinimum = min;
    maximum = requestedMaximum = max;
    firstMark = min;
  }

  public void setRangeMinimum (double min)
  {
    double rangeSize = maximum - minimum;

    minimum = min;
    maximum = minimum + rangeSize;

    double requestedSize = requestedMaximum - requestedMinimum;
    requestedMinimum = min;
    requestedMaximum = min + requestedSize;

    // A start a hundredth of a rounding unit above a step multiple still counts as on it. For
    // example, 0..100 with step 10 moved to 15 becomes 15..115, with first mark 20 and 10 marks.
    double smallEpsilon = roundingUnit / 100.0d;
    firstMark = Math.ceil ((minimum - smallEpsilon) / step) * step;

    updateStepCount ();
  }

  public void updateRange (double value)
  {
    // Only widens the requested bounds to include value; the step is kept, and the working bounds
    // lose any snapping until the next adjustment.
    setRange (Math.min (requestedMinimum, value)
              , Math.max (requestedMaximum, value));
  }

  public final double getRange ()
  {
    return maximum - minimum;
  }

  public final double getFirstMark ()
  {
    return firstMark;
  }

  public final double getMinimum ()
  {
    return minimum;
  }

  public final double getMaximum ()
  {
    return maximum;
  }

  public final double getStep ()
  {
    return step;
  }

  public final int getStepCount ()
  {
    return stepCount;
  }

  public final boolean inRange (double value)
  {
    return value >= minimum && value <= maximum;
  }

  public void setStep (double step)
  {
    this.step = step;

    // Precision is the negated exponent of the step, rounded away from zero: step 0.05 gives 2
    // with rounding unit 0.01, step 20 gives -2 with unit 100, and step 1 gives 0.
    double exp = Math.log (step) / LOG_TEN;
    setPrecisionPlaces (-((int)(exp > 0. ? Math.ceil (exp) : Math.floor (exp))));

    double epsilon = roundingUnit / 100.0d;
    // This must follow setPrecisionPlaces, which refreshes roundingUnit, and it picks the smallest
    // step multiple not below the minimum, minus the epsilon.
    firstMark = Math.ceil ((minimum - epsilon) / step) * step;

    updateStepCount ();
  }

  public void setPrecisionPlaces (int precision)
  {
    precisionPlaces = precision;
    roundingUnit = 1.0d;
    // Builds ten to the minus precision, then rounds the requested bounds and step to a hundredth
    // of that unit, discarding earlier snapping. Precision 2 turns 0.123456 into 0.1235.
    for(int i = 0; i < precisionPlaces; i++) roundingUnit = roundingUnit / 10;
    for(int i = 0; i < -precisionPlaces; i++) roundingUnit = roundingUnit * 10;
    
  	double r = roundingUnit / 100.0d;

    minimum = Math.round (requestedMinimum / r) * r;
  	maximum = Math.round (requestedMaximum / r) * r;
    step = Math.round (step / r) * r;
  }

  public void setMinimumSteps (int minimumSteps)
  {
    this.minimumSteps = minimumSteps;
  }

  public void adjustSteps ()
  {
    if(requestedMinimum == Double.MAX_VALUE
      || requestedMaximum == Double.MIN_VALUE
      || maximum - minimum <= 0)
    {
      throw new IllegalStateException ("Invalid range");
    }

    double range = maximum - minimum;
    double exp = Math.log (range) / LOG_TEN;
    exp = exp > 0 ? Math.floor (exp) : Math.floor (exp);

    if (Double.isNaN(exp))
    {
      return;
    }

    // Starts from the power of ten not above the span and alternately divides by 2 and by 5,
    // trying 10, 5, 1, 0.5, 0.1 and so on. It stops once the span holds minimumSteps steps with
    // 0.1 of slack: span 37 with 3 steps keeps 10, while span 12 falls through 5 to 1.
    double potRange = Math.pow (10, exp);
    while (!(range / potRange + 0.1 >= minimumSteps))
    {
      potRange /= 2;
      if (range / potRange + 0.1 >= minimumSteps) break;
      potRange /= 5;
    }
    setStep (potRange);
    labelDecimals = computeLabelDecimals ();
  }

  public void adjustRange ()
  {
    minimum = requestedMinimum;
    maximum = requestedMaximum;

    if(requestedMinimum == Double.MAX_VALUE
      || requestedMaximum == Double.MIN_VALUE
      || maximum - minimum <= 0)
    {
      throw new IllegalStateException ("Invalid range");
    }

    // Requested 3..97 with step 10 widens to 0..100, which gives 11 marks.
    minimum = Math.floor (minimum / step) * step;
    maximum = Math.ceil (maximum / step) * step;

    firstMark = minimum;

    updateStepCount ();
  }

  private void updateStepCount ()
  {
    double epsilon = roundingUnit / 100.0d;
    // Counts marks up to the last step multiple not above the maximum plus epsilon, so 0..100 with
    // step 10 gives 1 + 10.
    stepCount = 1 +
      (int)Math.ceil ((Math.floor ((maximum + epsilon) / step) * step - firstMark) / step);
  }

  public String format (double value)
  {
    if (step < 1)
    {
      // The rounded value is cut after its integer digits, the point and precisionPlaces decimals,
      // plus one for a minus sign. Precision 2 turns 1.2300000000000002 into "1.23".
      value = Math.round (value / roundingUnit) * roundingUnit;
      String label = String.valueOf (value);

      if (label.indexOf ('E') > 0)
        return label;

      int decimalDigits = precisionPlaces + 1
        + new Integer (Math.abs ((int)value)).toString ().length ();
      if (value < 0)
        decimalDigits++;

      return (label.length () > decimalDigits
        ? label.substring (0, decimalDigits)
        : label);
    }
    else
    {
      // Values within long range print as rounded integers, and larger magnitudes fall through to
      // their scientific form.
      if (value < (double)Long.MAX_VALUE && value > (double)Long.MIN_VALUE)
        return String.valueOf (Math.round (value));

      String label = String.valueOf (value);

      int exponentOffset = label.indexOf ('E') > 0 ? label.indexOf ('E') : label.length ();

      try
      {
        String mantissa = new BigDecimal(Double.valueOf (label.substring (0, exponentOffset)).doubleValue ())
          .setScale (labelDecimals, BigDecimal.ROUND_HALF_EVEN).toString ();

        // A mantissa that rounds up to 10.0 gets its exponent raised: 9.96E20 at one decimal gives
        // 10.0E20, which is returned as 1.0E21.
        if (mantissa.endsWith ("0.0"))
        {
          mantissa = mantissa.substring (0, mantissa.length () - 3);
          mantissa += ".0";

          String exp = label.substring (exponentOffset + 1);
          int exponent = Integer.valueOf (exp).intValue ();
          exponent++;

          mantissa += "E";
          mantissa += exponent;

          return mantissa;
        }
        else
        {
          label = mantissa + label.substring (exponentOffset);
        }
      }
      catch (NumberFormatException e)
      {
      }

      return label;
    }
  }

  public String formatPrecise (double value)
  {
    // Keeps two more decimals than format, and steps of ten or more give whole numbers.
    if (step < 10)
    {
      double roundingUnit = this.roundingUnit / 100.0d;
      value = Math.round (value / roundingUnit) * roundingUnit;
      String label = String.valueOf (value);

      if (label.indexOf ('E') > 0)
        return label;

      int decimalDigits = precisionPlaces + 3
        + new Integer (Math.abs ((int)value)).toString ().length ();
      if (value < 0)
        decimalDigits++;

      return (label.length () > decimalDigits
        ? label.substring (0, decimalDigits)
        : label);
    }
    else
    {
      return String.valueOf ((int)Math.round (value));
    }
  }

  public double map (double value)
  {
    if (getRange () == 0) return Double.NaN;

    // No clamping is applied, so bounds 0..100 map 25 to 0.25 and 150 to 1.5.
    return (value - minimum) / getRange ();
  }

  public double mapBack (double mapped)
  {
    if (getRange () == 0) return Double.NaN;
    return mapped * getRange () + minimum;
  }

  public String toString ()
  {
    return "NormalizedMathRange[" + getMinimum () + ", " + getMaximum () + "]";
  }

  // Smallest number of decimals at which all mark labels differ
  private int computeLabelDecimals ()
  {
    int digits = 0;

    boolean increase = true;

    String label = null;
    String[] labels = new String[stepCount];

    MAIN:
      while (increase)
      {
        increase = false;

        for(int i = 0; i < stepCount; i++)
        {
          double value = firstMark + i * step;
          String labelS = String.valueOf (value);

          int exponentOffset = labelS.indexOf ('E') > 0
            ? labelS.indexOf ('E')
            : labelS.length ();

          // Only the mantissa is rounded, so 1.0E20, 1.5E20 and 2.0E20 collide at zero digits,
          // because 1.5 rounds half-even to 2, and need one digit.
          String valueS = labelS.substring (0, exponentOffset);

          try
          {
            value = Double.valueOf (valueS).doubleValue ();
          }
          catch (NumberFormatException e)
          {
          }

          BigDecimal dv = new BigDecimal (value).setScale (digits, BigDecimal.ROUND_HALF_EVEN);
          label = dv.toString ();
          labels[i] = label;

          //check decimals, if equal -> increase
          for(int ii = 0; ii < i; ii++)
          {
            int comp = labels[ii].compareTo (labels[i]);
            if (comp == 0)
            {
              digits++;
              increase = true;
              // A collision raises the digit count and restarts the scan over all marks.
              continue MAIN;
            }
          }
        }
      }

    return digits;
  }

  private static final double LOG_TEN = Math.log (10);
}
