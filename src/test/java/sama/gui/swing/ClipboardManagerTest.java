/*
 * Checks that selecting both table columns through the column model, with no row selected, leaves
 * the clipboard delegate unable to copy.
 */
package sama.gui.swing;

import static org.junit.Assert.assertFalse;

import javax.swing.JTable;

import org.junit.Test;

public class ClipboardManagerTest {

	@Test
	public void tableWithColumnsButNoRowsSelectedCannotCopy () {
		JTable table = new JTable (new Object[][] { { "a", "b" }, { "c", "d" } }, new Object[] { "x", "y" });
		// Only the column selection is set here, so the row selection stays empty.
		table.getColumnModel ().getSelectionModel ().setSelectionInterval (0, 1);
		ClipboardManager.BasicDelegate delegate = new ClipboardManager.BasicDelegate (null);
		delegate.updateStatus (table);
		assertFalse (delegate.canCopy ());
	}

}
