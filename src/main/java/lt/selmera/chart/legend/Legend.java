/*
 * Legend keeps an ordered list of entries, each pairing a text label with a LegendSymbol, and
 * draws them as a table of equal-sized cells. getEntryDimensions measures every entry with the
 * legend font, SimpleTableLayouter turns those sizes into a column-major grid limited by
 * maxColumns and the view width, and paint draws each symbol and label into its cell. layout must
 * run before paint, because paint reads the layouter field that layout stores, while
 * getPreferredSize builds a throwaway layouter. Symbols that reference a chart entity get their
 * cell registered as a hot spot.
 */
package lt.selmera.chart.legend;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Properties;

import lt.selmera.chart.AbstractView;
import lt.selmera.chart.Chart;
import lt.selmera.chart.ChartEntity;
import lt.selmera.chart.HotSpotMap;
import lt.selmera.chart.util.Graphics2DFallback;
import lt.selmera.util.ObjectArray;

public class Legend extends AbstractView {


    /**
     * Centers the table of legend entries horizontally and
     * shrinks it to its preferred size.
     */
    public static final int FLOW_LAYOUT = 0;

    /**
     * Distributes the columns of the table to occupy the
     * available width.
     */
    public static final int EXPANDED_LAYOUT = 1;

    /**
     * paint tests for FLOW_LAYOUT and EXPANDED_LAYOUT by equality, so any other value gets neither
     * horizontal centering nor spread-out cells.
     */
    private int layoutType = FLOW_LAYOUT;

    /**
     * Doesn't draw a border around the legend.
     */
    public static final int NO_BORDER = 2;

    /**
     * Draws a rectangle around the legend.
     */
    public static final int LINE_BORDER = 3;

    /**
     * Only LINE_BORDER draws a rectangle; a null borderColor falls back to the style foreground in
     * paint.
     */
    private int borderType = NO_BORDER;
    private Color borderColor;

    /**
     * Insertion order is the cell index order handed to the layouter, so entries fill the table
     * column by column.
     */
    private ObjectArray entries = new ObjectArray();
    private int maxColumns = 1;

    /**
     * The label must not be null: getEntryDimensions calls length() and stringWidth on it.
     */
    public static class Entry {
        private LegendSymbol symbol;
        private String label;

        public Entry(String label, LegendSymbol symbol) {
            this.symbol = symbol;
            this.label = label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public LegendSymbol getSymbol() {
            return symbol;
        }
    }

    /**
     * Null until layout runs; paint dereferences it once there is at least one entry.
     */
    private TableLayouter layouter;

    public Legend() {
        style.setTag("legend");
    }

    public Legend(Chart chart) {
        style.setTag("legend");
        // Null elements in the array the chart returns are skipped by addEntries.
        addEntries(chart.createLegendEntries());
    }

    public Legend(Entry entries[]) {
        style.setTag("legend");
        addEntries(entries);
    }

    /**
     * Not validated here; zero or negative values end up as one column because computeLayout
     * clamps the column count to at least 1.
     */
    public void setMaxColumns(int maxColumns) {
        this.maxColumns = maxColumns;
    }

    public void removeAllEntries() {
        entries.removeAllElements();
    }

    public void addEntry(Entry entry) {
        entries.addElement(entry);
    }

    public Entry getEntry(int index) {
        return (Entry) entries.elementAt(index);
    }

    public void addEntry(String name, LegendSymbol symbol) {
        addEntry(new Entry(name, symbol));
    }

    /**
     * With flipped false this walks the array from index 0 and appends each non-null element in
     * order; a null array fails on entries.length.
     */
    public void addEntries(Entry entries[]) {
        boolean flipped = LegendSymbol.flipped;
        int i = 0;
        // check tells whether the loop condition is tested before the next body run
        boolean check = !flipped;
        while (true) {
            if (check) {
                if (i < entries.length) {
                    check = false;
                    continue;
                }
                if (!flipped) {
                    return;
                }
            } else if (entries[i] != null) {
                addEntry(entries[i]);
            }
            i++;
            check = true;
        }
    }

    /**
     * An empty label and a zero-size symbol still take a full cell, since every cell gets the
     * largest width and height, so a separator shows as a blank cell.
     */
    public void addSeparator() {
        addEntry("",new NullLegendSymbol());
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public void setBorder(int borderType) {
        this.borderType = borderType;
    }

    public void setBorder(int borderType, Color borderColor) {
        this.borderType = borderType;
        this.borderColor = borderColor;
    }

    /**
     * Sets the legend font on g first so symbols that size themselves from g.getFontMetrics
     * measure with it; returns 0 when there are no entries.
     */
    protected int getMaxKeyWidth(Graphics g) {
        int width = 0;

        g.setFont(style.getFont());

        Enumeration e = entries.elements();
        boolean check = !LegendSymbol.flipped;
        while (true) {
            if (check) {
                if (!e.hasMoreElements()) {
                    return width;
                }
                check = false;
                continue;
            }
            Entry entry = (Entry) e.nextElement();
            width = Math.max(width, entry.getSymbol().getPreferredWidth(g));
            check = true;
        }
    }

    /**
     * Each width is label width plus a shared key column plus spacing. Example: font height 16,
     * space width 4, widest key 12 gives keySpacing 4, labelSpacing 8, width 20, so a 50-pixel
     * label yields 70.
     */
    protected Dimension[] getEntryDimensions(Graphics g) {
        boolean flipped = LegendSymbol.flipped;
        Dimension result[] = new Dimension[entries.size()];

        FontMetrics fm = g.getFontMetrics(style.getFont());

        int keyWidth = getMaxKeyWidth(g);
        int height = fm.getHeight();
        int keySpacing = fm.getHeight() / 4;
        int labelSpacing = keySpacing + fm.charWidth(' ');
        int width = keyWidth + labelSpacing;

        int index = 0;
        Enumeration e = entries.elements();
        boolean check = !flipped;
        while (true) {
            Object next;
            if (check) {
                if (e.hasMoreElements()) {
                    check = false;
                    continue;
                }
                next = result;
                if (!flipped) {
                    return result;
                }
            } else {
                next = e.nextElement();
            }
            Entry entry = (Entry) next;
            String label = entry.getLabel();
            // Empty labels don't claim a text line. Example: a box symbol of 12 plus keySpacing 4
            // gives 16, equal to a font height of 16; a separator with empty label gets just
            // keySpacing.
            int entryHeight = Math.max(label.length() > 0 ? height : 0,
                    entry.getSymbol().getPreferredHeight(g) + keySpacing);

            result[index] = new Dimension(fm.stringWidth(label) + width, entryHeight);

            index++;
            check = true;
        }
    }

    /**
     * Returns the padded table size for the current bounds without replacing the layouter used by
     * paint.
     */
    public Dimension getPreferredSize(Graphics g) {
        Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());

        FontMetrics fm = g.getFontMetrics(style.getFont());
        int borderSpacing = fm.getHeight() / 4;

        int columns = maxColumns;

        SimpleTableLayouter layouter = new SimpleTableLayouter(columns);
        // Only the width limits the column count; the height is stored but the row count follows
        // from the entry count.
        layouter.setBounds(getBounds().width,getBounds().height);
        layouter.computeLayout(getEntryDimensions(g));

        Dimension dimension = layouter.getTableSize();
        // An empty legend prefers 0 x 0 instead of bare padding. Example: table 140 x 32 and font
        // height 16 give borderSpacing 4 and a result of 152 x 44.
        if (dimension.width != 0 && dimension.height != 0) {
            dimension.width += 3 * borderSpacing;
            dimension.height += 3 * borderSpacing;
        }

        return dimension;
    }

    protected void layout(Graphics g) {
        // Stores the same computation getPreferredSize does, using the bounds current at layout
        // time.
        layouter = new SimpleTableLayouter(maxColumns);
        layouter.setBounds(getBounds().width,getBounds().height);
        layouter.computeLayout(getEntryDimensions(g));
    }

    protected Color getBackground() {
        return null;
    }

    /**
     * Draws background, optional border, then each entry's symbol and label, shrinking the view
     * bounds by keySpacing twice: once outside the border and once between border and cells.
     */
    protected void paint(Graphics g) {
        boolean flipped = LegendSymbol.flipped;
        HotSpotMap hsmap = container().getHotSpotMap();

        Graphics2DFallback.strategy.setComposite(g, style.getComposite());

        // Returning here before any use of layouter means an empty legend draws no background or
        // border, and the later divisions by count cannot hit zero.
        if (entries.size() ==0) return;

        g.setFont(style.getFont());

        FontMetrics fm = g.getFontMetrics();
        int keySpacing = fm.getHeight() / 4;

        int keyWidth = getMaxKeyWidth(g);
        int labelOffset = fm.charWidth(' ') + keyWidth;

        // getTableSize builds a new Dimension, so padding it here leaves the layouter unchanged.
        Dimension totalSize = layouter.getTableSize();

        totalSize.width += 3 * keySpacing;
        totalSize.height += 3 * keySpacing;

        Rectangle bounds = getBounds();

        // Example: bounds width 300 and padded width 152 move x by 74 and cut the width to 152; a
        // narrower view keeps x and its own width.
        if (layoutType == FLOW_LAYOUT) {
            bounds.x += Math.max(0, (bounds.width - totalSize.width) / 2);
            bounds.width = Math.min(totalSize.width, bounds.width);
            bounds.height = Math.min(totalSize.height, bounds.height);
        }

        bounds.grow(-keySpacing, -keySpacing);
        // The extra pixel lets the rectangle drawn at width - 1 and height - 1 reach the shrunken
        // edge.
        bounds.width++;
        bounds.height++;

        // Later symbols and labels are clipped to the framed area.
        g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);

        g.setColor(style.getBackground());
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

        if (borderType == LINE_BORDER) {
            if (borderColor == null) {
                g.setColor(style.getForeground());
                if (flipped) g.setColor(borderColor);
            } else {
                g.setColor(borderColor);
            }
            Graphics2DFallback.strategy.setStroke(g, style.getStroke());
            g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }

        // Cells are placed from this inner origin, so their layouter coordinates are relative to
        // it.
        bounds.grow(-keySpacing, -keySpacing);

        Enumeration e = entries.elements();

        int insetY = 0;
        int insetX = 0;

        // Computes gaps that spread the cells over the available area; FLOW_LAYOUT leaves both
        // insets at zero.
        if (layoutType == EXPANDED_LAYOUT) {
            int itemsHeight = 0;
            int itemsWidth = 0;
            int count = 0;

            boolean check = !flipped;
            while (true) {
                Object next;
                if (check) {
                    if (e.hasMoreElements()) {
                        check = false;
                        continue;
                    }
                    int columns = layouter.getColumnCount();
                    // Half the leftover height per entry, clamped at zero when the cells already
                    // overflow; itemsHeight sums every cell, across all columns.
                    insetY = Math.max((bounds.height - itemsHeight) / (count * 2), 0);
                    next = bounds;
                    if (!flipped) {
                        // Cells share one width w, so itemsWidth * columns / count equals columns
                        // * w, the table width. Example: width 300 and two columns of 70 give (300
                        // - 140) / 4 = 40 on each side of each column.
                        insetX = Math.max((bounds.width - itemsWidth * columns / count) / (columns * 2), 0);
                        break;
                    }
                } else {
                    next = e.nextElement();
                }
                Entry entry = (Entry) next;
                Rectangle r = layouter.getCellBounds(count);

                itemsHeight += r.height;
                itemsWidth += r.width;
                count++;
                check = true;
            }
        }

        e = entries.elements();
        int row = 0;
        int index = 0;

        boolean check = !flipped;
        while (true) {
            if (check) {
                if (!e.hasMoreElements()) {
                    return;
                }
                check = false;
                continue;
            }
            Entry entry = (Entry) e.nextElement();
            Rectangle cellBounds = layouter.getCellBounds(index);

            // row advances each time index reaches a multiple of getRowCount(), so it holds the
            // column number of the current cell in the column-major order of getCellBounds.
            if (layouter.getRowCount() * (row + 1) == index)
                row++;

            // Each column carries insetX on both sides, so column c shifts by (2c + 1) * insetX:
            // with insetX 40, column 0 moves 40 and column 1 moves 120. spaceY applies the same
            // rule to the row within the column.
            int spaceX = insetX * ((row + 1) * 2 - 1);
            int spaceY = insetY * ((index % layouter.getRowCount() + 1) * 2 - 1);

            cellBounds.translate(bounds.x + spaceX, bounds.y + spaceY);
            // Leaves keySpacing below each entry as a gap, and the centering that follows uses
            // only the remaining height.
            cellBounds.height -= keySpacing;

            Rectangle symbolSpaceBounds = new Rectangle(cellBounds);
            // Every symbol gets the same keyWidth column so labels line up.
            symbolSpaceBounds.width = keyWidth;

            // The composite is replaced before each symbol draws and the label composite is set
            // afterwards, so every iteration starts from the same state.
            Graphics2DFallback.strategy.setComposite(g, null);
            entry.getSymbol().draw(g, style, symbolSpaceBounds);

            ChartEntity ref = entry.getSymbol().getReferencedEntity();
            if (ref != null) {
                // A fresh wrapper equals any earlier one around the same entity, so clearEntity
                // can match a hot spot registered by a previous paint before the new cell is
                // mapped.
                LegendEntryEntity legendEntity = new LegendEntryEntity(ref);
                hsmap.clearEntity(legendEntity);
                hsmap.mapEntity(legendEntity, cellBounds);
            }

            // The label starts one space width after the key column.
            cellBounds.x += labelOffset;
            cellBounds.width -= labelOffset;
            Graphics2DFallback.strategy.setComposite(g, style.getComposite("label"));
            g.setColor(style.getForeground("label"));
            g.setFont(style.getFont());
            // Centers one text line in the cell. Example: cell height 12, font height 16, ascent
            // 12 gives baseline y + (12 - 16) / 2 + 12 = y + 10.
            g.drawString(entry.getLabel(), cellBounds.x, cellBounds.y + (cellBounds.height - fm.getHeight()) / 2 + fm.getAscent());

            index++;
            check = true;
        }
    }

    /**
     * setBounds and computeLayout must precede the getters, which report the last computed layout.
     */
    private interface TableLayouter {
        public abstract void setBounds(int x, int y);

        public abstract void computeLayout(Dimension dimensions[]);

        public abstract int getRowCount();

        public abstract int getColumnCount();

        public abstract Dimension getTableSize();

        public abstract Rectangle getCellBounds(int i);
    }

    /**
     * Lays out cells that all share the largest width and the largest height, filling each column
     * top to bottom before the next.
     */
    private static class SimpleTableLayouter implements TableLayouter {

        /**
         * areaWidth caps the column count; areaHeight is only stored.
         */
        int areaWidth, areaHeight;
        int maxColumns;
        int rowCount;
        int columnCount;
        int cellWidth;
        int cellHeight;

        public SimpleTableLayouter(int maxColumns) {
            this.maxColumns = maxColumns;
        }

        public void setBounds(int areaWidth, int areaHeight) {
            this.areaWidth = areaWidth;
            this.areaHeight = areaHeight;
        }

        public int getColumnCount() {
            return columnCount;
        }

        public int getRowCount() {
            return rowCount;
        }

        public Dimension getTableSize() {
            // Zero by zero after an empty layout, since computeLayout then zeroes every field.
            return new Dimension(cellWidth * columnCount, cellHeight * rowCount);
        }

        /**
         * With flipped false the first pass finds the widest cell and the second the tallest.
         * Example: 4 cells, maxColumns 3, areaWidth 300, cellWidth 70 give 3 columns, then rows (4
         * + 2) / 3 = 2, then columns reduced to (4 + 1) / 2 = 2, so no column stays empty.
         */
        public void computeLayout(Dimension cellDimensions[]) {
            boolean flipped = LegendSymbol.flipped;
            if (cellDimensions.length == 0) {
                columnCount = rowCount = 0;
                cellHeight = cellWidth = 0;
                return;
            }

            cellWidth = 0;

            int i = 0;
            boolean check = !flipped;
            while (true) {
                if (check) {
                    if (i < cellDimensions.length) {
                        check = false;
                        continue;
                    }
                    cellHeight = 0;
                    int k = 0;
                    if (!flipped) {
                        boolean checkHeight = !flipped;
                        while (true) {
                            if (checkHeight) {
                                if (k < cellDimensions.length) {
                                    checkHeight = false;
                                    continue;
                                }
                                // A zero areaWidth, such as bounds not yet set, gives 0 columns
                                // here, which the next line raises to 1.
                                columnCount = Math.min(maxColumns, areaWidth / cellWidth);
                                columnCount = Math.max(1, columnCount);
                                rowCount = (cellDimensions.length + columnCount - 1) / columnCount;
                                columnCount = Math.min((cellDimensions.length + rowCount - 1) / rowCount, columnCount);
                                if (!flipped) {
                                    return;
                                }
                            } else {
                                cellHeight = Math.max(cellHeight, cellDimensions[k].height);
                            }
                            k++;
                            checkHeight = true;
                        }
                    }
                } else {
                    cellWidth = Math.max(cellWidth, cellDimensions[i].width);
                }
                i++;
                check = true;
            }
        }

        /**
         * Column-major: with rowCount 2, index 3 gives column 1, row 1. rowCount must be non-zero,
         * so computeLayout must have seen at least one cell.
         */
        public Rectangle getCellBounds(int index) {
            int col = index / rowCount;
            int row = index % rowCount;

            return new Rectangle(col * cellWidth, row * cellHeight, cellWidth, cellHeight);
        }
    }

    /**
     * Wraps a chart entity so a legend cell can act as a hot spot that points back to it: the
     * description and parent come from the wrapped entity, and the entity sheet is marked with
     * legend = true.
     */
    public class LegendEntryEntity implements ChartEntity {

        private final ChartEntity wrappedEntity;

        public LegendEntryEntity(ChartEntity wrappedEntity) {
            this.wrappedEntity = wrappedEntity;
        }

        // entities are equal when their wrapped entities are equal
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }

            LegendEntryEntity entryEntity = (LegendEntryEntity) obj;
            return (wrappedEntity.equals(entryEntity.wrappedEntity));
        }

        public String getDescription() {
            return wrappedEntity.getDescription();
        }

        public String getShortDescription() {
            return null;
        }

        public ChartEntity getParentEntity() {
            return wrappedEntity;
        }

        public void fillEntitySheet(Properties p) {
            p.put("legend", "true");
        }
    }

}
