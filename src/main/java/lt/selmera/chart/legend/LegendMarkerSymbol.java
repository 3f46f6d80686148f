/*
 * LegendMarkerSymbol draws the Marker stored under "marker" in its own style, centred in the given
 * bounds and coloured with the style foreground. The marker is moved with DirectProjector and then
 * prepared, drawn and reset in that order; with no marker only the colour is set. Its preferred
 * size is fixed at 10 by 10.
 */
package lt.selmera.chart.legend;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Stroke;

import lt.selmera.chart.Marker;
import lt.selmera.chart.Style;
import lt.selmera.chart.chart2D.Point2D;
import lt.selmera.chart.util.DirectProjector;

public class LegendMarkerSymbol extends LegendSymbol {

    protected final Style style;

    public LegendMarkerSymbol(Style style) {
        this.style = style;
    }

    public LegendMarkerSymbol(Color lineOrChartColor, Stroke lineStroke, Marker marker) {
        this(lineOrChartColor, marker);
        // The stroke is stored for subclasses such as LegendLineSymbol; draw here does not read
        // it.
        style.setStroke(lineStroke);
    }

    public LegendMarkerSymbol(Color lineOrChartColor, Marker marker) {
        style = new Style();
        style.setForeground(lineOrChartColor);
        style.setObject("marker", marker);
    }

    public int getPreferredHeight(Graphics g) {
        return 10;
    }

    public int getPreferredWidth(Graphics g) {
        return 10;
    }

    public void draw(Graphics g, Style outerStyle, Rectangle bounds) {
        g.setColor(style.getForeground());

        Marker marker = (Marker) style.getObject("marker");

        if (marker != null) {
            // Example: bounds at (0, 0) sized 12 x 12 put the marker centre at (7, 6).
            marker.setLocation(
                    DirectProjector.instance,
                    new Point2D(
                            bounds.x + (bounds.width) / 2 + 1,
                            bounds.y + (bounds.height + 1) / 2));

            marker.prepare(g);
            marker.draw(g);
            // Each paint relocates the same Marker instance, so the prepare, draw, reset sequence
            // runs as a unit every time.
            marker.reset();
        }
    }
}
