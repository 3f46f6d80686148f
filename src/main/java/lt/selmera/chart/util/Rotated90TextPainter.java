package lt.selmera.chart.util;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import lt.selmera.util.TextPainter;

/**
 * Vertical text painter for Java2D: the text is rotated 90 degrees counter-clockwise, so it
 * reads from bottom to top. Alignments place the rotated block inside the bounds on screen.
 */
public class Rotated90TextPainter extends TextPainter {

    public Rotated90TextPainter(String text) {
        super(text);
    }

    /**
     * The horizontal size with width and height swapped.
     */
    public Dimension getMinimumSize(FontMetrics fm) {
        Dimension d = super.getMinimumSize(fm);
        return new Dimension(d.height, d.width);
    }

    public void paint(Graphics g, Rectangle bounds) {
        FontMetrics fm = g.getFontMetrics();
        Rectangle block = alignBlock(bounds, getMinimumSize(fm));
        if (!(g instanceof Graphics2D)) {
            // Without Java2D the text cannot be turned; it is drawn horizontally in the block.
            paintBlock(g, fm, block);
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // Origin at the block's bottom left; after the turn x runs upwards and y to the right.
            g2.translate(block.x, block.y + block.height);
            g2.rotate(-Math.PI / 2);
            paintBlock(g2, fm, new Rectangle(0, 0, block.height, block.width));
        } finally {
            g2.dispose();
        }
    }
}
