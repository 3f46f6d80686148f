package sama.gui.glyph;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

/**
 * Takes the width of its text but draws no characters, only the underline and strike-through. An
 * underline can therefore run through the gaps between words.
 */
public class SpaceGlyph extends StyledText
{
  public SpaceGlyph()
  { super(" "); }

  public SpaceGlyph( Font f )
  { super( " ", f ); }

  public SpaceGlyph(String text)
  { super(text); }

  public SpaceGlyph( String text, Font f )
  { super( text, f ); }

    /* draws only the underline and the strike-through; the text itself
     * and the shadow are not drawn.
     */

  protected void draw( Graphics g, int x, int y,
                       boolean isShadowed,
                       boolean isUnderlined,
                       boolean isStrikethrough )
  {
  if( !this.isVisible() ) return;

  if( this.getText() == null ) return;

  if( g==null ) return;

  // With neither line requested nothing is drawn. The shadow flag never has an effect here.
  if( !isUnderlined && !isStrikethrough ) return;

      // get pen color.
  Color currentColor = null;
  Color color        = this.getColor();

  // With no own color, the Graphics' current color is used and left as it is.
  if( color != null )
    {
      currentColor = g.getColor();

      g.setColor(color);
    }

  // Both lines span the glyph's full width.
  int x2 = x + this.getWidth(g);

      // draw the underline

  if( isUnderlined )
    {
      // The underline is one pixel below the baseline, as in StyledSymbol.
      int u = y+1;

      g.drawLine(x, u, x2, u);
    } 

      // draw the strike-through.  Place it at the middle of the ascent.

  if( isStrikethrough )
    {
      // The strike-through is half the ascent above the baseline, so an ascent of 10 puts it 5
      // pixels up.
      int u = y - this.getAscent(g)/2;

      g.drawLine(x, u, x2, u);
    }

      // restore pen color.

  if( color != null )
    g.setColor(currentColor);
  }}
