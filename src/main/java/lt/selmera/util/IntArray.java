/*
 * Holds a growable list of ints as a backing array plus a count, growing by 100 slots when full or
 * absent; updateElement overwrites a slot inside the count or appends when the position lies past
 * it.
 */
package lt.selmera.util;

public final class IntArray {
    private int[] elements;
    private int size;

    public IntArray(int[] elements) {
        this(elements, elements.length);
    }

    public IntArray(int[] elements, int size) {
        this.size = size;
        // Extra slots beyond the source length start at 0; a shorter size copies only the first
        // size values.
        this.elements = new int[size];
        System.arraycopy(elements, 0, this.elements, 0,
                Math.min(size, elements.length));
    }

    public IntArray(int initialSize) {
        this.size = 0;
        this.elements = new int[initialSize];
    }

    public IntArray() {
    }

    public int size() {
        return this.size;
    }

    public void addElement(int element) {
        // Example: 20 values in a 20-slot array make the next add reallocate to 120 slots.
        if (this.elements == null || this.size >= this.elements.length)
            ensureCapacity(this.size + 100);
        this.elements[this.size++] = element;
    }

    public void insertElementAt(int element, int position) {
        if (this.elements == null || this.size >= this.elements.length)
            ensureCapacity(this.size + 100);
        // Shifts the tail one slot right before storing, so position must be between 0 and size.
        System.arraycopy(this.elements, position,
                this.elements, position + 1,
                this.size - position);
        this.elements[position] = element;
        this.size++;
    }

    public void removeAllElements() {
        // Next add or insert allocates 100 new slots because the array is now null.
        this.elements = null;
        this.size = 0;
    }

    public void removeElement(int element) {
        // Removes only the first value equal to the argument.
        for (int i = 0; i < this.size; i++)
            if (this.elements[i] == element) {
                removeElementAt(i);
                return;
            }
    }

    public void removeElementAt(int offset) {
        // Closes the gap by shifting later values left and decrementing size.
        System.arraycopy(
                this.elements, offset + 1,
                this.elements, offset, --this.size - offset
        );
    }

    public int elementAt(int index) {
        return this.elements[index];
    }

    private void ensureCapacity(int capacity) {
        int[] array = new int[capacity];
        if (this.elements != null)
            System.arraycopy(
                    this.elements, 0, array, 0, this.size
            );
        this.elements = array;
    }

    public int[] toArray() {
        int[] array = new int[this.size];
        if (this.elements != null)
            System.arraycopy(
                    this.elements, 0, array, 0, this.size
            );
        return array;
    }

    public void updateElement(int position, int element) {
        // A position at or beyond size appends instead, so updateElement(10, 7) on three values
        // stores 7 at index 3.
        if (position >= this.size) {
            addElement(element);
            return;
        }
        this.elements[position] = element;
    }
}
