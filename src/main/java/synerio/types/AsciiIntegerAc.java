package synerio.types;

import sama.dataset.types.AsciiNumber;
import sama.util.Ascii;

/**
* Integer data type representing Ascii contents in Synerio MPH.
**/

public class AsciiIntegerAc extends AsciiNumber
{
    byte value;

    /**
     * Derived from the widest byte value, so it evaluates to 4.
     */
    public static final int EXTERNAL_SIZE = Byte.toString(Byte.MIN_VALUE).length();

    /** Length of byte representation, wide enough for "-128". */
    public final int getByteValueLength() { return EXTERNAL_SIZE; }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////////////////

    /** Creates signed 8-bit AsciiIntegerAc value from 0. */
    public AsciiIntegerAc() {
        value = 0;
    }

    /** Creates signed 8-bit AsciiIntegerAc value from decimal string representation. */
    public AsciiIntegerAc(String value) {
        super(value);
    }

    /** Creates signed 8-bit AsciiIntegerAc value from the value given from the corresponding byte array.
    * @see getValueAsBytes(byte[],int,int)
    **/
    public AsciiIntegerAc(byte[] b, int off, int len) {
        setValueFromBytes(b, off, len);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////

    /** Returns the value of this AsciiIntegerAc as byte. */
    public byte getValue() {
        return value;
    }

    public void setValue(byte value) {
        this.value = value;
    }

    public void setValue(int value) {
    	// Narrowing wraps modulo 256 without error: 200 becomes -56, whereas setValueFromString
    	// rejects it.
    	this.value = (byte)value;
    }

   public void setValue(long value) {
    	// Wraps the same way as setValue(int).
    	this.value = (byte)value;
    }

    public void setValue(double value) {
    	// The double is truncated to int and then wrapped, e.g. 300.7 becomes 44; NaN becomes 0.
    	this.value = (byte)value;
    }

    /** Returns the value of this AsciiIntegerAc as byte. */
    public byte byteValue() {
        return value;
    }

    /** Returns the value of this AsciiIntegerAc as int. */
    public int intValue() {
        return value;
    }

    /** Returns the value of this AsciiIntegerAc as long. */
    public long longValue() {
        return value;
    }

    /** Returns the value of this AsciiIntegerAc as float. */
    public float floatValue() {
        return value;
    }

    /** Returns the value of this AsciiIntegerAc as double. */
    public double doubleValue() {
        return value;
    }

    /** Returns byte.class. */
    public final Class getNumberClass() { return byte.class; }

    public boolean isSigned() { return true; }

    public void setValueFromString(String val) {
        // Parsed as int first so out-of-range text such as "200" is rejected instead of wrapping.
        int v = parseInt(val, 10);
        if(v < Byte.MIN_VALUE || v > Byte.MAX_VALUE)
            throw new NumberFormatException("Invalid signed 8-bit integer : \"" + Ascii.filterEscapes(val) + "\"");
        value = (byte) v;
    }

    /** @return In follow the Synerio format for decimal representation of ASCII byte. */
    @Override public String toString() {
        return toString(value, 10, EXTERNAL_SIZE);
    }

    /**
     * Same 4-character text as toString() for a byte without an instance.
     */
    public static String toString(byte value) {
        return toString(value, 10, EXTERNAL_SIZE);
    }
}
