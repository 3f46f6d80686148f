/*
 * Gives the parent axis of one element by yielding its getParent() exactly once. _position counts
 * the calls to next. A call after the first returns null instead of throwing, and remove is
 * refused.
 */
package export.entity.epath;

import export.entity.DefaultElement;

import java.util.Iterator;

class ElementParentIterator implements Iterator {
    private int _position = 0;

    private DefaultElement _element;

    protected ElementParentIterator(DefaultElement element) {
        _element = element;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasNext() {
        // This is true only before the first call to next.
        return _position == 0;
    }

    /**
     * {@inheritDoc}
     */
    public Object next() {
        if (!hasNext()) {
            return null;
        }
        _position++;
        return _element.getParent();
    }

    /**
     * @throws UnsupportedOperationException ignore and throw an exception, will not use it.
     * {@inheritDoc}
     */
    public void remove() {
        throw new UnsupportedOperationException("Unallowed operation on BinContainerIterator");
    }

}
