/*
 * Converts between a double and a 6-byte float: the first four big-endian bytes hold the top 24
 * bits of a signed two's-complement 40-bit mantissa followed by an 8-bit signed exponent, and the
 * last two bytes hold the mantissa's low 16 bits. The number is kept as a double; getValueAsBytes
 * encodes it and setValueFromBytes decodes it. Zero has its own all-zero form because it has no
 * leading one bit. Encoding truncates the fraction to 38 bits, so any precision beyond that is
 * lost on a round trip.
 */
package synerio.types;

import sama.lang.ByteRepresentation;
import sama.lang.FloatNumber;
import sama.lang.IntegerNumber;
import sama.util.Ascii;

/**
 * This class handles 6 byte floating numbers.
 */
public class RA48bitFloat extends FloatNumber.Mutable {
    private double value;

    public RA48bitFloat() {
        value = 0d;
    }

    public RA48bitFloat(byte[] data) {
        setValueFromBytes(data, 0, data.length);
    }

    public RA48bitFloat(byte[] data, int from, int length) {
        setValueFromBytes(data, from, length);
    }

    public RA48bitFloat(float value) {
        setValue(value);
    }

    public RA48bitFloat(double value) {
        setValue(value);
    }

    public void setValue(float value) {
        this.value = value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public final double getValue() {
        return value;
    }

    public float floatValue() {
        return (float) value;
    }

    public double doubleValue() {
        return value;
    }

    public final Class getNumberClass() {
        return double.class;
    }

    public String toString() {
        return Double.toString(value);
    }

    public final int getByteValueLength() {
        return 6;
    }

    public int getValueAsBytes(byte[] data, int from, int length) {
        sama.lang.ByteRepresentation.Utils.checkArguments(this, data, from, length);
        // Zero is written as six zero bytes, because the general path below would force in the
        // implicit one and give a nonzero mantissa.
        if (value == 0d) {
            // this is a special case
            IntegerNumber.toBigEndianInteger(0, data, from);
            IntegerNumber.toBigEndianShort((short) 0, data, from + 4);
            return getByteValueLength();
        }

        long bits = Double.doubleToLongBits(value);
        // 52 fraction bits plus the implicit leading one
        long mantissa = (bits & 0xfffffffffffffL | 0x10000000000000L) >> 14;
        if (bits < 0L) {
            // Negating gives the two's-complement form, so bit 39 acts as the sign bit of the
            // 40-bit mantissa.
            mantissa = -mantissa;
        }

        short high = (short) (int) (mantissa & 0xffffL);
        int upper = (int) (mantissa >> 16);
        // Rebiasing by 1022 and keeping only the low 8 bits means that 1.0 (biased exponent 1023)
        // gets exponent 1, so its six bytes are 40 00 00 01 00 00.
        int exponent = (int) ((bits >> 52 & 0x7ffL) - 1022L) & 0xff;
        int highest = upper << 8 | exponent;

        IntegerNumber.toBigEndianInteger(highest, data, from);
        IntegerNumber.toBigEndianShort(high, data, from + Integer.SIZE / Byte.SIZE);
        return getByteValueLength();
    }

    public void setValueFromBytes(byte[] data, int from, int length) {
        int highest = IntegerNumber.fromBigEndianInteger(data, from);
        int low = IntegerNumber.fromBigEndianShort(data, from + 4);
        // The arithmetic shift keeps the sign, so the top three bytes become a signed 24-bit
        // value.
        int high = highest >> Byte.SIZE;

        if (low == 0 && highest == 0) { // this is a special case.
            value = 0d;
            return;
        }

        // signed 40 bit mantissa: upper 24 bits from the integer, lower 16 bits from the short
        long mantissa = (long) high << Short.SIZE | low;

        boolean negative = mantissa < 0;
        if (negative) {
            mantissa = -mantissa;
        }
        // The mask is 0xffff and the byte cast keeps the low 8 bits sign-extended, so the exponent
        // ranges from -128 to 127 before it is rebiased by 1022.
        int exponent = (byte) (highest & (Short.MAX_VALUE << 1 | 1));
        exponent += 1022;
        // the negated most negative mantissa carries into the next exponent
        if (mantissa == 549755813888L) {
            exponent++;
        }

        long result = negative ? Long.MIN_VALUE : 0L;
        result |= (long) exponent << 52;
        // The shift puts the leading one at bit 52, where the mask drops it as the double's
        // implicit bit. Tracing 40 00 00 01 00 00 gives mantissa 2^38, exponent 1023 and fraction
        // 0, which is 1.0.
        result |= mantissa << 14 & 0xfffffffffffffL;
        value = Double.longBitsToDouble(result);
    }

    public static String toBinaryString(long i) {
        String s = Ascii.toBinaryString(i, Long.SIZE);
        StringBuffer sb = new StringBuffer();
        // groups of 4 bits separated by spaces
        for (int j = 0, last = 0; j < Long.SIZE / 4; j++) {
            if (j > 0) {
                sb.append(" ");
            }
            sb.append(s.substring(last, last += 4));
        }
        return sb.toString();
    }
}
