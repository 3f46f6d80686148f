package sama.dataset.types;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** A raw big-endian integer read with a scalar and written back. */
public class IntegerFixedPointTest {

    @Test
    public void bytesReadWithAScalarAreWrittenBackTheSame() {
        byte[] raw = {0, 0, 0, (byte) 250};
        IntegerFixedPoint v = new IntegerFixedPoint();
        v.setScalar(0.1f);
        v.setValueFromBytes(raw, 0, raw.length);
        byte[] out = new byte[4];
        v.getValueAsBytes(out, 0, out.length);
        assertArrayEquals(raw, out);
    }
}
