/*
 * Base for integer values stored as ASCII text: setValueFromString parses decimal text, byte input
 * is decoded through AsciiString and then parsed, and byte output writes the toString text through
 * an AsciiString. The static helpers parse text that may carry a leading '+', and format an int as
 * a sign followed by zero-padded digits of a fixed width.
 */
package sama.dataset.types;

import sama.lang.ByteRepresentation;
import sama.lang.IntegerNumber;
import sama.util.Ascii;

//------------------------------------------------------------------------------

public abstract class AsciiNumber extends IntegerNumber.Mutable
{
  public
  AsciiNumber()
  {
  }

  public
  AsciiNumber(String v)
  {
    setValue(v);
  }

//---------------------------------------

  public
  void setValueFromString(String string)
    throws IllegalArgumentException
  {
    setValue(parseInt(string, 10));
  }

  public
  void setValue(String value)
  {
    try
    {
      setValueFromString(value);
    }
    catch (IllegalArgumentException e) { }
    // A parse failure above is ignored, and the text is then passed on to the inherited setValue.
    super.setValue(value);
  }

//---------------------------------------

  public
  final byte[] getValueAsBytes()
  {
    final int length = getByteValueLength();
    final byte[] data = new byte[length];

    getValueAsBytes(data, 0, length);

    return data;
  }

  public
  final int getValueAsBytes(byte[] data, int offset, int maxLength)
  {
    sama.lang.ByteRepresentation.Utils.checkArguments(this, data, offset, maxLength);

    final AsciiString s = new AsciiString(toString());

    return s.getValueAsBytes(data, offset, maxLength);
  }

  public
  void setValueFromBytes(byte[] data, int offset, int length)
    throws IllegalArgumentException
  {
    setValueFromString(AsciiString.toString(data, offset, length));
  }

//---------------------------------------

  public static
  int parseInt(String s, int radix)
    throws IllegalArgumentException
  {
    // Any failure, including the charAt error on an empty string, surfaces as
    // NumberFormatException.
    try
    {
      if (s.charAt(0) == '+') s = s.substring(1);
      return Integer.parseInt(s, radix);
    }
    catch (Exception ex)
    {
      throw new NumberFormatException("Invalid Ascii Integer : \"" + Ascii.filterEscapes(s) + "\"");
    }
  }

  public static
  long parseLong(String s, int radix)
    throws IllegalArgumentException
  {
    try
    {
      if (s.charAt(0) == '+') s = s.substring(1);
      return Long.parseLong(s, radix);
    }
    catch (Exception ex)
    {
      throw new NumberFormatException("Invalid Ascii Integer : \"" + Ascii.filterEscapes(s) + "\"");
    }
  }

//---------------------------------------

  public static
  String toString(int i, int radix, int length)
  {
    // For 42 with length 4: '+' plus toUnsignedString(-42, 10, 3) gives "+042". Positives are
    // passed already negated, so Integer.MIN_VALUE needs no overflowing negation.
    if (i < 0) return '-' + toUnsignedString(i, radix, length - 1);
    else return '+' + toUnsignedString(-i, radix, length - 1);
  }

  /**
    Formats the magnitude of i in the given radix, zero-padded to length
    characters. If the value does not fit, the result is filled with '*'.
  */
  public static
  String toUnsignedString(int i, int radix, int length)
  {
    if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) radix = 10;

    final StringBuffer buf = new StringBuffer(length);
    buf.setLength(length);

    // Works on the non-positive form, whose range covers the magnitude of every int.
    if (i > 0) i = -i;

    for (; i <= -radix; i /= radix)
    {
      // When digits remain but only one slot is left, the value cannot fit: -1234 in length 2
      // writes '4', then fills the buffer as "**".
      if (length <= 1)
      {
        for (int j = 0; j < buf.length(); j++) buf.setCharAt(j, '*');
        return buf.toString();
      }
      buf.setCharAt(--length, Character.forDigit(-(i % radix), radix));
    }
    // Length must be at least 1 to hold this last digit.
    buf.setCharAt(--length, Character.forDigit(-i, radix));
    while (length > 0) buf.setCharAt(--length, '0');

    return buf.toString();
  }
}

//------------------------------------------------------------------------------
