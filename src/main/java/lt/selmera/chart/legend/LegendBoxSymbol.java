/*
 * LegendBoxSymbol draws a filled square whose colour comes from its own style under colorKey
 * ("fill" unless given), then outlines it with the outline colour and stroke of the legend style
 * passed to draw. Its preferred size is three quarters of the current font height in both
 * directions.
 */
package lt.selmera.chart.legend;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Stroke;

import lt.selmera.chart.AbstractChartObject;
import lt.selmera.chart.Style;
import lt.selmera.chart.util.Graphics2DFallback;

public class LegendBoxSymbol extends LegendSymbol {

    protected final Style style;

    /**
     * Key read from this symbol's style for the fill colour.
     */
    private String colorKey = "fill";

    public LegendBoxSymbol(Style style) {
        this.style = style;
    }

    public LegendBoxSymbol(Style style,String colorKey) {
        this.style = style;
        this.colorKey = colorKey;
    }

    public LegendBoxSymbol(Color fill, Color outline, Stroke stroke) {
        // Builds a fresh Style holding the fill colour, then adds stroke and outline to it.
        this(fill);
        style.setStroke(stroke);
        style.setColor("outline",outline);
    }

    public LegendBoxSymbol(Color fill) {
        style = new Style();
        style.setColor("fill",fill);
    }

    public int getPreferredHeight(Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        // Example: a font height of 16 gives 12; Legend sets its font on g first, so this follows
        // the legend font.
        return fm.getHeight() * 3 / 4;
    }

    public int getPreferredWidth(Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        return fm.getHeight() * 3 / 4;
    }

    public void draw(Graphics g, Style outerStyle, Rectangle r) {
        boolean flipped = LegendSymbol.flipped;
        Graphics2DFallback.strategy.setComposite(g, style.getComposite());
        g.setColor(style.getColor(colorKey));
        g.fillRect(r.x,r.y,r.width,r.height);
        Graphics2DFallback.strategy.setComposite(g, null);
        g.setColor(outerStyle.getColor("outline"));
        Graphics2DFallback.strategy.setStroke(g, outerStyle.getStroke());
        // The outline comes from outerStyle, so every box in one legend shares the legend's
        // outline colour and stroke.
        g.drawRect(r.x,r.y,r.width,r.height);
        if (AbstractChartObject.counter != 0) LegendSymbol.flipped = !flipped;
    }
}
