/*
 * Wraps a slice of a byte array whose type is not interpreted, exposing it as raw bytes and as a
 * hex dump. The slice is kept by reference, so later changes to the caller's array show through.
 */
package sama.dataset.types;

import sama.lang.ByteRepresentation;
import sama.util.Ascii;

/**
  * An object of Unknown type.
  *
  */
public class UnknownObject implements ByteRepresentation.Mutable {

    private byte[] data;
    private int offset;
    private int length;

    public UnknownObject(byte[] uData, int uOffset, int uLength) {
	setValueFromBytes(uData, uOffset, uLength);
    }

    public UnknownObject(byte[] uData) {
	setValueFromBytes(uData, 0, uData.length);
    }

    public String toString() {
	if (data == null) {
	    return "Null UnknownObject";
	}

	StringBuffer s = new StringBuffer();
	s.append("Length:");
	s.append(length);
	s.append(" bytes\n");

	// Prints sixteen bytes per line with an extra space after every fourth, so 20 bytes give a
	// full line and a line of four.
	for (int i=0, j=0; j < length; ) {
	    for (i=0; i<16 && j < length; i++, j++) {
		s.append(Ascii.toHexString(data[j+offset] & 0xFF, 2));
		s.append(" ");
		if (i % 4 == 3) {
		    s.append(" ");
		}
	    }
	    s.append('\n');
	}
	return s.toString();
    }

    /*
     * MutableByteRepresentation
     */

    public final int getByteValueLength() {
        return length;
    }

    public byte[] getValueAsBytes() {
	if (data == null) {
	    return null;
	}

	// Returns a fresh array, so callers cannot change the wrapped slice through it.
	byte[] result = new byte[length];
	System.arraycopy(data, offset, result, 0, length);
	return result;
    }

    public int getValueAsBytes(byte[] uData, int uOffset, int maxLength) {
        ByteRepresentation.Utils.checkArguments
	    (this, uData, uOffset, maxLength);

	// Copies exactly length bytes, after the argument check has been made against this object.
	System.arraycopy(data, offset, uData, uOffset, length);
	return length;
    }

    public void setValueFromBytes(byte[] uData, int uOffset, int uLength) {
	data = uData;
	offset = uOffset;
	length = uLength;
    }

}
