/*
 * A 16-bit fixed-point number held as a float, where the raw value in bytes times scalar gives the
 * stored value. Encoding divides by scalar and rounds, and decoding multiplies, so both directions
 * use whatever scalar is set at that moment. The byte constructors decode with the default scalar
 * of 1.
 */
package sama.dataset.types;

import sama.lang.FloatNumber;
import sama.lang.IntegerNumber;

/**
  * Short Fixed Point.
  *
  * Currently, maps to a floating point 
  * with applied scalar and ability to set the scalar.
  *
  */
public class ShortFixedPoint extends FloatNumber.Mutable {

    private float value = 0;
    /**
     * Changing this later does not rescale value; it only affects subsequent encode and decode
     * calls.
     */
    private float scalar = 1;

    public ShortFixedPoint() {
    }

    public ShortFixedPoint(byte[] uData) {
	setValueFromBytes(uData, 0, uData.length);
    }

    public ShortFixedPoint(byte[] uData, int uOffset, int uLength) {
	setValueFromBytes(uData, uOffset, uLength);
    }

    public ShortFixedPoint(float v) {
	setValue(v);
    }

    public void setValue(float v) {
	value = v;
    }

    public void setValue(double v) {
	value = (float)v;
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
	return float.class;
    }

    public String toString() {
	return Float.toString(value);
    }


    /*
     * MutableByteRepresentation
     */

    public void setScalar(float uScalar) {
	scalar = uScalar;
    }

    public final int getByteValueLength() {
	return 2;
    }

    public int getValueAsBytes(byte[] data, int offset, int maxLength) {
	sama.lang.ByteRepresentation.Utils.checkArguments(this, data, offset, maxLength);

	// inverse of setValueFromBytes: raw value = value / scalar
	int bits = Math.round(value / scalar);
	// The cast to short keeps only the low 16 bits of the rounded raw value.
	IntegerNumber.toBigEndianShort((short)bits, data, offset);
	return 2;
    }

    public void setValueFromBytes(byte[] data, int offset, int length) {
	int bits = IntegerNumber.fromBigEndianShort(data, offset);
	// For example, with scalar 2^-11 a raw value of 2048 decodes to 1.0.
	value = bits * scalar;
    }

}
