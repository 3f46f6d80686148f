package lt.selmera.util;

//XXX refactor to distinguish between data length and allocated buffer length

public class UnboundedArray {

  /**
   * Logical index i is stored at data[i - minIndex]; only firstIndex..lastIndex count as in use.
   */
  protected Object data[];
  protected int minIndex; //data[0] is equivalent to UnboundedArray[minIndex]
  protected int firstIndex;
  protected int lastIndex;
  protected int growSize = 50;

  public UnboundedArray() {
    reset();
  }

  public int getFirstIndex() {
    return firstIndex;
  }

  public int getLastIndex() {
    return lastIndex;
  }

  private void reset() {
    // The empty state is firstIndex > lastIndex, which ensureIndex tests to allocate a fresh
    // buffer.
    minIndex = Integer.MAX_VALUE;
    data = null;
    firstIndex = Integer.MAX_VALUE;
    lastIndex = Integer.MIN_VALUE;
  }

  public void removeAll() {
    reset();
  }

  public void set(int i, Object value) {
    ensureIndex(i);
    data[i - minIndex] = value;
  }

  public Object get(int i) {
    // Out-of-range reads return null rather than throwing, and every read does when empty.
    if ((i < firstIndex) || (i > lastIndex)) {
      return null;
    }
    return data[i - minIndex];
  }

  public void deleteRange(int a, int b) {
    // Inclusive count, e.g. a=3, b=5 gives 3.
    int delta = b - a + 1;
    if (a > lastIndex) {
      return;
    }
    // The range covers the tail: clear the used slots and cut lastIndex back to a-1.
    if (b >= lastIndex) {
      for (int i = Math.max(firstIndex, a); i <= lastIndex; i++) {
        data[i - minIndex] = null;
      }
      lastIndex = a - 1;
      return;
    }
    if (a > firstIndex) {
      // Middle delete: shift the tail left over the gap, then null the vacated slots so they hold
      // no stale references.
      System.arraycopy(data, b+1-minIndex, data, a-minIndex, lastIndex-b);
      for (int i = lastIndex - delta + 1; i <= lastIndex; i++) {
        data[i - minIndex] = null;
      }
      lastIndex -= delta;
      return;
    }
    // The range starts at or before firstIndex: clear the used slots up to b, then renumber the
    // window down by delta.
    for (int i = Math.max(firstIndex, a); i <= b; i++) {
      data[i - minIndex] = null;
    }
    firstIndex = Math.max(firstIndex, b + 1);
    firstIndex -= delta;
    lastIndex -= delta;
    minIndex -= delta;
  }

  public void insertRange(int a, int b) {
    int delta = b - a + 1;
    if (a > lastIndex) {
      return;
    }
    // Inserting at or before the first element only renumbers; no data moves.
    if (a <= firstIndex) {
      firstIndex += delta;
      lastIndex += delta;
      minIndex += delta;
      return;
    }
    int len = lastIndex - firstIndex + 1;
    if (lastIndex - minIndex + 1 + delta > data.length) {
      int w = growSize / 2;
      // The new buffer keeps growSize/2 free slots before firstIndex.
      Object newData[] = new Object[len + delta + growSize];
      System.arraycopy(data, firstIndex - minIndex, newData, w, a - firstIndex);
      System.arraycopy(data, a - minIndex, newData, (b + 1 - firstIndex) + w,
          (lastIndex - a) + 1);
      data = newData;
      minIndex = firstIndex - w;
    } else {
      System.arraycopy(data, a - minIndex, data, (b+1-minIndex), lastIndex - a + 1);
      for (int i = a; i <= b;i++) {
        data[i - minIndex] = null;
      }
    }
    lastIndex += delta;
  }

  private void ensureIndex(int i) {
    if (firstIndex > lastIndex) { //first data
      // The first store centres i in a buffer of growSize+1, e.g. i=100 with growSize 50 gives
      // minIndex 75.
      data = new Object[growSize + 1];
      minIndex = i - growSize / 2;
      firstIndex = i;
      lastIndex = i;
      return;
    }

    if (i < minIndex) { //head grow, or insert
      int len = lastIndex - firstIndex + 1; //current part length
      int needed = lastIndex - i + 1; //minimal needed size
      int w = growSize / 2; //additional part length
      // The current buffer is reused while growSize/3 spare slots remain; otherwise it is
      // reallocated.
      if (needed + growSize / 3 < data.length) { //insert: no resize needed
        //attempt to keep number of inserts at minimum, but don't want to
        //reallocate data if only one or two elements are inserted at a time.
        //XXX determine alloc strategy using metrics (inserts vs growHead).
        //XXX figure out growth parameters automatically
        int newMin = i - growSize / 4; //expand left by a quarter of growSize to keep
        //number of grow calls low
        System.arraycopy(data, firstIndex - minIndex,
            data, firstIndex - newMin, len); //shift elements rightwards with gap
                                             //in the middle
        for (int j = firstIndex - minIndex; j < (firstIndex - newMin);j++) {
          data[j] = null; //initialize elements left of insertion range
        }
        //XXX defer clearing space for new elements -- add a flag to indicate
        //that elements were not cleared.
        minIndex = newMin; //adjust minIndex by offset added
      } else { //resize + shift copy
        Object newData[] = new Object[needed + growSize];
        // The new buffer leaves w free slots to the left of i.
        System.arraycopy(data, firstIndex - minIndex, newData, (firstIndex - i) + w, len);
        data = newData;
        minIndex = i - w;
      }
      firstIndex = i;
      return;
    }

    if (i >= (minIndex + data.length)) { //grow right
      int len = lastIndex - firstIndex + 1; //current part length
      int needed = i - firstIndex + 1; //minimal needed size
      int w = growSize / 2; //additional part length
      // Same reuse rule as head growth, but the elements shift left to open room at the end.
      if (needed + growSize / 3 < data.length) { //insert: no resize needed
        //attempt to keep number of inserts at minimum, but don't want to
        //reallocate data if only one or two elements are inserted at a time.
        //XXX determine alloc strategy using metrics (inserts vs growTail).
        //XXX figure out growth parameters automatically
        int newMin = i - needed - growSize / 4; //new offset of data[0]
        System.arraycopy(data, firstIndex - minIndex,
            data, firstIndex - newMin, len); //shift elements with gap
                                             //at the end
        for (int j = lastIndex - newMin + 1; j <= (lastIndex - minIndex); j++) {
          data[j] = null; //initialize elements right of the moved range
        }
        //XXX defer clearing space for new elements -- add a flag to indicate
        //that elements were not cleared.
        minIndex = newMin; //adjust minIndex by offset added
      } else { //resize + shift copy
        Object newData[] = new Object[needed + growSize];
        System.arraycopy(data, firstIndex - minIndex, newData, w, len);
        data = newData;
        minIndex = firstIndex - w;
      }
      lastIndex = i;
      return;
    }

    // The index already fits in the buffer, so only the used bounds widen.
    firstIndex = Math.min(firstIndex, i); //set lower index bound
    lastIndex = Math.max(lastIndex, i); //set upper index bound
  }

}
