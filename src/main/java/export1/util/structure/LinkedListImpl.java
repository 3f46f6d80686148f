package export1.util.structure;

/**
 * Interface defining what functionality a Linked list must have.
 */
public interface LinkedListImpl {
    
    /**
     * The equivalent of addLast.
     * @param element
     */
    public void add(LinkedStructureImpl element);
    
    /**
     * Index 0 inserts at the front. Any other index inserts after the element at index-1.
     */
    public void add(LinkedStructureImpl element, int index);

    public void remove(int index);

    public LinkedStructureImpl getFirst();

    public LinkedStructureImpl getLast();

    /**
     * Indexes count from 0, starting at getFirst.
     */
    public LinkedStructureImpl get(int index);

    public int getIndexOf(LinkedStructureImpl element);
    
    public void remove(LinkedStructureImpl element);
    
}
