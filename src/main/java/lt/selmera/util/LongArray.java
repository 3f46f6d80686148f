/*
 * Holds a growable list of longs as a backing array plus a count, reallocating with 100 extra
 * slots whenever the array is full or has been dropped, and returning an exact-length copy from
 * toArray.
 */
package lt.selmera.util;

public final class LongArray {
    private long[] elements;
    private int size;

    public LongArray(long[] elements) {
        this(elements, elements.length);
    }

    public LongArray(long[] elements, int size) {
        this.size = size;
        // If size exceeds the source length the remaining slots hold 0L; otherwise only size
        // values are copied.
        this.elements = new long[size];
        System.arraycopy(elements, 0, this.elements, 0,
                Math.min(size, elements.length));
    }

    public LongArray(int initialSize) {
        this.size = 0;
        this.elements = new long[initialSize];
    }

    public LongArray() {
    }

    public int size() {
        return this.size;
    }

    public void addElement(long element) {
        // Example: 100 values filling a 100-slot array make the next add grow it to 200 slots.
        if (this.elements == null || this.size >= this.elements.length)
            ensureCapacity(this.size + 100);
        this.elements[this.size++] = element;
    }

    public void insertElementAt(long element, int position) {
        if (this.elements == null || this.size >= this.elements.length)
            ensureCapacity(this.size + 100);
        // Opens a gap by moving values at position and later one slot right; position must be
        // within 0 to size.
        System.arraycopy(this.elements, position,
                this.elements, position + 1,
                this.size - position);
        this.elements[position] = element;
        this.size++;
    }

    public void removeAllElements() {
        // Storage is released here; a later add or insert starts again with 100 slots.
        this.elements = null;
        this.size = 0;
    }

    public void removeElement(long element) {
        // Only the first value matching with == is removed.
        for (int i = 0; i < this.size; i++)
            if (this.elements[i] == element) {
                removeElementAt(i);
                return;
            }
    }

    public void removeElementAt(int offset) {
        // The tail shifts left over the removed slot and size shrinks by one.
        System.arraycopy(
                this.elements, offset + 1,
                this.elements, offset, --this.size - offset
        );
    }

    public long elementAt(int index) {
        return this.elements[index];
    }

    private void ensureCapacity(int capacity) {
        long[] array = new long[capacity];
        if (this.elements != null)
            System.arraycopy(
                    this.elements, 0, array, 0, this.size
            );
        this.elements = array;
    }

    public long[] toArray() {
        long[] array = new long[this.size];
        if (this.elements != null)
            System.arraycopy(
                    this.elements, 0, array, 0, this.size
            );
        return array;
    }
}
