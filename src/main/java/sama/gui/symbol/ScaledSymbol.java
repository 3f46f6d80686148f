package sama.gui.symbol;

import sama.gui.plot.GraphAxis;

/**
 * Wraps another symbol and sets its pixel size from a size given in axis units. The pixel size is
 * recomputed only when an axis's touch id changes.
 */
public class ScaledSymbol extends Symbol
{
  protected final Symbol symbol;
  protected final GraphAxis axisScale1;
  protected final GraphAxis axisScale2;
  private int touchId1, touchId2;

  // The symbol base size is assumed to be scaledSize/2 e.g. 
  // a radius size for a circle symbol, a (+v and -v) diagonal
  // length for a square etc.
  protected double scale = 1.0;

  /**
   Scales a symbol to a specified size relative to one axis.
   Suited to almost circular symbols (discs or squares)

   @param symbol The symbol to scale
   @param scale The target scaled size in units of axis measure
   @param axisScale The axis that determines how the symbol is scaled

   @exception IllegalArgumentException
   */

  public ScaledSymbol(Symbol symbol, double scale, GraphAxis axisScale)
  {
    // The base constructor calls setSize(0) before axisScale1 is assigned. setSize sees the null
    // axis and returns without doing anything.
    super(0);
    if (symbol == null)
    {
      throw new IllegalArgumentException("Missing Symbol when initialising ScaledSymbol");
    }
    if (axisScale == null)
    {
      throw new IllegalArgumentException("Missing Axis when initialising ScaledSymbol");
    }
    this.symbol = symbol;
    axisScale1 = axisScale;
    axisScale2 = axisScale;
    setScaledSize(scale);
  } // End of ScaledSymbol constructor (1)

  /**
   Scales a symbol to a specified size relative to 2 axes.
   Suited to rectangular symbols that can be scaled differently
   for either axis (the larger pixel size being selected)

   @param symbol The symbol to scale
   @param scale The target scaled size in units of axis measure
   @param axisScale1 The 1st axis that determines how the symbol is scaled
   @param axisScale2 The 2nd axis that determines how the symbol is scaled

   @exception IllegalArgumentException
   */

  public ScaledSymbol(Symbol symbol, double scale,
      GraphAxis axisScale1, GraphAxis axisScale2)
  {
    super(0);
    if (symbol == null)
    {
      throw new IllegalArgumentException("Missing Symbol when initialising ScaledSymbol");
    }
    if (axisScale1 == null)
    {
      throw new IllegalArgumentException("Missing Axis 1 when initialising ScaledSymbol");
    }
    if (axisScale2 == null)
    {
      throw new IllegalArgumentException("Missing Axis 2 when initialising ScaledSymbol");
    }
    this.symbol = symbol;
    this.axisScale1 = axisScale1;
    this.axisScale2 = axisScale2;
    setScaledSize(scale);
  } // End of ScaledSymbol constructor (2)

  public int getType()
  {
    return symbol.getType();
  } // End of getType method

  public double getScaledSize()
  {
    return scale;
  } // End of getScaledSize method

  public void setScaledSize(double scale)
  {
    this.scale = scale;
    // Setting the stored id one below the axis's current id forces getSize to recompute the pixel
    // size on its next call.
    touchId1 = axisScale1.getTouchId() - 1;
  } // End of setScaledSize method

  public static int computePixelSize(GraphAxis axis, double scale)
  {
    return (int) (0.5 + axis.getLength() * scale /
        (axis.getRangeMax() - axis.getRangeMin()));
  } // End of computePixelSize

  public int getSize()
  {
    int newTouchId1 = axisScale1.getTouchId();
    int newTouchId2 = axisScale2.getTouchId();

    // The wrapped symbol is rebuilt only when either axis reports a new touch id. Otherwise the
    // cached pixel size is reused.
    if (newTouchId1 != touchId1 || newTouchId2 != touchId2)
    {
      int size = computePixelSize(axisScale1, scale);
      if (axisScale1 != axisScale2)
      {
        // With two distinct axes the larger of the two pixel sizes wins.
        size = Math.max(size, computePixelSize(axisScale2, scale));
      }
      // A zero or negative result, for example from a reversed or tiny range, is clamped to 1
      // pixel.
      size = Math.max(size, 1);

      symbol.setSize(size);
      touchId1 = newTouchId1;
      touchId2 = newTouchId2;
    }

    return symbol.getSize();
  } // End of getSize method


  public void setSize(int size)
  {
    if (axisScale1 == null)
    {
      return; // still initialising
    }

    getSize(); // make sure sizes are up-to-date

    // using our own recalculated size is inefficient, but safer than using symbol.getSize()
    setScaledSize(size * (axisScale1.getRangeMax() - axisScale1.getRangeMin()) / axisScale1.getLength());
  } // End of setSize method


  public void draw(java.awt.Graphics g)
  {
    // Brings the wrapped symbol's size up to date with the axes before drawing.
    getSize(); // make sure sizes are up-to-date
    symbol.draw(g);
  } // End of draw method


  public void fill(java.awt.Graphics g)
  {
    getSize(); // make sure sizes are up-to-date
    symbol.fill(g);
  } // End of fill method



  public void draw(java.awt.Graphics g, int x, int y)
  {
    getSize(); // make sure sizes are up-to-date
    symbol.draw(g, x, y);
  } // End of draw method (2)


  public void fill(java.awt.Graphics g, int x, int y)
  {
    getSize(); // make sure sizes are up-to-date
    symbol.fill(g, x, y);
  } // End of fill method (2)

} // End of ScaledSymbol class
