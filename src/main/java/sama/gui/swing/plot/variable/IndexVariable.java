/*
 * Presents a run of consecutive integers as a one-row variable data set without storing them,
 * starting at a movable start index. Values below 10000 come from a shared cache of boxed Integers
 * that is filled once, and larger ones are boxed on demand. getNext moves the start forward by a
 * step size, which defaults to the full length. setStepValue jumps to a block relative to the
 * start recorded at construction, and resetToOrigional restores that start. The minimum and
 * maximum are derived from the start index and the length.
 */
package sama.gui.swing.plot.variable;

import sama.gui.swing.plot.Variable;
import sama.util.ProgressWatcher;

/**
 * A very useful class that emulates a 1 - size array
 * without having to store it ie. uses the strength of
 * Java to flesh out the hardness of C. THE power of OOP.
 */
public final class IndexVariable extends Variable
{

    public final static String INDEXNAME = "Index";

    private int size = 0;
    /**
     * Shared by all instances and filled once by the static block below; getDataAt reads from it
     * whenever start_index + index is below 10000.
     */
    private final static Integer numbers[] = new Integer[10000];
    static {
        for (int i=0; i<10000; i++)
            numbers[i] = new Integer(i);
    }

    private int start_index = 0;
    private int origStartIndex;
    private int stepSize = 0;


    public IndexVariable(int size)
    {
        super(INDEXNAME);
        this.size = size;
        // Defaults to 0; the two-argument constructor records its own start index.
        origStartIndex = start_index;
        stepSize = size; // default
    }

    public IndexVariable(int size, int start_index)
    {
        this(size);
        this.start_index = start_index;
        origStartIndex = start_index;
    }

    public void setStartIndex(int start_index)
    {
        this.start_index = start_index;
    }

    public void setName(String name_to_set)
    {
    }

    public int getDataLength()
    {
        return size;
    }
    public Object getDataAt(int array_index, int index)
    {
        // Example: with start_index 9998, index 3 gives 10001, so a new Integer is boxed, while
        // index 1 gives 9999 and is read from the cache.
        return (start_index + index >= 10000) ?
               (Object) new Integer(index + start_index) :
               (Object) numbers[index + start_index];
    }
    public Object[] getDataSet(int array_index)
    {
        // Replaces the data array on every call, with one row of size entries, and returns that
        // row.
        data = new Object[1][size];
        for (int i = 0; i < size; i++)
            data[0][i] = getDataAt(array_index, i);
        return data[0];
    }

    public void getNext()
    {
        start_index += stepSize;
    }
    public boolean isNext()
    {
        return true;
    }

    public void setStepFraction(double aFraction)
    {
        // Example: size 10 and fraction 0.25 give ceil(2.5) = 3, so each getNext advances by 3.
        stepSize = (int) Math.ceil((double) size * aFraction);
    }
    public void setStepValue(int stepPosition, int stepCount, ProgressWatcher pw)
    {
        // Moves in whole-length blocks from the original start: with origStartIndex 5, size 10 and
        // stepPosition 2, the start becomes 25.
        start_index = origStartIndex + stepPosition * size;
    }
    public void setAniStepPosition(int stepPosition, int max)
    {
    }
    public void setStepPosition(int stepPosition, int max, ProgressWatcher pw)
    {
    }
    public boolean isStepValid(int stepPosition, int stepCount) {return false;}
    public void resetToOrigional()
    {
        start_index = origStartIndex;
    }

    public double getMaximumValue(int array)
    {
        // Example: size 10 and start_index 5 give a maximum of 14 and a minimum of 5.
        return size+start_index-1;
    }
    public double getMinimumValue(int array)
    {
        return start_index;
    }




}
