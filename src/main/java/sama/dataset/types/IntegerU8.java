package sama.dataset.types;

/**
  * 64-bit Unsigned Integer.
  *
  * This is different from IntegerS8, which is a 64-bit Signed Integer.
  *
  */
public class IntegerU8 extends IntegerS8 {

    /**
     * 2^64 as a double, added to a negative stored long to get its unsigned value.
     */
    private static final double ULONG_MAX =
	1.8446744073709551616E19;

    public IntegerU8() { }

    public IntegerU8(byte[] uData) {
	super(uData, 0, uData.length);
    }

    public IntegerU8(byte[] uData, int uOffset, int uLength) {
	super(uData, uOffset, uLength);
    }

    public IntegerU8(long v) {
	super(v);
    }

    public IntegerU8(double v) {
	super(toLong(v));
    }

    /**
      * Sets the Integer as long.
      *
      * If the Long is negative, its absolute value shall be set.
      */
    public void setValue(long v) {
	super.setValue(Math.abs(v));
    }

    /**
      * Sets the Integer as double.
      *
      * If the Double is negative, its absolute value shall be set.
      */
    public void setValue(double v) {
	super.setValue(toLong(v));
    }

    public float floatValue() {
	return (float) doubleValue();
    }

    public double doubleValue() {
	// A negative long means the top bit is set, so the unsigned value is above Long.MAX_VALUE; -1
	// reads as about 1.8446744073709552E19.
	long value = getValue();
	return (value < 0) 
	    ? value + ULONG_MAX
	    : (double) value;
    }

    public boolean isSigned() {
	return false;
    }

    public String toString() {
	long value = getValue();
	// Values above Long.MAX_VALUE are printed through the double, so their low digits are rounded.
	return (value < 0)
	    ? Double.toString(doubleValue())
	    : Long.toString(value);
    }

    private static long toLong(double v) {
	// Values above Long.MAX_VALUE narrow to Long.MAX_VALUE; Math.abs(Long.MIN_VALUE) stays
	// negative and reads as 2^63.
	return (long) Math.abs(v);
    }

}
