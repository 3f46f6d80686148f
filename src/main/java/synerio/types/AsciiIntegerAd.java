package synerio.types;

import sama.dataset.types.AsciiNumber;

/**
* Integer data type representing Ascii contents in Synerio MPH.
**/

public class AsciiIntegerAd extends AsciiNumber
{
    long value;

    /**
     * Matches the three parts written by toString(long): widths 9, 6 and 6 add up to 21.
     */
    public static final int EXTERNAL_SIZE = 21;

    /** Length of the byte representation. */
    public final int getByteValueLength() { return EXTERNAL_SIZE; }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////////////////

    public AsciiIntegerAd() {
        value = 0;
    }

    /** Creates signed 64 bit AsciiIntegerAd value from decimal string representation. */
    public AsciiIntegerAd(String value) {
        super(value);
    }

    /** Creates signed 64 bit AsciiIntegerAd value from the value given from the corresponding byte array.
    * @see getValueAsBytes(byte[],int,int)
    **/
    public AsciiIntegerAd(byte[] b) {
        // Reads the whole array as one field.
        setValueFromBytes(b, 0 , b.length);
    }

    /** Creates signed 64 bit AsciiIntegerAd value from the value given from the corresponding byte array.
    * @see getValueAsBytes(byte[],int,int)
    **/
    public AsciiIntegerAd(byte[] b, int off, int len) {
        setValueFromBytes(b, off, len);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////

    /** Returns the value of this AsciiIntegerAd as long. */
    public long getValue() {
        return value;
    }

    public void setValue(double value) {
        // Truncates toward zero; doubles beyond the long range saturate and NaN gives 0.
        this.value= (long)value;
    }

    public void setValue(long value) {
        this.value= value;
    }

    /** Returns the value of this AsciiIntegerAd as int. */
    public int intValue() {
        // Keeps only the low 32 bits when the value is outside the int range.
        return (int)value;
    }

    /** Returns the value of this AsciiIntegerAd as long. */
    public long longValue() {
        return value;
    }

    /** Returns the value of this AsciiIntegerAd as float. */
    public float floatValue() {
        // Values above 2^24 may not be exact as float.
        return value;
    }

    /** Returns the value of this AsciiIntegerAd as double. */
    public double doubleValue() {
        return value;
    }

    /** Returns long.class. */
    public final Class getNumberClass() { return long.class; }

    public boolean isSigned() { return true; }

    public void setValueFromString(String val) {
        this.value= parseLong(val, 10);
    }

    /**
    * @return In follow the Synerio format for decimal representation of ASCII signed 64 bit integer.
    **/
    @Override public String toString() {
        return toString(value);
    }

    public static String toString(long val){
        final long H = 1000000000000L;
	final long M = 1000000L;
        boolean neg = val < 0;
        if(neg) val = -val;
	
	// Splits the magnitude so each part fits an int: 1234567890123456 gives H1 = 1234, M1 = 567890
	// and L1 = 123456.
	int H1 = (int)(val / H);
	val -= (long)H1 * H; // between 0 <= H1 <= 9223
	int M1 = (int)(val / M);
	int L1 = (int)(val - (long)M1 * M); // between 0 <= L1 <= 999999

	return (neg ? '-' : '+') + toUnsignedString(-H1, 10, 8) + toUnsignedString(-M1, 10, 6) + toUnsignedString(-L1, 10, 6);
    }

}
