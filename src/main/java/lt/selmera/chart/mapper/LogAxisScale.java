/*
 * Turns a LogMathRange into axis marks at powers of ten. Each mark value is an exponent, firstMark
 * plus step times the index, and it is drawn where the range maps ten to that exponent. Labels
 * show the rounded exponent as a plain decimal or in a 1.0E form, optionally localized, and
 * SubScale adds nine minor marks per decade. Mark and label methods read the range, which only the
 * one-argument constructor sets.
 */
package lt.selmera.chart.mapper;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import lt.selmera.chart.AxisScale;

public class LogAxisScale implements AxisScale
{
  public static int NUMBER_FORMAT_EXPONENTIAL = 0;
  public static int NUMBER_FORMAT_DECIMAL = 1;

  private LogMathRange range;

  private int numberFormat = 0;

  private AxisScale subScale;

  public LogAxisScale ()
  {
  }

  public LogAxisScale (LogMathRange range)
  {
    this.range = range;
  }

  /**
   * Writes ten to the power value without an exponent: 3 gives "1000", -2 gives "0.01" and 0 gives
   * "1.0".
   */
  private static String decimalLabel (long value)
  {
    if (value == 0)
      return "1.0";
    else if (value > 0)
    {
      String label = "1";
      for(int i = 0; i < value; i++)
      {
        label = label + "0";
      }
      return label;
    }
    else
    {
      String label = "0.";
      for(int i = -1; i > value; i--)
      {
        label = label + 0;
      }
      label = label + "1";

      return label;
    }
  }

  /**
   * For example, 3 gives "1.0E3", and 0 gives "1.0".
   */
  private static String exponentialLabel (long value)
  {
    if (value == 0)
      return "1.0";
    else
      return "1.0E" + value;
  }

  public void setNumberFormat (int numberFormat)
  {
    this.numberFormat = numberFormat;
  }

  public int getNumberFormat ()
  {
    return numberFormat;
  }

  public int getMarkCount ()
  {
    return range.getStepCount();
  }

  public String getLabelAt (int i)
  {
    long mark = Math.round (range.getFirstMark () + range.getStep () * i);

    if (numberFormat == NUMBER_FORMAT_EXPONENTIAL)
      return exponentialLabel (mark);
    else
      return decimalLabel (mark);
  }

  public String getLabelAt (int i, Locale locale)
  {
    // The decimal label is reparsed with US rules and reformatted for locale with at least one
    // fraction digit, so mark 3 gives "1000" and then "1,000.0" for Locale.US.
    NumberFormat formatter = NumberFormat.getInstance (locale);
    NumberFormat parser = NumberFormat.getInstance (Locale.US);
    DecimalFormatSymbols symbols = new DecimalFormatSymbols (locale);

    formatter.setMinimumFractionDigits (1);
    formatter.setMaximumFractionDigits (309);

    long mark = Math.round (range.getFirstMark () + range.getStep () * i);
    if (numberFormat == NUMBER_FORMAT_EXPONENTIAL)
    {
      // The exponential form only swaps its point for the locale's decimal separator.
      return exponentialLabel (mark).replace ('.', symbols.getDecimalSeparator ());
    }

    String label = decimalLabel(mark);
    try
    {
      return formatter.format (parser.parse (label).doubleValue ());
    }
    catch (ParseException e)
    {
    }

    return label;
  }

  public AxisScale getSubScale ()
  {
    if (subScale != null)
      subScale = createSubScale ();
    return createSubScale ();
  }

  public double mapMark (int i)
  {
    double mark = range.getFirstMark () + i * range.getStep ();
    // Mark values are exponents, so mark 2 maps the value 100.
    return range.map (Math.pow (10, mark));
  }

  /**
   * Scales the position by the log span, subtracts firstMark minus getMinimum(), divides by the
   * step and rounds, then clamps the index to valid marks.
   */
  public int findNearestMark (double mapped)
  {
    double value = mapped * range.getRange ();
    int i = (int)Math.round
      ((value - (range.getFirstMark () - range.getMinimum ()))
        / range.getStep ());
    if (i < 0) i = 0;
    if (i >= range.getStepCount ()) i = range.getStepCount () - 1;
    return i;
  }

  protected AxisScale createSubScale ()
  {
    return new SubScale (range, this);
  }

  //--- Inner classes --------------------------------------------------------

  public static class SubScale implements AxisScale
  {
    private LogMathRange range;
    private LogAxisScale parentScale;

    public SubScale (LogMathRange range, LogAxisScale parentScale)
    {
      this.range = range;
      this.parentScale = parentScale;
    }

    public int getMarkCount ()
    {
      // There are nine minor marks per decade between major marks, so four major marks give 27.
      return 9 * (range.getStepCount () - 1);
    }

    public String getLabelAt (int i) { return null; }
    public String getLabelAt (int i, Locale locale) { return null; }

    public AxisScale getSubScale () { return null; }

    public int findNearestMark (double mapped)
    {
      // Uses the parent's nearest major mark to start at the first minor mark of the decade
      // holding mapped, then walks forward while the next minor mark is no farther away.
      int i = parentScale.findNearestMark (mapped);
      if (parentScale.mapMark (i) > mapped) i--;

      int startMark = 9 * i;

      double dist = mapped - mapMark (startMark);
      while (dist > 0)
      {
        double dist2 = Math.abs (mapped - mapMark (startMark + 1));
        if (dist2 > dist) return startMark;

        startMark++;
        dist = mapped - mapMark (startMark);
      }

      return startMark;
    }

    public double mapMark (int i)
    {
      // i / 9 picks the decade and i % 9 adds a tenth of an exponent per step, and the point is
      // then interpolated linearly between the decade's mapped ends. With first mark 0, i = 3
      // gives 10^0.3, about 1.995, which lands 0.995 / 9, about 0.11, of the way from mapped 1 to
      // mapped 10.
      int startMark = (int)range.getFirstMark () + i / 9;

      double decade = Math.pow (10, startMark);
      double nextDecade = Math.pow (10, startMark + 1);
      double mappedDecade = range.map (decade);
      double differenceForDecade = range.map (nextDecade) - mappedDecade;

      double mark = startMark + (i % 9) * 0.1;
      range.map (Math.pow (10, mark));

      return mappedDecade + differenceForDecade
        / (Math.pow (10, startMark + 1) - Math.pow (10, startMark))
        * (Math.pow (10, mark) - Math.pow (10, startMark));
    }
  }
}
