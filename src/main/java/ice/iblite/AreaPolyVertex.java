package ice.iblite;

/**
 * One corner of a polygon area in an image map.
 */
class AreaPolyVertex {
    int x;
    int y;

    AreaPolyVertex(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
