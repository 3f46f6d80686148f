package sama.lang;

/**
 * Represents numbers that contain a fractional part.
 * The interpretation is always signed.
 * 
 * @see IntegerNumber
 */
public abstract class  FloatNumber extends Number implements
    sama.lang.ByteRepresentation, DoubleValue, NumberValue, StringValue
{
  /**
   * Inherits from {@link short}
   * @see DoubleValue
   */
  public short shortValue() { return (short)doubleValue(); }
  
  /**
   * Inherits from {@link int}
   * @see DoubleValue
   */
  public int intValue() { return (int)doubleValue(); }
  
  /**
   * Inherits from {@link long}
   * @see DoubleValue
   */
  public long longValue() { return (long)doubleValue(); }
  
  /**
   * Inherits from {@link float}
   */
  public float floatValue() { return (float)doubleValue(); }
  
  /**
   * Returns a string representation of this value.
   */
  public String stringValue() { return toString(); }
  
  /**
   * Returns an object representation for this NumberValue (always itself).
   */
  public final Number getNumberValue() { return this; }
  
  /**
   * Returns <code>true</code> (always signed), to indicate that this object
   * may contain a negative value.
   */
  public final boolean isSigned() { return true; }
  
  /**
   * Always false, {@linkplain FloatNumber} objects 
   * represent fractional values stored in a floating point representation.
   */
  public final boolean isIntegerType() { return false; }
  
  /**
   * Always true, {@linkplain FloatNumber} objects 
   * represent fractional values stored in a floating point representation.
   */
  public final boolean isFloatingPointType() { return true; }
  
  /**
   * stringValue goes through this, so overriding toString changes both.
   */
  public String toString() { return Double.toString(doubleValue()); }
  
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
   * Mutable form of FloatNumber. 
   */
  public abstract static class Mutable extends FloatNumber
    implements sama.lang.ByteRepresentation.Mutable, DoubleValue.Mutable, StringValue.Mutable
  {
    /**
     * Double.valueOf ignores surrounding whitespace and accepts "NaN" and "Infinity". It throws
     * NumberFormatException on other non-numeric text and NullPointerException on null.
     */
    public void setValue(String value)
    {
      setValue(Double.valueOf(value).doubleValue());
    }
  }
}
