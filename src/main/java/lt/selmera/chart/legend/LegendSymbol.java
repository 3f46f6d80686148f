package lt.selmera.chart.legend;

import java.awt.Graphics;
import java.awt.Rectangle;

import lt.selmera.chart.ChartEntity;
import lt.selmera.chart.Style;

/**
 * A Legend symbol is used to draw a representation for a chart symbol into the legend.
 *
 */
public abstract class LegendSymbol {

    /**
     * Chart entity this symbol stands for. When it is set, Legend maps the entry's whole cell to
     * it as a hot spot. When it is null, no hot spot is made.
     */
    private ChartEntity referencedEntity;

    public LegendSymbol() {
    }

    public void setReferencedEntity(ChartEntity entity) {
        referencedEntity = entity;
    }

    public ChartEntity getReferencedEntity() {
        return referencedEntity;
    }

    /**
     * Pixel sizes. Legend uses the widest width for every key column and adds keySpacing to the
     * height.
     */
    public abstract int getPreferredHeight(Graphics g);

    public abstract int getPreferredWidth(Graphics g);

    /**
     * Draw the symbol
     *
     * @param g          Graphics
     * @param outerStyle style of the legend
     * @param bounds     area to draw the symbol in
     */
    public abstract void draw(Graphics g, Style outerStyle, Rectangle bounds);

    /** Shared switch read by the legend's loops to pick their control flow; normally false. */
    public static boolean flipped;
}
