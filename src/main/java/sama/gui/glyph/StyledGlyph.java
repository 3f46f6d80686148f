package sama.gui.glyph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import sama.gui.Awt;

/**
 * Base for glyphs drawn with a font and a color. The metrics come from the glyph's own font or,
 * failing that, the Graphics' font. They are 0 when the glyph is hidden or g is null.
 */
public abstract class StyledGlyph extends BasicGlyph
{
  /**
   * Font.getFont reads the font named by that system property and falls back to 8-point plain
   * SansSerif when it is not set. This happens once, at class load.
   */
  private static Font defaultFont = Font.getFont("default.font.plot.annotation",
                                                 new Font("SansSerif", Font.PLAIN, 8));
  /**
   * null means inherit. getFont(Graphics) then uses the Graphics' font, and draw keeps the
   * Graphics' color.
   */
  private Font   font = null;
  private Color color = null;

  /**
   * The value is in pixels. StyledSymbol offsets its shadow by one more than this.
   */
  protected final int SHADOW_OFFSET = 2;      // pixels

  public StyledGlyph()
  { super(); }

  /**
   * This constructor creates a Glyph with a specified font.
   *
   * @param font the Font of the Glyph.
   */
  public StyledGlyph(Font font)
  {
    super();
    this.font = font;
  }

  /**
   * This constructor creates a Glyph with a specified color.
   *
   * @param color the Color of the Glyph.
   */
  public StyledGlyph(Color color)
  {
    super();
    this.color = color;
  }

  /**
   * This constructor creates a Glyph with a specified font and color.
   *
   * @param font the Font of the Glyph.
   * @param color the Color of the Glyph.
   */
  public StyledGlyph(Font font, Color color)
  {
    super();
    this.font  = font;
    this.color = color;
  }

  public final Font getFont()
  {
    return this.font;
  }

  public void setFont(Font font)
  {
    this.font = font;
  }

  public final Color getColor()
  {
    return this.color;
  }

  public void setColor(Color color)
  {
    this.color = color;
  }


  /**
   * Returns the recommended distance between two lines.
   * The recommended interline spacing for Windows fonts is:
   * <pre><code>
   *   tmHeight + tmExternalLeading
   * </code></pre>
   * See the containing <code>StyledText</code> for an
   * example of the use of the line spacing.
   *
   * @return the recommended interline spacing.
   */
  public int getLineSpacing(Graphics g)
  {
    if( !this.isVisible() ) return 0;
    
    // Without a Graphics every metric here is 0.
    if( g==null ) return 0;

    FontMetrics fm = this.getFontMetrics(g);
    // FontMetrics.getHeight is leading + ascent + descent. With leading 2, ascent 10 and descent 2
    // this returns 14.
    return fm.getHeight();
  }

  /**
   * Returns the distance above the baseline belonging
   * to this <code>StyledGlyph</code>.
   *
   * @return the distance in pixels from the top of this
   * <code>StyledGlyph</code> to the baseline.
   */
  public int getBaseline(Graphics g)
  {
    if( !this.isVisible() ) return 0;
    
    if( g==null ) return 0;

    FontMetrics fm = this.getFontMetrics(g);
    // This is measured from the top including the leading, so leading 2 and ascent 10 give 12.
    return fm.getLeading() + fm.getAscent();
  }

  /**
   * Returns the distance below the baseline() belonging
   * to this <code>StyledGlyph</code>.
   *
   * @return the distance in pixels from the bottom of this
   * <code>StyledGlyph</code> to the baseline.
   */
  public int getDescent(Graphics g)
  {
    if( !this.isVisible() ) return 0;
    
    if( g==null ) return 0;

    FontMetrics fm = this.getFontMetrics(g);
    return fm.getDescent();
  }

  /**
   * Returns the distance above the baseline belonging
   * to this <code>StyledGlyph</code>.
   *
   * @return the distance in pixels from the top of this
   * <code>Glyph</code> to the baseline, possibly implementation
   * dependent.
   */
  public int getAscent(Graphics g)
  {
    if( !this.isVisible() ) return 0;
    
    if( g==null ) return 0;

    FontMetrics fm = this.getFontMetrics(g);
    return fm.getAscent();
  }

  /**
   * Returns the distance above the top of this
   * <code>StyledGlyph</code> that is reserved.
   * This space may be used to draw accents or
   * may just be white space.  If this <code>StyledGlyph</code>
   * is placed over a bottom-aligned container then the graphics
   * within the leading must not exceed this space since this
   * space is the <i>last</i> that can be covered when two
   * <code>Glyphs</code> are on a different baseline.
   * Therefore, the leading can be accented via this leading
   * space.  If this <code>StyledGlyph</code> is aligned by the
   * baseline (bottom) it must use up any space taken by accents
   * or all baseline positions must be contingent on the leading.
   *
   * @return the distance in pixels from the top of any accent above
   * this <code>Glyph</code> to the top of this <code>Glyph</code>
   * (below the leading).
   */
  public int getLeading(Graphics g)
  {
    if( !this.isVisible() ) return 0;
    
    if( g==null ) return 0;

    FontMetrics fm = this.getFontMetrics(g);
    return fm.getLeading();
  }

  /**
   * set Font to the Graphics.
   */
  protected void setFont(Graphics g)
  {
    // Only the glyph's own font is forced. Otherwise the Graphics keeps its font, and the default
    // applies only when it has none.
    if( font != null ) g.setFont(font);
    else if( g.getFont() == null ) g.setFont(StyledGlyph.defaultFont);
  }

  /**
   * get Font.
   */
  protected Font getFont(Graphics g)
  {
    // The order of precedence is the glyph's own font, then the Graphics' font, then the class
    // default.
    if( font != null )
      return font;
    else if( g==null ) return StyledGlyph.defaultFont;

    Font f = g.getFont();
    if( f==null ) return StyledGlyph.defaultFont;
    else          return f;
  }

  /**
   * get Font metrics.
   */
  protected FontMetrics getFontMetrics(Graphics g)
  {
    Font font = this.getFont(g);
    // Without a Graphics the metrics come from Awt.getFontMetrics for the resolved font.
    if(g==null) return Awt.getFontMetrics(font);
    else        return g.getFontMetrics(font);
  }
}
