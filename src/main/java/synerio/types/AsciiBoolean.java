/*
 * Stores a boolean flag as one ASCII byte. Writing emits '0' or '1', and reading treats only '1'
 * as true.
 */
package synerio.types;

import sama.dataset.types.BooleanFlag;
import sama.lang.ByteRepresentation.Utils;

/**
* BooleanFlag data type representing ASCII byte contents in Synerio MPH.
**/

public class AsciiBoolean extends BooleanFlag
{
    /** ASCII-'0' is false, ASCII-'1' is true. */
    public AsciiBoolean() {
        super();
    }
    public AsciiBoolean(byte[] b) {
        super(b);
    }
    public AsciiBoolean(byte[] b, int off, int len) {
        super(b, off, len);
    }
    public AsciiBoolean(int value) {
        // Only 1 maps to true, so 0, 2 or -1 all give false.
        super(value == 1);
    }
    public AsciiBoolean(char value) {
        super(value == '1');
    }

    public int getValueAsBytes(byte[] b, int off, int len) {
        Utils.checkArguments(this, b, off, len);

        // Adding 0 or 1 to '0' yields '0' or '1'. Only b[off] is written, and 1 is returned as the
        // byte count.
        b[off] = (byte)('0' + (getValue() ? 1 : 0));
        return 1; 
    }
    public void setValueFromBytes(byte[] b, int off, int len) {
        setValue(b[off] - '0' == 1);
    }
}
