/*
 * Pairs a target Box with a control index within it, both fixed at construction.
 */
package ice.iblite;

class VisControlPoint {
	private Box box;
	private int index;

	VisControlPoint(Box box, int index) {
		this.box = box;
		this.index = index;
	}

// Target box
	Box getBox() {
		return box;
	}

// Target control index
	int getIndex() {
		return index;
	}
}
