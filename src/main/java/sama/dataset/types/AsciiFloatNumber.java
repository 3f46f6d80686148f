/*
 * Base for signed floating-point values kept as ASCII text and parsed with Double. The static
 * parseDouble and toString share a fixed-width layout: a sign, integerWidth digits, a point,
 * fractionWidth digits, then, when exponentWidth is positive, 'E' and a signed exponent. Text
 * written by toString therefore reads back through parseDouble with the same widths.
 */
package sama.dataset.types;

import sama.util.Ascii;

//------------------------------------------------------------------------------

public abstract class AsciiFloatNumber extends AsciiNumber
{
  public
  AsciiFloatNumber()
  {
  }

  public
  AsciiFloatNumber(String v)
  {
    super(v);
  }

//---------------------------------------

  public
  void setValueFromString(String s)
    throws IllegalArgumentException
  {
    // Requires an explicit sign: '+' is dropped and '-' kept for Double.valueOf, and any other
    // first character is rejected.
    if      (s.charAt(0) == '+') s = s.substring(1);
    else if (s.charAt(0) != '-') throw new NumberFormatException("Invalid Ascii Float : \"" + Ascii.filterEscapes(s) + "\"");
    setValue(Double.valueOf(s).doubleValue());
  }

  public
  void setValue(long value)
  {
    setValue((double) value);
  }

  public
  void setValue(String value)
  {
    try
    {
      setValueFromString(value);
    }
    catch (IllegalArgumentException e) { }
    // Reached even when setValueFromString failed, so text without a sign, such as "12.5", is
    // still parsed here.
    if (value.charAt(0) == '+') value = value.substring(1);
    setValue(Double.valueOf(value).doubleValue());
  }

//---------------------------------------

  public final boolean isSigned()
  {
    return true;
  }

  public final
  boolean isIntegerType()
  {
    return(false);
  }

  public
  final boolean isFloatingPointType()
  {
    return true;
  }

//---------------------------------------

  public static
  double parseDouble(String s, int integerWidth, int fractionWidth, int exponentWidth)
  {
    try
    {
      int p = 0;
      int t = 1;
      double value = 0.0, sign = 1.0;

      if (s.charAt(0) == '-') sign = -1.0;

      if (integerWidth > 0)
      {
        value = Long.parseLong(s.substring(t, t += integerWidth)) * Math.pow(10.0, fractionWidth);
      }

      if (fractionWidth > 0) value += Long.parseLong(s.substring(++t, t += fractionWidth));
      if (exponentWidth > 0)
      {
        ++t;
        if (s.charAt(t) == '-') ++exponentWidth;
        else ++t;
        p = Integer.parseInt(s.substring(t, t + exponentWidth));
      }
      // For "+123.45E-02" with widths 3, 2, 2: value becomes 123*10^2+45 = 12345, the '-' widens
      // the exponent slice to "-02" so p = -2, and the result is 12345*10^(-4) = 1.2345.
      return sign * value * Math.pow(10.0, p - fractionWidth);
    }
    catch (Exception e) { throw new NumberFormatException("Invalid Ascii Float : \"" + Ascii.filterEscapes(s) + "\""); }
  }

  public static
  String toString(double d, int integerWidth, int fractionWidth, int exponentWidth)
  {
    final StringBuffer s = new StringBuffer(4 + integerWidth + fractionWidth + exponentWidth);
    int t = 0, p = 0;

    s.setLength(t = 2 + integerWidth + fractionWidth);

    if (exponentWidth > 0 && d != 0.0D)
    {
      p = (int) Math.floor(Math.log(Math.abs(d)) / Math.log(10.0));
      if(integerWidth < 1) p++;
    }

    // Scales d to an integer holding exactly the written digits and rounds half up; for 1.2345
    // with widths 3, 2, 2, p = 0 and d = 123, written as "+001.23E+00".
    if ((d = Math.floor(d / Math.pow(10.0, p - fractionWidth) + 0.5D)) >= 0.0D)
    {
      d = -d;
      s.setCharAt(0, '+');
    }
    else s.setCharAt(0, '-');

    for (int k = fractionWidth; k > 0; --k)
    {
      s.setCharAt(--t, Character.forDigit((int) -(d % 10.0), 10));

      d /= 10.0;
    }

    s.setCharAt(--t, '.');

    for (int k = integerWidth; k > 0; --k)
    {
      s.setCharAt(--t, Character.forDigit((int) -(d % 10.0), 10));

      d /= 10.0;
    }

    if (exponentWidth > 0)
    {
      s.append('E');
      s.append(toString(p, 10, exponentWidth + 1));
    }

    return s.toString();
  }
}

//------------------------------------------------------------------------------
