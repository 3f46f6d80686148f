/*
 * Mutable signed eight-byte integer that also declares ByteRepresentation.Mutable. It encodes its
 * long as eight bytes with the inherited toBigEndianLong and fromBigEndianLong helpers and offers
 * narrower or floating views of the same value.
 */
package sama.dataset.types;

import sama.lang.IntegerNumber;

public class IntegerS8 extends IntegerNumber.Mutable implements sama.lang.ByteRepresentation.Mutable {
	private long value;
	public IntegerS8() {
		this.value = 0;
	}
	public IntegerS8(byte[] data) {
		setValueFromBytes(data,0,data.length);
	}
	public IntegerS8(byte[] data,int offset,int length) {
		setValueFromBytes(data,offset,length);
	}
	public IntegerS8(long v) {
		setValue(v);
	}
	public void setValue(long newValue) {
		this.value = newValue;
	}
	public void setValue(double newValue) {
		setValue((long)newValue);
	}
	public void setValue(String value) {
		// Long.valueOf throws NumberFormatException for null or non-numeric text, and the value
		// then stays unchanged.
		setValue(Long.valueOf(value).longValue());
	}
	public final long getValue() {
		return this.value;
	}
	public int intValue() {
		// Keeps only the low 32 bits, so 2^32 + 5 returns 5.
		return (int)this.value;
	}
	public long longValue() {
		return this.value;
	}
	public float floatValue() {
		// A float has a 24-bit mantissa, so longs beyond 2^24 in magnitude may be rounded.
		return this.value;
	}
	public double doubleValue() {
		return this.value;
	}
	public final Class getNumberClass() {
		return long.class;
	}
	public boolean isSigned() {
		return true;
	}
	public String toString() {
		return Long.toString(this.value);
	}
	public final int getByteValueLength() {
		return 8;
	}
	public int getValueAsBytes(byte[] data,int offset,int maxLength) {
		sama.lang.ByteRepresentation.Utils.checkArguments(this,data,offset,maxLength);
		toBigEndianLong(this.value,data,offset);
		return 8;
	}
	public void setValueFromBytes(byte[] data,int offset,int length) {
		this.value = fromBigEndianLong(data,offset);
	}
}
