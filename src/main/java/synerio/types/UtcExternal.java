/*
 * Wraps a UTC value as 27-byte ASCII text and adds a blank state. Input made only of spaces stores
 * day zero but reads back and writes out as 27 spaces instead of a time. Every setter clears the
 * blank flag except two: the blank-string path sets it, and the copy from another UtcExternal
 * takes that value's flag.
 */
package synerio.types;

import sama.dataset.types.AsciiString;
import sama.lang.ByteRepresentation;

/**
 * This class represents Utc in one of its external representations (human readable ascii string).
 */
public class UtcExternal extends Utc implements ByteRepresentation.Mutable {
    public final int getByteValueLength() {
        return 27;
    }

    private boolean isBlank;

    public UtcExternal(Utc value) {
        super(value);
        isBlank = false;
    }

    public UtcExternal(String in) {
        super(0d);
        setValue(in);
    }

    public UtcExternal(byte data[], int from, int length) {
        super(data, from, length);
    }

    public void setValue(double mjd2000) {
        isBlank = false;
        super.setValue(mjd2000);
    }
    public void setValue(Utc value) {
        isBlank = false;
        super.setValue(value.mjd2000);
    }

    public void setValue(UtcExternal value) {
        isBlank = value.isBlank;
        super.setValue(value.mjd2000);
    }

    public void setValue(String in) {
        // Input that trims to empty counts as blank; a null string throws on trim.
        if ("".equals(in.trim())) {
            // setValue(0d) clears the flag, so the flag must be set after it.
            setValue(0d);
            isBlank = true;
        } else {
            super.setValue(in);
            isBlank = false;
        }
    }

    public void setValue(int mjd, int seconds, int microSeconds) {
        isBlank = false;
        super.setValue(mjd, seconds, microSeconds);
    }

    /**
     * Decoding goes through setValue(String), so bytes holding only spaces restore the blank
     * state.
     */
    public void setValueFromBytes(byte data[], int from, int length) {
        setValue(AsciiString.toString(data, from, length));
    }

    public byte[] getValueAsBytes() {
        return new AsciiString(toString()).getValueAsBytes();
    }

    public int getValueAsBytes(byte data[], int from, int length) {
        AsciiString ascii = new AsciiString(toString());
        return ascii.getValueAsBytes(data, from, length);
    }

    public String stringValue() {
        return toString();
    }

    public String toString() {
        // The 27 spaces match getByteValueLength, so a blank value keeps its field width.
        if (isBlank) {
            return "                           ";
        } else {
            return getExternalValue();
        }
    }

    public final boolean isBlank() {
        return isBlank;
    }
}
