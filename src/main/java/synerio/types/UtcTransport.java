/*
 * Encodes a UTC value as 12 bytes: three big-endian ints for day, seconds and microseconds, in the
 * order of getTransportValue. It decodes them back through the three-integer setValue. The same
 * integers can also be formatted as comma-separated text, and the HTML variant appends the
 * readable time on a new line.
 */
package synerio.types;

import sama.lang.ByteRepresentation;
import sama.lang.StringValue;

/**
 * This class handles UTC in its machine readable format. This format consists of 3 integers.
 */

public class UtcTransport extends Utc implements ByteRepresentation.Mutable, StringValue.Html {
    public final int getByteValueLength() {
        return 12;
    }

    public UtcTransport() {
        super();
    }

    public UtcTransport(String in) {
        super(in);
    }

    public UtcTransport(Utc value) {
        super(value);
    }

    public UtcTransport(int mjd, int seconds, int microSeconds) {
        super(mjd, seconds, microSeconds);
    }

    public UtcTransport(byte data[], int from, int length) {
        super(data, from, length);
    }

    public void setValueFromBytes(byte data[], int from, int length) {
        // Reads at from, from+4 and from+8; the second read advances from, while the third only
        // adds to it.
        int mjDay = fromBigEndianInteger(data, from);
        int seconds = fromBigEndianInteger(data, from += 4);
        int microSeconds = fromBigEndianInteger(data, from + 4);
        setValue(mjDay, seconds, microSeconds);
    }

    public byte[] getValueAsBytes() {
        // Sized for three 4-byte integers, the same 12 bytes as getByteValueLength.
        byte result[] = new byte[3 * (Integer.SIZE / Byte.SIZE)];
        getValueAsBytes(result, 0, 3 * (Integer.SIZE / Byte.SIZE));
        return result;
    }

    public static void toBigEndianInteger(int value, byte data[], int from) {
        // Writes the low byte at the fourth position and steps back, so 0x0000C350 (50000) is
        // stored as 00 00 C3 50.
        data[from += Integer.SIZE / Byte.SIZE - 1] = (byte) (value & 0xff);
        data[--from] = (byte) (value >> Byte.SIZE & 0xff);
        data[--from] = (byte) (value >> Short.SIZE & 0xff);
        data[--from] = (byte) (value >> Integer.SIZE - Byte.SIZE & 0xff);
    }

    public static int fromBigEndianInteger(byte data[], int from) {
        // Masking each byte keeps bytes with the high bit set from filling the upper bits, so 00
        // 00 C3 50 reads back as 50000 rather than a negative value.
        int result = data[from += Integer.SIZE / Byte.SIZE - 1] & 0xff;
        result |= (data[--from] & 0xff) << Byte.SIZE;
        result |= (data[--from] & 0xff) << Short.SIZE;
        result |= (data[--from] & 0xff) << Integer.SIZE - Byte.SIZE;
        return result;
    }

    public int getValueAsBytes(byte data[], int from, int length) {
        // Exactly 12 bytes are written from the offset on, whatever the length argument says, and
        // 12 is returned.
        int utc[] = getTransportValue();
        toBigEndianInteger(utc[0], data, from);
        toBigEndianInteger(utc[1], data, from += Integer.SIZE / Byte.SIZE);
        toBigEndianInteger(utc[2], data, from += Integer.SIZE / Byte.SIZE);
        return 3 * (Integer.SIZE / Byte.SIZE);
    }

    public String getTransportValueAsString() {
        int value[] = getTransportValue();
        StringBuffer sb = new StringBuffer(25);
        sb.append(value[0]);
        sb.append(",");
        sb.append(value[1]);
        sb.append(",");
        sb.append(value[2]);
        return sb.toString();
    }

    public String toHtmlStringValue() {
        int value[] = getTransportValue();
        StringBuffer sb = new StringBuffer(25);
        sb.append(value[0]);
        sb.append(",");
        sb.append(value[1]);
        sb.append(",");
        sb.append(value[2]);
        // The readable time goes on its own line, in parentheses, after the comma-separated
        // integers.
        sb.append("\n(");
        sb.append(getExternalValue());
        sb.append(")");
        return sb.toString();
    }
}
