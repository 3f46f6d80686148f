package sama.lang;

import sama.util.Ascii;

/**
 * IntegerNumbers are values that represent positive or negative integers.
 * 
 * @see FloatNumber
 */
public abstract class IntegerNumber extends Number
  implements sama.lang.ByteRepresentation, DoubleValue, NumberValue, StringValue
{
  /**
   * Inherits from {@link short}
   * @see DoubleValue
   */
  public short shortValue() { return (short) intValue(); }
  
  /**
   * Inherits from {@link long}
   * @see DoubleValue
   */
  public long longValue() { return (long)intValue(); }
  
  /**
   * Inherits from {@link float}
   */
  public float floatValue() { return (float)intValue(); }
  
  /**
   * Inherits from {@link double}.
   * @see DoubleValue
   */
  public double doubleValue() { return (double)intValue(); }
  
  /**
   * Returns a string representation of this value.
   */
  public String stringValue() { return toString(); }
  
  /**
   * Returns an object representation for this NumberValue (always itself).
   */
  public final Number getNumberValue() { return this; }
  
  /**
   * Returns true, because this value is an integer type (never floating point).
   */
  public boolean isIntegerType() { return true; }
  
  /**
   * Returns <code>false</code>, to indicate that this object is not a floating point type.
   */
  public boolean isFloatingPointType() { return false; }
  
  /**
   * Returns a text representation of this value.
   */
  public String toString() { return Integer.toString(intValue()); }
  
  /**
   * @see sama.lang.ByteRepresentation
   */
  public byte[] getValueAsBytes()
  {
    // Allocates exactly the needed length and defers to the three-argument form, whose count is
    // not used here.
    final int size = getByteValueLength();
    final byte[] buffer = new byte[size];
    getValueAsBytes(buffer, 0, size);
    return buffer;
  }

  /**
   * Mutable form of IntegerNumber. 
   */
  public abstract static class Mutable extends IntegerNumber
    implements sama.lang.ByteRepresentation.Mutable, DoubleValue.Mutable, StringValue.Mutable
  {     
    public abstract void setValue(long v);
    
    public void setValue(String v)
    {
      // An empty or all-blank string fails at charAt(0) with StringIndexOutOfBoundsException.
      v = v.trim();
      if(v.charAt(0) == '+') v = v.substring(1); 
      // Parsed as a long. The subclass's setValue(long) decides what fits.
      setValue(Long.parseLong(v));
    }
  }

  /**
   * Writes 2 bytes from offset, high byte first: 0x1234 becomes 0x12, 0x34. The offset change is
   * local, so callers advance their own position by 2, 4 or 8.
   */
  public static void toBigEndianShort(short v, byte[] bytes, int offset)
  {
    bytes[offset] = (byte)((v >> 8) & 0xff); ++offset;
    bytes[offset] = (byte)(v & 0xff);
  }
  
  public static short fromBigEndianShort(byte[] bytes, int offset)
  {
    // The 0xff mask stops sign extension; without it the byte 0x80 would be read as -128 before
    // shifting.
    short v = (short)(bytes[offset] & 0xff);
    // The short cast keeps the sign: 0xFF, 0xFE reads as -2.
    v = (short)((v << 8) | (bytes[++offset] & 0xff));
    return v;
  }
  
  public static void toBigEndianInteger(int v, byte[] bytes, int offset)
  {
    bytes[offset] = (byte)((v >> 24) & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 16) & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 8) & 0xff); ++offset;
    bytes[offset] = (byte)(v & 0xff);
  }
  
  public static int fromBigEndianInteger(byte[] bytes, int offset)
  {
    // The first byte ends up in the sign bit, so 0x80, 0, 0, 0 reads as Integer.MIN_VALUE.
    int v =  (bytes[offset] & 0xff);
    v =  ((v << 8) | (bytes[++offset] & 0xff));
    v =  ((v << 8) | (bytes[++offset] & 0xff));
    v =  ((v << 8) | (bytes[++offset] & 0xff));
    return v;
  }
  
  public static void toBigEndianLong(long v, byte[] bytes, int offset)
  {
    bytes[offset] = (byte)((v >> 56) & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 48) & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 40) & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 32) & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 24) & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 16) & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 8) & 0xff); ++offset;
    bytes[offset] = (byte)(v & 0xff);
  }
  
  public static long fromBigEndianLong(byte[] bytes, int offset)
  {
    // Reading is the reverse of toBigEndianLong, 8 bytes with the first one most significant.
    long v = (bytes[offset] & 0xffL);
    v = (v << 8) | (bytes[++offset] & 0xffL);
    v = (v << 8) | (bytes[++offset] & 0xffL);
    v = (v << 8) | (bytes[++offset] & 0xffL);
    v = (v << 8) | (bytes[++offset] & 0xffL);
    v = (v << 8) | (bytes[++offset] & 0xffL);
    v = (v << 8) | (bytes[++offset] & 0xffL);
    v = (v << 8) | (bytes[++offset] & 0xffL);
    return v;
  }
  
  /**
   * Low byte first: 0x1234 becomes 0x34, 0x12.
   */
  public static void toLittleEndianShort(short v, byte[] bytes, int offset)
  {
    bytes[offset] = (byte)(v & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 8) & 0xff);
  }
  
  public static short fromLittleEndianShort(byte[] bytes, int offset)
  {
    short v = (short)(bytes[offset] & 0xff);
    v = (short)(v | ((bytes[++offset] & 0xff) << 8));
    return v;
  }
  
  public static void toLittleEndianInteger(int v, byte[] bytes, int offset)
  {
    bytes[offset] = (byte)(v & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 8) & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 16) & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 24) & 0xff);
  }
  
  public static int fromLittleEndianInteger(byte[] bytes, int offset)
  {
    int v =  (bytes[offset] & 0xff);
    v =  (v | ((bytes[++offset] & 0xff) << 8));
    v =  (v | ((bytes[++offset] & 0xff) << 16));
    // The last byte supplies the sign bit.
    v =  (v | ((bytes[++offset] & 0xff) << 24));
    return v;
  }
  
  public static void toLittleEndianLong(long v, byte[] bytes, int offset)
  {
    bytes[offset] = (byte)(v & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 8) & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 16) & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 24) & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 32) & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 40) & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 48) & 0xff); ++offset;
    bytes[offset] = (byte)((v >> 56) & 0xff);
  }
  
  public static long fromLittleEndianLong(byte[] bytes, int offset)
  {
    long v = (bytes[offset] & 0xffL);
    // The 0xffL mask makes each shift a long shift. An int shifted by 32 or more would wrap its
    // shift count, putting bytes in the wrong place.
    v = v | ((bytes[++offset] & 0xffL) << 8);
    v = v | ((bytes[++offset] & 0xffL) << 16);
    v = v | ((bytes[++offset] & 0xffL) << 24);
    v = v | ((bytes[++offset] & 0xffL) << 32);
    v = v | ((bytes[++offset] & 0xffL) << 40);
    v = v | ((bytes[++offset] & 0xffL) << 48);
    v = v | ((bytes[++offset] & 0xffL) << 56);
    return v;
  }
  
  /**
   * Returns the value as a hex string of the given length
   * @param value  the value to convert to a string
   * @param size  the width of the output
   * @return the value as a hex-number string
   */
  public static String toHexString(int value, int size)
  {
    return Ascii.toHexString(value, size);
  }
  
  /**
   * Returns the value as a hex string of the given length
   * @param value  the value to convert to a string
   * @param size  the width of the output
   * @return the value as a hex-number string
   */
  public static String toHexString(long value, int size)
  {
    return Ascii.toHexString(value, size);
  }
}
