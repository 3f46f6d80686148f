package synerio.types;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The 21-character signed integers of the MPH and DSDs (TOT_SIZE, DS_OFFSET, DS_SIZE), as written
 * and read back.
 */
public class AsciiIntegerAdTest {

    @Test
    public void aSmallNegativeValueIsWrittenWithItsSignAndReadBack() {
        AsciiIntegerAd v = new AsciiIntegerAd("-5");
        assertEquals("-00000000000000000005", v.toString());
        assertEquals(-5, new AsciiIntegerAd(v.getValueAsBytes()).getValue());
    }
}
