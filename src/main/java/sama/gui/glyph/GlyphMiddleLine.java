package sama.gui.glyph;

import java.awt.Graphics;

/**
 * A line whose members are centred vertically on one midline instead of sharing a baseline. Glyphs
 * of different heights therefore line up at their middles.
 */
public class GlyphMiddleLine extends GlyphLine
{
  /**
   * creates an empty GlyphMiddleLine object.
   */
  public GlyphMiddleLine()
  { super(); }

  /**
   *
   * @param  sText   text appended to this GlyphMiddleLine
   */
  public GlyphMiddleLine(Glyph sText)
  { super(sText); }

  /**
   * The constructor creates a new GlyphMiddleLine object
   *
   * @param  sText1  add this present text to the new GlyphMiddleLine
   * @param  sText2  add this text after sText1 to the new GlyphMiddleLine
   */
  public GlyphMiddleLine(Glyph sText1, Glyph sText2)
  { super(sText1, sText2); }

  /**
   * The constructor creates a new GlyphMiddleLine object
   *
   * @param  sText1  add this text as the first element of the new GlyphMiddleLine
   * @param  sText2  add this text as the second element of the new GlyphMiddleLine
   * @param  sText3  add this text as the third element of the new GlyphMiddleLine
   */
  public GlyphMiddleLine(Glyph sText1, Glyph sText2, Glyph sText3)
  { super(sText1, sText2, sText3); }

  /**
   * this constructor creates a GlyphMiddleLine object.
   * @param glyphs the Glyphs that are to be contained in the line.
   */
  public GlyphMiddleLine(Glyph [] glyphs)
  { super(glyphs); }

 /**
  * overrides GlyphLine draw method.  Each Glyph is centered vertically
  * on the middle of the line's ascent.
  */
  protected void draw( Graphics g, int x, int y,
                       boolean isShadowed,
                       boolean isUnderlined,
                       boolean isStrikethrough )
  {
    if( !visible ) return;

    int     n   = elementCount;
    int     a;                         // half the ascent of the current Glyph.


    // The midline sits half the line's largest ascent above y. With line ascent 20 at y 100 the
    // midline is at 90, and a member of ascent 8 gets its baseline at 94, putting its middle at
    // 90.
    y -= this.getAscent(g)/2;          // displacement to get to the center.

    for(int i=0; i<n; i++ )
    {
      // Integer division rounds down, so an odd ascent puts the member up to one pixel off the
      // midline.
      a = this.text(i).getAscent(g)/2;

      this.text(i).drawWithHints( g, x, y+a,     // lowered by half its ascent.
                                  isShadowed,
                                  isUnderlined,
                                  isStrikethrough );
      x += this.text(i).getWidth(g);
    }
  }
}
