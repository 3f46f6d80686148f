package sama.util;

/**
 * LinkedList - Simple class for double linked lists.
 */
public class LinkedList
{
    
    /**
     * Elements carry their own links, so the list only tracks its two ends. Both ends are null
     * when the list is empty.
     */
    private LinkedListElement    _first = null ;
    private LinkedListElement    _last = null ;
    
    /**
     * LinkedList - Creates an empty linked list.
     */
    public LinkedList ()
    {
    }
    
    /**
     * LinkedList - Creates a list with one element.
     * @param el The linked list element to link in.
     */
    public LinkedList (
        LinkedListElement el )
    {
        add (el) ;
    }
       
    /**
     * add - Add a linked list element at the end of the list.
     * @param el The linked list element to add.
     */
    public void add (
        LinkedListElement el )
    {
        if (_first == null)
        {
            _first = el ;
            _last = _first ;
        }
        else
        {
            _last.addAfter (el) ;
            _last = el ;
        }
    }
     
    /**
     * add - Add a linked list element at given index of the list.
     * @param el The linked list element to add.
     * @param num The index of where to add.
     */
    public void add (
        LinkedListElement el,
        int num )
    {
        // num must be at most the size. Beyond that, the walk reaches null and throws.
        if (num == 0)
        {
            addFirst (el) ;
        }
        else 
        {
            LinkedListElement old = _first ;
            // Goes to the element we want to add after.
            for (int i = 0 ; i < num -1 ; i++)
                old = old.getNext () ;
            // equals is identity unless a subclass of LinkedListElement overrides it.
            if (old.equals (_last))
                _last = el ;
            old.addAfter (el) ;
        }
    }
    
    /**
     * remove - Removes a linked list element at given index of the list.
     * @param num The index of where to remove.
     */
    public void remove (
        int num )
    {
        if (num == 0)
        {
            // The next element is fetched before unlinking, so it becomes the new first.
            LinkedListElement tmpfirst = _first ;
            tmpfirst = _first.getNext () ;
            if (_first.equals (_last))
                _last = null ;
            _first.removeThis () ;
            _first = tmpfirst ;
        }
        else 
        {
            LinkedListElement remove = _first ;
            // Goes to the element we want to remove.
            for (int i = 0 ; i < num ; i++)
                remove = remove.getNext () ;
            if (remove.equals (_last))
                _last = remove.getPrevious () ;
            remove.removeThis () ;
        }
    }
    
    /**
     * getFirst - Get first element.
     * @return First element of list.
     */
    public LinkedListElement getFirst ()
    {
        return _first ;
    }
    
    /**
     * getLast - Get last element.
     * @return Last element of list.
     */
    public LinkedListElement getLast ()
    {
        return _last ;
    }
    
    /**
     * get - Get the element at the specified index.
     * @param num The index of the wanted element.
     * @return Element at the index position.
     */
    public LinkedListElement get (
        int num )
    {
        LinkedListElement old = _first ;
        // get(size) returns null, and any larger index throws.
        for (int i = 0 ; i < num ; i++)
            old = old.getNext () ;
        return old ;
    }
    
    /**
     * remove - Removes the specified element.
     * @param el The linked list element to remove.
     */
    public void remove (
        LinkedListElement el)
    {
        // The ends are moved using el's own links, which removeThis() does not clear. Removing the
        // only element leaves both ends null.
        if (el.equals (_first))
            _first = _first.getNext () ;
        if (el.equals (_last))
            _last = _last.getPrevious () ;
        el.removeThis () ;
     }
    
    /**
     * addFirst - add an element at first position.
     * @param el The linked list element to add.
     */ 
    private void addFirst (
        LinkedListElement el)
    {
        if (_first == null)
        {
            _first = el ;
            _last = _first ;
        }
        else 
        {
            _first.addBefore (el) ;
            _first = el ;
        }
    }
     
}
