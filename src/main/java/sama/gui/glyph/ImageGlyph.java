package sama.gui.glyph;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import sama.image.ImageUtils;

/**
 * An image treated as a glyph whose bottom sits on the baseline. It has no descent or leading, and
 * its ascent and baseline both equal its height.
 */
public class ImageGlyph extends BasicGlyph
{
  private Image     image;
  private Dimension size;

  public ImageGlyph(Image image)
  {
    this.image = image;
    // The size is read only after this wait, because Image.getWidth(null) and getHeight(null)
    // return -1 while the dimensions are not yet known.
    ImageUtils.waitForImage(image);

    // The size is cached once, so every metric and draw uses the dimensions read here.
    this.size  = new Dimension( image.getWidth(null),
                                image.getHeight(null) );
  }


  // returns the height,
  public int getLineSpacing(Graphics g)
  {
    if( !this.isVisible() ) return 0;

    return size.height;
  }
  // returns the width.
  public int getWidth(Graphics g)
  {
    if( !this.isVisible() ) return 0;

    return size.width;
  }
  // returns the height,
  public int getBaseline(Graphics g)
  {
    if( !this.isVisible() ) return 0;

    return size.height;
  }
  // returns 0.
  public int getDescent(Graphics g)
  { return 0; }

  // returns the height,
  public int getAscent(Graphics g)
  {
    if( !this.isVisible() ) return 0;

    return size.height;
  }
  // returns 0.
  public int getLeading(Graphics g)
  { return 0; }

  /* draws the image with its bottom on the baseline; the shadow,
   * underline and strike-through arguments are ignored.
   */
  protected void draw( Graphics g, int x, int y,
                       boolean isShadowed,
                       boolean isUnderlined,
                       boolean isStrikethrough )
  {
    if( !this.isVisible() ) return;

    // y is the baseline, so moving up by the height puts the bottom edge of the image on it.
    y -= size.height;                             // - baseline

    g.drawImage(image, x, y, null);
  }
}
