package synerio.types;

/**
* Float data type in Ascii representation with 7 integer digits,
* 3 fraction digits and no exponent.
*
* External size is 12.
**/
public class AsciiFloatAdo73 extends AsciiFloatAdo
{
    /**
     * Hides AsciiFloatAdo's widths; only the overridden setValueFromString and toString below read
     * these values.
     */
    public static final int INTEGER_WIDTH = 7;
    public static final int FRACTION_WIDTH = 3;
    public static final int EXPONENT_WIDTH = 0;
    /** Length of this data type on the byte-sequence representation. */
    public static final int EXTERNAL_SIZE = 12;

    /** Length of the byte representation. */
    @Override public final int getByteValueLength() { return EXTERNAL_SIZE; }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////////////////

    /** Creates an AsciiFloatAdo73 value of 0. */
    public AsciiFloatAdo73() {
    }

    /** Creates an AsciiFloatAdo73 value from decimal string representation. */
    public AsciiFloatAdo73(String value) {
        super(value);
    }

    /** Creates an AsciiFloatAdo73 value from the value given from the corresponding byte array.
    * @see getValueAsBytes(byte[],int,int)
    **/
    public AsciiFloatAdo73(byte[] b, int off, int len) {
        setValueFromBytes(b, off, len);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////

    public void setValueFromString(String val) {
        // Example: "+1234567.890" reads as 1234567890 * 10^-3 = 1234567.89.
        value = parseDouble(val, INTEGER_WIDTH, FRACTION_WIDTH, EXPONENT_WIDTH);
    }

    /** @return In follow the Synerio format for decimal representation of double. */
    @Override public String toString() {
        // Integer digits are zero-padded, so 12.5 prints as "+0000012.500"; from about
        // 9999999.9995 upward it prints "+*******.***".
        return toString(value, INTEGER_WIDTH, FRACTION_WIDTH, EXPONENT_WIDTH);
    }
}
