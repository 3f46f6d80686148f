/*
 * Static helpers that compute integer ranges, either a spread of standard deviations around a mean
 * or the value limits of a 1-to-4-byte pixel, and turn a 1-based index into letters.
 */
package sama.lang;

/**
 * Integer Utilities.
 *
 */
public final class IntegerUtils
{
  private IntegerUtils() {}
    
  public static int[] getRange(double mean, double sd, double sigma)
  {
    int[] range = new int[2];
    range[0] = (int) (mean - sigma*sd);
    range[1] = (int) (mean + sigma*sd + 0.99f);
    return range;
  }

  public static int[] getRange(int numByte, boolean signed)
  {
    int[] range = new int[2];
    range[0] = minPixel(numByte, signed);
    range[1] = maxPixel(numByte, signed);
    return range;
  }

  public static int minPixel(int numByte, boolean signed)
  {
    // The arithmetic shift keeps the sign: one byte gives -128, two bytes -32768.
    return signed ? (Integer.MIN_VALUE >> (4-numByte)*8) : 0;
  }

  public static int maxPixel(int numByte, boolean signed)
  {
    return (signed ? Integer.MAX_VALUE : 0xffffffff) >>> (4-numByte)*8;
  }
  
  public static String letterIndex(int i)
  {
    StringBuffer result = new StringBuffer();
    do
    {
      // Letters count from 1 with no zero digit: 27 yields 'a', then i=1 yields 'a', giving "aa";
      // 26 gives "z".
      final int d = (i - 1) % 26;
      result.insert(0, (char)('a' + d));
      i = (i - 1) / 26;
    } while(i > 0);
    return result.toString();
  }
}
