package lt.selmera.chart.util;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import lt.selmera.util.TextPainter;

/**
 * Base of the chart labels placed by the label layouters: a text and an optional font, drawn
 * centered inside the bounds its subclass computes.
 */
public abstract class TextLabelBase {

    protected String text;
    protected Font font;
    private final TextPainter painter;

    public TextLabelBase(String text, Font font) {
        this.text = text;
        this.font = font;
        painter = new TextPainter(text, 1, 1);
        painter.setMargin(0);
    }

    public void setFont(Font font) {
        this.font = font;
    }

    /**
     * Draws the text centered in bounds with the label font (the Graphics font when it is null)
     * and the current colour.
     */
    protected void drawText(Graphics g, Rectangle bounds) {
        if (font != null) {
            g.setFont(font);
        }
        painter.setText(text);
        painter.paint(g, bounds);
    }
}
