/*
 * Unsigned view of IntegerS4 whose long and floating accessors mask the stored int with
 * 0xFFFFFFFF.
 */
package sama.dataset.types;

public class IntegerU4 extends IntegerS4 {
	public IntegerU4() {
	}
	public IntegerU4(byte[] data) {
		super(data, 0, data.length);
	}
	public IntegerU4(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
	public IntegerU4(int v) {
		super(v);
	}
	public IntegerU4(long v) {
		super(toInt(v));
	}
	public void setValue(int newValue) {
		super.setValue(Math.abs(newValue));
	}
	public void setValue(long newValue) {
		// toInt keeps the low 32 bits of the absolute value: 3000000000 is stored as -1294967296
		// and longValue returns 3000000000, while -7 becomes 7.
		super.setValue(toInt(newValue));
	}
	public long longValue() {
		return getValue() & 0xFFFFFFFFL;
	}
	public float floatValue() {
		return longValue();
	}
	public double doubleValue() {
		return longValue();
	}
	public boolean isSigned() {
		return false;
	}
	public String toString() {
		return Long.toString(longValue());
	}
	private static int toInt(long v) {
		return (int)(Math.abs(v) & 0xFFFFFFFFL);
	}
}
