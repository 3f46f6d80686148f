package sama.gui.glyph;

import java.awt.Graphics;

/**
 * Draws all its members on top of each other at the same baseline, each shifted horizontally by
 * the alignment within the widest member. The vertical metrics are GlyphLine's maxima, which fit
 * members that share one position.
 */
public class GlyphOverlay extends GlyphLine implements Glyph
{
  public static final int LEFT           = 0;
  public static final int CENTER         = 1;
  public static final int RIGHT          = 2;
  
  /**
   * This holds LEFT, CENTER or RIGHT whenever it is set through setAlignment.
   */
  protected int      alignment = LEFT;        // specifies the alignment of the block

  /**
   * The constructor creates a new GlyphOverlay object
   */
  public GlyphOverlay()
  { super(); }

  /**
   *
   * @param  sText   text appended to this GlyphOverlay
   */
  public GlyphOverlay(Glyph sText)
  { super(sText); }

  /**
   * The constructor creates a new GlyphOverlay object
   *
   * @param  sText1  add this present text to the new GlyphOverlay
   * @param  sText2  add this text after sText1 to the new GlyphOverlay
   */
  public GlyphOverlay(Glyph sText1, Glyph sText2)
  { super(sText1, sText2); }

  /**
   * The constructor creates a new GlyphOverlay object
   *
   * @param  sText1  add this text as the first element of the new GlyphOverlay
   * @param  sText2  add this text as the second element of the new GlyphOverlay
   * @param  sText3  add this text as the third element of the new GlyphOverlay
   */
  public GlyphOverlay(Glyph sText1, Glyph sText2, Glyph sText3)
  { super(sText1, sText2, sText3); }

  /**
   * this constructor creates a GlyphOverlay object.
   * @param glyphs the Glyphs that are to be contained in the overlay.
   */
  public GlyphOverlay(Glyph [] glyphs)
  { super(glyphs); }

  /**
   * get the block alignment
   */
  public int getAlignment()
  { return this.alignment; }

  /**
   * sets the block alignment
   */
  public synchronized void setAlignment(int alignment)
  {
    switch(alignment)
    {
      case LEFT:    this.alignment = alignment;
                    break;
      case CENTER:  this.alignment = alignment;
                    break;
      case RIGHT:   this.alignment = alignment;
                    break;
      // Any other value throws and leaves the stored alignment unchanged.
      default:      throw new IllegalArgumentException("improper alignment: " +
                                                       alignment);
    }
  }

  /**
   * get the maximum width of the component Glyphs.
   */
  public int getWidth(Graphics g)
  {
    // This reports the widest member's width whether or not the overlay is visible. An empty
    // overlay has width 0.
    int     w   = 0;
    int     n   = elementCount;
    for( int i = 0; i<n; i++ )
      w = Math.max( w, this.text(i).getWidth(g) );

    return w;
  }

  /**
   * overrides the <code>GlyphLine</code> draw method.
   */
  public void draw( Graphics g, int x, int y,
                    boolean isShadowed,
                    boolean isUnderlined,
                    boolean isStrikethrough )
  {
    if( !visible ) return;

    int     n   = elementCount;
    int     o;

    // The width is computed once before the loop so every member is aligned against the same box.
    int width   = this.getWidth(g);
    for(int i=0; i<n; i++ )
    {
      switch(alignment)
      {
        case LEFT:    o = 0;
                      break;
        // With overlay width 40 and a member of width 25, the offset is 15 / 2 = 7.
        case CENTER:  o = (width-this.text(i).getWidth(g))/2;
                      break;
        case RIGHT:   o = width-this.text(i).getWidth(g);
                      break;
        default:      o = 0;
      }
      // Every member is drawn at the same baseline y.
      this.text(i).drawWithHints( g, x+o, y,
                                  isShadowed,
                                  isUnderlined,
                                  isStrikethrough );
    }
  }
}
