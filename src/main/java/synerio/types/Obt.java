package synerio.types;

import sama.dataset.types.IntegerS8;
import sama.lang.ByteRepresentation;
import sama.lang.DoubleValue;
import sama.lang.StringValue;
import sama.util.Debug;

/**
 * On-Board-Time.
 * <p>
 * Representation of the On-Board-Time (OBT) as an 8-byte big-endian value.
 */
public class Obt implements ByteRepresentation.Mutable, DoubleValue.ToString, StringValue.Mutable,
        DoubleValue.Mutable {

    /* stored shifted right by LONG_SHIFT */
    protected long clock;

    /* Calibration: clock step */
    protected long clockStep;

    /* precision in bits */
    protected int clockPrecision;

    static final int CLOCK_BITS = 63;

    static final int LONG_SHIFT = 1;

    public final int getByteValueLength() {
        return 8;
    }

    public Obt(long clock) {
        setValue(clock);
    }

    public Obt(int clock, int clockStep) {
        // The mask reads clockStep as an unsigned 32-bit value.
        setValue(((long) clock) << (CLOCK_BITS + LONG_SHIFT - 32), clockStep & 0xFFFFFFFFL, 32);
    }

    public Obt(long clock, long clockStep, int clockPrecision) {
        setValue(clock, clockStep, clockPrecision);
    }

    public Obt(Obt t) {
        setValue(t.getValue(), t.clockStep, t.clockPrecision);
    }

    public Obt() {
        this(0);
    }

    public Obt(String v) {
        setValue(v);
    }

    public long getValue() {
        return clock << LONG_SHIFT;
    }

    public String stringValue() {
        return toString();
    }

    /**
     * Obtains the Double value of the OBT.
     * <p>
     * Useful to perform mathematical operations using floating-point arithmetic
     * over the OBT
     * 
     * @return Double value of the OBT.
     */
    public double doubleValue() {
        // The long-to-double conversion is exact only up to 2^53.
        return this.getValue();
    }

    /**
     * Converts a double value to a string of the corresponding OBT.
     * 
     * @return string of the OBT represented as a long to the corresponding
     *         double value.
     */
    public static String doubleToString(double value) {
        return new Obt((long) value).toString();
    }

    /**
     * Converts a string of an OBT to the corresponding double value.
     * 
     * @return double of the OBT value.
     */
    public static Double stringToDouble(String stringValue) {
        // Expects the "0x" hex form that toString produces, and the two prefix characters are
        // skipped without checking.
        return new Double(new Obt(Long.parseUnsignedLong(stringValue.substring(2), 16)).doubleValue());
    }

    public Obt(byte[] data, int offset, int length) {
        setValueFromBytes(data, offset, length);
    }

    public void setValue(long clock) {
        // These are the same default calibration values that setValueFromBytes applies.
        setValue(clock, 3906250000L, 63);
    }

    public void setValue(long clock, long clockStep, int clockPrecision) {
        // The unsigned shift drops the lowest bit and keeps clock non-negative. getValue shifts
        // back, so 5 reads back as 4.
        this.clock = clock >>> LONG_SHIFT;
        this.clockStep = clockStep;
        this.clockPrecision = clockPrecision;
    }

    public void setValue(double v) {
        setValue((long) v);
    }

    /**
     * Sets the value of this object to the large integer represented by the
     * specified String.
     * 
     * @param value
     *            Decimal representation of the clock value.
     */
    public void setValue(String value) {
        // Parses decimal only. The hex string from toString goes through stringToDouble instead.
        setValue(Long.valueOf(value).longValue());
    }

    public void setValueFromBytes(byte[] data, int offset, int length) {
        // Reads 8 big-endian bytes from offset whatever length is. They are halved like in
        // setValue, and the calibration is reset to the defaults.
        clock = IntegerS8.fromBigEndianLong(data, offset) >>> LONG_SHIFT;
        clockPrecision = 63;
        clockStep = 3906250000L;
    }

    public byte[] getValueAsBytes() {
        byte[] data = new byte[8];
        getValueAsBytes(data, 0, 8);
        return data;
    }

    public int getValueAsBytes(byte[] data, int offset, int maxLength) {
        if (maxLength < 8) {
            // Returns -1 and writes nothing when fewer than 8 bytes are available.
            return -1;
        }
        IntegerS8.toBigEndianLong(clock << LONG_SHIFT, data, offset);
        return 8;
    }

    int clockShift() {
        return 63 - clockPrecision;
    }

    long clockMultiplier() {
        return 1L << clockShift();
    }

    /**
     * Assure the resolution (internal <tt>precision</tt>).
     * 
     * For each shift needed to clear the clock bits below the precision mask,
     * increments the precision and halves the clockStep.
     * 
     */
    public void checkPrecision() {
        // For example, precision 60 gives msBits 0b111. Clock low bits 0b010 shift out after two
        // rounds, leaving precision 62 and clockStep quartered. Each shift loses a bit, so the
        // loop ends within 64 rounds.
        long msBits = -1L >>> (clockPrecision + 1);
        long ms1;
        ms1 = clock & msBits;
        while (ms1 != 0) {
            clockPrecision++;
            clockStep = clockStep >>> 1;
            ms1 = (ms1 << 1) & msBits;
        }
    }

    public void add(Obt a) {
        // Both clocks are internal, already-halved values, so no shift is applied. The result
        // keeps the finer precision together with its step.
        clock = a.clock + clock;
        if (clockPrecision < a.clockPrecision) {
            clockStep = a.clockStep;
            clockPrecision = a.clockPrecision;
        }
    }

    public void subtract(long aclock) {
        Debug.println("+Clk- 0x" + Long.toHexString(clock) + "-" + Long.toHexString(aclock) + "="
                + Long.toHexString(clock - aclock));
        Debug.println("-aClk 0x" + Long.toHexString(aclock >> LONG_SHIFT));
        // The argument is in getValue() units and is halved before it is applied, as in add(long).
        clock -= aclock >> LONG_SHIFT;
        Debug.println("=Clk  0x" + Long.toHexString(clock));
        checkPrecision();
    }

    public void add(long aclock) {
        clock += aclock >>> LONG_SHIFT;
        checkPrecision();
    }

    /**
     * Converts the clock difference to the reference OBT into a Utc value.
     */
    public double getDifference(Obt referenceObt) {
        long diff = clock - referenceObt.clock;

        Debug.println("=Diff 0x" + Long.toHexString(clock) + "-" + Long.toHexString(referenceObt.clock) + "="
                + Long.toHexString(diff));

        // Shifting out and back sign-extends bit 62. This reads the difference of two 63-bit
        // clocks as signed, even when the subtraction wrapped.
        diff = (diff << LONG_SHIFT) >> LONG_SHIFT; /* cancel MSB */
        clockShift();
        clockMultiplier();
        // With the default calibration the multiplier is 1, so a difference of 1 gives 3906250000
        // / 8.64E16, about 4.52E-8.
        double d = ((double) diff) * clockStep / (8.64E16 * clockMultiplier());

        Debug.println("=Diff 0x" + Long.toHexString(diff) + " " + d);

        Debug.println("=Diff 0x" + Long.toHexString(-diff) + " " + diff);

        return d;
    }

    public Utc toUtc(Utc referenceUtc, Obt referenceObt) {
        Utc t = new Utc(getDifference(referenceObt));
        t.add(referenceUtc);
        return t;
    }

    /**
     * Sets the clock from a Utc relative to a reference Utc/OBT pair.
     */
    public void setValue(Utc newUtc, Utc referenceUtc, Obt referenceObt) {
        Utc d = new Utc(referenceUtc);
        d.subtract(newUtc);
        int s = clockShift();
        long M = clockMultiplier();
        double dv = d.getValue();
        double f = ((double) clockMultiplier()) / clockStep;
        double dc = d.getValue() * (1000000000l * 86400000l) * M / clockStep;
        // 1000000000l * 86400000l equals 8.64E16 in long arithmetic, the same scale getDifference
        // divides by. For a multiplier of 1 this inverts it.
        clock = Math.round(d.getValue() * (1000000000l * 86400000l) / clockStep);
        long c = clock << s;

        Debug.println("+Diff 0x" + Long.toHexString(c) + " " + dv);
        Debug.println("+Diff 0x" + Long.toHexString(-c) + " " + dc);
        Debug.println("rClk 0x" + Long.toHexString(referenceObt.clock));
        Debug.println(" - c 0x" + Long.toHexString(c));

        // d is the reference minus the new time, so subtracting its clock offset from the
        // reference clock gives the new time. An earlier newUtc yields a smaller clock.
        clock = referenceObt.clock - c;
        Debug.println("=Clk  0x" + Long.toHexString(clock));
    }

    public String toString() {
        return "0x" + Long.toHexString(clock << LONG_SHIFT);
    }

}
