/*
 * Mutable signed one-byte integer: each wider setter narrows its argument to a byte, and the
 * single stored byte is copied unchanged to and from a byte array. IntegerU1 subclasses it and
 * overrides setValue(int) and setValue(byte) to add unsigned handling.
 */
package sama.dataset.types;

import sama.lang.IntegerNumber;

public class IntegerS1 extends IntegerNumber.Mutable {
	private byte value;
	public IntegerS1() {
		this.value = 0;
	}
	public IntegerS1(byte[] data) {
		setValueFromBytes(data,0,data.length);
	}
	public IntegerS1(byte[] data,int offset,int length) {
		setValueFromBytes(data,offset,length);
	}
	public IntegerS1(int v) {
		setValue(v);
	}
	public IntegerS1(byte newValue) {
		setValue(newValue);
	}
	public void setValue(byte newValue) {
		this.value = newValue;
	}
	public void setValue(int newValue) {
		// Keeps the low eight bits, so 300 becomes 44.
		this.value = (byte)newValue;
	}
	public void setValue(long newValue) {
		this.value = (byte)newValue;
	}
	public void setValue(double newValue) {
		// Truncates toward zero, then calls setValue(int) virtually, so a subclass override still
		// applies.
		setValue((int)newValue);
	}
	public final byte getValue() {
		return this.value;
	}
	public final byte byteValue() {
		return this.value;
	}
	public short shortValue() {
		return this.value;
	}
	public int intValue() {
		return this.value;
	}
	public final Class getNumberClass() {
		return byte.class;
	}
	public boolean isSigned() {
		return true;
	}
	public final int getByteValueLength() {
		return 1;
	}
	public int getValueAsBytes(byte[] data,int offset,int maxLength) {
		sama.lang.ByteRepresentation.Utils.checkArguments(this,data,offset,maxLength);
		data[offset] = this.value;
		return 1;
	}
	public void setValueFromBytes(byte[] data,int offset,int length) {
		this.value = data[offset];
	}
}
