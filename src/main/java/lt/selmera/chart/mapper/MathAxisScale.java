/*
 * Places evenly spaced major marks for a NormalizedMathRange, one every step from firstMark. It
 * labels them through the range's formatter, optionally reformatted for a locale. SubScale copies
 * the range and sets a finer step for unlabelled minor marks.
 */
package lt.selmera.chart.mapper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import lt.selmera.chart.AxisScale;

public class MathAxisScale implements AxisScale
{
  protected final NormalizedMathRange range;
  private AxisScale subScale;

  private NumberFormat numberFormat = null;
  private NumberFormat parseFormat = NumberFormat.getInstance (Locale.US);

  public MathAxisScale (NormalizedMathRange range)
  {
    this.range = range;
  }

  public double mapMark (int i)
  {
    double mark = range.getFirstMark () + i * range.getStep ();
    return range.map (mark);
  }

  public int findNearestMark (double mapped)
  {
    double value = mapped * range.getRange ();
    // With bounds 0..100, first mark 0 and step 20, position 0.33 gives 33, which is 1.65 steps
    // and so index 2; out-of-range results are clamped.
    int i = (int)Math.round
      ((value - (range.getFirstMark () - range.getMinimum ()))
        / range.getStep ());

    if (i < 0) i = 0;
    if (i >= range.getStepCount ()) i = range.getStepCount () - 1;
    return i;
  }

  public int getMarkCount ()
  {
    return range.getStepCount ();
  }

  public String getLabelAt (int i)
  {
    double value = range.getFirstMark () + i * range.getStep ();
    return formatKey (value);
  }

  public String getLabelAt (int i, Locale locale)
  {
    // The label is parsed with US rules and reformatted with the locale's default format, or with
    // the configured format when one is set. An unparsable label is returned as it stands.
    if (numberFormat == null)
    {
      NumberFormat numberFormat = NumberFormat.getInstance (locale);
      try
      {
        return numberFormat.format (parseFormat.parse (getLabelAt (i)).doubleValue ());
      }
      catch (ParseException e)
      {
        return getLabelAt (i);
      }
    }
    else
      try
      {
        return numberFormat.format (parseFormat.parse (getLabelAt (i)).doubleValue ());
      }
      catch (ParseException e)
      {
        return getLabelAt (i);
      }
  }

  protected String formatKey (double mark)
  {
    return range.format (mark);
  }

  public AxisScale getSubScale ()
  {
    if (subScale != null)
      subScale = createSubScale ();
    return createSubScale ();
  }

  protected AxisScale createSubScale ()
  {
    return new SubScale (range);
  }

  public void setNumberFormat (NumberFormat format)
  {
    this.numberFormat = format;
  }

  //--- Inner classes --------------------------------------------------------

  public static class SubScale extends MathAxisScale
  {
    public SubScale (NormalizedMathRange range)
    {
      // Works on a copy built from the parent's bounds, so setting the finer step leaves the
      // parent range untouched.
      super(new NormalizedMathRange (range));

      double parentStep = range.getStep ();
      double step;

      // Picks a divisor of five or two: step 5 passes both tests and gives 1, while 10 and 2 fail
      // the second test and give 5 and 1.
      if (Math.round (parentStep / 5) * 5 - parentStep < parentStep / 100
        && Math.round (parentStep / 10) * 10 - parentStep > parentStep / 100)
        step = parentStep / 5;
      else
        step = parentStep / 2;

      this.range.setStep (step);
    }

    public String getLabelAt (int i)
    {
      return null;
    }

    public String getLabelAt (int i, Locale locale)
    {
      return null;
    }
  }
}
