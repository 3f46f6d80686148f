/*
 * Fixed-point number kept in memory as a float and in bytes as a four-byte integer count of scalar
 * units. Encoding divides by scalar and rounds; decoding multiplies the raw integer by scalar. So
 * setScalar must be called before setValueFromBytes or getValueAsBytes for the intended unit, and
 * changing it later does not rescale the stored value.
 */
package sama.dataset.types;

import sama.lang.FloatNumber;
import sama.lang.IntegerNumber;

public class IntegerFixedPoint extends FloatNumber.Mutable {
	private float value;
	/**
	 * Runs before any constructor body, so the byte-array constructors decode with a scalar of 1.
	 */
	private float scalar = 1;
	public IntegerFixedPoint() {
		this.value = 0;
	}
	public IntegerFixedPoint(byte[] data) {
		setValueFromBytes(data,0,data.length);
	}
	public IntegerFixedPoint(byte[] data,int offset,int length) {
		setValueFromBytes(data,offset,length);
	}
	public IntegerFixedPoint(float v) {
		setValue(v);
	}
	public void setValue(float newValue)  {
		this.value = newValue;
	}
	public void setValue(double newValue) {
		this.value = (float)newValue;
	}
	public final float getValue() {
		return this.value;
	}
	public float floatValue() {
		return this.value;
	}
	public double doubleValue() {
		return this.value;
	}
	public final Class getNumberClass() {
		return float.class;
	}
	public String toString() {
		return Float.toString(this.value);
	}
	
	public void setScalar(float newScalar) {
		this.scalar = newScalar;
	}
	
	public final int getByteValueLength() {
		return 4;
	}
	/**
	 * Writes value divided by the current scalar as a rounded raw big-endian integer.
	 */
	public int getValueAsBytes(byte[] data,int offset,int maxLength) {
		sama.lang.ByteRepresentation.Utils.checkArguments(this,data,offset,maxLength);
		// With scalar 0.25 and value 1.3 the quotient 5.2 rounds to 5, which decodes back to 1.25;
		// a zero scalar yields infinity, which Math.round clamps to the int limits.
		int bits = Math.round(this.value / this.scalar);
		IntegerNumber.toBigEndianInteger(bits,data,offset);
		return 4;
	}
	public void setValueFromBytes(byte[] data,int offset,int length) {
		// raw big-endian integer scaled by the current scalar
		int bits = IntegerNumber.fromBigEndianInteger(data,offset);
		this.value = bits * this.scalar;
	}
}
