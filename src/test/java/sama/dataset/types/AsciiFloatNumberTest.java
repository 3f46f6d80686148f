package sama.dataset.types;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** ASCII float fields of the MPH and SPH, written back as the record table edits them. */
public class AsciiFloatNumberTest {

    @Test
    public void aNegativeValueIsWrittenWithItsOwnExponent() {
        String s = "-1.235E+03";
        assertEquals(s, AsciiFloatNumber.toString(AsciiFloatNumber.parseDouble(s, 1, 3, 2), 1, 3, 2));
    }
}
