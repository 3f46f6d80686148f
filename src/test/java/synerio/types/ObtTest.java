/*
 * Checks that Obt.getDifference gives days: counts 3 and 1 with equal steps differ by 2 ×
 * 3906250000 ps, divided by 8.64E16 ps per day.
 */
package synerio.types;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ObtTest {

    @Test
    public void twoThirtyTwoBitClockCountsDifferByTheirStepsInDays() {
        long step = 3906250000L; // ps
        Obt later = new Obt(3, (int) step), earlier = new Obt(1, (int) step);
        assertEquals(2 * step / 8.64E16, later.getDifference(earlier), 1e-20);
    }
}
