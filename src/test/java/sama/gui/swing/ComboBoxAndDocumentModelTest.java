/*
 * Checks that adding a new element to a model holding a single item leaves one item, which is both
 * the combo box's selected item and the selection document's text.
 */
package sama.gui.swing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComboBoxAndDocumentModelTest {

	@Test
	public void addNewElementReplacesTheOnlyElement () {
		ComboBoxAndDocumentModel model = new ComboBoxAndDocumentModel (new String[] { "abc" });
		model.addNewElement ("def");
		assertEquals (1, model.getDefaultComboBoxModel ().getSize ());
		assertEquals ("def", model.getDefaultComboBoxModel ().getSelectedItem ());
		assertEquals ("def", model.getSelectionTextDocument ().getText ());
	}

}
