/*
 * Holds a math node's place in the document as a box that lays out and paints nothing.
 */
package ice.iblite;

import java.awt.Graphics;

class BoxMath extends Box {
    BoxMath(DocContainer docContainer, int nodeIDType, String source) {
        super(docContainer);
    }

    @Override
    public void layout(int r, boolean plain) {
    }

    @Override
    public void paint(Graphics g) {
    }
}
