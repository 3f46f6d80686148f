/*
 * Records one history entry for a frame or a frameset: its url and name, plus either a scroll
 * position for a frame or the column and row layout and index for a frameset. The constructor used
 * sets isFrameset.
 */
package ice.iblite;

import java.awt.Point;

class FrameHistory {
    boolean             isFrameset;
    String              name;
    String              url;
    Point               position;

    // For framesets only: column and row sizes, each followed by its size types.
    int[]               colSizes;
    int[]               colTypes;
    int[]               rowSizes;
    int[]               rowTypes;
    // For framesets only; 0 for frames.
    int                 index;

    /**
     * Frameset entries leave position null.
     */
    FrameHistory(String url, String name, int[] colSizes, int[] colTypes,
                        int[] rowSizes, int[] rowTypes, int index) {
        this.url = url;
        this.name = name;
        this.colSizes = colSizes;
        this.colTypes = colTypes;
        this.rowSizes = rowSizes;
        this.rowTypes = rowTypes;
        this.index = index;
        this.isFrameset = true;
    }

    /**
     * Frame entries leave the layout arrays null and index at 0.
     */
    FrameHistory(String url, String name, Point position) {
        this.url = url;
        this.name = name;
        this.position = position;
        this.index = 0;
        this.isFrameset = false;
    }

    /**
     * isFrameset picks the format, e.g. "frameset main 2 a.html" or "frame left b.html".
     */
    public String toString() {
        String s = null;
        if (this.isFrameset) {
            s = "frameset " + name + " " + this.index + " " + url;
        } else {
            s = "frame " + name + " " + url;
        }
        return s;
    }
}
