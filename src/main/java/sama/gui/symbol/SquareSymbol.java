package sama.gui.symbol;

/**
 A class to manage square symbols
 The symbol size refers to half the length of the sides.
 I.e. 5 => 10x10-pixel square
 */

public class SquareSymbol extends Symbol
{

  public SquareSymbol(int size)
  {
    super(size);
  } // End of SquareSymbol constructor

  public int getType()
  {
    return SQUARE;
  } // End of getType method


  public void setSize(int size)
  {
    int[] x =
    { -size, size, size, -size, -size};
    int[] y =
    { -size, -size, size, size, -size};
    this.size = size;
    this.x = x;
    this.y = y;
    N = x.length;
  } // End of setSize method

} // End of SquareSymbol class
