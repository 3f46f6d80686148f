package sama.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Component which draws a panel separator.
 */
public class PanelSeparator extends Component {

    /**
     * Constant: <code>0</code>.
     * @see PanelSeparator#PanelSeparator(int)
     */
    public static final int HORIZONTAL = 0;

    /**
     * Constant: <code>1</code>.
     * @see PanelSeparator#PanelSeparator(int)
     */
    public static final int VERTICAL = 1;

    private int orientation = HORIZONTAL;
    private BetterInsets insets = new BetterInsets(5);
    private static final String base = "separatorLabel";
    private static int nameCounter = 0;

    /**
     * A horizontal separator is constructed.
     * @see #PanelSeparator(int)
     */
    public PanelSeparator() {
        this(HORIZONTAL);
    }

    /**
     * A separator with given orientation (HORIZONTAL or VERTICAL) is constructed.
     * @see #HORIZONTAL
     * @see #VERTICAL
     */
    public PanelSeparator(int orientation) {
        // The static counter gives each separator a distinct name: separatorLabel0,
        // separatorLabel1, and so on.
        setName(new StringBuffer(base).append(nameCounter++).toString());
        this.orientation = orientation;
    }

    /**
     * Get minimum size of this separator.
     * @return Minimum size.
     */
    public Dimension getMinimumSize() {
        // The line needs 3 pixels across plus the insets, so with the default inset of 5 the
        // minimum is 13 by 13.
        return new Dimension(3 + insets.left + insets.right,
                             3 + insets.top + insets.bottom);
    }

    /**
     * Get preferred size of this separator.
     * @return Preferred size.
     */
    public Dimension getPreferredSize() {
        return getMinimumSize();
    }

    /**
     * Update this separator. Calls paint.
     */
    public void update(Graphics g) { paint(g); }

    /**
     * Paint this separator.
     */
    public synchronized void paint(Graphics g) {
        Dimension size = getSize();
        // Only exactly HORIZONTAL draws a horizontal line. Any other orientation value, not just
        // VERTICAL, draws a vertical line centred in the width.
        if (orientation == HORIZONTAL) {
            int x = insets.left;
            int x2 = size.width - insets.right;
            int y = size.height / 2;
            Shaded.drawPanelSeparator(g, x, y, x2, y);
        } else {
            int y = insets.top;
            int y2 = size.height - insets.bottom;
            int x = size.width / 2;
            Shaded.drawPanelSeparator(g, x, y, x, y2);
        }
    }
}
