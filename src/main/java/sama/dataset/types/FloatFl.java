/*
 * Mutable single-precision number stored as a float and encoded as four bytes: getValueAsBytes
 * writes the float's IEEE 754 bit pattern via IntegerNumber.toBigEndianInteger, and
 * setValueFromBytes rebuilds the float from the same pattern.
 */
package sama.dataset.types;

import sama.lang.FloatNumber;
import sama.lang.IntegerNumber;

public class FloatFl extends FloatNumber.Mutable {
	private float value;
	public FloatFl() {
		this.value = 0;
	}
	public FloatFl(byte[] data) {
		setValueFromBytes(data,0,data.length);
	}
	public FloatFl(byte[] data,int offset,int length) {
		setValueFromBytes(data,offset,length);
	}
	public FloatFl(float v) {
		setValue(v);
	}
	public void setValue(float newValue)  {
		this.value = newValue;
	}
	/**
	 * Narrows to float, so precision past about seven significant digits is lost, and doubles
	 * beyond float range become infinity.
	 */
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
	public final int getByteValueLength() {
		return 4;
	}
	public int getValueAsBytes(byte[] data,int offset,int maxLength) {
		sama.lang.ByteRepresentation.Utils.checkArguments(this,data,offset,maxLength);
		// floatToIntBits collapses all NaNs to one canonical bit pattern.
		int bits = Float.floatToIntBits(this.value);
		IntegerNumber.toBigEndianInteger(bits,data,offset);
		return 4;
	}
	public void setValueFromBytes(byte[] data,int offset,int length) {
		int bits = IntegerNumber.fromBigEndianInteger(data,offset);
		this.value = Float.intBitsToFloat(bits);
	}
}
