package sama.gui.symbol;

import java.awt.Graphics;

/**
 * setSize only stores the size. The point keeps the base class's two-point polyline at the origin,
 * so size 1 and size 10 draw the same.
 */
public class PointSymbol extends Symbol
{
  public PointSymbol()
  {
    super(1);
  } // End of PointSymbol constructor (1)

  public PointSymbol(int size)
  {
    super(size);
  } // End of PointSymbol constructor (2)

  public int getType()
  {
    return POINT;
  } // End of getType method

  public void setSize(int size)
  {
    this.size = size;
  } // End of setSize method

  public void fill(Graphics g)
  {
    draw(g);
  } // End of fill method
}
// End of PointSymbol class
