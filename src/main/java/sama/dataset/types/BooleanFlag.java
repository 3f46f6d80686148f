/*
 * Stores a true/false flag that also acts as an integer number of value 1 or 0 and as one byte.
 * Numeric setters keep only the lowest bit, text accepts true or false in any letter case, or 1 or
 * 0, and bytes read as true only when exactly 1. The rules therefore differ by input path.
 */
package sama.dataset.types;

import sama.lang.ByteRepresentation;
import sama.lang.IntegerNumber;
import sama.lang.NumberValue;
import sama.lang.StringValue;

//------------------------------------------------------------------------------

/**
A value class for storing and manipulating boolean values.
*/
public class BooleanFlag
  extends IntegerNumber.Mutable
  implements ByteRepresentation.Mutable,
             NumberValue,
             StringValue.Mutable
{
  /**
   * getValue, intValue, toString and the byte writers all read this field.
   */
  private boolean flag;

//------------------------------------------------------------------------------

  public
  BooleanFlag()
  {
    setValue(false);
  }

  public
  BooleanFlag(boolean v)
  {
    setValue(v);
  }

  public
  BooleanFlag(byte[] data)
  {
    setValueFromBytes(data, 0, data.length);
  }

  public
  BooleanFlag(byte[] data, int offset, int length)
  {
    setValueFromBytes(data, offset, length);
  }

//------------------------------------------------------------------------------

  public final
  boolean getValue()
  {
    return flag;
  }

  public final
  String stringValue()
  {
    return toString();
  }

  public final
  void setValue(boolean value)
  {
    flag = value;
  }

  public final
  void setValue(int value)
  {
    // Only bit 0 counts: 2 gives false, while 3 and -1 give true.
    flag = (value & 1) == 1;
  }

  public final
  void setValue(long value)
  {
    flag = (value & 1L) == 1L;
  }

  public
  void setValue(double v)
  {
    // Truncates toward zero before taking bit 0: 1.9 gives true and 0.5 gives false.
    setValue((long) v);
  }

  public
  int intValue()
  {
    return flag ? 1 : 0;
  }

  public final
  void setValue(String value)
  {
    // Case folding applies only to the words. A null value throws NullPointerException from
    // toLowerCase, and anything else, such as "yes" or "2", throws IllegalArgumentException.
    if ("true".equals(value.toLowerCase()) || ("1".equals(value)))
    {
      setValue(true);
    }
    else if ("false".equals(value.toLowerCase()) || ("0".equals(value)))
    {
      setValue(false);
    }
    else
    {
      throw new IllegalArgumentException("Invalid Boolean value :" + value);
    }
  }

//------------------------------------------------------------------------------

  public final
  Class getNumberClass()
  {
    // Reports byte as the matching primitive type, in line with the single stored byte.
    return byte.class;
  }

  public final
  boolean isIntegerType()
  {
    return true;
  }

  public final
  boolean isFloatingPointType()
  {
    return false;
  }

  /**
  Returns false, because the only values a flag takes are 1 and 0.
  */
  public
  boolean isSigned()
  {
    return false;
  }

//------------------------------------------------------------------------------

  public
  String toString()
  {
    return flag ? "TRUE" : "FALSE";
  }

//---------------------------------------

  public final
  int getByteValueLength()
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
    sama.lang.ByteRepresentation.Utils.checkArguments(this, data, offset, maxLength);

    data[offset] = (byte) (flag ? 1 : 0);

    return 1;
  }

  public
  void setValueFromBytes(byte[] data, int offset, int length)
  {
    // Unlike setValue(int), a byte of 3 or 0xFF reads as false; only the byte at offset is
    // examined.
    flag = (data[offset] == 1);
  }
}

//------------------------------------------------------------------------------
