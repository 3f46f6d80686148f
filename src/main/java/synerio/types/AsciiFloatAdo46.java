package synerio.types;

/**
* Float data type in Ascii representation with 4 integer digits,
* 6 fraction digits and no exponent.
*
* External size is 12.
**/
public class AsciiFloatAdo46 extends AsciiFloatAdo
{
    /**
     * Hides AsciiFloatAdo's widths; only the overridden setValueFromString and toString below read
     * these values.
     */
    public static final int INTEGER_WIDTH = 4;
    public static final int FRACTION_WIDTH = 6;
    public static final int EXPONENT_WIDTH = 0;
    /** Length of this data type on the byte-sequence representation. */
    public static final int EXTERNAL_SIZE = 12;

    /** Length of the byte representation. */
    @Override public int getByteValueLength() { return EXTERNAL_SIZE; }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////////////////

    /** Creates an AsciiFloatAdo46 value of 0. */
    public AsciiFloatAdo46() {
    }

    /** Creates an AsciiFloatAdo46 value from decimal string representation. */
    public AsciiFloatAdo46(String value) {
        super(value);
    }

    /** Creates an AsciiFloatAdo46 value from the value given from the corresponding byte array.
    * @see getValueAsBytes(byte[],int,int)
    **/
    public AsciiFloatAdo46(byte[] b, int off, int len) {
        setValueFromBytes(b, off, len);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////

    public void setValueFromString(String val) {
        // Example: "+1234.567890" reads as 1234567890 * 10^-6 = 1234.56789.
        value = parseDouble(val, INTEGER_WIDTH, FRACTION_WIDTH, EXPONENT_WIDTH);
    }

    /** @return In follow the Synerio format for decimal representation of double. */
    @Override public String toString() {
        // Integer digits are zero-padded, so 12.5 prints as "+0012.500000"; from about
        // 9999.9999995 upward it prints "+****.******".
        return toString(value, INTEGER_WIDTH, FRACTION_WIDTH, EXPONENT_WIDTH);
    }
}
