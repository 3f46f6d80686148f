/*
 * Holds the state of one list while its items are created: list kind, marker style and a running
 * item number. newBoxListItem passes all three to each new item and then advances the number.
 */
package ice.iblite;

final class ListInfo {

    public void init()
    {
        this.type = UNORDERED;
        this.subType = UL_DISC;
        this.count = 1;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    public void setSubType(int subType)
    {
        this.subType = subType;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public BoxListItem newBoxListItem(DocContainer container,
                                        int fontIdx)
    {
        BoxListItem rv = new BoxListItem(container, fontIdx,
                                type, subType, count);
        // After init, the first item gets 1 and the next 2; setCount(5) makes the next item 5.
        count ++;
        return rv;
    }
    public final static int UNORDERED = 0;
    public final static int ORDERED = 1;
    public final static int MENU = 2;
    public final static int DIRECTORY = 3;

    public final static int UL_DISC = 0;
    public final static int UL_CIRCLE = 1;
    public final static int UL_SQUARE = 2;

    public final static int OL_NUM = 0;
    public final static int OL_A = 1;
    public final static int OL_a = 2;
    public final static int OL_I = 3;
    public final static int OL_i = 4;

    /**
     * Stays -1 until init or setType runs; init resets all three fields so the object can be
     * reused.
     */
    private int type = -1;      // List type
    private int subType;        // List item type
    private int count = 1;      // List item counter
}
