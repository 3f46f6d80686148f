package export1.util.structure;

/**
 * Interface defining what functionality a Linked list element must have.
 */
public interface LinkedListElementImpl {
    
    public LinkedStructureImpl getNext();
    
    public LinkedStructureImpl getPrevious();
    
    /**
     * The splicing methods keep both directions of links consistent between the element and its
     * neighbours.
     */
    public void addAfter(LinkedStructureImpl next);
    
    public void addBefore(LinkedStructureImpl previous);
    
    /**
     * removeThis rejoins the neighbours. unlink clears only this element's own references.
     */
    public void removeThis() ;

    public void setNext(LinkedStructureImpl next);

    public void setPrevious(LinkedStructureImpl previous);
    

    /**
     * Unlinks, sets's next and previous to null thereby losing all refs.
     */
    public void unlink();
}
