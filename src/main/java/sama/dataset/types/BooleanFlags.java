/*
 * Unsigned one-byte value holding flag bits; every constructor defers to IntegerU1, so storage and
 * conversions behave exactly as there.
 */
package sama.dataset.types;

public class BooleanFlags extends IntegerU1 {
	public BooleanFlags() {
	}
	public BooleanFlags(byte[] data) {
		super(data,0,data.length);
	}
	public BooleanFlags(byte[] data,int offset,int length) {
		super(data,offset,length);
	}
	public BooleanFlags(byte v) {
		super(v);
	}
	public BooleanFlags(int v) {
		super(v);
	}
}
