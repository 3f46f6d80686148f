package sama.gui.symbol;

public class TickSymbol extends Symbol
{

  public TickSymbol(int size)
  {
    super(size);
  } // End of TickSymbol constructor

  public int getType()
  {
    return TICK;
  } // End of getType method


  public void setSize(int size)
  {
    // Integer arithmetic: size 10 gives sz 8 and hs 4. That traces (-4,8), (-8,4), (-7,3), (-3,7),
    // (8,-8) and back to (-4,8), a stroke about one pixel wide.
    int sz = size * 8 / 10;
    int hs = sz / 2;
    int x[] =
    { -hs, -sz, 1 - sz, 1 - hs, sz, -hs};
    int[] y =
    { sz, hs, hs - 1, sz - 1, -sz, sz};
    this.size = size;
    this.x = x;
    this.y = y;
    N = x.length;
  } // End of setSize method


  public void fill(java.awt.Graphics g)
  {
    // The tick is only about one pixel thick, so its outline is drawn first to keep it visible
    // where the fill alone covers little.
    super.draw(g);
    super.fill(g);
  } // End of fill method

} // End of TickSymbol
