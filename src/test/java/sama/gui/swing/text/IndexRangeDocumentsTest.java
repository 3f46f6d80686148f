/*
 * Checks the index range documents: a count typed below the lower index is still accepted, a range
 * starting at zero reports select-all, and changing the range keeps a typed count.
 */
package sama.gui.swing.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IndexRangeDocumentsTest {

	@Test
	public void countBelowTheLowerBoundIsAccepted () throws Exception {
		IndexRangeDocuments range = new IndexRangeDocuments (5, 10);
		IndexRangeDocuments.IndexDocument count = range.getIndexCountDocument ();
		// The count document is cleared first so that the typed text replaces its whole content.
		count.remove (0, count.getLength ());
		count.insertString (0, "2", null);
		assertEquals (2, range.getIndexCount ());
	}

	@Test
	public void wholeRangeFromZeroIsAllSelected () {
		assertTrue (new IndexRangeDocuments (0, 99).getSelectAllState ());
	}

	@Test
	public void setRangeKeepsTheCount () throws Exception {
		IndexRangeDocuments range = new IndexRangeDocuments (1, 100);
		IndexRangeDocuments.IndexDocument count = range.getIndexCountDocument ();
		count.remove (0, count.getLength ());
		count.insertString (0, "20", null);
		range.setRange (1, 200);
		assertEquals ("20", count.getText (0, count.getLength ()));
	}

}
