package synerio.types;

/**
* Float data type in Ascii representation with no integer digits,
* 6 fraction digits and no exponent.
*
* External size is 8.
**/
public class AsciiFloatAdo06 extends AsciiFloatAdo
{
    /**
     * Hides AsciiFloatAdo's widths; only the overridden setValueFromString and toString below read
     * these values.
     */
    public static final int INTEGER_WIDTH = 0;
    public static final int FRACTION_WIDTH = 6;
    public static final int EXPONENT_WIDTH = 0;
    /** Length of this data type on the byte-sequence representation. */
    public static final int EXTERNAL_SIZE = 8;

    /** Length of the byte representation. */
    @Override public int getByteValueLength() { return EXTERNAL_SIZE; }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////////////////

    /** Creates an AsciiFloatAdo06 value of 0. */
    public AsciiFloatAdo06() {
    }

    /** Creates an AsciiFloatAdo06 value from decimal string representation. */
    public AsciiFloatAdo06(String value) {
        super(value);
    }

    /** Creates an AsciiFloatAdo06 value from the value given from the corresponding byte array.
    * @see getValueAsBytes(byte[],int,int)
    **/
    public AsciiFloatAdo06(byte[] b, int off, int len) {
        setValueFromBytes(b, off, len);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////

    public void setValueFromString(String val) {
        // Example: "+.123456" reads as 123456 * 10^-6 = 0.123456.
        value = parseDouble(val, INTEGER_WIDTH, FRACTION_WIDTH, EXPONENT_WIDTH);
    }

    /** @return In follow the Synerio format for decimal representation of double. */
    @Override public String toString() {
        // No exponent, so from about 0.9999995 upward the value rounds to 10^6 and prints as
        // "+.******".
        return toString(value, INTEGER_WIDTH, FRACTION_WIDTH, EXPONENT_WIDTH);
    }
}
