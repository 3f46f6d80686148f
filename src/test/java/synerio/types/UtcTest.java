package synerio.types;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Times typed by a user (the -starttime and -stoptime options, the time filter) as
 * Utc.validateAsUtc reads them.
 */
public class UtcTest {

    @Test
    public void aShortFractionOfASecondIsReadAsTheFractionItWrites() {
        assertEquals("01-JAN-2003 00:00:00.500000", Utc.validateAsUtc("01-JAN-2003 00:00:00.5").getExternalValue());
    }
}
