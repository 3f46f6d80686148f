package synerio.types;

import sama.dataset.types.AsciiFloatNumber;
import sama.util.Ascii;

/**
* Float data type in Ascii representation used by Synerio.
*
* External size is 24. The format is a sign, 1 integer digit, '.', 17 fraction digits,
* followed by 'E' and a signed 3 digit exponent.
**/
public class AsciiFloatAdo extends AsciiFloatNumber
{
    double value;
    
    /**
     * Subclasses hide these constants, so each must override setValueFromString and toString; the
     * methods here still read these widths.
     */
    public static final int INTEGER_WIDTH = 1;
    public static final int FRACTION_WIDTH = 17;
    public static final int EXPONENT_WIDTH = 3;
    /** Length of this data type on the byte-sequence representation. */
    public static final int EXTERNAL_SIZE = 24;

    /** Length of the byte representation. */
    @Override public int getByteValueLength() { return EXTERNAL_SIZE; }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////////////////

    /** Creates an AsciiFloatAdo value of 0. */
    public AsciiFloatAdo() {
        value = 0;
    }

    /** Creates an AsciiFloatAdo value from the value given from the corresponding byte array.
    * @see getValueAsBytes(byte[],int,int)
    **/
    public AsciiFloatAdo(byte[] b, int off, int len) {
        setValueFromBytes(b, off, len);
    }

    /** Creates an AsciiFloatAdo value from the given double value. */
    public AsciiFloatAdo(double value) {
        this.value = value;
    }

    /** Creates an AsciiFloatAdo value from decimal string representation. */
    public AsciiFloatAdo(String value) {
        super(value);
    }
    

    ///////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////

    /** Returns the value of this AsciiFloatAdo as double. */
    public double getValue() {
        return value;
    }

    /** Sets the value of this AsciiFloatAdo. */
    public void setValue(double value) {
        this.value = value;
    }

    /** Returns the value of this AsciiFloatAdo as int. */
    public int intValue() {
        return (int)value;
    }

    /** Returns the value of this AsciiFloatAdo as long. */
    public long longValue() {
        return (long)value;
    }

    /** Returns the value of this AsciiFloatAdo as float. */
    public float floatValue() {
        return (float)value;
    }

    /** Returns the value of this AsciiFloatAdo as double. */
    public double doubleValue() {
        return value;
    }

    /** Returns double.class. */
    public final Class getNumberClass() { return double.class; }

    public void setValueFromString(String val) {
        value = parseDouble(val, INTEGER_WIDTH, FRACTION_WIDTH, EXPONENT_WIDTH);
    }

    /**
     * Reads fixed columns: sign at index 0, intWidth digits, '.', fracWidth digits, then 'E', an
     * exponent sign and expWidth digits. With widths 1, 17 and 3, "+1.25000000000000000E+002"
     * gives 1.25e17 * 10^(2-17) = 125. Any exception is rethrown as NumberFormatException.
     */
    public static double parseDouble(String val, int intWidth, int fracWidth, int expWidth) {
        try {
            int i = 1; // i=0 contains sign
            // Only '-' makes the value negative; any other first character counts as positive.
            double signum = val.charAt(0) == '-' ? -1 : 1;

            double value = 0;
            if(intWidth > 0) value = Long.parseLong(val.substring(i, i+=intWidth)) * Math.pow(10, fracWidth);
            // Starts at i+1 to skip the '.'; afterwards i points at the 'E'.
            if(fracWidth > 0) value += Long.parseLong(val.substring(i+1, i+=fracWidth+1));

            int exponent = 0;
            if(expWidth > 0) {
                // a negative sign is parsed with the digits, otherwise the sign is skipped
                if(val.charAt(i+1) == '-') ++expWidth; else ++i;
                exponent = Integer.parseInt(val.substring(i+1, i+1+expWidth));
            }
            return signum * value * Math.pow(10, exponent - fracWidth);
        } catch(Exception e) {
            throw new NumberFormatException("Invalid Ascii Float : \"" + Ascii.filterEscapes(val) + "\"");
        }
    }

    /** @return In follow the Synerio format for decimal representation of double. */
    @Override public String toString() {
        return toString(value, INTEGER_WIDTH, FRACTION_WIDTH, EXPONENT_WIDTH);
    }

    /**
     * Uses the given widths instead of this class's constants.
     */
    public String toFormattedString(int intWidth, int fracWidth, int expWidth) {
        return toString(value, intWidth, fracWidth, expWidth);
    }

    public static String toString(double value, int intWidth, int fracWidth, int expWidth) {
        StringBuffer s = new StringBuffer(4+intWidth+fracWidth+expWidth);
        int exp = 0;
        boolean ovf = false; // overflow of integer digits?
        // setLength fills the buffer with NUL characters; every one of these positions is
        // overwritten below, right to left.
        int len = 2+intWidth+fracWidth;
        s.setLength(len); // room for sign, digits and decimal point

        // calculate exponent
        if(expWidth > 0 && value != 0) {
            // Decimal exponent of the leading digit, e.g. 1234.5 gives 3.
            exp = (int) Math.floor(Double.MIN_VALUE + Math.log(Math.abs(value)) / Math.log(10));
            // With intWidth 0, ++exp puts the leading digit in the first fraction place; with more
            // than one integer digit, exp shrinks so all integer places are filled.
            if(intWidth < 1) ++exp; // 'fudge factor' effect of first fraction digit
            else if(intWidth > 1) exp -= intWidth-1;
        }
        
        // value is scaled with exponent for (integer+fraction) part
        double v = Math.floor(value / Math.pow(10, exp - fracWidth) + 0.5);
        // v holds all intWidth+fracWidth digits as one integer, rounded half toward positive
        // infinity; for widths 1 and 17, 1234.5 gives 1.2345e17, below maxV = 10^18.
        double maxV = Math.pow(10, intWidth + fracWidth);

        // try to overcome this 'OVERFLOW' problem with exponent increase
        if(Math.abs(v) >= maxV) {
            if(expWidth > 0) { // recalculate with increased exponent
                // Rounding can carry into an extra digit, e.g. 9.999999999999999999 rounds to
                // 10^18; one more exponent step brings it back under maxV.
                v = Math.floor(value / Math.pow(10, ++exp - fracWidth) + 0.5);
            } else ovf = true; // can't overcome
        }

        // set sign character
        if(v >= 0) { v = -v; s.setCharAt(0, '+'); }
        else s.setCharAt(0, '-');

        // build number from right to left
        if(ovf) { // overflow symbols: '*'
            // Without an exponent a too-large value becomes the sign, '*' digits and '.', keeping
            // the field width.
            for(int i=fracWidth; i > 0; --i) s.setCharAt(--len, '*');
            s.setCharAt(--len, '.');
            for(int i=intWidth; i > 0; --i) s.setCharAt(--len, '*');
        } else {
            // write scaled fraction digits
            for(int i=fracWidth; i > 0; --i) {
                // v is kept at or below zero so -(v%10) yields the digit for both signs; the
                // fraction left by v /= 10 is dropped by the int cast.
                s.setCharAt(--len, Character.forDigit(-(int)(v%10), 10));
                v /= 10;
            }
            s.setCharAt(--len, '.');
            // write scaled integer digits
            for(int i=intWidth; i > 0; --i) {
                s.setCharAt(--len, Character.forDigit(-(int)(v%10), 10));
                v /= 10;
            }
            // append exponent
            if(expWidth > 0) {
                s.append('E');
                // parseDouble expects a sign character followed by expWidth digits after the 'E'.
                s.append(toString(exp, 10, expWidth+1));
            }
        }
        return s.toString();
    }

}
