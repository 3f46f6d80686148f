/*
 * Builds and renders a table of boxes. Callers open rows and cells with startRow and addCell,
 * append boxes into the current cell with addBox, then call allocateGrid once the row and column
 * counts are final. computeSize derives and caches per-column minimum and maximum widths. layout
 * turns those into real column widths for the available width, sizes the rows, places an optional
 * trailer cell above or below the grid and computes vertical offsets. setOffset, paint and the
 * mouse routing then all read the same columnX, rowY and size arrays, and drags that cross cells
 * build a selection spanning cells in the order they were added.
 */
package ice.iblite;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

class BoxTable extends Box implements ActiveBox
{
    /**
     * row and column are the insertion point used by addCell. Every array here is sized by
     * allocateGrid from columnCount and rowCount, so it is only valid after the last addCell.
     * columnWidths and rowHeights are overwritten on each layout and end up including the gap
     * between cells.
     */
    private int row, column, rowCount, columnCount, fixedSize, border, spacing = 3,
        padding = 1, rowAlign = 1, cellAlign = 2, dragCurrent = -1,
        dragStart = -1, rowY[], columnX[], placement, trailerHeight, trailerY, searchIndex;

    /**
     * minWidths and maxWidths are filled by computeSize and read again by layout. They are never
     * cleared, so computeSize's results stand for the life of the table.
     */
    private int columnWidths[], rowHeights[], minWidths[], maxWidths[];

    /**
     * Not a real size: width holds the minimum table width and height the maximum. Once set it is
     * returned as is, so later changes to cells are not measured again.
     */
    private Dimension cachedSize;

    private Color baseColor, rowColor, cellColor;

    /**
     * Each element is a CellInfo for one grid cell, in the order addCell created them. Drag
     * selection treats this order as the reading order.
     */
    private Vector cells;

    /**
     * Caption-like cell kept outside cells. placement 0 puts it above the grid, and any other
     * value puts it below.
     */
    private CellInfo trailer;

    /**
     * Position of the last search hit, returned by getAnchor so an enclosing table can report a
     * hit found in a nested one.
     */
    private Point anchor;

    private Box lastFound;

    /**
     * Cell that addBox appends to. It is null after startRow until the first box or cell arrives,
     * and setTrailer points it at the trailer.
     */
    private BoxTableCell currentCell;

    /**
     * width becomes fixedSize: a positive value is a width in pixels, a negative one is a
     * percentage of the width passed to layout, and 0 sizes the table to its content.
     */
    BoxTable (DocContainer container, int width, int border, Color color)
    {
        super(container);
        fixedSize = width;
        this.border = border;
        // Starts at -1 so the first startRow moves to row 0. addCell also clamps it to 0 if a cell
        // arrives without a row.
        row = -1;
        column = 0;
        rowCount = 0;
        columnCount = 0;
        currentCell = null;
        cellColor = null;
        cells = new Vector();
        cachedSize = null;
        trailer = null;
        trailerY = trailerHeight = 0;
        baseColor = color;
    }

    void setRowAlign (int alignment)
    {
        rowAlign = alignment;
    }

    /**
     * Resets the per-row defaults: cells are centred vertically (cellAlign 2, which layout reads
     * as centre) and take the table's base colour unless setRowColor overrides it. Clearing
     * currentCell makes the next addBox open a new 1x1 cell.
     */
    void startRow ()
    {
        row++;
        column = 0;
        currentCell = null;
        cellColor = null;
        rowAlign = 1;
        cellAlign = 2;
        rowColor = baseColor;
    }

    int getRowAlign ()
    {
        return rowAlign;
    }

    void setCellAlign (int alignment)
    {
        cellAlign = alignment;
    }

    void setRowColor (Color color)
    {
        rowColor = color;
    }

    void setVerticalAlign (int alignment)
    {
        if (null == currentCell)
            return;

        // Acts on the last CellInfo in cells, which addCell has just appended. It is ignored while
        // no cell has been opened.
        int index = cells.size() - 1;
        CellInfo container = (CellInfo)cells.elementAt(index);
        container.vertAlign = alignment;
    }

    void setCellColor (Color color)
    {
        if (null == currentCell)
            return;

        int index = cells.size() - 1;
        CellInfo container = (CellInfo)cells.elementAt(index);
        container.bgColor = color;
        // Also remembered in cellColor so boxes added to this cell later get the same background
        // in addBox.
        cellColor = color;
    }

    void setSpacing (int spacing)
    {
        this.spacing = spacing;
    }

    void setPadding (int padding)
    {
        this.padding = padding;
    }

    /**
     * Only the starting column raises columnCount, so a colSpan reaching past the last started
     * column does not widen the grid. Every later loop clips spans to columnCount for this reason.
     */
    void addCell (int colSpan, int rowSpan, int width, int height)
    {
        if (row < 0)
            row = 0;

        // check to see where following cell already exists due to
        // rowspan in previous row

        int size = cells.size();
        // Skips columns still held by cells from earlier rows whose rowSpan reaches into this row.
        // Example: row 0 has a cell at column 0 with rowSpan 2. In row 1, addCell with column 0
        // sees 0 < 1 and 0 + 2 > 1, and the overlap test holds, so the new cell moves to column 1.
        int previousColumn = -1;
        for (int index = 0; index < size; index++) {
            CellInfo container = (CellInfo)cells.elementAt(index);
            if (container.row < row && container.row + container.rowSpan > row) {
                if (container.col >= column && column + colSpan > container.col) {
                    // previousColumn makes the column only move right. Resetting index rescans the
                    // list, so a spanning cell that now overlaps the moved position is also
                    // stepped over.
                    if (previousColumn < container.col) {
                        column = container.col + container.colSpan;
                        previousColumn = container.col;
                        index = 0;
                    }
                }
            }
        }

        // put in a new cell

        currentCell = new BoxTableCell();
        CellInfo container = new CellInfo(currentCell, column, row, colSpan, rowSpan,
            width, height);
        cells.addElement(container);
        // Applies the row's current cell alignment and colour to the cell just appended. Both
        // setters read the last element of cells, so they must run after addElement.
        setVerticalAlign(cellAlign);
        if (null != rowColor)
            setCellColor(rowColor);

        rowCount = row + 1;
        if (column + 1 > columnCount)
            columnCount = column + 1;
        // Advances past the whole span, so the next cell in the row starts after it.
        column += colSpan;
    }

    /**
     * Makes the following addBox calls fill a separate trailer cell instead of a grid cell.
     * cellColor is cleared so trailer boxes get no cell background.
     */
    void setTrailer (int placement)
    {
        this.placement = placement;
        cellColor = null;
        currentCell = new BoxTableCell();
        trailer = new CellInfo(currentCell, 0, 0, 1, 1, -1, -1);
    }

    /**
     * Must run after the last addCell and before computeSize or layout, because those index these
     * arrays by col and row.
     */
    void allocateGrid ()
    {
        columnWidths = new int[columnCount];
        rowHeights = new int[rowCount];
        columnX = new int[columnCount];
        rowY = new int[rowCount];
        minWidths = new int[columnCount];
        maxWidths = new int[columnCount];
    }

    void addBox (Box box)
    {
        // Boxes added with no open cell get an implicit 1x1 cell at the current column.
        if (null == currentCell)
            addCell(1, 1, 0, 0);

        currentCell.append(box);
        if (null != cellColor)
            box.setBackColor(cellColor);
    }

    /**
     * Measures in two passes. Single-column cells fix each column's min and max widths first, then
     * cells spanning several columns widen their columns only where the columns fall short. The
     * table's min and max are the sum of the columns plus the fixed overhead, pinned to fixedSize
     * when a pixel width can be met.
     */
    Dimension computeSize ()
    {
        if (null != cachedSize)
            return cachedSize;

        // first, handle just single width cells

        int size = cells.size();
        // The code treats the cell's contentWidth as its minimum width and contentHeight as its
        // maximum width. Each column keeps the largest of each over its single-column cells.
        for (int index = 0; index < size; index++) {
            CellInfo container = (CellInfo)cells.elementAt(index);
            int width = container.colSpan;
            if (container.col + width > columnCount)
                width = columnCount - container.col;

            if (width <= 1) {

                container.cell.updateSize();
                int minWidth = container.cell.contentWidth;
                int maxWidth = container.cell.contentHeight;
                // A positive minSize replaces the cell's maximum with the larger of minSize and
                // its minimum. Example: minimum 40 and minSize 100 give a maximum of 100, while
                // minimum 120 and minSize 100 give 120.
                if (container.minSize > 0) {
                    if (container.minSize >= minWidth)
                        maxWidth = container.minSize;
                    else
                        maxWidth = minWidth;
                }

                if (minWidths[container.col] < minWidth)
                    minWidths[container.col] = minWidth;

                if (maxWidths[container.col] < maxWidth)
                    maxWidths[container.col] = maxWidth;

            }
        }

        // now, handle multiple widths or size specified by table

        for (int index = 0; index < size; index++) {
            // Runs after the first pass so spanning cells see the widths single cells already
            // claimed.
            CellInfo container = (CellInfo)cells.elementAt(index);
            int width = container.colSpan;
            if (container.col + width > columnCount)
                width = columnCount - container.col;

            if (width > 1) {
                container.cell.updateSize();
                int minWidth = container.cell.contentWidth;
                int maxWidth = container.cell.contentHeight;
                if (container.minSize > 0) {
                    if (container.minSize >= minWidth)
                        maxWidth = container.minSize;
                    else
                        maxWidth = minWidth;
                }

                int allocatedWidth = 0;
                int allocatedMax = 0;
                for (int j = 0; j < width; j++) {
                    allocatedWidth += minWidths[container.col + j];
                    allocatedMax += maxWidths[container.col + j];
                }

                // Widens the spanned columns only when their summed minimums are too small for the
                // cell.
                if (allocatedWidth < minWidth) {
                    if (allocatedWidth > 0) {
                        if (allocatedMax >= minWidth) {
                            // Shares the shortfall in proportion to each column's spare room (max
                            // - min). Example: mins [10,20], maxes [30,40], cell min 50 gives
                            // widthToGo 20 and spare 40. Column 0 gets 20*20/40 = 10, leaving
                            // widthToGo 10 and spare 20, so column 1 gets 10. The result is
                            // [20,30], summing to 50.
                            int widthToGo = minWidth - allocatedWidth;
                            int totalSpareWidth = allocatedMax - allocatedWidth;
                            for (int j = 0; j < width; j++) {
                                int cellMin = minWidths[container.col + j];
                                int cellMax = maxWidths[container.col + j];
                                if (totalSpareWidth > 0)
                                    minWidths[container.col + j] += widthToGo * (cellMax - cellMin) / totalSpareWidth;

                                // Shrinking both running totals by what has been handled lets the
                                // last columns absorb the integer rounding.
                                totalSpareWidth += cellMin - cellMax;
                                widthToGo += cellMin - minWidths[container.col + j];
                            }
                        } else {
                            // When even the maximums cannot hold the cell, the columns are
                            // rescaled to the cell's minimum in proportion to their maximums.
                            for (int j = 0; j < width; j++)
                                minWidths[container.col + j] = minWidth * maxWidths[container.col + j] / allocatedMax;
                        }
                    } else {
                        // The spanned columns have no width yet, so each gets an equal share. The
                        // remainder of the division is dropped.
                        int colSize = minWidth / width;
                        for (int j = 0; j < width; j++)
                            minWidths[container.col + j] = colSize;
                    }
                }

                // Grows the maximums in proportion to their current values, or splits the cell's
                // maximum equally when they are all zero.
                if (allocatedMax < maxWidth) {
                    if (allocatedMax > 0) {
                        for (int j = 0; j < width; j++)
                            maxWidths[container.col + j] += (maxWidth - allocatedMax) * maxWidths[container.col + j] / allocatedMax;
                    } else {
                        int colSize = maxWidth / width;
                        for (int j = 0; j < width; j++)
                            maxWidths[container.col + j] = colSize;
                    }
                }
            }
        }

        // Fixed overhead: outer border on both sides, one spacing before each column and after the
        // last, padding on both sides of each column, and a one-pixel rule between columns when
        // bordered. Example: border 1, spacing 3, padding 1 and 3 columns give 2 + 12 + 6 + 2 =
        // 22.
        int minWidth = border * 2 + spacing * (columnCount + 1) +
            padding * 2 * columnCount + (border > 0 ? columnCount - 1 : 0);
        int maxWidth = minWidth;
        for (int index = 0; index < columnCount; index++) {
            minWidth += minWidths[index];
            maxWidth += maxWidths[index];
        }

        // Only a pixel width that is at least the minimum is honoured. A smaller fixedSize leaves
        // the content widths in place, and a percentage width is resolved later in layout.
        if (fixedSize > 0 && minWidth <= fixedSize) {
            // The fixed width covers every maximum, so the maximums are scaled up to fill it and
            // the minimums are set equal to them.
            if (fixedSize >= maxWidth) {
                int totalMin = border * 2 + spacing * (columnCount + 1) +
                    padding * 2 * columnCount + (border > 0 ? columnCount - 1 : 0);
                int widthToGo = fixedSize - totalMin;
                int totalSpareWidth = maxWidth - totalMin;
                for (int index = 0; index < columnCount; index++) {
                    int cellMax = maxWidths[index];
                    if (totalSpareWidth > 0) {
                        maxWidths[index] = cellMax * widthToGo / totalSpareWidth;
                        minWidths[index] = maxWidths[index];
                    }

                    widthToGo -= maxWidths[index];
                    totalSpareWidth -= cellMax;
                }
            } else {
                // The fixed width falls between minimum and maximum, so each minimum rises toward
                // its maximum in proportion to its spare room. Max is set equal to min so layout
                // takes these widths as final.
                int widthToGo = fixedSize - minWidth;
                int totalSpareWidth = maxWidth - minWidth;
                for (int index = 0; index < columnCount; index++) {
                    int cellMin = minWidths[index];
                    int cellMax = maxWidths[index];
                    if (totalSpareWidth > 0) {
                        minWidths[index] += widthToGo * (cellMax - cellMin) / totalSpareWidth;
                        maxWidths[index] = minWidths[index];
                    }
                    totalSpareWidth += cellMin - cellMax;
                    widthToGo += cellMin - maxWidths[index];
                }
            }

            // The table now reports the fixed width as both its minimum and its maximum.
            minWidth = maxWidth = fixedSize;
        }

        cachedSize = new Dimension(minWidth, maxWidth);
        return cachedSize;
    }

    /**
     * The call with firstCall true does nothing. Only a second call measures and positions.
     * cellInfo sizes and the grid arrays must already exist, so allocateGrid has to have run.
     */
    void layout (int width, boolean firstCall)
    {
        if (firstCall)
            return;

        if (null == cachedSize)
            computeSize();

        // Clears the grid so repeated layouts start from zero rather than adding to the previous
        // pass.
        for (int index = 0; index < columnCount; index++) {
            columnWidths[index] = 0; columnX[index] = 0;
        }

        for (int index = 0; index < rowCount; index++) {
            rowHeights[index] = 0; rowY[index] = 0;
        }

        // A negative fixedSize is a percentage of the offered width. Example: width 600 and
        // fixedSize -50 give 300.
        if (fixedSize < 0) {
            width = -width * fixedSize / 100;
        } else if (fixedSize > 0)
            width = fixedSize;

        if (width >= cachedSize.height) {
            // With an explicit width larger than the natural maximum, the space beyond the
            // overhead is shared in proportion to each column's maximum. In auto mode the columns
            // stay at their maximums.
            if (fixedSize != 0 && width != cachedSize.height) {
                int totalSize = border * 2 + spacing * (columnCount + 1) +
                    padding * 2 * columnCount + (border > 0 ? columnCount - 1 : 0);
                int widthToGo = width - totalSize;
                int totalSpareWidth = cachedSize.height - totalSize;
                for (int index = 0; index < columnCount; index++) {
                    if (totalSpareWidth <= 0)
                        columnWidths[index] = maxWidths[index];
                    else
                        columnWidths[index] = widthToGo * maxWidths[index] / totalSpareWidth;

                    widthToGo -= columnWidths[index];
                    totalSpareWidth -= maxWidths[index];
                }
            } else {
                for (int index = 0; index < columnCount; index++)
                    columnWidths[index] = maxWidths[index];
            }
        } else if (width <= cachedSize.width) {
            // Too narrow for the content: every column takes its minimum and the table overflows
            // the offered width.
            for (int index = 0; index < columnCount; index++)
                columnWidths[index] = minWidths[index];
        } else {
            // Between minimum and maximum, each column gets its minimum plus a share of the extra
            // space in proportion to its spare room. Example: minimum 100, maximum 200, width 150
            // gives widthToGo 50 and spare 100, so a column with min 20 and max 60 gets 20 +
            // 50*40/100 = 40.
            int widthToGo = width - cachedSize.width;
            int totalSpareWidth = cachedSize.height - cachedSize.width;
            for (int index = 0; index < columnCount; index++) {
                int cellMin = minWidths[index];
                int cellMax = maxWidths[index];
                if (totalSpareWidth > 0)
                    columnWidths[index] = cellMin + widthToGo * (cellMax - cellMin) / totalSpareWidth;
                else
                    columnWidths[index] = minWidths[index];

                totalSpareWidth += cellMin - cellMax;
                widthToGo += cellMin - columnWidths[index];
            }
        }

        // lay out all the cells, fixing widths of cells and doing vertical layout

        int size = cells.size();
        // Lays out each cell at the summed width of its clipped span before any gap is added, so
        // cell contents exclude spacing, padding and rules.
        for (int index = 0; index < size; index++) {
            CellInfo container = (CellInfo)cells.elementAt(index);
            int snapWidth = container.colSpan;
            if (container.col + snapWidth > columnCount)
                snapWidth = columnCount - container.col;

            int totalWidth = 0;
            for (int j = 0; j < snapWidth; j++)
                totalWidth += columnWidths[container.col + j];

            container.cell.layout(totalWidth, totalWidth);
        }

        // assign heights to rows (handle just single row heights)

        for (int index = 0; index < size; index++) {
            CellInfo container = (CellInfo)cells.elementAt(index);
            int stretch = container.rowSpan;
            if (container.row + stretch > rowCount)
                stretch = rowCount - container.row;

            // Single-row cells set each row's height first, raised to the cell's minHeight when
            // that is larger.
            if (stretch <= 1) {
                int totalHeight = container.cell.size().height;
                if (container.minHeight > totalHeight)
                    totalHeight = container.minHeight;

                if (totalHeight > rowHeights[container.row])
                    rowHeights[container.row] = totalHeight;
            }
        }

        // handle multiple row heights

        for (int index = 0; index < size; index++) {
            CellInfo container = (CellInfo)cells.elementAt(index);
            int heightStretch = container.rowSpan;
            if (container.row + heightStretch > rowCount)
                heightStretch = rowCount - container.row;

            // A spanning cell taller than its rows stretches them in proportion to their heights,
            // or equally when they are all empty. The remainder of the equal split is dropped.
            if (heightStretch > 1) {
                int totalHeight = container.cell.size().height;
                if (container.minHeight > totalHeight)
                    totalHeight = container.minHeight;

                int totalRows = 0;
                for (int j = 0; j < heightStretch; j++)
                    totalRows += rowHeights[container.row + j];

                if (totalRows < totalHeight) {
                    if (totalRows > 0) {
                        for (int j = 0; j < heightStretch; j++)
                            rowHeights[container.row + j] += (totalHeight - totalRows) * rowHeights[container.row + j] / totalRows;
                    } else {
                        int eachHeight = totalHeight / heightStretch;
                        for (int j = 0; j < heightStretch; j++)
                            rowHeights[container.row + j] += eachHeight;
                    }
                }
            }
        }

        // all space / heights allocated, assign variables to use in painting / positioning

        width = border + spacing;
        // Converts widths into positions. From here on columnWidths and rowHeights include
        // spacing, both paddings and the one-pixel rule, so later code subtracts that gap again to
        // get the inner size.
        for (int index = 0; index < columnCount; index++) {
            columnX[index] = width;
            columnWidths[index] += spacing + padding * 2 + (border > 0 ? 1 : 0);
            width += columnWidths[index];
        }
        // Adds the right border, less the one pixel already counted in the last column's rule.
        width += border - (border > 0 ? 1 : 0);

        trailerHeight = 0;
        if (null != trailer) {
            // The trailer spans the full table width less its padding, and it takes its own
            // spacing and padding in height.
            trailer.cell.layout(width - padding * 2, width - padding * 2);
            trailerHeight = trailer.cell.size().height + spacing + padding * 2;
        }

        int height = border + spacing;
        // A trailer placed above the grid pushes every row down by its height.
        if (placement == 0) {
            trailerY = 0;
            height += trailerHeight;
        }

        for (int index = 0; index < rowCount; index++) {
            rowY[index] = height;
            rowHeights[index] += spacing + padding * 2 + (border > 0 ? 1 : 0);
            height += rowHeights[index];
        }

        height += border - (border > 0 ? 1 : 0);
        if (placement != 0) {
            trailerY = height;
            height += trailerHeight;
        }

        // resize sets the inherited width and height that paint reads for the border.
        resize(width, height);

        // finally, compute the vertical alignments

        for (int index = 0; index < size; index++) {
            CellInfo container = (CellInfo)cells.elementAt(index);

            // Starts from minus the gap so the sum of the spanned row heights gives the inner cell
            // height. Example: one row of height 40 with spacing 3, padding 1 and a border gives
            // 40 - 6 = 34. Centring content 20 high then gives offsetY 7.
            int totalHeight = -spacing - padding * 2 - (border > 0 ? 1 : 0);
            for (int j = 0; j < container.rowSpan; j++) {
                if (container.row + j < rowCount)
                    totalHeight += rowHeights[container.row + j];
            }
            int cellHeight = container.cell.size().height;
            // vertAlign 2 centres the content, 1 aligns it to the bottom, and any other value
            // aligns it to the top.
            if (container.vertAlign == 2)
                container.offsetY = (totalHeight - cellHeight) / 2;
            else if (container.vertAlign == 1)
                container.offsetY = totalHeight - cellHeight;
            else
                container.offsetY = 0;
        }
    }

    /**
     * Passes absolute positions down to every cell, adding the table origin, padding and the
     * vertical-alignment offset. This mirrors the translation paint uses.
     */
    void setOffset (int x, int y)
    {
        super.setOffset(x, y);
        int size = cells.size();
        for (int index = 0; index < size; index++) {
            CellInfo container = (CellInfo)cells.elementAt(index);
            int newX = columnX[container.col] + x + padding;
            int newY = rowY[container.row] + y + padding;
            container.cell.setOffset(newX, newY + container.offsetY);
        }

        if (null != trailer)
            trailer.cell.setOffset(x + padding, y + padding + trailerY);
    }

    /**
     * Coordinates are local to the table, since the graphics origin is expected at the table's top
     * left.
     */
    void paint (Graphics g)
    {
        Rectangle clipRectangle = g.getClipBounds();
        int size = cells.size();

        // paint the border

        g.setColor(color);
        // The border is drawn as border nested raised rectangles around the grid only, leaving out
        // the trailer strip above or below it.
        if (placement == 0) {
            for (int j = 0; j < border; j++)
                g.draw3DRect(j, trailerHeight + j, width - (j * 2) - 1, height - trailerHeight - (j * 2) - 1, true);
        } else {
            for (int j = 0; j < border; j++)
                g.draw3DRect(j, j, width - (j * 2) - 1, height - trailerHeight - (j * 2) - 1, true);
        }

        // paint the cell backgrounds and contents

        for (int index = 0; index < size; index++) {
            CellInfo container = (CellInfo)cells.elementAt(index);

            // Cells whose isSingle() reports true are neither filled nor painted.
            if (container.cell.isSingle())
                continue;

            int x = columnX[container.col];
            int y = rowY[container.row];
            // Starts from minus the spacing and rule so the summed column widths give the cell's
            // inner box and the gaps between cells stay unpainted.
            int cellWidth = -spacing - (border > 0 ? 1 : 0);
            int cellHeight = -spacing - (border > 0 ? 1 : 0);

            for (int j = 0; j < container.colSpan; j++) {
                if (container.col + j < columnCount)
                    cellWidth += columnWidths[container.col + j];
            }

            for (int j = 0; j < container.rowSpan; j++) {
                if (container.row + j < rowCount)
                    cellHeight += rowHeights[container.row + j];
            }

            // skip cells outside the clip area

            if (clipRectangle.x > x + cellWidth ||
                clipRectangle.y > y + cellHeight ||
                x > clipRectangle.x + clipRectangle.width ||
                y > clipRectangle.y + clipRectangle.height) {
                // Cells wholly outside the clip are skipped before any drawing.
                continue;
            }

            int newX = x + padding;
            int newY = y + padding;

                if (null != container.bgColor) {
                    g.setColor(container.bgColor);
                    g.fillRect(x, y, cellWidth, cellHeight);
                }

                g.setColor(color);
                // The sunken frame is drawn one pixel outside the cell, inside the rule space that
                // layout reserved.
                if (border > 0)
                    g.draw3DRect(x - 1, y - 1, cellWidth + 1, cellHeight + 1, false);

                // The translation is undone right after painting so each cell starts from the
                // table origin.
                g.translate(newX, newY + container.offsetY);
                container.cell.paint(g);
                g.translate(-newX, -newY - container.offsetY);
        }

        // paint the trailer

        if (null != trailer) {

            // The trailer is tested against its own size, not the full table width.
            CellInfo container = trailer;
            int x = 0, y = trailerY;
            int cellWidth = container.cell.size().width;
            int cellHeight = container.cell.size().height;
            if (clipRectangle.x > x + cellWidth ||
                clipRectangle.y > y + cellHeight ||
                x > clipRectangle.x + clipRectangle.width ||
                y > clipRectangle.y + clipRectangle.height) {
                // The trailer is the last thing painted, so returning here only skips it.
                return;
            }

            int newX = x + padding;
            int newY = y + padding;
            g.translate(newX, newY + container.offsetY);
            container.cell.paint(g);
            g.translate(-newX, -newY - container.offsetY);
        }
    }

    Box mouseClicked (int x, int y)
    {
        return dispatchMouse(x, y, 0);
    }

    Box mouseMoved (int x, int y)
    {
        return dispatchMouse(x, y, 1);
    }

    void mouseDragged (int x, int y)
    {
        dispatchMouse(x, y, 2);
    }

    // type: 0 clicked, 1 moved, 2 dragged
    private Box dispatchMouse (int x, int y, int type)
    {
        // Hit-tests each grid cell in order and then the trailer at index == size. The tests use
        // the cell's content size at its offset, so padding and gaps hit nothing.
        int size = cells.size();

        // Any click or move ends a drag, so the next drag event starts a new selection anchored at
        // the cell under it.
        if (type != 2)
            dragStart = -1;

        for (int index = 0; index <= size; index++) {
            int cellX, cellY;
            CellInfo container;
    
            if (index < size) {
                container = (CellInfo)cells.elementAt(index);
                cellX = columnX[container.col] + padding;
                cellY = rowY[container.row] + padding + container.offsetY;
            } else {
                // No trailer and no cell hit means the event falls outside all content.
                if (null == trailer)
                    return null;
    
                container = trailer;
                cellX = padding;
                cellY = trailerY + padding;
            }
    
            int cellWidth = container.cell.size().width;
            int cellHeight = container.cell.size().height;

            if (x >= cellX && x < cellX + cellWidth &&
                y >= cellY && y < cellY + cellHeight) {

                // Clicks and moves return whatever the cell returns. Only drags go on to the
                // selection logic below.
                if (type == 0) // pass coordinates relative to the cell
                    return container.cell.mouseClicked(x - cellX, y - cellY);
                else if (type == 1)
                    return container.cell.mouseMoved(x - cellX, y - cellY);

                // drags over the trailer are ignored
                if (index == size)
                    return null;

                // dragStart is the anchor cell and dragCurrent the cell the pointer was last in.
                // The selection covers the cells between them in vector order.
                if (dragStart < 0) {
                    // first drag event, remember the starting cell
                    dragCurrent = index;
                    dragStart = index;
                    container.cell.mouseDragged(x - cellX, y - cellY);
                    return null;
                } else if (dragCurrent == index) {
                    container.cell.mouseDragged(x - cellX, y - cellY);
                    return null;
                }

                // the drag moved to another cell, update the selection across cells

                CellInfo lastContainer = (CellInfo)cells.elementAt(dragCurrent);

                // case one (a)
                if ((dragStart < index && dragStart <= dragCurrent) ||
                    (dragStart <= index && dragStart < dragCurrent)) {

                    // Cases one (a) cover a selection at or after the anchor. Moving further
                    // forward selects whole cells in between, and moving back deselects what lies
                    // beyond the new cell.
                    if (dragCurrent < index) {

                        // case one (a) one (a) if equal, handle click for both and move forward
                        if (dragCurrent == dragStart) {
                            // Leaving the anchor forward first drags it to its bottom-right
                            // corner, so its own selection runs to the end of its content.
                            lastContainer.cell.mouseDragged(lastContainer.cell.size().width - 1,
                                lastContainer.cell.size().height - 1);
                            dragCurrent++;
                        }

                        // case one (a) one (b): newly selecting forward from old, move extras into selection
                        for (int j = dragCurrent; j < index; j++)
                            ((CellInfo)cells.elementAt(j)).cell.setSelected(true);

                        // setFocus is passed true on forward moves and false on backward ones,
                        // before the cell takes the drag point.
                        container.cell.setFocus(true);
                        container.cell.mouseDragged(x - cellX, y - cellY);

                    // case one (a) two (a): retreating to single cell selection
                    } else if (dragStart == index) {

                        // Back at the anchor, every cell after it that was part of the range is
                        // deselected. The anchor keeps its partial selection through the next
                        // mouseDragged.
                        lastContainer.cell.setSelected(false);
                        for (int j = index + 1; j < dragCurrent; j++)
                            ((CellInfo)cells.elementAt(j)).cell.setSelected(false);

                        container.cell.mouseDragged(x - cellX, y - cellY);

                    // case one (a) two (b): retreating to smaller range which is still forward
                    } else if (dragStart < index) {

                        lastContainer.cell.setSelected(false);
                        for (int j = index; j < dragCurrent; j++)
                            ((CellInfo)cells.elementAt(j)).cell.setSelected(false);

                        container.cell.setFocus(true);
                        container.cell.mouseDragged(x - cellX, y - cellY);
                    }

                // case one (b)
                } else if ((dragStart > index && dragStart >= dragCurrent) ||
                    (dragStart >= index && dragStart > dragCurrent)) {

                    // Cases one (b) mirror one (a) for a selection running backward from the
                    // anchor.
                    if (dragCurrent > index) {

                        // case one (b) one (a): if equal, handle for both and move backward
                        if (dragCurrent == dragStart) {
                            // Leaving the anchor backward drags it to (0,0), so its selection runs
                            // to the start of its content.
                            lastContainer.cell.mouseDragged(0, 0);
                            dragCurrent--;
                        }

                        // case one (b) one (b): newly selecting backward from old, move extras into selection
                        for (int j = dragCurrent; j > index; j--)
                            ((CellInfo)cells.elementAt(j)).cell.setSelected(true);

                        container.cell.setFocus(false);
                        container.cell.mouseDragged(x - cellX, y - cellY);

                    // case one (b) two (a): retreating to single cell selection
                    } else if (dragStart == index) {

                        // The current cell is dragCurrent, which lies before the anchor, so this
                        // clears from it up to the new index.
                        for (int j = dragCurrent; j < index; j++)
                            ((CellInfo)cells.elementAt(j)).cell.setSelected(false);

                        container.cell.mouseDragged(x - cellX, y - cellY);

                    // case one (b) two (b): retreating to smaller range which is still backward
                    } else if (dragStart > index) {

                        for (int j = dragCurrent; j < index; j++)
                            ((CellInfo)cells.elementAt(j)).cell.setSelected(false);

                        container.cell.setFocus(false);
                        container.cell.mouseDragged(x - cellX, y - cellY);
                    }

                // case two
                } else if (dragStart > dragCurrent && dragStart < index) {
                    // Case two: the pointer jumps from before the anchor to after it. The backward
                    // part is cleared, the anchor is re-extended forward, and the cells up to the
                    // new one are selected.
                    for (int j = dragCurrent; j < dragStart; j++)
                        ((CellInfo)cells.elementAt(j)).cell.setSelected(false);

                    CellInfo anchorContainer = (CellInfo)cells.elementAt(dragStart);
                    anchorContainer.cell.mouseDragged(anchorContainer.cell.size().width - 1,
                        anchorContainer.cell.size().height - 1);

                    for (int j = dragStart + 1; j < index; j++)
                        ((CellInfo)cells.elementAt(j)).cell.setSelected(true);

                    container.cell.setFocus(true);
                    container.cell.mouseDragged(x - cellX, y - cellY);

                // case three
                } else if (dragStart < dragCurrent && dragStart > index) {
                    // Case three is the reverse jump, from after the anchor to before it.
                    for (int j = dragCurrent; j > dragStart; j--)
                        ((CellInfo)cells.elementAt(j)).cell.setSelected(false);

                    CellInfo anchorContainer = (CellInfo)cells.elementAt(dragStart);
                    anchorContainer.cell.mouseDragged(0, 0);
                    for (int j = index + 1; j < dragStart; j++)
                        ((CellInfo)cells.elementAt(j)).cell.setSelected(true);

                    container.cell.setFocus(false);
                    container.cell.mouseDragged(x - cellX, y - cellY);
                }

                // Every cross-cell move ends by making the new cell current, whichever case ran.
                dragCurrent = index;
                return null;
            }
        }

        return null;
    }

    /**
     * Starts a drag selection at the very start of the first cell or the very end of the last cell
     * by sending a synthetic drag at that corner. The table must contain at least one cell,
     * because elementAt on an empty Vector throws ArrayIndexOutOfBoundsException.
     */
    void focusEdge (boolean last)
    {
        CellInfo container;
        if (last)
            container = (CellInfo)cells.elementAt(cells.size() - 1);
        else
            container = (CellInfo)cells.elementAt(0);

        int cellX = columnX[container.col] + padding;
        int cellY = rowY[container.row] + padding + container.offsetY;
        int cellWidth = container.cell.size().width;
        int cellHeight = container.cell.size().height;

        // The bottom-right point is one pixel inside, because the hit test excludes cellX +
        // cellWidth.
        if (last)
            dispatchMouse(cellX + cellWidth - 1, cellY + cellHeight - 1, 2);
        else
            dispatchMouse(cellX, cellY, 2);
    }

    /**
     * Selecting or deselecting the table applies to every cell and the trailer and ends any drag
     * in progress.
     */
    void setSelected (boolean selected)
    {
        super.setSelected(selected);

        int size = cells.size();
        for (int index = 0; index < size; index++) {
            CellInfo container = (CellInfo)cells.elementAt(index);
            container.cell.setSelected(selected);
            // A move to (-1,-1) lies before every cell's content, which clears any hover state the
            // cell keeps.
            container.cell.mouseMoved(-1, -1);
        }

        if (null != trailer)
            trailer.cell.setSelected(selected);

        dragStart = -1;
    }

    /**
     * Forwards the ActiveBox show, hide and interrupt calls to every cell and to the trailer.
     */
    public void activeShow ()
    {
        int size = cells.size();
        for (int index = 0; index < size; index++) {
            CellInfo container = (CellInfo)cells.elementAt(index);
            container.cell.activeShow();
        }

        if (null != trailer)
            trailer.cell.activeShow();
    }

    public void activeHide ()
    {
        int size = cells.size();
        for (int index = 0; index < size; index++) {
            CellInfo container = (CellInfo)cells.elementAt(index);
            container.cell.activeHide();
        }

        if (null != trailer)
            trailer.cell.activeHide();
    }

    public void activeInterrupt ()
    {
        int size = cells.size();
        for (int index = 0; index < size; index++) {
            CellInfo container = (CellInfo)cells.elementAt(index);
            container.cell.activeInterrupt();
        }

        if (null != trailer)
            trailer.cell.activeInterrupt();
    }

    /**
     * Collects the text extracted from each cell's first box, then the trailer's, one cell per
     * line. Text one character long or shorter is dropped.
     */
    String getSelectedText ()
    {
        StringBuffer buffer = new StringBuffer();
        int size = cells.size();

        for (int index = 0; index < size; index++) {
            CellInfo container = (CellInfo)cells.elementAt(index);
            String text = DocContainer.extractText(container.cell.getFirstBox());
            if (text.length() > 1)
                buffer.append(text + "\n");
        }

        if (null != trailer) {
            String text = DocContainer.extractText(trailer.cell.getFirstBox());
            if (text.length() > 1)
                buffer.append(text + "\n");
        }

        return buffer.toString();
    }

    /**
     * Keeps the border visible against common backgrounds: white is darkened twice to a grey, and
     * black becomes white. Because white turns grey first, the black test never fires for it.
     */
    void setColor (Color color)
    {
        if (color.equals(Color.white))
            color = color.darker().darker();

        if (color.equals(Color.black))
            color = Color.white;

        super.setColor(color);
    }

    /**
     * Checks the table's own anchor first, then the cells in order, then the trailer, stopping at
     * the first match.
     */
    Box findAnchor (String label)
    {
        Box box = super.findAnchor(label);
        if (null != box)
            return box;

        int size = cells.size();
        for (int index = 0; index < size && null == box; index++) {
            CellInfo container = (CellInfo)cells.elementAt(index);
            box = container.cell.findBox(label);
        }

        if (null == box && null != trailer)
            box = trailer.cell.findBox(label);

        return box;
    }

    Point getAnchor ()
    {
        return anchor;
    }

    /**
     * Resumes from the previous hit. searchIndex is the cell the hit came from, and when nothing
     * more matches after it the scan moves on to the next cell. With no previous hit the scan
     * starts at cell 0. Only grid cells are scanned. It returns false when no further match
     * exists, and the next call then begins again from the first cell.
     */
    boolean search (String terms[])
    {
        Box word = null;
        if (null != lastFound) {
            word = lastFound;
            // A word hit continues from the following box, so the same word is not found twice.
            if (word instanceof BoxWord)
                word = word.getNext();

            word = DocContainer.findMatch(word, terms);
            if (null == word) {
                searchIndex++;
                lastFound = null;
            }
        } else
            searchIndex = 0;

        if (null == word) {
            int size = cells.size();
            for (int index = searchIndex; index < size; index++) {
                CellInfo container = (CellInfo)cells.elementAt(index);
                word = DocContainer.findMatch(container.cell.getFirstBox(), terms);
                if (null != word) {
                    searchIndex = index;
                    break;
                }
            }
        }

        if (null != word) {
            lastFound = word;
            // A word hit records its offset as the anchor and selects as many consecutive boxes as
            // there are terms, stopping early at the end of the chain.
            if (word instanceof BoxWord) {
                anchor = word.getOffset();
                for (int index = 0; index < terms.length && null != word; index++, word = word.getNext())
                    word.setSelected(true);
            } else if (word instanceof BoxTable) {
                // A hit inside a nested table takes that table's own recorded anchor.
                BoxTable box = (BoxTable)word;
                anchor = box.getAnchor();
            }
            return true;
        }

        return false;
    }

    /**
     * Returns the absolute top of the row containing y, or -1 when y falls in the first row or
     * below the last. Example: rowY [4,30] and rowHeights [26,20] with local y 35 skip row 0,
     * since 30 <= 35, and return 30 plus the table's y offset.
     */
    int getRowTop (int y)
    {
        y -= getOffset().y;
        int row = 0;
        // Row bottoms include the gap, so a y within a gap belongs to the row above it.
        for ( ; row < rowCount && rowY[row] + rowHeights[row] <= y; row++) {}
        if (row > 0 && row < rowCount)
            return rowY[row] + getOffset().y;

        return -1;
    }
}
