/*
 * Checks that the integer document refuses a digit typed in front of a lone minus sign, and that
 * after setModel its text follows the new model's value.
 */
package sama.gui.swing.text;

import static org.junit.Assert.assertEquals;

import javax.swing.DefaultBoundedRangeModel;

import org.junit.Test;

public class BoundedRangeIntDocumentTest {

	@Test
	public void digitTypedBeforeALoneMinusIsRefused () throws Exception {
		BoundedRangeIntDocument doc = new BoundedRangeIntDocument (new DefaultBoundedRangeModel (5, 0, -10, 10));
		doc.setText ("-5");
		// Removing the 5 leaves only the minus sign, so the text is "-".
		doc.remove (1, 1);
		doc.insertString (0, "3", null);
		assertEquals ("-", doc.getText ());
	}

	@Test
	public void textFollowsTheModelGivenToSetModel () {
		BoundedRangeIntDocument doc = new BoundedRangeIntDocument (new DefaultBoundedRangeModel (5, 0, 0, 10));
		DefaultBoundedRangeModel model = new DefaultBoundedRangeModel (1, 0, 0, 10);
		doc.setModel (model);
		model.setValue (7);
		assertEquals ("7", doc.getText ());
	}

}
