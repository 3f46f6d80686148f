package sama.util;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The simple double linked list: its ends and the links of elements taken out and put back. */
public class LinkedListTest {

	private static class Element extends LinkedListElement {
	}

	@Test
	public void removingTheOnlyElementLeavesNoLast () {
		LinkedList list = new LinkedList (new Element ());
		list.remove (0);
		assertNull (list.getFirst ());
		assertNull (list.getLast ());
	}

	@Test
	public void anElementPutBackAtAnEndHasNoStaleLink () {
		Element a = new Element (), b = new Element (), c = new Element ();
		LinkedList list = new LinkedList (a);
		list.add (b);
		list.add (c);
		list.remove (b);
		list.add (b);
		assertNull (list.getLast ().getNext ());
		list.remove (b);
		list.add (b, 0);
		assertNull (list.getFirst ().getPrevious ());
	}
}
