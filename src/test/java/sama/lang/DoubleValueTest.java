package sama.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.Test;

/** A field's minimum and maximum are shown in the notation of the field's type (Field.toHtml). */
public class DoubleValueTest {

	/** A field type with its own notation, declared the way Utc and Obt declare theirs. */
	public static class Hex implements DoubleValue.ToString {
		public double doubleValue () { return 0; }
		public static String doubleToString (double value) { return "0x" + Integer.toHexString ((int) value); }
	}

	@Test
	public void toStringTypeIsPrintedInItsOwnNotation () {
		Method d2s = DoubleValue.ToString.Handler.doubleToStringMethod (Hex.class);
		assertEquals ("0xff", DoubleValue.ToString.Handler.doubleToString (255, d2s));
	}

	@Test
	public void plainDoubleValueFallsBackToDoubleNotation () {
		Method d2s = DoubleValue.ToString.Handler.doubleToStringMethod (FloatNumber.class);
		assertNull (d2s);
		assertEquals ("2.5", DoubleValue.ToString.Handler.doubleToString (2.5, d2s));
	}
}
