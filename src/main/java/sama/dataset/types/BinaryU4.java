/*
 * Presents a 32-bit value in binary in the same way as BinaryU2, with eight four-bit groups, and
 * toString splits them over two lines of sixteen bits under an eight-digit hex form.
 */
package sama.dataset.types;

import sama.util.Ascii;

//------------------------------------------------------------------------------

public class BinaryU4 extends IntegerU4
{
  public
  BinaryU4()
  {
  }

  public
  BinaryU4(byte[] data)
  {
    super(data, 0, data.length);
  }

  public
  BinaryU4(byte[] data, int offset, int length)
  {
    super(data, offset, length);
  }

  public
  BinaryU4(int v)
  {
    super(v);
  }

  public
  BinaryU4(long v)
  {
    super(toInt(v));
  }

  public
  String toBinaryString()
  {
    final int Nsb = 32;
    final int Nn  = 8;
    final String digits = Ascii.toBinaryString(intValue(), Nsb);
    final StringBuffer sb = new StringBuffer();

    for (int nibble = 0, i = 0, c = 0; nibble < Nn; ++nibble)
    {
      if (nibble > 0) sb.append(" ");
      sb.append(digits.substring(i, c += 4));
      i = c;
    }
    return sb.toString();
  }

//---------------------------------------

  public
  String stringValue()
  {
    return toBinaryString();
  }

  public
  String toString()
  {
    final StringBuffer sb = new StringBuffer();
    final String b = toBinaryString();

    sb.append("(0x");
    sb.append(Ascii.toHexString(intValue(), 8));
    sb.append(")\n");
    // The grouped text is 39 characters long: the first four groups fill indexes 0–18, index 19 is
    // the separating space, and the last four groups start at 20.
    sb.append(b.substring(0, 19));
    sb.append("\n");
    sb.append(b.substring(20));
    sb.append(" LSB");

    return sb.toString();
  }

//---------------------------------------

  private static
  int toInt(long v)
  {
    // Takes the absolute value and keeps its low 32 bits, so -5 becomes 5 and 0x100000003L becomes
    // 3.
    return (int) (Math.abs(v) & 0x00000000FFFFFFFFL);
  }
}

//------------------------------------------------------------------------------
