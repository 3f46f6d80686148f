package ice.iblite;

import java.awt.Color;

/**
 * Grid placement and sizes of one table cell. minSize is the requested width (a value above 0
 * raises the column maximum), minHeight the requested height; -1 or 0 mean none. vertAlign is 2
 * for middle, 1 for bottom, anything else for top. offsetY is written by the table layout.
 */
class CellInfo {
    BoxTableCell cell;
    int col;
    int row;
    int colSpan;
    int rowSpan;
    int minSize;
    int minHeight;
    int vertAlign;
    Color bgColor;
    int offsetY;

    CellInfo(BoxTableCell cell, int col, int row, int colSpan, int rowSpan, int width, int height) {
        this.cell = cell;
        this.col = col;
        this.row = row;
        this.colSpan = colSpan;
        this.rowSpan = rowSpan;
        this.minSize = width;
        this.minHeight = height;
        this.vertAlign = 0;
        this.bgColor = null;
        this.offsetY = 0;
    }
}
