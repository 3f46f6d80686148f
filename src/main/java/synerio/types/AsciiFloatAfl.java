package synerio.types;

import sama.dataset.types.AsciiFloatNumber;

/**
* Float data type in Ascii representation with 1 integer digit,
* 8 fraction digits and a 2 digit exponent.
*
* External size is 14.
**/
public class AsciiFloatAfl extends AsciiFloatNumber
{
    /**
     * Stored as float, so parsed text keeps only about 7 significant digits of its 9.
     */
    float value;
    
    /**
     * This class does not inherit AsciiFloatAdo; these widths are passed explicitly to its static
     * helpers.
     */
    public static final int INTEGER_WIDTH = 1;
    public static final int FRACTION_WIDTH = 8;
    public static final int EXPONENT_WIDTH = 2;
    /** Length of this data type on the byte-sequence representation. */
    public static final int EXTERNAL_SIZE = 14;

    /** Length of the byte representation. */
    @Override public final int getByteValueLength() { return EXTERNAL_SIZE; }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////////////////

    /** Creates an AsciiFloatAfl value of 0. */
    public AsciiFloatAfl() {
        value = 0;
    }

    /** Creates an AsciiFloatAfl value from the value given from the corresponding byte array.
    * @see getValueAsBytes(byte[],int,int)
    **/
    public AsciiFloatAfl(byte[] b, int off, int len) {
        setValueFromBytes(b, off, len);
    }

    /** Creates an AsciiFloatAfl value from the given float value. */
    public AsciiFloatAfl(float value) {
        this.value = value;
    }

    /** Creates an AsciiFloatAfl value from decimal string representation. */
    public AsciiFloatAfl(String value) {
        super(value);
    }
    

    ///////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////

    /** Returns the value of this AsciiFloatAfl as float. */
    public float getValue() {
        return value;
    }

    /** Sets the value of this AsciiFloatAfl. */
    public void setValue(float value) {
        this.value = value;
    }

    /** Sets the value of this AsciiFloatAfl. */
    public void setValue(double value) {
        // Doubles beyond the float range become infinity.
        this.value = (float)value;
    }

    /** Returns the value of this AsciiFloatAfl as int. */
    public int intValue() {
        return (int)value;
    }

    /** Returns the value of this AsciiFloatAfl as long. */
    public long longValue() {
        return (long)value;
    }

    /** Returns the value of this AsciiFloatAfl as float. */
    public float floatValue() {
        return value;
    }

    /** Returns the value of this AsciiFloatAfl as double. */
    public double doubleValue() {
        return value;
    }

    /** Returns float.class. */
    public final Class getNumberClass() { return float.class; }

    public void setValueFromString(String val) {
        // Example: "+1.50000000E+00" reads as 150000000 * 10^(0-8) = 1.5, then is narrowed to
        // float.
        value = (float) AsciiFloatAdo.parseDouble(val, INTEGER_WIDTH, FRACTION_WIDTH, EXPONENT_WIDTH);
    }

    /** @return In follow the Synerio format for decimal representation of float. */
    @Override public String toString() {
        // The float is widened to double first, so its binary error shows in the 8 fraction
        // digits: 0.1f prints with mantissa "+1.00000001" and exponent -1.
        return AsciiFloatAdo.toString(value, INTEGER_WIDTH, FRACTION_WIDTH, EXPONENT_WIDTH);
    }
}
