/*
 * Mutable holder pairing an object with a first index, an index count, a maximum count and a
 * select-all flag. The class never checks these values or relates them to one another, so any
 * consistency between them is up to callers.
 */
package sama.util;

/**
 * Stores an object together with an index range.
 */
public class ElementWithRange
{
    private Object object;
    private int firstIndex;
    private int indexCount;
    private int maxIndexCount;
    private boolean selectAll;

    public Object getObject() { return object; }
    public void setObject(Object indexedObject) { object = indexedObject; }

    public void setFirstIndex(int firstIndex) { this.firstIndex = firstIndex; }
    public int getFirstIndex() { return firstIndex; }
    public void setIndexCount(int indexCount) { this.indexCount = indexCount; }
    public int getIndexCount() { return indexCount; }
    public void setMaxIndexCount(int maxIndexCount) {
        this.maxIndexCount = maxIndexCount;
    }
    public int getMaxIndexCount() { return maxIndexCount; }
    public void setSelectAll(boolean selectAll) { this.selectAll = selectAll; }
    public boolean getSelectAll() { return selectAll; }
    
    /**
     * Arguments are stored exactly as given, with no range checks and null accepted for the
     * object.
     */
    public ElementWithRange(Object o, int firstIndex, int indexCount, int maxIndexCount, boolean selectAll) {
        this.object = o;
        this.firstIndex = firstIndex;
        this.indexCount = indexCount;
        this.maxIndexCount = maxIndexCount;
        this.selectAll = selectAll;
    }
}
