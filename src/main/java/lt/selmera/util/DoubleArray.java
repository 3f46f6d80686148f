/*
 * Holds a growable list of doubles as a backing array plus a count; adds and inserts grow the
 * array by 100 slots when it is full or absent, and toArray copies out exactly size values.
 */
package lt.selmera.util;

public final class DoubleArray {
    private double[] elements;
    private int size = 0;

    public DoubleArray(double[] elements) {
        this(elements, elements.length);
    }

    public DoubleArray(double[] elements, int size) {
        this.size = size;
        // A size larger than the source leaves the extra slots at 0.0; a smaller one copies just
        // the first size values.
        this.elements = new double[size];
        System.arraycopy(elements, 0, this.elements, 0,
                Math.min(size, elements.length));
    }

    public DoubleArray(int initialSize) {
        this.size = 0;
        this.elements = new double[initialSize];
    }

    public DoubleArray() {
    }

    public int size() {
        return this.size;
    }

    public void addElement(double element) {
        // With 5 values in a 5-slot array, the next add reallocates to 105 slots.
        if (this.elements == null || this.size >= this.elements.length)
            ensureCapacity(this.size + 100);
        this.elements[this.size++] = element;
    }

    public void insertElementAt(double element, int position) {
        if (this.elements == null || this.size >= this.elements.length)
            ensureCapacity(this.size + 100);
        // Values from position onward move one slot right to open the gap, so position must lie
        // between 0 and size.
        System.arraycopy(this.elements, position,
                this.elements, position + 1,
                this.size - position);
        this.elements[position] = element;
        this.size++;
    }

    public void removeAllElements() {
        // Dropping the array releases it; the next add or insert allocates 100 fresh slots.
        this.elements = null;
        this.size = 0;
    }

    public void removeElement(double element) {
        // Matches with ==, and only the first equal value is removed.
        for (int i = 0; i < this.size; i++)
            if (this.elements[i] == element) {
                removeElementAt(i);
                return;
            }
    }

    public void removeElementAt(int offset) {
        // Later values shift left over the removed one while size drops by one.
        System.arraycopy(
                this.elements, offset + 1,
                this.elements, offset, --this.size - offset
        );
    }

    public double elementAt(int index) {
        return this.elements[index];
    }

    private void ensureCapacity(int capacity) {
        double[] array = new double[capacity];
        if (this.elements != null)
            System.arraycopy(
                    this.elements, 0, array, 0, this.size
            );
        this.elements = array;
    }

    public double[] toArray() {
        double[] array = new double[this.size];
        if (this.elements != null)
            System.arraycopy(
                    this.elements, 0, array, 0, this.size
            );
        return array;
    }
}
