/*
 * Holds text as one byte per character, turning NUL characters into spaces whether the value comes
 * from a String or from bytes, so the stored text never contains U+0000. Byte length equals the
 * string length, and the static toString decodes any byte range without an instance.
 */
package sama.dataset.types;

import sama.lang.ByteRepresentation;
import sama.lang.StringValue;

//------------------------------------------------------------------------------

public class AsciiString
  implements ByteRepresentation.Mutable,
             StringValue.Mutable
{
  private String string;

  public
  AsciiString()
  {
    string = "";
  }

  public
  AsciiString(byte[] data)
  {
    setValueFromBytes(data, 0, data.length);
  }

  public
  AsciiString(byte[] data, int offset, int length)
  {
    setValueFromBytes(data, offset, length);
  }

  public
  AsciiString(String s)
  {
    setValue(s);
  }

//---------------------------------------

  public
  String getValue()
  {
    return string;
  }

  public
  String stringValue()
  {
    return string;
  }

  public
  String toString()
  {
    return string;
  }

//---------------------------------------

  public
  void setValue(String externalString)
  {
    // A null argument makes replace throw NullPointerException.
    string = externalString.replace((char) 0, ' ');
  }

//---------------------------------------

  public static
  String toString(byte[] data, int offset, int length)
  {
    // Decodes length bytes starting at data[offset]; the range must lie within data.
    final char[] chars = new char[length];

    for (int i = 0; i < length; ++i)
    {
      // Masking with 0xFF maps bytes 0x80–0xFF to U+0080–U+00FF instead of negative values.
      chars[i] = (char) ((int) data[i + offset] & 0xFF);

      if (chars[i] == 0) chars[i] = ' ';
    }

    return new String(chars);
  }

  public
  final int getByteValueLength()
  {
    return string.length();
  }

  public
  byte[] getValueAsBytes()
  {
    final int length = string.length();
    final byte[] data = new byte[length];

    getValueAsBytes(data, 0, length);

    return data;
  }

  public
  int getValueAsBytes(byte[] data, int offset, int maxLength)
  {
    ByteRepresentation.Utils.checkArguments(this, data, offset, maxLength);

    // Writes string.length() bytes and returns that count, which matches getByteValueLength.
    final int length = string.length();

    for (int i = 0; i < length; ++i)
    {
      // Only the low byte of each character is kept
      data[offset + i] = (byte) (((short) string.charAt(i)) & 0x00FF);
    }

    return length;
  }

  public
  void setValueFromBytes(byte[] data, int offset, int length)
  {
    string = toString(data, offset, length);
  }
}
