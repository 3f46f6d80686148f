/*
 * First-in, first-out queue built on a Vector: push appends at the end and pop removes from the
 * front, both synchronized, and pop and peek return null when it is empty.
 */
package ice.iblite;

import java.util.Vector;

class Queue extends Vector {
    synchronized Object push(Object item) {
		addElement(item);

		return item;
    }

    synchronized Object pop() {
		if (size() == 0) {
			return null;
		}
		Object obj = firstElement();

		removeElementAt(0);

		return obj;
    }

    Object peek() {
		if (size() == 0) {
			return null;
		}

		return firstElement();
    }

    boolean empty() {
		if (size() != 0) {
			return false;
		}

		return true;
    }
}
