/*
 * LegendLineSymbol draws a horizontal line across the middle of its bounds in its own foreground
 * colour and stroke, then lets LegendMarkerSymbol place the marker at the centre on top of it. Its
 * width is the width of "xXx" in the current font and its height is a fixed 10.
 */
package lt.selmera.chart.legend;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Stroke;

import lt.selmera.chart.Marker;
import lt.selmera.chart.Style;
import lt.selmera.chart.util.Graphics2DFallback;

public class LegendLineSymbol extends LegendMarkerSymbol {
    public LegendLineSymbol(Style style) {
        super(style);
    }

    public LegendLineSymbol(Color lineOrChartColor, Stroke lineStroke, Marker marker) {
        super(lineOrChartColor, lineStroke, marker);
    }

    public LegendLineSymbol(Color lineOrChartColor, Marker marker) {
        super(lineOrChartColor, marker);
    }

    public int getPreferredHeight(Graphics g) {
        return 10;
    }

    public int getPreferredWidth(Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        // Scales with the font that Legend sets on g before measuring.
        return fm.stringWidth("xXx");
    }

    public void draw(Graphics g, Style outerStyle, Rectangle r) {
        Graphics2DFallback.strategy.setStroke(g, style.getStroke());
        g.setColor(style.getForeground());
        // Example: a height of 12 puts the line at y + 6, the same row LegendMarkerSymbol uses for
        // the marker centre.
        g.drawLine(r.x, r.y + (r.height + 1) / 2, r.x + r.width, r.y + (r.height + 1) / 2);
        // The stroke is replaced before the marker draws, so the marker is not drawn with the line
        // stroke.
        Graphics2DFallback.strategy.setStroke(g, null);
        super.draw(g, outerStyle, r);
    }
}
