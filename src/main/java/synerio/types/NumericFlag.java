/*
 * Holds one decimal digit as its numeric value and offers it as a number, a string and a single
 * ASCII byte. A character is checked as a digit on the way in and turned back into its character
 * only on the way out, so the byte '7' (0x37) is read as 7 and written back as 0x37.
 */
package synerio.types;

import sama.lang.NumberValue;
import sama.lang.StringValue;

/**
 * Numeric Flag.
 * <p>
 * Signed Byte holding a single decimal digit, stored as its ASCII character.
 * 
 */
public class NumericFlag implements sama.lang.ByteRepresentation.Mutable, NumberValue, StringValue.Mutable {

    /**
     * Digit contained in the flag.
     */
    private byte digit;

    public NumericFlag() {
        digit = 0;
    }

    public NumericFlag(byte[] data) {
        setValueFromBytes(data, 0, data.length);
    }

    public NumericFlag(byte[] data, int offset, int length) {
        setValueFromBytes(data, offset, length);
    }

    public NumericFlag(int i) {
        // The int is narrowed to a byte as is, with no check against 0 to 9.
        digit = (byte) i;
    }

    public NumericFlag(String v) {
        setValue(v);
    }

    public final byte getValue() {
        return digit;
    }

    public final void setValue(String v) {
        // Only the first character is parsed, so "42" gives 4. An empty string throws
        // StringIndexOutOfBoundsException and a non-digit throws NumberFormatException.
        digit = (byte) Integer.parseInt(v.substring(0, 1));
    }

    public final void setValue(char v) {
        if (!Character.isDigit(v)) {
            throw new NumberFormatException("Invalid Numeric flag : " + '\'' + v + "'(0x"
                    + Integer.toHexString(v) + ")");
        }
        digit = (byte) Character.digit(v, 10);
        if (digit < 0) {
            throw new NumberFormatException("Invalid Numeric flag : " + '\'' + v + "' (0x"
                    + Integer.toHexString(v) + ")");
        }
    }

    public final Class getNumberClass() {
        return byte.class;
    }

    public final Number getNumberValue() {
        return new Byte(digit);
    }

    public final boolean isIntegerType() {
        return true;
    }

    public final boolean isFloatingPointType() {
        return false;
    }

    public boolean isSigned() {
        return true;
    }

    public String stringValue() {
        return toString();
    }

    public String toString() {
        return new Byte(digit).toString();
    }

    public final int getByteValueLength() {
        return 1;
    }

    public byte[] getValueAsBytes() {
        byte[] data = new byte[1];
        getValueAsBytes(data, 0, 1);
        return data;
    }

    public int getValueAsBytes(byte[] data, int offset, int maxLength) {
        if (maxLength < 1) {
            return -1;
        }
        // Adding '0' turns the stored value back into its character. The method returns -1 when
        // the buffer has no room and 1 otherwise.
        data[offset] = (byte) (digit + '0');
        return 1;
    }

    public void setValueFromBytes(byte[] data, int offset, int length) {
        // Only the byte at offset is read and length is ignored.
        setValue((char) data[offset]);
    }

}
