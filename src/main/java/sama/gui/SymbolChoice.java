/*
 * Builds a choice list of struck-through symbol glyphs in one colour and maps the selected entry
 * back to a symbol type and a fill flag. Entries come in three groups: the no-fill types, then the
 * fill types unfilled, then the same fill types filled.
 */
package sama.gui;

import java.awt.Color;

import sama.gui.glyph.Glyph;
import sama.gui.glyph.StyledSymbol;

public class SymbolChoice extends GlyphChoice {


  //------------------------------------------------------------------------------------------------------------------
  public SymbolChoice (Color color) {
    int i;
    Glyph gly;

    for (i=0; i<Nnf; i++) {
      add (gly = new StyledSymbol (symbolsNoFill [i], false, color));
      gly.setStrikethrough (true);
    }
    for (i=0; i<Nf; i++) {
      add (gly = new StyledSymbol (symbolsFill [i], false, color));
      gly.setStrikethrough (true);
    }
    for (i=0; i<Nf; i++) {
      add (gly = new StyledSymbol (symbolsFill [i], true, color));
      gly.setStrikethrough (true);
    }
  }


  public int getSelectedType () {
    int ix = getSelectedIndex ();

    if (ix < 0) {
      ix = 0;
      return 0;
    }

    if (ix < Nnf) return symbolsNoFill [ix];

    // With two no-fill and three fill types, index 6 gives 6-2=4 and 4%3=1, so type 2; when
    // nothing is selected the method returns 0.
    ix -= Nnf;
    return symbolsFill [ix % Nf];
  }

  public boolean getSelectedFill () {
    // Filled entries start at index 5, after both unfilled groups.
    if (getSelectedIndex () >= filledIndex) return true;

    return false;
  }

  public void selectFilled () {
    select (filledIndex);
  }

  //------------------------------------------------------------------------------------------------------------------
  private final static int [] symbolsNoFill = {
    4,
    3,
  };

  private final static int [] symbolsFill = {
    1,
    2,
    6
  };


  private final static int Nnf = (SymbolChoice.symbolsNoFill.length);
  private final static int Nf = (SymbolChoice.symbolsFill.length);
  private final static int filledIndex = Nf+Nnf;
}
