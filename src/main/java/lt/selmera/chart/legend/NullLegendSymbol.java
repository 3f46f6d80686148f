/*
 * NullLegendSymbol takes no space and draws nothing; addSeparator pairs it with an empty label to
 * leave a blank cell.
 */
package lt.selmera.chart.legend;

import java.awt.Graphics;
import java.awt.Rectangle;

import lt.selmera.chart.Style;

public class NullLegendSymbol extends LegendSymbol {

    public NullLegendSymbol() {
    }

    public int getPreferredHeight(Graphics g) {
        return 0;
    }

    public int getPreferredWidth(Graphics g) {
        return 0;
    }

    public void draw(Graphics g, Style outerStyle, Rectangle bounds) {
    }
}
