package sama.gui.swing.plot.variable;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import sama.gui.swing.plot.Variable;

/** A variable of the Plot Window's Add Variables dialog, worked out from an expression over x = 1..6. */
public class ExpressionVariableTest {

	private static final Variable[] X = {new TestVariable("x")};

	private static void assertValues(double times, Variable v) {
		for (int i = 0; i < 6; i++)
			assertEquals(times * (i + 1), ((Number) v.getDataAt(0, i)).doubleValue(), 0);
	}

	@Test
	public void aLoneVariableTakesItsValues() throws Exception {
		assertValues(1, new ExpressionVariable("copy", "x", X));
		assertValues(1, new ExpressionVariable("copy", "( x )", X));
	}

	@Test
	public void aCommentAfterTheExpressionIsLeftOut() throws Exception {
		assertValues(2, new ExpressionVariable("twice", "x * 2 ; twice x", X));
	}
}
