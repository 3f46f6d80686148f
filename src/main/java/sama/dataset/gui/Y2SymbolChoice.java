package sama.dataset.gui;

import java.awt.Color;

import sama.gui.SymbolChoice;
import sama.gui.glyph.GlyphLine;
import sama.gui.glyph.StyledText;
import sama.gui.symbol.Symbol;

/* Class allows you to have a Y2 version of the Coloring */

public class Y2SymbolChoice extends SymbolChoice {
    /**
     * Set after the superclass constructor adds its items and before label is added, so N is the
     * label's index.
     */
    private int N = getItemCount();
    private static GlyphLine label = null;
    public Y2SymbolChoice(Color color) {
        super(color);
        // Built once and shared by all instances.
        if (label == null) {
            label = new GlyphLine(new StyledText("C",Color.red),
                                  new StyledText("o",Color.green),
                                  new StyledText("l",Color.blue));
        }
        add(label);
    }
    public int getSelectedType() {
        int ix = getSelectedIndex();
        // The label entry means the Y color: the blank symbol and no fill.
        if (ix == N) {
            return Symbol.BLANK;
        }
        return super.getSelectedType();
    }
    public boolean getSelectedFill() {
        int ix = getSelectedIndex();
        if (ix == N) {
            return false;
        }
        return super.getSelectedFill();
    }
    public boolean selectedYColor() {
        return getSelectedIndex() == N;
    }
}
