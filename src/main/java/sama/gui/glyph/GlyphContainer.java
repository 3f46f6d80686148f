package sama.gui.glyph;

import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Vector;

/**
 * A Vector of Glyphs that is itself a Glyph, so containers nest. Like BasicGlyph, it routes the
 * draw variants to one abstract draw. text(i) reads elementData directly, which may be longer than
 * elementCount, so indexes must stay below elementCount.
 */
public abstract class GlyphContainer extends Vector implements Glyph
{
  /**
   * visible and shadow are protected so subclasses read them directly. strikethrough and underline
   * are reachable only through the getters.
   */
  protected boolean visible   = true;
  protected boolean shadow    = false;
  private   boolean strikethrough = false;
  private   boolean underline = false;

  /**
   * creates a GlyphContainer object with no Glyphs.
   */
  public GlyphContainer()
  { super(); }

  /**
   * creates a GlyphContainer object with the one Glyph.
   */
  public GlyphContainer(Glyph sText)
  {
    // The constructors append in argument order, which is the left-to-right order in a line and
    // the top-to-bottom order in a block.
    super();
    this.appendText(sText);
  }

  /**
   * creates a GlyphContainer object with the two Glyphs.
   */
  public GlyphContainer(Glyph sText1, Glyph sText2)
  {
    super();
    this.appendText(sText1);
    this.appendText(sText2);
  }

  /**
   * creates a GlyphContainer object with the three Glyphs.
   */
  public GlyphContainer(Glyph sText1, Glyph sText2, Glyph sText3)
  {
    super();
    this.appendText(sText1);
    this.appendText(sText2);
    this.appendText(sText3);
  }

  /**
   * this constructor creates a GlyphContainer object.
   * @param glyphs the Glyphs that are to be contained in the container.
   */
  public GlyphContainer(Glyph [] glyphs)
  {
    super();
    // A null array throws NullPointerException here. Otherwise the elements are appended in array
    // order.
    int n = glyphs.length;
    for( int i=0; i<n; i++ )
      this.appendText(glyphs[i]);
  }

  /**
   * gets the dimension of the Glyph.  The height is just the line spacing.
   * <p>
   * The implementation of this method is straight forward.
   *
   * @param g the Graphics context on which the calculation is done
   */
  public Dimension getSize(Graphics g)
  {
    // As in BasicGlyph, the height is the line spacing.
    return new Dimension(this.getWidth(g), this.getLineSpacing(g));
  }

  /**
   * determines whether or not the Glyph is <b>drawn</b>.  All
   * the metrics will still reflect the Glyph as though it were
   * drawn.  But in should have no effect on the layout of the
   * visible Glyphs.
   */
  public boolean isVisible()
  {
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
    // Metrics and drawing read the flag on every call, so nothing needs recomputing when it
    // changes.
    if( isVisible == this.visible ) return;
    this.visible = isVisible;
  }

  /**
   * determines whether or not the Glyph has a shadowed behind it.
   */
  public boolean isShadowed()
  {
    return this.shadow;
  }

  /**
   * sets whether or not the Glyph has a shadowed behind it.
   */
  public void setShadowed(boolean isShadowed)
  {
    if( isShadowed == this.shadow ) return;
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
    if( isStrikethrough == this.strikethrough ) return;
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
    if( isUnderlined == this.underline ) return;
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
  public final void draw(Graphics g, int x, int y)
  {
    // This passes the container's own flags as the effects. Each member then ORs them with its own
    // flags in drawWithHints.
    this.draw(g, x, y, this.shadow, this.underline, this.strikethrough);
  }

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
    // Integer division rounds down. For width 7 at x 100 drawing starts at 97.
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
    this.draw(g, x, y, isShadowed|this.shadow, isUnderlined|this.underline,
                             isStrikethrough|this.strikethrough);
  }

  /**
   * append Glyph to the end of the container.  The Glyph also
   * returned since if a Glyph object such as a link is to be retained
   * the retension must be explicitly done by assigning to a local
   * variable.
   * @return the text which is the argument.
   */
  public Glyph add( Glyph sText )
  {
    // Returning the argument lets a caller keep a reference to a glyph created inline in the call.
    // This add(Glyph) overloads Vector.add(Object), which returns boolean, and only a Glyph-typed
    // argument resolves here.
    super.addElement(sText);
    return sText;
  }

  /**
   * append Glyph to the end of the container.
   * @see #add
   */
  public void appendText( Glyph sText )
  {
    // This is the same append as add, without returning the glyph.
    super.addElement(sText);
  }

  /**
   * append String (a StyledText object) to the end of the container.
   * @see #add
   */
  public void appendText( String sText )
  {
    // The String is wrapped in a new StyledText so every element is a Glyph.
    super.addElement(new StyledText(sText));
  }

  /**
   * draws the container with the given effects.
   */
  protected abstract void draw( Graphics g, int x, int y,
                                boolean shadow,
                                boolean underline,
                                boolean strikethrough );

  /* accesses the Vector without type checking. */
  protected Glyph text(int i)
  { return (Glyph) elementData[i]; }
}
