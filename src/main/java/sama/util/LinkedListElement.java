package sama.util;

/**
 * Base for list payloads. Links are private, so only these methods change them.
 */
public abstract class LinkedListElement
{
    
    private LinkedListElement   _next ;
    private LinkedListElement   _previous ;
    
    /**
     * getNext - Returns next element in the list.
     * @return The next element in the list; or null if end of list.
     */ 
    public LinkedListElement getNext ()
    {
        return _next ;
    }
    /**
     * getPrevious - Returns previous element in the list.
     * @return The previous element in the list; or null if start of list.
     */
    public LinkedListElement getPrevious ()
    {
        return _previous ;
    }
    /**
     * addAfter - Adds an element after this element.
     * @param next The element to add to the list, after this element,
     *             and adjust the previous reference as well.
     */ 
    public void addAfter (
        LinkedListElement next )
    {
        // When this is the tail, next becomes the new tail and its old _next is cleared.
        if (_next == null)
        {
            _next = next ;
            next._previous = this ;
            next._next = null ;
        }
        else
        {
            LinkedListElement oldNext = _next ;
            _next = next ;
            next._previous = this ;
            // next is spliced between this and the old successor, and all four links are updated.
            next._next = oldNext ;
            oldNext._previous = next ;
        }
    }
    
    /**
     * addBefore - Adds an element before this element.
     * @param previous The element to add to the list, before this element,
     *                 and adjust the next reference as well.
     */ 
    public void addBefore (
        LinkedListElement previous )
    {
        // When this is the head, previous becomes the new head and its old _previous is cleared.
        if (_previous == null)
        {
            _previous = previous ;
            previous._next = this ;
            previous._previous = null ;
        }
        else
        {
            LinkedListElement oldPrevious = _previous ;
            _previous = previous ;
            previous._next = this ;
            previous._previous = oldPrevious ;
            oldPrevious._next = previous ;
        }
    }
    
    /**
     * removeThis - Removes this element from the list.
     */
    public void removeThis ()
    {
        // The neighbours are joined to skip this element. Its own _next and _previous are left
        // pointing into the list.
        if (_previous == null && _next == null)
        {
            // Do nothing if alone in list.
        }
        else if (_previous == null)
        {
            // Removing first item in list.
            _next._previous = null ;
        }
        else if (_next == null)
        {
            // Removing last item in list.
            _previous._next = null ;
        }
        else
        {
            // Removing some other item.
            _next._previous = _previous ;
            _previous._next = _next ;
        }
    }
}
