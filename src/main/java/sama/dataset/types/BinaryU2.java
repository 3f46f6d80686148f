/*
 * Presents a 16-bit unsigned value in binary. stringValue gives the digits in four space-separated
 * groups of four, and toString puts a four-digit hex form above them and marks the right end as
 * LSB.
 */
package sama.dataset.types;

import sama.util.Ascii;

//------------------------------------------------------------------------------

public class BinaryU2 extends IntegerU2
{
  public
  BinaryU2()
  {
  }

  public
  BinaryU2(byte[] data)
  {
    super(data, 0, data.length);
  }

  public
  BinaryU2(byte[] data, int offset, int length)
  {
    super(data, offset, length);
  }

  public
  BinaryU2(int v)
  {
    super(v);
  }

  public
  String toBinaryString()
  {
    final int Nsb = 16;
    final int Nn  = 4;
    final String digits = Ascii.toBinaryString(intValue(), Nsb);
    final StringBuffer sb = new StringBuffer();

    // Slices the digit string into consecutive four-character groups, so "0000000010100101"
    // becomes "0000 0000 1010 0101"; the digits must be at least 16 long.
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

    sb.append("(0x");
    sb.append(Ascii.toHexString(intValue(), 4));
    sb.append(")\n");
    sb.append(toBinaryString());
    sb.append(" LSB");

    return sb.toString();
  }
}

//------------------------------------------------------------------------------
