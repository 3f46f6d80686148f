package sama.gui.glyph;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * The common contract for text, symbols, images and containers of them. Every metric takes the
 * Graphics because font metrics depend on it, and most implementations here accept a null one.
 * Most implementations also return 0 from their metrics while not visible, so a hidden glyph takes
 * no room when a line or block adds up its members. Containers are themselves Glyphs, so lines,
 * overlays and blocks nest freely.
 */
public interface Glyph
{
  /**
   * gets the dimension of the Glyph.  The height includes
   * all the leading [line spacing].
   * <p>
   * The implementations of this method should return
   * <code>new Dimension(this.getWidth(g), this.getLineSpacing(g))</code>
   *
   * @param g the Graphics context on which the calculation is done
   */
  public Dimension getSize(Graphics g);

  /**
   * the line spacing is the distance from baseline to baseline
   * of two Glyphs on successive lines when each is aligned to
   * drawn at x = 0 (or any other value).  The height of the Glyph
   * used as well as any leading below the baseline is also used.
   */
  public int getLineSpacing(Graphics g);

  /**
   * This is the width in pixels measured right from the x the glyph is drawn at. Lines use it to
   * advance x to the next member, and overlays and blocks use it to align members.
   */
  public int getWidth(Graphics g);

  /**
   * the baseline is the amount of space (measured in pixels)
   * above the bottom of the Glyph.  [The important thing is that a
   * Glyph can be drawn with the baseline at x and y to display it.]
   */
  public int getBaseline(Graphics g);

  /**
   * This is the distance below the baseline, which lines take as the maximum over their members.
   */
  public int getDescent(Graphics g);

  /**
   * This is the distance above the baseline. GlyphMiddleLine and SpaceGlyph use half of it to find
   * the vertical middle of a glyph.
   */
  public int getAscent(Graphics g);

  /**
   * the leading is the amount of space (measured in pixels) above
   * the top of the Glyph that is reserved during layout.  It is
   * used as white space to isolate the Glyph from those around it
   * since no drawing is meant to occur there.
   */
  public int getLeading(Graphics g);

  /**
   * determines whether or not the Glyph is <b>drawn</b>.  All
   * the metrics will still reflect the Glyph as though it were
   * drawn.  But in should have no effect on the layout of the
   * visible Glyphs.
   */
  public boolean isVisible();

  /**
   * sets whether or not the Glyph is <b>drawn</b>.  All
   * the metrics will still reflect the Glyph as though it were
   * drawn.  But in should have no effect on the layout of the
   * visible Glyphs.
   */
  public void setVisible(boolean isVisible);

  /**
   * determines whether or not the Glyph has a shadowed behind it.
   */
  public boolean isShadowed();

  /**
   * sets whether or not the Glyph has a shadowed behind it.
   */
  public void setShadowed(boolean isShadowed);

  /**
   * determines whether or not the Glyph has a strike-through.
   */
  public boolean isStrikeThrough();

  /**
   * sets whether or not the Glyph has a strike-through.
   */
  public void setStrikethrough(boolean isStrikethrough);

  /**
   * determines whether or not the Glyph should be underlined.
   */
  public boolean isUnderlined();

  /**
   * sets whether or not the Glyph should be underlined.
   */
  public void setUnderlined(boolean isUnderlined);

  /**
   * this is *the* method for drawing a Glyph.  The other draw methods
   * ultimately call this method with the same parameters or after adjustment.
   * Implementations will need to handle all the aspects that can be turned on
   * and off.  These include visibility, shadowing, strikethrough, and underlining.
   * They will also have to handle and interpretation of the line metrics - leading,
   * ascent, descent, baseline and line spacing.  [Leading is the blank space above
   * the baseline that belongs to the Glyph.  If the Glyph contains more than one
   * line, then the leading should probably be added to the bottom of the combined
   * metrics.  When two Glyphs are placed on the same baseline, the line spacing
   * is used to determine how much whitespace to leave.  But after adding a Glyph
   * "beneath" (drawn later) one already in place, the amount of the line spacing
   * that is below the baseline (which is usually the descent) should replace the
   * untested, pre-existing descent metric and the line spacing should be
   * recalculated as necessary. Once committed to the canvas, the items should
   * scroll up until they are within a line-spacing of the next Glyph to drawn.]
   *
   * @param g
   * @param x the x coordinate of the left side of the Glyph.
   * @param y the y coordinate of the baseline of the Glyph.
   */
  public void draw(Graphics g, int x, int y);

  /**
   * this calculates the width of the Glyph and draws it centered at x
   * with y being the baseline.
   */
  public void drawCentered(Graphics g, int x, int y);

  /**
   * this calculates the width of the Glyph and draws it so that the
   * right side is at the specified x value.
   *
   * @param g
   * @param x the x value of the right side of the Glyph.
   * @param y the y value of the baseline of the Glyph.
   */
  public void drawOnLeft(Graphics g, int x, int y);

  /**
   * This draws the Glyph just as the <code>draw</code> method, except
   * that it specifies the extra effects that should be associated with this
   * draw.  These are shadow, underline, and strikethrough.  If any of these effects
   * is <code>true</code> then the Glyph will be drawn with that effect in addition
   * to the any effects previously specified.  That is, the Glyph is drawn with
   * the effects the Glyph should have as well as the effects requested by the
   * parameters.
   *
   * @param g
   * @param x the x coordinate of the left side of the Glyph.
   * @param y the y coordinate of the baseline of the Glyph.
   * @param isShadowed    if true then the shadow effect will be drawn in addition to
   *                      any already specified by the <code>isShadowed</code> method.
   *                      If false, then effect is drawn only if <code>isShadowed</code>
   *                      returns true.
   * @param isUnderlined  if true then the underline effect will be drawn in addition to
   *                      any already specified by the <code>isUnderlined</code> method.
   *                      If false, then effect is drawn only if <code>isUnderlined</code>
   *                      returns true.
   * @param isStrikethrough   if true then the strike-through effect will be drawn in
   *                      addition to any already specified by the <code>isStrikethrough</code>
   *                      method. If false, then effect is drawn only if
   *                      <code>isStrikethrough</code> returns true.
   */
  public void drawWithHints(Graphics g,
                            int x, int y,
                            boolean isShadowed,
                            boolean isUnderlined,
                            boolean isStrikethrough);
}
