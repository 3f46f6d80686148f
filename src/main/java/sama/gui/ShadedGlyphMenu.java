package sama.gui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.MenuItem;

import sama.gui.glyph.Glyph;
import sama.gui.glyph.StyledText;

/**
* A shaded pull-down menu whose item labels are drawn as glyphs.
*/
public class ShadedGlyphMenu extends ShadedMenu
{
    public ShadedGlyphMenu(String label)
    {
	super(label);
    }

    public synchronized MenuItem add(GlyphMenuItem mi)
    {
	return(super.add(mi));
    }

    public void add(String label)
    {
	add(new GlyphMenuItem(label));
    }

    public void add(Glyph label)
    {
	add(new GlyphMenuItem(label));
    }


    protected Object newLabel(MenuItem mi)
    {
        if(mi instanceof GlyphMenuItem) {
          return(((GlyphMenuItem)mi).getGlyph());
        } else {
          // An item with no label gets no glyph.
          String label = (String)(super.newLabel(mi));
          if(label == null) return(null);
          return(new StyledText(label));
        }
    }

    // Supplies the menu's font and metrics for measuring glyphs outside painting.
    private class FontGraphics extends GraphicsPage
    {
      FontGraphics()
      {
      }

      public Font    getFont() { return(ShadedGlyphMenu.this.getFont()); }
      public FontMetrics getFontMetrics(Font f)
      {
          return(ShadedGlyphMenu.this.getFontMetrics(f));
      }
    }

    protected int getLabelHeight(Object label)
    {
      // The cast relies on every label having been produced by newLabel.
      Glyph glyph = (Glyph)label;
      return(glyph.getLineSpacing(glyphGraphics)
           + glyph.getLeading(glyphGraphics));
    }

    protected int getLabelWidth(Object label)
    {
        Glyph glyph = (Glyph)label;
	return(glyph.getWidth(glyphGraphics));
    }

    protected void drawLabel(Graphics g, Object label, int x, int y)
    {
        Glyph glyph = (Glyph)label;
	int yB = y + getLabelBaseline(g, label);
	glyph.draw(g, x, yB);
    }

    protected int getLabelBaseline(Graphics g, Object label)
    {
        Glyph glyph = (Glyph)label;
	// Half the leading goes above the baseline, so the extra space counted in getLabelHeight is
	// split evenly above and below the text.
	return(glyph.getBaseline(g) + glyph.getLeading(g)/2);
    }

    private Graphics glyphGraphics = new FontGraphics();
}
