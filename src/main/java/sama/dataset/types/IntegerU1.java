/*
 * Unsigned view of IntegerS1: its int and byte setters store the low eight bits of the absolute
 * value, and intValue masks with 0xFF, so 200 is kept as byte -56 and read back as 200.
 */
package sama.dataset.types;

public class IntegerU1 extends IntegerS1 {
	public IntegerU1() {
	}
	public IntegerU1(byte[] data) {
		super(data, 0, data.length);
	}
	public IntegerU1(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
	public IntegerU1(byte v) {
		super(v);
	}
	public IntegerU1(int v) {
		super(v);
	}
	public void setValue(byte newValue) {
		super.setValue((byte)Math.abs(newValue));
	}
	public void setValue(int newValue) {
		super.setValue((byte)(Math.abs(newValue) & 0xFF));
	}
	public short shortValue() {
		return (short)intValue();
	}
	public int intValue() {
		return getValue() & 0xFF;
	}
	public boolean isSigned() {
		return false;
	}
}
