/*
 * Mutable double-precision number that converts to and from an eight-byte encoding:
 * getValueAsBytes writes the IEEE 754 bit pattern of the stored double through
 * IntegerNumber.toBigEndianLong, and setValueFromBytes rebuilds the double from that pattern. A
 * write followed by a read at the same offset restores the value.
 */
package sama.dataset.types;

import sama.lang.FloatNumber;
import sama.lang.IntegerNumber;

public class FloatDo extends FloatNumber.Mutable {
	private double value;
	public FloatDo() {
		this.value = 0;
	}
	public FloatDo(byte[] data) {
		setValueFromBytes(data,0,data.length);
	}
	public FloatDo(byte[] data,int offset,int length) {
		setValueFromBytes(data,offset,length);
	}
	public FloatDo(float v) {
		setValue(v);
	}
	public FloatDo(double v) {
		setValue(v);
	}
	public void setValue(float newValue)  {
		this.value = newValue;
	}
	public void setValue(double newValue) {
		this.value = newValue;
	}
	public final double getValue() {
		return this.value;
	}
	public double doubleValue() {
		return this.value;
	}
	public final Class getNumberClass() {
		return double.class;
	}
	public final int getByteValueLength() {
		return 8;
	}
	public int getValueAsBytes(byte[] data,int offset,int maxLength) {
		sama.lang.ByteRepresentation.Utils.checkArguments(this,data,offset,maxLength);
		// doubleToLongBits folds every NaN into one canonical bit pattern, so NaN payloads do not
		// survive a round trip.
		long bits = Double.doubleToLongBits(this.value);
		IntegerNumber.toBigEndianLong(bits,data,offset);
		return 8;
	}
	public void setValueFromBytes(byte[] data,int offset,int length) {
		long bits = IntegerNumber.fromBigEndianLong(data,offset);
		this.value = Double.longBitsToDouble(bits);
	}
}
