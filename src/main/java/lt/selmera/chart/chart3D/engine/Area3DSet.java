package lt.selmera.chart.chart3D.engine;

import lt.selmera.util.ArrayUtils;

/**
 * Set of Area that can be drawn.
 */
 public final class Area3DSet {
    
    /**
     * All the actual polygons in this data structure (more may be present
     * than are counted in this.count)
     */
    private Area3D [] polygons;

    /**
     * Only the first count slots of polygons are in use; later slots are unused capacity.
     */
    private int count=0;

    /**
     * Creates a new Area3DSet with a specified initial capacity.  This constructor
     * should only be used if the exact amout of polygons is known beforehand;
     * normally one should use the no-argument constructor.
     */
    public Area3DSet(int capacity) {
        // A negative capacity throws NegativeArraySizeException. A capacity of 0 is accepted, and
        // the first add then grows to 100 slots.
        polygons = new Area3D [capacity];
    }

    /**
     * Creates a new Area3DSet with the default initial capacity.
     */
    public Area3DSet() {
        this(200);
    }

    /**
     * Adds a polygon to polygon collection.
     */
 //@require polygon!=null
    public void addPolygon(Area3D polygon) {

        // resize array as needed
        if (polygons==null || count>=polygons.length)
            grow(count+100);
        // A full array grows by exactly 100 slots, so a default set goes from 200 to 300 to 400.
        polygons[count++] = polygon;
    }
    
    /**
     * Increases the size of the internal array to exactly accomodate capacity.
     */
    private void grow(int capacity) {
        // Only the first count entries are copied; the new array may be longer than count.
        Area3D [] newPolygons = new Area3D [capacity];
        if (polygons!=null)
            System.arraycopy(polygons, 0, newPolygons, 0, count);
        polygons = newPolygons;
    }

    /**
     * The number of polygons contained in this Area3DSet.
     */
 //@ensure result>=0
    public int size() {
        return count;
    }

    /**
     * Returns the polygon with a specified indes.
     */
 //@require i>=0 && i<size()
 //@ensure result!=null
    public Area3D polygonAt(int i) {
        // Reads the backing array directly, so only indexes below size() fall under the contract
        // above.
        return polygons[i];
    }

    /**
     * Compares two polygons, given their "average y values".  Used by toZSortedArray.
     */
    private int compareByAvgY (Area3D p1, Area3D p2) {
        // Gives a descending order, largest avgY first. Equal values return 1, never 0.
        return (p1.avgY>p2.avgY)? -1 : 1;
    }

    /**
     * Returns an array containing all the polygons in this Area3DSet.
     */
 //@ensure i>=0 && i<result.length ==> result[i]!=null
    public Area3D[] toArray() {
        // The new array has exactly count elements, so later adds do not change it; the Area3D
        // objects themselves are shared.
        Area3D[] a = new Area3D[count];
        System.arraycopy(polygons, 0, a, 0, count);
        return a;
    }

    /**
     * Returns a Z-sorted array that is convenient for the drawing code.
     */
 //@ensure i>=0 && i<result.length ==> result[i]!=null
 //@ensure \forall i; i>=0 && i<result.length-1 ==> polygonAt(i).avgY>=polygonAt(i+1).avgY
    public Area3D[] toZSortedArray() {
        // Sorts a copy, so the set keeps its insertion order.
        Area3D[] a = toArray();
        ArrayUtils.sort(a, new ArrayUtils.Comparator() {
                public int compare(Object p1, Object p2) {
                    return compareByAvgY((Area3D)p1, (Area3D)p2);
                }
            });
        return a;
    }
}
