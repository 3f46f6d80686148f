/*
 * Holds one character and converts it to and from a single byte, taking only the low eight bits of
 * the character on output and mapping a byte 0x00–0xFF to U+0000–U+00FF on input. The byte
 * constructors and setValueFromBytes read just the byte at the offset, so the length argument
 * neither limits nor extends what is read.
 */
package sama.dataset.types;

import sama.lang.ByteRepresentation;
import sama.lang.StringValue;

//------------------------------------------------------------------------------

public class AsciiCharacter
  implements ByteRepresentation.Mutable,
             StringValue.Mutable
{
  private Character character;

  public
  AsciiCharacter(byte[] data)
  {
    setValueFromBytes(data, 0, data.length);
  }

  public
  AsciiCharacter(byte[] data, int offset, int length)
  {
    setValueFromBytes(data, offset, length);
  }

  public
  AsciiCharacter(Character c)
  {
    setValue(c);
  }

//---------------------------------------

  public
  Character getValue()
  {
    return character;
  }

  public
  void setValue(char c)
  {
    character = new Character(c);
  }

  public
  void setValue(Character c)
  {
    setValue(c.charValue());
  }

  public
  void setValue(String s)
  {
    // Keeps only the first character; an empty string makes charAt throw
    // StringIndexOutOfBoundsException.
    setValue(s.charAt(0));
  }

  public
  String stringValue()
  {
    return toString();
  }

  public
  String toString()
  {
    if (character == null) return "";
    return character.toString();
  }

//---------------------------------------

  public
  final int getByteValueLength()
  {
    return 1;
  }

  public
  byte[] getValueAsBytes()
  {
    final int length = 1;
    final byte[] data = new byte[length];

    getValueAsBytes(data, 0, length);

    return data;
  }

  public
  int getValueAsBytes(byte[] data, int offset, int maxLength)
  {
    ByteRepresentation.Utils.checkArguments(this, data, offset, maxLength);

    data[offset] = (byte) (((short) character.charValue()) & 0x00FF);

    return 1;
  }

  public
  void setValueFromBytes(byte[] data, int offset, int length)
  {
    // Masking with 0xFF keeps a byte such as (byte) 0xE9 at U+00E9 instead of sign-extending it;
    // at least one byte must exist at offset.
    character = new Character((char) (data[offset] & 0x00FF));
  }
}

//------------------------------------------------------------------------------
