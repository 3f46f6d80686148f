package sama.lang;

/**
 * Mathematical Utilities.
 */
public final class MathUtils
{
  // Warm numbers
  private static double[] warm_numbers = {0.1,1,2,3,5,10};

  private MathUtils() { }
  
  /**
   * Rounds |y| to a table entry scaled by a power of ten. Down picks the largest entry strictly
   * below, up the next one. For 370, down gives 300 and up gives 500, while 200 gives 100 and 200.
   */
  public static double warmNumber(double y, boolean roundUp)
  {
    // Check if we have to deal with negative numbers.
    boolean negative = (y < 0) ?  true : false;
    if( negative ) y = -y;
    // Determine the power of ten in this value (5 for 100000, -2 for 0.01)
    int exp = exponentOf(y);
    // Scale to a number between 1 and 10. (x.xxx)
    y *= Math.pow(10,-exp);
    // Start with the number 10, which is still too high.
    int i = warm_numbers.length-1;
    // Loop until we find a matching number.
    while( i > 0 )
    {
      // The strict comparison makes an exact table value round down to the entry before it.
      if( !(y > warm_numbers[i]) )
      {
        i--;
      }
      else
      {
        break;
      }
    }
    
    // If roundUp is set to true, get the next bigger number.
    if( roundUp )
    {
      // The scaled value stays below 10, so i is at most 4 and i + 1 is in range.
      y = warm_numbers[i+1];    
    }
    else
    {
      y = warm_numbers[i];
    }
    // Rescale to power of ten
    y *= Math.pow(10,exp);
    // And set to negative again if y was a negative value.
    if( negative ) y *= -1.0d;
    return y;
  }

  /**
   * Returns the base 10 logarithm of a.
   * 
   * @param a  the value
   */
  public static double log10(double a)
  {
    // For exact powers of ten the ratio can fall just short, e.g. 1000 gives 2.9999999999999996.
    return Math.log(a)/Math.log(10d);
  }
  
  /**
   * Returns the base 10 exponent of a particular value.
   * <p>
   * This is equivalent to <code>floor(log10(v))</code>.
   * 
   * @param a  the value
   */
  public static int exponentOf(double a)
  {
    // a must be positive: 0 gives Integer.MIN_VALUE and a negative value gives 0.
    return (int)Math.floor(log10(a));
  }
  
  /**
   * Returns a percentage of the given value (eg v * (pc/100)).
   * 
   * @param v  the value to be reduced/increased
   * @param pc  the percentage to recalculate {@link v} by
   */
  public static int pcent(int v, int pc)
  {
    // Divides first and truncates toward zero: pcent(250, 10) is 25 and pcent(7, 33) is 2.
    return (int)( ((double)v/(double)100) * (double)pc);
  }
  
  /**
   * Converts degrees to radians.
   * @param inDegrees  the angle in degrees
   * @return the angle in radians
   */
  public static double radians(double inDegrees)
  {
    return inDegrees * Math.PI / 180;
  }
  
  /**
   * Converts radians to degrees.
   * @param inRadians  the angle in radians
   * @return the angle in degrees
   */
  public static double degrees(double inRadians)
  {
    return inRadians * 180 / Math.PI;
  }
}
