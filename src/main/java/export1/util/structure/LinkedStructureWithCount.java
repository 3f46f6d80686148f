package export1.util.structure;

/**
 * As a Structure with a maintained count, including methods to maintain this (add/remove).
 */
public class LinkedStructureWithCount extends LinkedStructure {
    /**
     * Matches the number of children only while every change goes through these overrides.
     */
    int count = 0;

    /**
     * The equivalent of addLast.
     * @param element
     */
    public void add(LinkedStructureImpl element) {
        super.add(element);
        count++;
    }

    public void add(LinkedStructureImpl element, int index) {
        super.add(element, index);
        count++;
    }


    public void remove(int index) {
        super.remove(index);
        count--;
    }
    
    public void remove(LinkedStructureImpl element) {
        
        super.remove(element);
        count--;
    }


    /**
     * Constant time, unlike walking the chain.
     */
    public int getSize() {
        return count;
    }

    public void unlinkChildren() {
        super.unlinkChildren();
        count = 0;
    }

    public int setStruture(LinkedStructureImpl element) {
        // The count takes the length of the adopted chain.
        count = super.setStruture(element);
        return count;
    }

}
