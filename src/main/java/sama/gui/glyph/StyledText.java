/*
 * Measures and draws one string as a glyph, using the font and color kept by its StyledGlyph base
 * class and optionally adding a shadow, an underline and a strikethrough. getWidth and draw both
 * return early when the glyph is hidden, the text is null or no Graphics is given. draw saves the
 * Graphics color and font, applies its own, paints the shadow, then the text, then the lines
 * across the measured width, and then puts the saved state back.
 */
package sama.gui.glyph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class StyledText extends StyledGlyph {

    private String text = null;

    public StyledText(String text, Font font, Color color) {
        super(font, color);
        this.text = text;
    }

    public StyledText(String text, Color color) {
        super(color);
        this.text = text;
    }

    public StyledText(String text, Font font) {
        super(font);
        this.text = text;
    }

    public StyledText(String text) {
        this.text = text;
    }

    /**
     * A null array gives null. Each element becomes a plain glyph with no font or color passed; a
     * null element yields a glyph whose width is 0 and which draws nothing.
     */
    public static StyledText[] newInstance(String[] text) {
        if (text == null) {
            return null;
        }
        StyledText[] sText = new StyledText[text.length];
        for (int i = 0; i < text.length; i++) {
            sText[i] = new StyledText(text[i]);
        }
        return sText;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The width comes from the metrics that getFontMetrics takes from g, so the same glyph can
     * measure differently on another Graphics.
     */
    public int getWidth(Graphics g) {
        if (!isVisible()) {
            return 0;
        }
        if (text == null) {
            return 0;
        }
        if (g == null) {
            return 0;
        }
        FontMetrics fm = getFontMetrics(g);
        return fm.stringWidth(text);
    }

    public String toString() {
        return text;
    }

    protected void draw(Graphics g, int x, int y,
            boolean shadowed, boolean underlined, boolean strikethrough) {
        if (!isVisible()) {
            return;
        }
        if (text == null) {
            return;
        }
        if (g == null) {
            return;
        }

        // The current color and font of g are saved so that g is left as it was found for whatever
        // draws next.
        Color currentColor = g.getColor();
        Font font = g.getFont();
        Color color = getColor();

        setFont(g);

        // The shadow is painted first so the main text covers it, 2 pixels right and down. g's
        // color is put back so that a glyph with no color of its own still draws its text in g's
        // color.
        if (shadowed) {
            g.setColor(Color.lightGray);
            int offset = 2;
            g.drawString(text, x + offset, y + offset);
            g.setColor(currentColor);
        }

        if (color != null) {
            g.setColor(color);
        }
        g.drawString(text, x, y);

        // Both lines run from x to x plus the measured width, e.g. x 10 and width 40 end at 50.
        // The underline sits 1 pixel below the baseline; the strikethrough sits half the ascent
        // above it, e.g. y 100 and ascent 12 give 94.
        if (underlined || strikethrough) {
            int x2 = x + getWidth(g);

            if (underlined) {
                int u = y + 1;
                g.drawLine(x, u, x2, u);
            }

            if (strikethrough) {
                int u = y - getAscent(g) / 2;
                g.drawLine(x, u, x2, u);
            }
        }

        if (color != null) {
            g.setColor(currentColor);
        }
        // g.getFont can return null, so a font is put back only when one was saved.
        if (font != null) {
            g.setFont(font);
        }
    }
}
