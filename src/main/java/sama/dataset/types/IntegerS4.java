/*
 * Mutable signed four-byte integer moved to and from four bytes by the inherited
 * toBigEndianInteger and fromBigEndianInteger helpers; narrowing setters keep the low 32 bits.
 */
package sama.dataset.types;

import sama.lang.IntegerNumber;

public class IntegerS4 extends IntegerNumber.Mutable {
	private int value;
	public IntegerS4() {
		this.value = 0;
	}
	public IntegerS4(byte[] data) {
		setValueFromBytes(data,0,data.length);
	}
	public IntegerS4(byte[] data,int offset,int length) {
		setValueFromBytes(data,offset,length);
	}
	public IntegerS4(int v) {
		setValue(v);
	}
	public void setValue(int newValue) {
		this.value = newValue;
	}
	public void setValue(long newValue) {
		this.value = (int)newValue;
	}
	public void setValue(double newValue) {
		// Converts through long so that the virtual setValue(long) decides the narrowing: 3e9
		// gives 3000000000L, which IntegerS4 stores as -1294967296 and IntegerU4 reads back as
		// 3000000000.
		setValue((long)newValue);
	}
	public final int getValue() {
		return this.value;
	}
	public int intValue() {
		return this.value;
	}
	public final Class getNumberClass() {
		return int.class;
	}
	public boolean isSigned() {
		return true;
	}
	public final int getByteValueLength() {
		return 4;
	}
	public int getValueAsBytes(byte[] data,int offset,int maxLength) {
		sama.lang.ByteRepresentation.Utils.checkArguments(this,data,offset,maxLength);
		toBigEndianInteger(this.value,data,offset);
		return 4;
	}
	public void setValueFromBytes(byte[] data,int offset,int length) {
		this.value = fromBigEndianInteger(data,offset);
	}
}
