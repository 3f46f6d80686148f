package sama.gui.glyph;

import java.awt.Graphics;

/**
 * Stacks its members vertically, one per line, top to bottom, each aligned left, centre or right
 * within the widest member. Width and alignment come from GlyphOverlay, and the vertical metrics
 * and drawing are replaced here.
 */
public class GlyphBlock extends GlyphOverlay implements Glyph
{
  /**
   * These have the same values as the GlyphOverlay constants, so either class's names can be
   * passed to setAlignment.
   */
  public static final int LEFT           = 0;
  public static final int CENTER         = 1;
  public static final int RIGHT          = 2; 

  /**
   * The constructor creates a new GlyphBlock object
   */
  public GlyphBlock()
  { super(); }

  /**
   *
   * @param  sText   text appended to this GlyphBlock
   */
  public GlyphBlock(Glyph sText)
  { super(sText); }

  /**
   * The constructor creates a new GlyphBlock object
   *
   * @param  sText1  add this present text to the new GlyphBlock
   * @param  sText2  add this text after sText1 to the new GlyphBlock
   */
  public GlyphBlock(Glyph sText1, Glyph sText2)
  { super(sText1, sText2); }

  /**
   * The constructor creates a new GlyphBlock object
   *
   * @param  sText1  add this text as the first element of the new GlyphBlock
   * @param  sText2  add this text as the second element of the new GlyphBlock
   * @param  sText3  add this text as the third element of the new GlyphBlock
   */
  public GlyphBlock(Glyph sText1, Glyph sText2, Glyph sText3)
  { super(sText1, sText2, sText3); }

  /**
   * this constructor creates a GlyphBlock object.
   * @param glyphs the Glyphs that are to be contained in the block.
   */
  public GlyphBlock(Glyph [] glyphs)
  { super(glyphs); }

  /**
   * returns the linespacing which is the sum of the linespacing
   * of each line.
   */
  public int getLineSpacing(Graphics g)
  {
    if( !visible ) return 0;

    int     ls  = 0;
    // This sums every member's spacing, so lines of 12, 14 and 12 give 38. A hidden member adds 0
    // when its own getLineSpacing returns 0 while hidden.
    int     n   = elementCount;
    for( int i = 0; i<n; i++ )
      ls += this.text(i).getLineSpacing(g);

    return ls;
  }

  /**
   * returns the baseline of the last visible Glyph measured from the
   * top of the block, or 0 if the block is empty.
   */
  public int getBaseline(Graphics g)
  {
    // This guard is needed because lastLine returns 0 even for an empty block.
    if(elementCount==0 || !visible) return 0;

    // This is the last visible line's baseline measured from the block's top. With total spacing
    // 38 and a last line of spacing 12 and baseline 10, the result is 38 + 10 - 12 = 36.
    int L = this.lastLine();
    return this.getLineSpacing(g) +
           this.text(L).getBaseline(g) -
           this.text(L).getLineSpacing(g);
  }

  /**
   * returns the descent of the last visible Glyph or 0 if the block is empty.
   */
  public int getDescent(Graphics g)
  {
    // The descent comes from the last visible line, since the bottom of the block belongs to it.
    if(elementCount==0 || !visible) return 0;

    int L = this.lastLine();
    return this.text(L).getDescent(g);
  }

  /**
   * returns the line spacing less the leading and the descent,
   * or 0 if the block is empty.
   */
  public int getAscent(Graphics g)
  {
    if(elementCount==0) return 0;

    // The ascent is derived rather than taken from a member. Spacing 38, leading 2 and descent 3
    // give 33.
    return this.getLineSpacing(g) - this.getLeading(g) - this.getDescent(g);
  }

  /**
   * returns the leading of the first visible Glyph or 0 if the block is empty.
   */
  public int getLeading(Graphics g)
  {
    // The leading comes from the first visible line, since the top of the block belongs to it.
    if(elementCount==0 || !visible) return 0;

    int F = this.firstLine();
    return this.text(F).getLeading(g);
  }

 /**
  * overrides GlyphOverlay draw method
  */
  public void draw( Graphics g, int x, int y,
                    boolean isShadowed,
                    boolean isUnderlined,
                    boolean isStrikethrough )
  {
    if( !visible ) return;

    int     n   = elementCount;
    int o;

    // y arrives as the block's baseline. Subtracting getBaseline moves it to the top of the block,
    // and each line is then placed from there.
    y -= this.getBaseline(g);


    int width   = this.getWidth(g);
    for(int i=0; i<n; i++ )
    {
      switch(alignment)
      {
        case LEFT:    o = 0;
                      break; 
        // Integer division rounds down, so for an odd leftover the extra pixel goes to the right.
        case CENTER:  o = (width-this.text(i).getWidth(g))/2;
                      break;
        case RIGHT:   o = width-this.text(i).getWidth(g);
                      break;
        // setAlignment rejects other values, so this branch is reached only if a subclass writes
        // alignment directly.
        default:      o = 0;
      }

      // Each line is drawn with its baseline at the running top plus its own baseline.
      this.text(i).drawWithHints(g, x+o, y+this.text(i).getBaseline(g),
                                 isShadowed, isUnderlined, isStrikethrough);
      // y steps down by the line's spacing, so a line reporting 0 takes no vertical room.
      y += this.text(i).getLineSpacing(g);
    }
  }
  
  /* calculates the index of the last line. */
  private int lastLine()
  {
    int n  = elementCount;
    for( int i=n-1; i>=0; i-- )
      if( this.text(i).isVisible() ) return i;

    // This gives 0 both when no member is visible and when the block is empty.
    return 0;
  }
  /* calculates the index of the first line. */
  private int firstLine()
  {
    int n=elementCount;
    for( int i=0; i<n; i++ )
      if( this.text(i).isVisible() ) return i;

    // This gives 0 both when no member is visible and when the block is empty.
    return 0;
  }
}
