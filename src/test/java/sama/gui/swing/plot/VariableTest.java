package sama.gui.swing.plot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The range of one array of a variable, as a graph's axis takes it from its slice. */
public class VariableTest {

	@Test
	public void eachArrayHasItsOwnMaximumAndMinimum() {
		Variable v = new Variable("v", new Object[][] { { new Double(1), new Double(4) }, { new Double(-2), new Double(9) } });
		assertEquals(4, v.getMaximumValue(0), 0);
		assertEquals(9, v.getMaximumValue(1), 0);
		assertEquals(1, v.getMinimumValue(0), 0);
		assertEquals(-2, v.getMinimumValue(1), 0);
		assertEquals(4, v.getMaximumValue(0), 0);
		assertEquals(1, v.getMinimumValue(0), 0);
	}
}
