package sama.gui.glyph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import sama.gui.symbol.Symbol;

/**
 * A Symbol drawn as a glyph, sized from the font so it matches the surrounding text. Its width
 * equals its line spacing, so it fills a square cell. The Symbol object is created lazily in
 * drawSymbol and dropped whenever the type, fill or font changes.
 */
public class StyledSymbol extends StyledGlyph
{
  /**
   * This stays null until the first draw, and again after any change that clears it.
   */
  private Symbol symbol = null;
  private int        symbolType;
  private boolean    fill;

  /** creates a <code>StyledSymbol</code> with the specified parameters.
   *  @param symbolType   an integer type that specifies which symbol is to be used.
   *  @see sama.gui.symbol.Symbol
   *  @param fill whether the symbol should be filled or not.
   */
  public StyledSymbol(int symbolType, boolean fill)
  {
    super();
    this.fill       = fill;                 // fill symbol
    this.symbolType = symbolType;           // type of symbol
  }

  /** creates a <code>StyledSymbol</code> with the specified parameters.
    * @param symbolType   an integer type that specifies which symbol is to be used.
    * @see sama.gui.symbol.Symbol
    * @param fill whether the symbol should be filled or not.
    * @param font the Font of the <code>Glyph</code>.
    */
  public StyledSymbol(int symbolType, boolean fill, Font font)
  {
    super(font);
    this.fill       = fill;                 // fill symbol
    this.symbolType = symbolType;           // type of symbol
  }

  /** creates a <code>StyledSymbol</code> with the specified parameters.
   *  @param symbolType   an integer type that specifies which symbol is to be used.
   *  @see sama.gui.symbol.Symbol
   *  @param fill whether the symbol should be filled or not.
   *  @param color   the color of the <code>Glyph</code>.
   */
  public StyledSymbol(int symbolType, boolean fill, Color color)
  {
    super(color);
    this.fill       = fill;                 // fill symbol
    this.symbolType = symbolType;           // type of symbol
  }

  /** creates a <code>StyledSymbol</code> with the specified parameters.
    * @param symbolType   an integer type that specifies which symbol is to be used.
    * @see sama.gui.symbol.Symbol
    * @param fill whether the symbol should be filled or not.
    * @param font the Font of the <code>Glyph</code>.
    * @param color the color of the <code>Glyph</code>.
    */
  public StyledSymbol(int symbolType, boolean fill, Font font, Color color)
  {
    super(font, color);
    this.fill       = fill;                 // fill symbol
    this.symbolType = symbolType;           // type of symbol
  }

  public int getSymbolType()
  { return this.symbolType; }

  public void setSymbolType(int type)
  {
    if( type != symbolType )
    {
      this.symbolType = type;
      // Clearing it makes the next draw create a Symbol of the new type.
      this.symbol     = null;         // symbol reset at next draw
    }
  }

  public boolean isFilled()
  { return this.fill; }

  public void setFilled(boolean fill)
  {
    if( fill != this.fill )
    {
      this.fill   = fill;
      // Clearing it makes the next draw create a new Symbol.
      this.symbol = null;               // symbol reset at next draw
    }
  }

  public void setSymbolType(int type, boolean fill)
  {
    this.setSymbolType(type);
    this.setFilled(fill);
  }

  public void setFont(Font font)
  {
    super.setFont(font);
    // A new font changes the size computed in drawSymbol, and clearing forces a new Symbol at the
    // next draw.
    this.symbol = null;                // symbol reset at next draw
  }

  /**
   * gets the width of this <code>Glyph</code>.
   */
  public int getWidth(Graphics g)
  {
    if( !this.isVisible() ) return 0;
    
    if( g==null ) return 0;

    // The width equals the line spacing, so the symbol's cell is square.
    return this.getLineSpacing(g);
  }

  public void draw( Graphics g, int x, int y,
                    boolean isShadowed,
                    boolean isUnderlined,
                    boolean isStrikethrough )
  {
    // Unlike the metric methods, this dereferences g, so a Graphics is required.
    if( !this.isVisible() ) return;

    // get pen color.
    Color currentColor = g.getColor();
    Color color        = this.getColor();

    // the shadow is the symbol drawn in light gray, offset down and right;
    // it gets no underline or strike-through.
    if(isShadowed)
    {
      g.setColor(Color.lightGray);

      // The shadow is offset SHADOW_OFFSET + 1 = 3 pixels right and down and gets no underline or
      // strike-through.
      int  offset = SHADOW_OFFSET+1;
      
      this.drawSymbol(g, x+offset, y+offset);
    
      // The color is restored before the main draw so the symbol is not drawn light gray when it
      // has no own color.
      g.setColor(currentColor);
    }

     if(color != null) g.setColor(color);
      
      this.drawSymbol(g, x, y);

      if( isUnderlined || isStrikethrough )
      {
        int x2 = x + this.getWidth(g);
     
        if( isUnderlined )
        {
          int u = y+1;
        
          g.drawLine(x, u, x2, u);
        }

        // the strike-through is placed at the symbol's size above the baseline.
        if( isStrikethrough )
        {
          // drawSymbol above has just set symbol, so it is not null here.
          int u = y - this.symbol.getSize();
        
          g.drawLine(x, u, x2, u);

        }
      }

      // restore pen color.
      if(color != null) 
       g.setColor(currentColor);
  }

  /* does the actual drawing of the symbol. */
  private void drawSymbol(Graphics g, int x, int y)
  {
    FontMetrics fm   = this.getFontMetrics(g);
    // This is half of height plus leading, less the descent. Height 14, leading 2 and descent 3
    // give 16 / 2 - 3 = 5.
    int         size = ((fm.getHeight() + fm.getLeading())/2);
                size -= fm.getDescent();

    // An existing Symbol is reused and only resized when the font-derived size changes.
    if( symbol==null )
      symbol = Symbol.newSymbol(symbolType, size);
    else if( symbol.getSize() != size )
      symbol.setSize(size);

    // y moves up by size from the baseline, and x moves to the middle of the cell. For width 16 at
    // x 100 the symbol is placed at x 108.
    y -= size;                                // descender amount
    int w  = this.getWidth(g);
    x += w/2;                                 // move over 1/2
    if(fill)
      symbol.fill(g, x, y);
    else
      symbol.draw(g, x, y);
  }
}
