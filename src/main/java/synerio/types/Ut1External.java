/*
 * Gives a UT1 value an 8-byte ASCII form made only of the delta text from getDeltaExternalValue,
 * written through AsciiString. Reading parses the same sign, point and digits text back.
 */
package synerio.types;

import sama.dataset.types.AsciiString;
import sama.lang.ByteRepresentation;

public class Ut1External extends Ut1 implements ByteRepresentation.Mutable {
    public final int getByteValueLength() {
        return 8;
    }

    public Ut1External() {
        super();
    }

    public Ut1External(Utc value) {
        super(value);
    }

    public Ut1External(double mjd2000, double deltaUt1) {
        super(mjd2000, deltaUt1);
    }

    public Ut1External(String value) {
        super(0d,0.0);
        setValue(value);
    }

    public Ut1External(byte data[], int from, int length) {
        super(data, from, length);
    }

    public void setValueFromBytes(byte data[], int from, int length) {
        String sDeltaUt1 = AsciiString.toString(data, from, length);
        // The digits after the sign and point are microseconds: "+.250000" gives 0.25, which is
        // passed to the one-argument setValue.
        int i = Integer.parseInt(sDeltaUt1.substring(2));
        setValue(1.0E-6 * (sDeltaUt1.charAt(0) == '+' ? (double) i : (double) -i));
    }

    public byte[] getValueAsBytes() {
        // Only the delta text is written; a sign, a point and six digits fill the 8 bytes of
        // getByteValueLength.
        return new AsciiString(getDeltaExternalValue()).getValueAsBytes();
    }

    public int getValueAsBytes(byte data[], int from, int length) {
        AsciiString ascii = new AsciiString(getDeltaExternalValue());
        return ascii.getValueAsBytes(data, from, length);
    }
}
