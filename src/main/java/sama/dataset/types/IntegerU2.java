/*
 * Unsigned view of IntegerS2: its short and int setters store the low sixteen bits of the absolute
 * value, and intValue masks with 0xFFFF, so 40000 is held as -25536 and read as 40000.
 */
package sama.dataset.types;

public class IntegerU2 extends IntegerS2 {
	public IntegerU2() {
	}
	public IntegerU2(byte[] data) {
		super(data, 0, data.length);
	}
	public IntegerU2(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
	public IntegerU2(int v) {
		super(v);
	}
	public void setValue(short newValue) {
		super.setValue(Math.abs(newValue));
	}
	public void setValue(int newValue) {
		super.setValue((short)(Math.abs(newValue) & 0xFFFF));
	}
	public int intValue() {
		return getValue() & 0xFFFF;
	}
	public boolean isSigned() {
		return false;
	}
}
