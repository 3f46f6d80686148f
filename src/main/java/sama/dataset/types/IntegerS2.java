/*
 * Mutable signed two-byte integer: wider inputs are narrowed to a short, and getValueAsBytes and
 * setValueFromBytes move it as two bytes through the inherited toBigEndianShort and
 * fromBigEndianShort helpers. IntegerU2 reuses this storage and reads it as unsigned.
 */
package sama.dataset.types;

import sama.lang.IntegerNumber;

public class IntegerS2 extends IntegerNumber.Mutable {
	private short value;
	public IntegerS2() {
		this.value = 0;
	}
	public IntegerS2(byte[] data) {
		setValueFromBytes(data,0,data.length);
	}
	public IntegerS2(byte[] data,int offset,int length) {
		setValueFromBytes(data,offset,length);
	}
	public IntegerS2(short v) {
		setValue(v);
	}
	public IntegerS2(int v) {
		setValue(v);
	}
	public void setValue(short newValue) {
		this.value = newValue;
	}
	public void setValue(int newValue) {
		// Keeps the low sixteen bits, so 70000 becomes 4464.
		this.value = (short)newValue;
	}
	public void setValue(long newValue) {
		this.value = (short)newValue;
	}
	public void setValue(double newValue) {
		// Truncates, then dispatches to setValue(int), so IntegerU2's override applies for its
		// instances.
		setValue((int)newValue);
	}
	public final short getValue() {
		return this.value;
	}
	public final short shortValue() {
		return this.value;
	}
	public int intValue() {
		return this.value;
	}
	public final Class getNumberClass() {
		return short.class;
	}
	public boolean isSigned() {
		return true;
	}
	public final int getByteValueLength() {
		return 2;
	}
	public int getValueAsBytes(byte[] data,int offset,int maxLength) {
		sama.lang.ByteRepresentation.Utils.checkArguments(this,data,offset,maxLength);
		toBigEndianShort(this.value,data,offset);
		return 2;
	}
	public void setValueFromBytes(byte[] data,int offset,int length) {
		this.value = fromBigEndianShort(data,offset);
	}
}
