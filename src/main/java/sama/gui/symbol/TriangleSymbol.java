package sama.gui.symbol;

public class TriangleSymbol extends Symbol
{

  public TriangleSymbol(int size)
  {
    super(size);
  } // End of TriangleSymbol constructor

  public int getType()
  {
    return TRIANGLE;
  } // End of getType method


  public void setSize(int size)
  {
    // The apex points upward at (0,-size) because AWT y grows downward. The last point repeats the
    // apex to close the outline.
    int[] x =
    { 0, -size, size, 0};
    int[] y =
    { -size, size, size, -size};
    this.size = size;
    this.x = x;
    this.y = y;
    N = x.length;
  } // End of setSize method

} // End of TriangleSymbol class
