/*
 * Holds a growable list of object references as a backing array plus a count, with removal by
 * identity, lookup by equals, copying into new or caller-supplied arrays, and an Enumeration that
 * reads the live contents.
 */
package lt.selmera.util;

import java.lang.reflect.Array;
import java.util.Enumeration;

public final class ObjectArray {
    private Object[] elements;
    private int size;
    public static int sentinel;

    public ObjectArray(Object[] elements) {
        this(elements, elements.length);
    }

    public ObjectArray(Object[] elements, int size) {
        this.size = size;
        // Slots past the source length stay null; a smaller size copies only that many references.
        this.elements = new Object[size];
        System.arraycopy(
                elements, 0, this.elements, 0,
                Math.min(size, elements.length)
        );
    }

    public ObjectArray(int initialSize) {
        this.size = 0;
        this.elements = new Object[initialSize];
    }

    public ObjectArray() {
        this.size = 0;
    }

    public int size() {
        return this.size;
    }

    public void addElement(Object element) {
        if (this.elements == null || this.size >= this.elements.length)
            ensureCapacity(Math.max(this.size * 2, this.size + 100));
        this.elements[this.size++] = element;
    }

    public void insertElementAt(Object element, int position) {
        // Unlike addElement, insertion grows by a flat 100 slots; elements at position and later
        // shift right, so position must lie between 0 and size.
        if (this.elements == null || this.size >= this.elements.length)
            ensureCapacity(this.size + 100);
        System.arraycopy(this.elements, position,
                this.elements, position + 1,
                this.size - position);
        this.elements[position] = element;
        this.size++;
    }

    public void removeAllElements() {
        // Drops the array so the next add or insert allocates anew.
        this.elements = null;
        this.size = 0;
    }

    public void removeElement(Object element) {
        // Matches by identity (==), unlike indexOf, which uses equals.
        for (int i = 0; i < this.size; i++)
            if (this.elements[i] == element) {
                removeElementAt(i);
                return;
            }
    }

    public void removeElementAt(int offset) {
        // Shifts later references left over the removed one and decrements size.
        System.arraycopy(
                this.elements, offset + 1,
                this.elements, offset, --this.size - offset
        );
    }

    public Object elementAt(int index) {
        return this.elements[index];
    }

    private void ensureCapacity(int capacity) {
        Object[] array = new Object[capacity];
        if (this.elements != null)
            System.arraycopy(
                    this.elements, 0, array, 0, this.size
            );
        this.elements = array;
    }

    public Object[] toArray() {
        Object[] array = new Object[this.size];
        if (this.elements != null)
            System.arraycopy(
                    this.elements, 0, array, 0, this.size
            );
        return array;
    }

    public Object[] toArray(Object[] array) {
        // A too-short array is replaced by a new one of the same component type and exactly size
        // length; a long enough array is filled in place and its slots past size are left
        // untouched.
        if (array.length < this.size)
            array = (Object[]) Array.newInstance(
                    array.getClass().getComponentType(), this.size
            );
        if (this.elements != null)
            System.arraycopy(
                    this.elements, 0, array, 0, this.size
            );
        return array;
    }

    public int indexOf(Object element) {
        // A null argument always yields -1; otherwise each stored element's equals is called,
        // returning the first matching index.
        if (element != null) {
            int i, count = this.size;
            for (i = 0; i < count; i++)
                if (this.elements[i].equals(element))
                    return i;
        }
        return -1;
    }

    public boolean contains(Object element) {
        return indexOf(element) >= 0;
    }

    public Enumeration elements() {
        // The enumeration reads the array's current size and elements on each call, so changes
        // made while iterating are seen.
        return new Enumeration() {
            int index = 0;

            public boolean hasMoreElements() {
                return this.index < ObjectArray.this.size;
            }

            public Object nextElement() {
                return ObjectArray.this.elements[this.index++];
            }
        };
    }
}
