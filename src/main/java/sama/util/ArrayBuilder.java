package sama.util;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Aid to progressive building of an array of known type when
 * the final number of elements is initially not known:
 * <pre>
 * ArrayBuilder ab = new ArrayBuilder(PathData.class);
 * Iterator i = ...;
 * while (i.hasNext()) ab.add(...);
 * PathData[] pathData = (PathData[])ab.getArray();
 * </pre>
 * <p>
 * Note that this class is inherently not performing as well as if you knew
 * the final size, since Vector must resize repeatedly.
 */
public final class ArrayBuilder extends Vector
{
    /**
     * Element type of the arrays built by getArray and toArray; copying an element that is not
     * assignable to it makes those calls throw ArrayStoreException.
     */
    private Class componentClass;
    
    /**
     * Constructs an empty ArrayBuilder so that its internal data array has size 10
     * and its standard capacity increment is 0.
     *
     * @param componentClass the Class for the Array component
     */
    public ArrayBuilder(Class componentClass)
    {
        this.componentClass = componentClass;
    }
    
    /**
     * Constructs an empty ArrayBuilder with the specified initial capacity and
     * a capacity increment of 0.
     *
     * @param componentClass the Class for the Array component
     * @param     initialCapacity   the initial capacity of the vector.
     */
    public ArrayBuilder(Class componentClass, int initialCapacity)
    {
        super(initialCapacity);
        this.componentClass = componentClass;
    }
    
    /**
     * Constructs an empty ArrayBuilder with the specified initial capacity and
     * capacity increment.
     *
     * @param componentClass the Class for the Array component
     * @param     initialCapacity     the initial capacity of the vector.
     * @param     capacityIncrement   the amount by which the capacity is
     *                       increased when the vector overflows.
     */
    public ArrayBuilder(Class componentClass, int initialCapacity, int capacityIncrement)
    {
        super(initialCapacity, capacityIncrement);
        this.componentClass = componentClass;
    }

    /**
     * Always returns true, since nulls and duplicates are kept as given.
     */
    public final synchronized boolean add(Object o)
    {
        addElement(o);
        return true;
    }

    public final synchronized void addElements(Object[] oo)
    {
        // A null array adds nothing.
        if (oo == null) return;
        for (int i = 0; i < oo.length; i++) addElement(oo[i]);
    }

    public synchronized Object[] getArray()
    {
        // Sized to elementCount, not to capacity, so the spare slots never show; 3 elements held
        // in capacity 10 give an array of length 3.
        Object[] result = (Object[])Array.newInstance(componentClass, elementCount);
        System.arraycopy(elementData, 0, result, 0, elementCount);
        return result;
    }

    public synchronized Object[] toArray(Object[] a)
    {
        // A null or too short array is replaced by one of componentClass, whatever the runtime
        // type of a.
        if (a == null || a.length < elementCount) {
            a = (Object[])Array.newInstance(componentClass, elementCount);
        }
        System.arraycopy(elementData, 0, a, 0, elementCount);
        // A longer array gets null right after the last element to mark the end; later slots keep
        // their old values.
        if (a.length > elementCount) a[elementCount] = null;
        return a;
    }
}
