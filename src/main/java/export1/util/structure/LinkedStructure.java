/*
 * A list node that also heads a list of children through _first and _last. The children are linked
 * by their own addAfter, addBefore and removeThis, and these methods update _first and _last to
 * match. Positions are found by walking getNext from _first.
 */
package export1.util.structure;

/**
 * Linked list element that also holds a linked list of child elements.
 */
public class LinkedStructure extends AbstractLinkedListElement {

    /**
     * When there are no children, _first and _last are both null; otherwise _last is reached from
     * _first by getNext.
     */
    private LinkedStructureImpl _first = null;

    private LinkedStructure _parent = null;

    private LinkedStructureImpl _last = null;

    /**
     * The equivalent of addLast.
     * @param element
     */
    public void add(LinkedStructureImpl element) {

        element.addParent(this);

        if (_first == null) {
            _first = element;
            _last = _first;
        } else {

            _last.addAfter(element);
            _last = element;
        }

    }

    public void add(LinkedStructureImpl element, int index) {

        element.addParent(this);

        if (index == 0) {
            addFirst(element);
            return;
        }

        LinkedStructureImpl iter = _first;
        int i = 0;

        // Stops on the child before the target position: for A,B,C and index 2 it stops on B,
        // giving A,B,X,C. The index must be between 0 and the child count, and inserting after the
        // old last child makes element the new last.
        while (i < index -1) {
            iter = iter.getNext();
            i++;
        }

        if (iter.equals(_last)) {
            _last = element;
        }
        iter.addAfter(element);
    }

    public LinkedStructureImpl get(int index) {

        LinkedStructureImpl iter = _first;
        int i = 0;

        // index must be below the child count; an index equal to the count returns null.
        while (i < index) {
            iter = iter.getNext();
            i++;
        }

        return iter;
    }

    public LinkedStructureImpl getFirst() {
        return _first;
    }

    public int getIndexOf(LinkedStructureImpl element) {

        LinkedStructureImpl iter = _first;
        int i = 0;

        while (iter != null) {
            // Compares with equals and returns the first match's position, or -1 if none matches.
            if (iter.equals(element)) return i;
            iter = iter.getNext();
            i++;
        }
        return -1;
    }

    public LinkedStructureImpl getLast() {
        return _last;
    }

    public void remove(int index) {

        if (index == 0) {
            LinkedStructureImpl tmpfirst = _first;
            tmpfirst = _first.getNext();
            // Removing the only child empties the list, so _last is cleared too; the list must not
            // be empty.
            if (_first.equals(_last)) {
                _last = null;
            }
            _first.removeThis();
            _first = tmpfirst;
            return;
        }

        LinkedStructureImpl iter = _first;
        int i = 0;

        while (i < index) {
            iter = iter.getNext();
            i++;
        }

        // Removing the last child moves _last back to its predecessor.
        if (iter.equals(_last)) {
            _last = iter.getPrevious();
        }

        iter.removeThis();
    }

    public void remove(LinkedStructureImpl element) {

        // _first and _last are updated before removeThis, because removeThis only rewires the
        // neighbours.
        if (element.equals(_first)) {
            _first = _first.getNext();
        }

        if (element.equals(_last)) {
            _last = _last.getPrevious();
        }

        element.removeThis();
    }

    private void addFirst(LinkedStructureImpl element) {
        element.addParent(this);

        if (_first == null) {
                _first = element;
                _last = _first;
        } else {
            _first.addBefore(element);
            _first = element;
        }
    }

    public LinkedStructureImpl getParents() {
        return _parent;
    }

    public void addParent(LinkedStructureImpl parent) {
        return;
    }

    private void addP(LinkedStructureImpl element) {

        if (_first == null) {
            _first = element;
            _last = _first;
        } else {

            _last.addAfter(element);
            _last = element;
        }

    }

    /**
     * Unlinks this, but not the children by themselves.
     */
    public void unlinkChildren() {

        _first = null;

        _last = null;
    }

    public int setStruture(LinkedStructureImpl element) {
        int count = 0;
        // Adopts an existing chain: with A->B->C it sets _first to A, _last to C and returns 3.
        _first = element;
        while (element != null) {
            _last = element;
            element = element.getNext();
            count ++;
        }
        return count;
    }
}
