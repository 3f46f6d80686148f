package lt.selmera.util;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Measures and paints a text, possibly of several lines ('\n'), aligned inside a rectangle with
 * the current font and colour of the Graphics.
 * <p>
 * Alignments are those of StylesheetConstants: 1 center, 2 left/top, 3 right/bottom.
 * Margins are given in percent of the font height and are added on both sides; e.g. margin 50
 * with a 14-pixel font adds 7 pixels left and right. A null or empty text has no lines, so its
 * size is the margins alone.
 */
public class TextPainter {

    protected String text;
    protected int horizontalAlignment;
    protected int verticalAlignment;
    protected int horizontalMargin = 25;
    protected int verticalMargin = 25;

    public TextPainter(String text) {
        this(text, 1, 1);
    }

    public TextPainter(String text, int hAlign, int vAlign) {
        this.text = text;
        this.horizontalAlignment = hAlign;
        this.verticalAlignment = vAlign;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setMargin(int margin) {
        this.horizontalMargin = margin;
        this.verticalMargin = margin;
    }

    public void setHorizontalMargin(int margin) {
        this.horizontalMargin = margin;
    }

    public void setVerticalMargin(int margin) {
        this.verticalMargin = margin;
    }

    public void setHorizontalAlignment(int hAlign) {
        this.horizontalAlignment = hAlign;
    }

    public void setVerticalAlignment(int vAlign) {
        this.verticalAlignment = vAlign;
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    public Dimension getMinimumSize(Graphics g) {
        return getMinimumSize(g.getFontMetrics());
    }

    /**
     * Size of the text in horizontal reading direction, margins included.
     */
    public Dimension getMinimumSize(FontMetrics fm) {
        String[] lines = lines();
        int width = 0;
        for (int i = 0; i < lines.length; i++) {
            width = Math.max(width, fm.stringWidth(lines[i]));
        }
        return new Dimension(width + 2 * hMarginPixels(fm), lines.length * fm.getHeight()
                + 2 * vMarginPixels(fm));
    }

    public void paint(Graphics g, Rectangle bounds) {
        FontMetrics fm = g.getFontMetrics();
        Rectangle block = alignBlock(bounds, getMinimumSize(fm));
        paintBlock(g, fm, block);
    }

    /**
     * Places a block of the given size inside bounds according to the alignments. A block larger
     * than bounds is centered (or aligned) the same way and overflows.
     */
    protected Rectangle alignBlock(Rectangle bounds, Dimension size) {
        int x, y;
        switch (horizontalAlignment) {
            case 2:
                x = bounds.x;
                break;
            case 3:
                x = bounds.x + bounds.width - size.width;
                break;
            default:
                x = bounds.x + (bounds.width - size.width) / 2;
        }
        switch (verticalAlignment) {
            case 2:
                y = bounds.y;
                break;
            case 3:
                y = bounds.y + bounds.height - size.height;
                break;
            default:
                y = bounds.y + (bounds.height - size.height) / 2;
        }
        return new Rectangle(x, y, size.width, size.height);
    }

    /**
     * Paints the lines horizontally into a block that has the minimum size; each line is aligned
     * inside the block by the horizontal alignment.
     */
    protected void paintBlock(Graphics g, FontMetrics fm, Rectangle block) {
        String[] lines = lines();
        int hm = hMarginPixels(fm);
        int innerWidth = block.width - 2 * hm;
        int y = block.y + vMarginPixels(fm) + fm.getAscent();
        for (int i = 0; i < lines.length; i++) {
            int w = fm.stringWidth(lines[i]);
            int x;
            switch (horizontalAlignment) {
                case 2:
                    x = block.x + hm;
                    break;
                case 3:
                    x = block.x + hm + innerWidth - w;
                    break;
                default:
                    x = block.x + hm + (innerWidth - w) / 2;
            }
            g.drawString(lines[i], x, y);
            y += fm.getHeight();
        }
    }

    protected String[] lines() {
        if (text == null || text.length() == 0) {
            return new String[0];
        }
        ObjectArray list = new ObjectArray();
        int start = 0;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', start)) {
            list.addElement(text.substring(start, i));
            start = i + 1;
        }
        list.addElement(text.substring(start));
        String[] result = new String[list.size()];
        list.toArray(result);
        return result;
    }

    protected int hMarginPixels(FontMetrics fm) {
        return fm.getHeight() * horizontalMargin / 100;
    }

    protected int vMarginPixels(FontMetrics fm) {
        return fm.getHeight() * verticalMargin / 100;
    }
}
