package sama.gui.symbol;

import java.awt.Graphics;

/**
 A class to manage polygon symbols
 */


public abstract class Symbol
{
  public static final int BLANK = -1;
  public static final int TRIANGLE = 1;
  public static final int SQUARE = 2;
  public static final int CROSS = 3;
  public static final int POINT = 4;
  public static final int TICK = 5;
  public static final int DIAMOND = 6;

  protected static final int LAST_SYMBOL = DIAMOND;

  /**
   * Default shape used by subclasses whose setSize leaves the arrays alone: two points at the
   * origin.
   */
  protected int[] x =
  { 0, 0};
  protected int[] y =
  { 0, 0};

  protected int N = 2;
  protected int size = 1;


  protected Symbol(int size)
  {
    // Calls the subclass override before the subclass's own field initializers have run. An
    // override must not depend on those fields.
    setSize(size);
  } // End of Symbol constructor


  public static Symbol newSymbol(int symbolType, int size)
  {
    switch (symbolType)
    {
      case TRIANGLE:
        return new TriangleSymbol(size);

      case SQUARE:
        return new SquareSymbol(size);

      case CROSS:
        return new CrossSymbol(size);

      case DIAMOND:
        return new DiamondSymbol(size);

      case BLANK:
        return new BlankSymbol(size);

      // Any type not listed, including POINT, gets a PointSymbol. Putting default ahead of TICK
      // does not change which case matches.
      default:
        // POINT and any unknown type
        return new PointSymbol(size);

      case TICK:
        return new TickSymbol(size);
    }
  } // End of newSymbol method

  public abstract int getType();

  public int getSize()
  {
    return size;
  } // End of getSize method


  public abstract void setSize(int size);


  public void draw(Graphics g)
  {
    // Uses a polyline rather than a polygon, so an outline closes only if the shape repeats its
    // first point.
    g.drawPolyline(x, y, N);
  } // End of draw method


  public void fill(Graphics g)
  {
    g.fillPolygon(x, y, N);
  } // End of fill method



  public void draw(Graphics g, int x, int y)
  {
    // Moves the origin to (x, y) for the shape-relative drawing, then moves it back so the
    // caller's Graphics ends where it started.
    g.translate(x, y);
    draw(g);
    g.translate(-x, -y);
  } // End of draw method (2)


  public void fill(Graphics g, int x, int y)
  {
    g.translate(x, y);
    fill(g);
    g.translate(-x, -y);
  } // End of fill method (2)


  public static class BlankSymbol extends Symbol
  {
    public BlankSymbol()
    {
      super(1);
    } // End of BlankSymbol constructor (1)

    public BlankSymbol(int size)
    {
      super(size);
    } // End of BlankSymbol constructor (2)

    public int getType()
    {
      return BLANK;
    } // End of getType method

    public void setSize(int size)
    {
      this.size = size;
    } // End of setSize method

    public void draw(Graphics g)
    {
    }

    public void fill(Graphics g)
    {
    } // no action
  } // End of BlankSymbol class

} // End of Symbol class
