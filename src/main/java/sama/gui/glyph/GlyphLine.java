package sama.gui.glyph;

import java.awt.Graphics;

/**
 * Lays its members side by side on one shared baseline, left to right. The width is the sum of the
 * members' widths. The vertical metrics are maxima over the members, so the tallest member sets
 * the line's height.
 */
public class GlyphLine extends GlyphContainer
{
  /**
   * The constructor creates a new GlyphLine object
   */
  public GlyphLine()
  { super(); }

  /**
   *
   * @param  sText   text appended to this GlyphLine
   */
  public GlyphLine(Glyph sText)
  { super(sText); }

  /**
   * The constructor creates a new GlyphLine object
   *
   * @param  sText1  add this present text to the new GlyphLine
   * @param  sText2  add this text after sText1 to the new GlyphLine
   */
  public GlyphLine(Glyph sText1, Glyph sText2)
  { super(sText1, sText2); }

  /**
   * The constructor creates a new GlyphLine object
   *
   * @param  sText1  add this text as the first element of the new GlyphLine
   * @param  sText2  add this text as the second element of the new GlyphLine
   * @param  sText3  add this text as the third element of the new GlyphLine
   */
  public GlyphLine(Glyph sText1, Glyph sText2, Glyph sText3)
  { super(sText1, sText2, sText3); }

  /**
   * this constructor creates a GlyphLine object.
   * @param glyphs the Glyphs that are to be contained in the line.
   */
  public GlyphLine(Glyph [] glyphs)
  { super(glyphs); }
  /**
   * returns the maximum of the linespacing of the component Glyphs
   * or 0 if the line is not visible.
   */
  public int getLineSpacing(Graphics g)
  {
    // A hidden line reports 0 for every metric and draws nothing, so an enclosing block gives it
    // no room.
    if( !visible ) return 0;

    // The maximum is used, not a sum, because members sit side by side. Spacings of 12 and 16 give
    // 16, and an empty line gives 0.
    int     ls  = 0;
    int     n   = elementCount;
    for( int i = 0; i<n; i++ )
      ls = Math.max( ls, this.text(i).getLineSpacing(g) );

    return ls;
  }

  /**
   * returns the sum of the widths of the Glyphs.
   */
  public int getWidth(Graphics g)
  {
    if( !visible ) return 0;

    // The sum is used because members are drawn one after another, so widths of 20 and 30 give 50.
    int     w  = 0;
    int     n   = elementCount;
    for( int i = 0; i<n; i++ )
      w += this.text(i).getWidth(g);

    return w;
  }

  /**
   * returns the maximum of the baseline's of the component Glyphs
   * or 0 if the line is not visible.
   */
  public int getBaseline(Graphics g)
  {
    if( !visible ) return 0;

    int     bl  = 0;
    int     n   = elementCount;
    for( int i = 0; i<n; i++ )
      bl = Math.max( bl, this.text(i).getBaseline(g) );

    return bl;
  }

  /**
   * returns the maximum of the descent of the component Glyphs or 0 if
   * the line is not visible.
   */
  public int getDescent(Graphics g)
  {
    if( !visible ) return 0;

    // Maxima are taken per metric, so ascent, descent and leading may each come from a different
    // member.
    int     bl  = 0;
    int     n   = elementCount;
    for( int i = 0; i<n; i++ )
      bl = Math.max( bl, this.text(i).getDescent(g) );

    return bl;
  }

  /**
   * returns the maximum of the ascent of the component Glyphs or 0 if
   * the line is not visible.
   */
  public int getAscent(Graphics g)
  {
    if( !visible ) return 0;

    int     bl  = 0;
    int     n   = elementCount;
    for( int i = 0; i<n; i++ )
      bl = Math.max( bl, this.text(i).getAscent(g) );

    return bl;
  }

  /**
   * returns the maximum of the leading of the component Glyphs or 0 if
   * the line is not visible.
   */
  public int getLeading(Graphics g)
  {
    if( !visible ) return 0;

    int     bl  = 0;
    int     n   = elementCount;
    for( int i = 0; i<n; i++ )
      bl = Math.max( bl, this.text(i).getLeading(g) );

    return bl;
  }


 /**
  * overrides GlyphContainer draw method
  */
  protected void draw( Graphics g, int x, int y,
                       boolean isShadowed,
                       boolean isUnderlined,
                       boolean isStrikethrough )
  {
    if( !visible ) return;

    int     n   = elementCount;
    for(int i=0; i<n; i++ )
    {
      // Every member shares the baseline y, and only x moves.
      this.text(i).drawWithHints( g, x, y,
                                  isShadowed,
                                  isUnderlined,
                                  isStrikethrough );
      // x advances by the member's width read from the same Graphics, so a member reporting width
      // 0 leaves x where it was.
      x += this.text(i).getWidth(g);
    }
  }
}
