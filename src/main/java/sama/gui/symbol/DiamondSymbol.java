package sama.gui.symbol;

public class DiamondSymbol extends Symbol
{

  public DiamondSymbol(int size)
  {
    super(size);
  } // End of DiamondSymbol constructor

  public int getType()
  {
    return DIAMOND;
  } // End of getType method


  public void setSize(int size)
  {
    // Vertices lie size pixels out along each axis. The first point is repeated so the polyline
    // closes the outline.
    int[] x =
    { -size, 0, size, 0, -size};
    int[] y =
    { 0, -size, 0, size, 0};
    this.size = size;
    this.x = x;
    this.y = y;
    N = x.length;
  } // End of setSize method

} // End of DiamondSymbol class
