/*
 * Keeps the previous and next links of a doubly linked element, and splices neighbours in or out
 * by setting both sides of each link.
 */
package export1.util.structure;

/**
 * Default structure element.
 */
public abstract class AbstractLinkedListElement implements LinkedStructureImpl {
    private LinkedStructureImpl _next = null;

    private LinkedStructureImpl _previous = null;


    public final LinkedStructureImpl getNext() {
        return _next;
    }

    public final LinkedStructureImpl getPrevious() {
        return _previous;
    }

    public final void setNext(LinkedStructureImpl next) {
        _next = next;
    }

    public final void setPrevious(LinkedStructureImpl previous) {
        _previous = previous;
    }

    /**
     * Inserts next directly after this: with A<->C, calling A.addAfter(B) gives A<->B<->C.
     */
    public final void addAfter(LinkedStructureImpl next) {

        if (_next == null) {
            _next = next;
            next.setPrevious(this);
        } else {

            LinkedStructureImpl oldNext = _next;
            _next = next;
            next.setPrevious(this);

            next.setNext(oldNext);
            oldNext.setPrevious(next);
        }
    }



    /**
     * Mirror of addAfter: the new element goes directly before this.
     */
    public final void addBefore(LinkedStructureImpl previous) {

        if (_previous == null) {
            _previous = previous;
            previous.setNext(this);
        } else {

            LinkedStructureImpl oldPrevious = _previous;
            _previous = previous;
            previous.setNext(this);

            previous.setPrevious(oldPrevious);
            oldPrevious.setNext(previous);
        }
    }


    /**
     * Joins the two neighbours to each other, or at an end clears the single neighbour's link.
     * This element's own links stay set; unlink clears those.
     */
    public final void removeThis() {

        if (_previous == null && _next == null) return;

        if (_previous == null) {
            _next.setPrevious(null);
            return;
        }

        if (_next == null) {

            _previous.setNext(null);
            return;
        }

        _next.setPrevious(_previous);
        _previous.setNext(_next);
    }


    /**
     * Unlinks, sets's next and previous to null thereby losing all refs.
     */
    public void unlink() {
        // Neighbours still point here; removeThis is what detaches them.
        _next = null;
        _previous = null;
    }
}
