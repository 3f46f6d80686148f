package lt.selmera.chart.chart3D.engine;

/**
 * An automatically resized array of points.
 */
 public final class Point3DArray {
    
    /**
     * All the actual points in this data structure (more may be present
     * than are counted in this.count).
     */
    private Point3D[] points;

    /**
     * Only the first count slots of points are in use; points is null after removeAllElements.
     */
    private int count=0;

  /**
    * The number of points in this array.
    */
    //@ensure result>=0
    public int size() {
        return count;
    }

    /**
     * Adds a point to the array.
     */
    public void addPoint(Point3D point) {
        // resize array as needed
        if (points==null || count>=points.length)
            grow(count+100);
        // A full array grows by exactly 100 slots; the first add after creation or after clearing
        // allocates 100.
        points[count++] = point;
    }

    /**
     * Inserts a point in a specified position of the array.
     */
 //@require i>=0 && i<=size()
    public void insertElementAt(Point3D point, int i) {
        // Grows before shifting so there is room for one more element. i equal to size() appends.
        if (points==null || count>=points.length)
            grow(count+100);
        // Shifts count-i entries one slot right to open index i.
        System.arraycopy(points, i, points, i+1, count-i);
        points[i] = point;
        count++;
    }
    
    /**
     * Removes all points from this Point3DArray, setting count to zero.
     */
    public void removeAllElements() {
        // Drops the backing array rather than clearing it; the next add allocates a new one.
        points = null;
        count = 0;
        }

    /**
     * Removes the first instance of the given point from this Point3DArray.
     */
    public void removeElement(Point3D point) {

    // Compares by identity (==), not equals, and removes only the first match.
    for(int i=0;i<count;i++) {
             if( points[i]==point )  {removeElementAt(i); return; }
        }
    }

    /**
     * Removes the point at the given position.
     */
    //@require i>=0 && i<size()
    public void removeElementAt(int i) {
         // count is decremented before the length is computed. With count 5 and i 1, count becomes
         // 4 and entries 2..4 move to 1..3.
         System.arraycopy(points, i+1, points, i, --count-i);
    }

    /**
     * Retrieves the point at a certain position.
     */
    //@require i>=0 && i<size()
    public Point3D elementAt(int i) {
        return points[i];
    }

    /**
     * Increases the size of the internal array to exactly accomodate capacity.
     */
    private void grow(int capacity) {
        Point3D [] newPoints = new Point3D [capacity];
        if (points!=null)
            System.arraycopy(points, 0, newPoints, 0, count);
        points = newPoints;
    }

    /**
     * Returns an array containing all the points in this Point3DArray.
     */
    public Point3D[] toArray() {
        Point3D[] a = new Point3D[count];
        // The check covers an array that was never filled or was just cleared; count is then 0 and
        // an empty array is returned.
        if (points!=null)
            System.arraycopy(points, 0, a, 0, count);
        return a;
    }
}
