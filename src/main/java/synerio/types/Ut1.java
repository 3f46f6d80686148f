/*
 * Extends the UTC time with a UT1 delta, kept in seconds as a double. It moves the delta to and
 * from two forms: a sign, point and digits text, and a fourth integer in microseconds alongside
 * the parent's three transport integers. The integer setters and the static add and subtract work
 * on four-element arrays ordered day, seconds, microseconds, delta. They delegate the first three
 * entries to Utc and treat the delta separately, without carrying it into the seconds.
 */
package synerio.types;

import sama.dataset.types.AsciiNumber;

/**
 * This class represents universal time (UT1). see {@link Utc} for details. it adds a delta parameter
 * in seconds, represented with microsecond resolution.
 */
public class Ut1 extends Utc {
    protected double deltaUt1;

    public Ut1(double mjd2000, double deltaUt1) {
        super(mjd2000);
        this.deltaUt1 = deltaUt1;
    }

    public Ut1(Ut1 value) {
        super(value.mjd2000);
        this.deltaUt1 = value.deltaUt1;
    }

    public Ut1(Utc value) {
        super(value.mjd2000);
        deltaUt1 = 0d;
    }

    public Ut1(String in, String delta) {
        setValue(in, delta);
    }

    public Ut1(String in) {
        super(in);
        deltaUt1 = 0d;
    }

    public Ut1() {
        deltaUt1 = 0d;
    }

    public Ut1(int mjd, int seconds, int microSeconds, int deltaUt1) {
        super(mjd, seconds, microSeconds);
        this.deltaUt1 = deltaUt1;
    }

    public Ut1(byte[] data, int from, int length) {
        super(data, from, length);
    }

    /** returns the delta value in seconds */
    public double getDeltaValue() {
        return deltaUt1;
    }

    /** sets the delta value in seconds */
    public void setDeltaValue(double deltaUt1) {
        this.deltaUt1 = deltaUt1;
    }

    public void setValue(double mjd2000, double deltaUt1) {
        this.mjd2000 = mjd2000;
        this.deltaUt1 = deltaUt1;
    }

    public String toString() {
        // Joins the time text and the delta text with a hyphen, so a delta of 0.25 s adds a hyphen
        // and then "+.250000" when the digits come out six wide.
        return new StringBuffer().append(getExternalValue()).append("-").append(getDeltaExternalValue()).toString();
    }

    public String getDeltaExternalValue() {
        int v = getDeltaTransportValue();
        StringBuffer sb = new StringBuffer(8);
        // The sign is written separately and the digits follow the point directly, so the text
        // carries no whole seconds; this matches the ±999999 µs range kept by the integer setters.
        if (v < 0) {
            sb.append('-');
        } else {
            sb.append('+');
        }
        sb.append('.');
        sb.append(AsciiNumber.toUnsignedString(v, 10, 6));
        return sb.toString();
    }

    public void setValue(String in, String delta) {
        setValue(in);
        // The digits after the sign and point are read as a whole count of microseconds, so six
        // digits are expected: "-.000500" gives 500 and then -0.0005 s, while "+.5" would mean 5
        // µs. Any first character other than '+' counts as negative.
        int i = Integer.parseInt(delta.substring(2));// skip sign and decimal point
        // in delta string: knowing that the sign is in front of '.'
        double result = 1e-6 * (delta.charAt(0) == '+' ? i : -i);
        setDeltaValue(result);
    }

    public int getDeltaTransportValue() {
        // Rounds to the nearest microsecond, so 0.2500004 s becomes 250000.
        return (int) Math.round(deltaUt1 * 1e6);
    }

    public int[] getTransportValue() {
        int[] tT = super.getTransportValue();
        int[] arr = new int[]{tT[0], tT[1], tT[2], getDeltaTransportValue()};
        return arr;
    }

    public void setValue(int mjd, int seconds, int microSeconds, int deltaUt1) {
        // A delta outside ±999999 µs is replaced by zero rather than rejected. The base time is
        // set first, then the delta is scaled from microseconds to seconds.
        if (deltaUt1 < -999999 || deltaUt1 > 999999) {
            deltaUt1 = 0;
        }
        setValue(mjd, seconds, microSeconds);
        this.deltaUt1 = deltaUt1 * 1e-6;
    }

    public void add(int[] value) {
        // Works on the transport integers so the arithmetic is exact in microseconds, then writes
        // the result back through the four-integer setValue.
        int[] mjdt = getTransportValue();
        add(mjdt, value);
        setValue(mjdt[0], mjdt[1], mjdt[2], mjdt[3]);
    }

    public void subtract(int[] value) {
        int[] mjdt = getTransportValue();
        subtract(mjdt, value);
        setValue(mjdt[0], mjdt[1], mjdt[2], mjdt[3]);
    }

    public static int[] getSum(int[] mjdt, int[] value) {
        // Copies the four entries so the caller's array is untouched; both arrays need at least
        // four elements.
        int[] result = new int[4];
        result[0] = mjdt[0];
        result[1] = mjdt[1];
        result[2] = mjdt[2];
        result[3] = mjdt[3];
        add(result, value);
        return result;
    }

    public static int[] getDifference(int[] mjdt, int[] value) {
        int[] result = new int[4];

        result[0] = mjdt[0];
        result[1] = mjdt[1];
        result[2] = mjdt[2];
        result[3] = mjdt[3];
        subtract(result, value);
        return result;
    }

    public static void add(int[] mjdt, int[] value) {
        Utc.add(mjdt, value);
        // The delta is summed on its own and is never carried into the seconds. A sum outside
        // ±999999 µs resets it to zero, so 600000 + 500000 gives 0.
        mjdt[3] += value[3];
        if (mjdt[3] < -999999 || mjdt[3] > 999999) {
            mjdt[3] = 0;
        }
    }

    public static void subtract(int[] mjdt, int[] value) {
        // Subtraction adds the negated four entries, so the same delta reset applies.
        add(mjdt, new int[]{-value[0], -value[1], -value[2], -value[3]});
    }
}
