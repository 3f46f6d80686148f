package sama.gui.glyph;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Holds the four effect flags and sends every public draw variant through the one protected draw.
 * A subclass therefore supplies only that method and the metrics. Visibility is only stored here,
 * and each subclass decides what a hidden glyph draws and measures.
 */
public abstract class BasicGlyph implements Glyph
{
  /**
   * The defaults make a new glyph visible and plain, with no shadow, strike-through or underline.
   */
  private boolean visible   = true;
  private boolean shadow    = false;
  private boolean strikethrough = false;
  private boolean underline = false;

  /**
   * gets the dimension of the Glyph.  The height is just the line spacing.
   * <p>
   * The implementation of this method is straight forward.
   *
   * @param g the Graphics context on which the calculation is done
   */
  public Dimension getSize(Graphics g)
  {
    // The height is the line spacing, not ascent plus descent, so the size includes the room kept
    // between successive lines.
    return new Dimension(this.getWidth(g), this.getLineSpacing(g));
  }

  /**
   * determines whether or not the Glyph is <b>drawn</b>.  All
   * the metrics will still reflect the Glyph as though it were
   * drawn.  But in should have no effect on the layout of the
   * visible Glyphs.
   */
  public final boolean isVisible()
  {
    // This is final, so the flag is always read straight from the field, though setVisible may
    // still be overridden.
    return this.visible;
  }

  /**
   * sets whether or not the Glyph is <b>drawn</b>.  All
   * the metrics will still reflect the Glyph as though it were
   * drawn.  But in should have no effect on the layout of the
   * visible Glyphs.
   */
  public void setVisible(boolean isVisible)
  {
    this.visible = isVisible;
  }

  /**
   * determines whether or not the Glyph has a shadowed behind it.
   */
  public final boolean isShadowed()
  {
    return this.shadow;
  }

  /**
   * sets whether or not the Glyph has a shadowed behind it.
   */
  public void setShadowed(boolean isShadowed)
  {
    this.shadow = isShadowed;
  }

  /**
   * determines whether or not the Glyph has a strike-through.
   */
  public boolean isStrikeThrough()
  {
    return this.strikethrough;
  }

  /**
   * sets whether or not the Glyph has a strike-through.
   */
  public void setStrikethrough(boolean isStrikethrough)
  {
    this.strikethrough = isStrikethrough;
  }

  /**
   * determines whether or not the Glyph should be underlined.
   */
  public boolean isUnderlined()
  {
    return this.underline;
  }

  /**
   * sets whether or not the Glyph should be underlined.
   */
  public void setUnderlined(boolean isUnderlined)
  {
    this.underline = isUnderlined;
  }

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
  protected abstract void draw(Graphics g, int x, int y,
                               boolean shadow, boolean underline, boolean strikethrough);

  /**
   * draws the Glyph with the effects given by the <code>isUnderlined</code>,
   * <code>isShadowed</code>, and <code>isStrikethrough</code> methods.
   *
   * @param g
   * @param x             the x coordinate of the left side of the Glyph.
   * @param y             the y coordinate of the baseline of the Glyph.
   */
  public final void draw(Graphics g, int x, int y)
  { this.draw(g, x, y, this.shadow, this.underline, this.strikethrough); }

  /**
   * this calculates the width of the Glyph and draws it centered at x
   * with y being the baseline.
   *
   * @param g
   * @param x the x value of the center of the Glyph.
   * @param y the y value of the baseline of the Glyph.
   */
  public void drawCentered(Graphics g, int x, int y)
  {
    // Integer division rounds the half width down, so an odd extra pixel falls right of x. For
    // width 7 at x 100 the glyph spans 97 to 104.
    this.draw(g, x-this.getWidth(g)/2,
                 y,
                 this.shadow,
                 this.underline,
                 this.strikethrough);
  }

  /**
   * this calculates the width of the Glyph and draws it so that the
   * right side is at the specified x value.
   *
   * @param g
   * @param x the x value of the right side of the Glyph.
   * @param y the y value of the baseline of the Glyph.
   */
  public void drawOnLeft(Graphics g, int x, int y)
  {
    // This shifts left by the full width so the right edge lands on x. For width 30 at x 100 the
    // glyph starts at 70.
    this.draw(g, x-this.getWidth(g),
                 y,
                 this.shadow,
                 this.underline,
                 this.strikethrough);
  }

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
                            boolean isStrikethrough)
  {
    // The hints are OR-ed with the glyph's own flags, so a hint can add an effect but never remove
    // one the glyph already has.
    this.draw(g, x, y, isShadowed|this.shadow, isUnderlined|this.underline,
                             isStrikethrough|this.strikethrough);
  }
}
