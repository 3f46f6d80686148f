package export1.util.structure;

/**
 * Combine the functionality of LinkedListElementImpl and LinkedListImpl .
 */
public interface LinkedStructureImpl extends LinkedListImpl, LinkedListElementImpl {


    /**
     * One type serves as both list node and holder of a child list, so trees are built from it.
     */
    public LinkedStructureImpl getParents();
    public void addParent(LinkedStructureImpl parent);

}
