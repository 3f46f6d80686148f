/*
 * Holds a float and converts it to and from a 4-byte big-endian word. The upper 24 bits of that
 * word carry a signed two's-complement mantissa and the low byte carries a signed exponent. For
 * normal values the two conversions round-trip, except that the lowest fraction bit is dropped.
 * Zero is the all-zero word.
 */
package synerio.types;

import sama.lang.FloatNumber;
import sama.lang.IntegerNumber;
import sama.util.Ascii;

/**
 * Big endian 32-bit floating point.
 * <p>
 * The mantissa is stored with its MSB explicit and negated for negative
 * values in the upper bytes; the exponent is stored in the lowest byte. Byte
 * ordering is big-endian: MSB first.
 * 
 */
public class RA32bitFloat extends FloatNumber.Mutable {

    private float value;

    public RA32bitFloat() {
        value = 0f;
    }

    public RA32bitFloat(byte[] data) {
        setValueFromBytes(data, 0, data.length);
    }

    public RA32bitFloat(byte[] data, int offset, int length) {
        setValueFromBytes(data, offset, length);
    }

    public RA32bitFloat(float v) {
        setValue(v);
    }

    public void setValue(float v) {
        value = v;
    }

    public void setValue(double v) {
        value = (float) v;
    }

    public final float getValue() {
        return value;
    }

    public float floatValue() {
        return value;
    }

    public double doubleValue() {
        return value;
    }

    public final Class getNumberClass() {
        return Float.TYPE;
    }

    public String toString() {
        return Float.toString(value);
    }

    public final int getByteValueLength() {
        return 4;
    }

    public int getValueAsBytes(byte[] data, int offset, int maxLength) {
        sama.lang.ByteRepresentation.Utils.checkArguments(this, data, offset, maxLength);
        int bits = Float.floatToIntBits(value);
        // zero value
        int bytes = 0;
        if (value != 0f) {
            // Keeps 22 fraction bits and sets the hidden leading one at bit 23, so 1.0f gives
            // 0x800000.
            int mantissa = (bits & 0x007ffffe) | 0x00800000;
            if (bits < 0) {
                mantissa = -mantissa;
            }
            // The exponent is rebased to 126 and masked to one byte, so 1.0f (biased 127) gives 1
            // and 0.25f (biased 125) gives 0xFF.
            int exponent = ((((bits >> 23) & 0xff) - 126) & 0xff);
            // Bit 0 of the mantissa is clear, and negation keeps it clear, so the low byte holds
            // only the exponent. For example, 1.0f encodes as 0x40000001 and -1.0f as 0xC0000001.
            bytes = (mantissa << 7) | exponent;
        }
        IntegerNumber.toBigEndianInteger(bytes, data, offset);
        return 4;
    }

    public void setValueFromBytes(byte[] data, int offset, int length) {
        int bytes = IntegerNumber.fromBigEndianInteger(data, offset);
        if (bytes == 0) {
            value = 0f;
        } else {
            int bits = 0;
            int negative = 0x80000000;
            // The arithmetic shift keeps the sign, so 0xC0000001 yields -0x400000; its magnitude
            // becomes 0x400000 and the sign bit is set.
            int mantissa = bytes >> 8;
            if (mantissa < 0) {
                mantissa = -mantissa;
                bits = negative;
            }
            int exponent = (byte) (bytes & 0xFF);
            // exponent
            exponent += 126;
            // Only the field -0x800000 negates to this value, which is twice the usual leading
            // one, so the exponent goes up by one and the fraction comes out zero.
            if (mantissa == 0x00800000) {
                exponent++;
            }
            bits |= exponent << 23;
            bits |= (mantissa << 1) & 0x007FFFFF;
            value = Float.intBitsToFloat(bits);
        }
    }

    public static String toBinaryString(int value) {
        String digits = Ascii.toBinaryString(value, 32);
        StringBuffer sb = new StringBuffer();
        // Splits the 32 digits into eight groups of four joined by underscores; c advances inside
        // the substring call.
        for (int c = 0, nibble = 0, Nn = 8; nibble < Nn; nibble++) {
            if (nibble > 0) {
                sb.append("_");
            }
            sb.append(digits.substring(c, c += 4));
        }
        return sb.toString();
    }
}
