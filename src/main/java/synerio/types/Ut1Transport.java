/*
 * Encodes a UT1 value as 16 bytes: four big-endian ints for day, seconds, microseconds and delta
 * microseconds, in the order of getTransportValue. Reading goes through the four-integer setValue,
 * so an out-of-range delta becomes zero.
 */
package synerio.types;

import sama.lang.ByteRepresentation;

public class Ut1Transport extends Ut1 implements ByteRepresentation.Mutable {
    public Ut1Transport(Ut1 value) {
        super(value);
    }

    public Ut1Transport(Utc value) {
        super(value);
    }

    public Ut1Transport(String value) {
        super(value);
    }

    public Ut1Transport() {
        super();
    }

    public int getByteValueLength() {
        return 16;
    }

    public Ut1Transport(byte data[], int from, int length) {
        super(data, from, length);
    }

    public void setValueFromBytes(byte data[], int from, int length) {
        // The offset advances by four before each later read, giving the offsets from, from+4,
        // from+8 and from+12.
        int mjDay = fromBigEndianInteger(data, from);
        int seconds = fromBigEndianInteger(data, from += 4);
        int microSeconds = fromBigEndianInteger(data, from += 4);
        int deltaUt1 = fromBigEndianInteger(data, from += 4);
        setValue(mjDay, seconds, microSeconds, deltaUt1);
    }

    public byte[] getValueAsBytes() {
        int length = getByteValueLength();
        byte result[] = new byte[length];
        getValueAsBytes(result, 0, length);
        return result;
    }

    public static void toBigEndianInteger(int value, byte data[], int from) {
        // Starts at the last of the four bytes and moves back, so the most significant byte lands
        // first: 0x01020304 becomes 01 02 03 04.
        data[from += Integer.SIZE / Byte.SIZE - 1] = (byte) (value & 0xff);
        data[--from] = (byte) (value >> Byte.SIZE & 0xff);
        data[--from] = (byte) (value >> Short.SIZE & 0xff);
        data[--from] = (byte) (value >> Integer.SIZE - Byte.SIZE & 0xff);
    }

    public static int fromBigEndianInteger(byte data[], int from) {
        // Each byte is masked with 0xff so its sign is not extended over the higher bits already
        // set.
        int result = data[from += Integer.SIZE / Byte.SIZE - 1] & 0xff;
        result |= (data[--from] & 0xff) << Byte.SIZE;
        result |= (data[--from] & 0xff) << Short.SIZE;
        result |= (data[--from] & 0xff) << Integer.SIZE - Byte.SIZE;
        return result;
    }

    public int getValueAsBytes(byte data[], int from, int length) {
        // Writes 16 bytes from the offset on, whatever the length argument says, and returns that
        // count.
        int utc[] = getTransportValue();
        toBigEndianInteger(utc[0], data, from);
        toBigEndianInteger(utc[1], data, from += Integer.SIZE / Byte.SIZE);
        toBigEndianInteger(utc[2], data, from += Integer.SIZE / Byte.SIZE);
        toBigEndianInteger(utc[3], data, from += Integer.SIZE / Byte.SIZE);
        return 4 * (Integer.SIZE / Byte.SIZE);
    }

    public String toString() {
        // Gives the four transport integers separated by commas, not the readable time.
        int value[] = getTransportValue();
        StringBuffer sb = new StringBuffer(35);
        sb.append(value[0]);
        sb.append(",");
        sb.append(value[1]);
        sb.append(",");
        sb.append(value[2]);
        sb.append(",");
        sb.append(value[3]);
        return sb.toString();
    }
}
