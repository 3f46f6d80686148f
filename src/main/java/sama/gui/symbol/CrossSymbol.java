package sama.gui.symbol;

/**
 * Draws both diagonals as one polyline through the centre. Size 3 gives (-3,-3) to (3,3), back
 * through (0,0), then (-3,3) to (3,-3).
 */
public class CrossSymbol extends Symbol
{

  public CrossSymbol(int size)
  {
    super(size);
  } // End of CrossSymbol constructor

  public int getType()
  {
    return CROSS;
  } // End of getType method


  public void setSize(int size)
  {
    int[] x =
    { -size, size, 0, -size, size};
    int[] y =
    { -size, size, 0, size, -size};
    this.size = size;
    this.x = x;
    this.y = y;
    N = x.length;
  } // End of setSize method



  public void fill(java.awt.Graphics g)
  {
    draw(g);
  } // End of fill method

} // End of CrossSymbol class
