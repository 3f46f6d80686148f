/*
 * Lays text out vertically, one character per row. getMinimumSize and paint both use columnWidth,
 * so the block that paint aligns matches what its column loop fills.
 */
package lt.selmera.chart.util;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import lt.selmera.util.TextPainter;

/**
 * Vertical text painter without Java2D: the characters of each line are drawn one under
 * another, each centered in its column; several lines become columns from left to right.
 */
public class StackedTextPainter extends TextPainter {

    public StackedTextPainter(String text) {
        super(text);
    }

    /**
     * Width sums the column widths plus both horizontal margins; height allows one font height per
     * character of the longest line, so lines "ab" and "cde" at height 12 give 36 plus margins.
     */
    public Dimension getMinimumSize(FontMetrics fm) {
        String[] lines = lines();
        int width = 0, chars = 0;
        for (int i = 0; i < lines.length; i++) {
            width += columnWidth(fm, lines[i]);
            chars = Math.max(chars, lines[i].length());
        }
        return new Dimension(width + 2 * hMarginPixels(fm), chars * fm.getHeight()
                + 2 * vMarginPixels(fm));
    }

    public void paint(Graphics g, Rectangle bounds) {
        FontMetrics fm = g.getFontMetrics();
        Rectangle block = alignBlock(bounds, getMinimumSize(fm));
        String[] lines = lines();
        int x = block.x + hMarginPixels(fm);
        // Baseline of the first character; adding the ascent keeps its glyph below the top margin.
        int top = block.y + vMarginPixels(fm) + fm.getAscent();
        for (int i = 0; i < lines.length; i++) {
            int column = columnWidth(fm, lines[i]);
            int y = top;
            for (int c = 0; c < lines[i].length(); c++) {
                char ch = lines[i].charAt(c);
                // Centers the character in its column: a 10-pixel column and a 6-pixel character
                // give an offset of 2.
                g.drawString(String.valueOf(ch), x + (column - fm.charWidth(ch)) / 2, y);
                y += fm.getHeight();
            }
            x += column;
        }
    }

    /**
     * Widest character of the line; an empty line gives 0 and takes no room.
     */
    private int columnWidth(FontMetrics fm, String line) {
        int w = 0;
        for (int c = 0; c < line.length(); c++) {
            w = Math.max(w, fm.charWidth(line.charAt(c)));
        }
        return w;
    }
}
