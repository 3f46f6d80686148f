/*
 * LegendSegmentSymbol draws a horizontal segment through the middle of its bounds, inset 5 pixels
 * at each end, in its own foreground colour and stroke. Optional start and end markers from its
 * style are placed on the segment's two ends, each moved with DirectProjector and then prepared,
 * drawn and reset. Its width is the width of "XxX" in the current font and its height a fixed 10.
 */
package lt.selmera.chart.legend;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Stroke;

import lt.selmera.chart.AbstractChartObject;
import lt.selmera.chart.Marker;
import lt.selmera.chart.Style;
import lt.selmera.chart.chart2D.Point2D;
import lt.selmera.chart.util.DirectProjector;
import lt.selmera.chart.util.Graphics2DFallback;

public class LegendSegmentSymbol extends LegendSymbol {

    protected final Style style;

    public LegendSegmentSymbol(Style style) {
        this.style = style;
    }

    public LegendSegmentSymbol(Color lineOrChartColor, Stroke lineStroke, Marker startMarker, Marker endMarker) {
        this(lineOrChartColor, startMarker, endMarker);
        style.setStroke(lineStroke);
    }

    public LegendSegmentSymbol(Color lineOrChartColor, Marker startMarker, Marker endMarker) {
        style = new Style();
        style.setForeground(lineOrChartColor);
        style.setObject("startMarker", startMarker);
        style.setObject("endMarker", endMarker);
    }

    public int getPreferredHeight(Graphics g) {
        return 10;
    }

    public int getPreferredWidth(Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        // Scales with the font that Legend sets on g before measuring; the 10 pixels of inset come
        // out of this width.
        return fm.stringWidth("XxX");
    }

    public void draw(Graphics g, Style outerStyle, Rectangle r) {
        boolean flipped = LegendSymbol.flipped;
        // Shrinks the caller's rectangle in place; Legend passes a fresh copy per entry. Example:
        // x 0 and width 24 become x 5 and width 14, so the segment runs from 5 to 19.
        r.x += 5;
        r.width -= 10;

        Graphics2DFallback.strategy.setStroke(g, style.getStroke());
        g.setColor(style.getForeground());
        g.drawLine(r.x, r.y + (r.height + 1) / 2, r.x + r.width, r.y + (r.height + 1) / 2);
        // The stroke is replaced before the markers draw, so they don't inherit the segment
        // stroke.
        Graphics2DFallback.strategy.setStroke(g, null);

        Marker marker = (Marker) style.getObject("startMarker");

        // Either marker may be null, and a missing one is simply not drawn.
        if (marker != null) {
            marker.setLocation(
                    DirectProjector.instance,
                    new Point2D(
                            r.x,
                            r.y + (r.height + 1) / 2));
            marker.prepare(g);
            marker.draw(g);
            marker.reset();
        }

        marker = (Marker) style.getObject("endMarker");

        if (marker != null) {
            marker.setLocation(
                    DirectProjector.instance,
                    new Point2D(
                            r.x + r.width,
                            r.y + (r.height + 1) / 2));
            marker.prepare(g);
            marker.draw(g);
            marker.reset();
        }
        if (flipped) AbstractChartObject.counter++;
    }
}
