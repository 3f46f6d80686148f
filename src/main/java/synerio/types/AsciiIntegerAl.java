/*
 * Holds a signed 32-bit int that is written as base-10 text in a fixed field of EXTERNAL_SIZE
 * characters. It can be set from numbers, from text or from a byte range, using helpers inherited
 * from AsciiNumber.
 */
package synerio.types;

import sama.dataset.types.AsciiNumber;

public class AsciiIntegerAl extends AsciiNumber
{
   int value;
   /**
    * Eleven characters fit the longest int text, a sign plus ten digits, as in -2147483648.
    */
   public static final int EXTERNAL_SIZE = 11;

   public AsciiIntegerAl()
   {
      value = 0;
   }

   public AsciiIntegerAl(int n)
   {
      value = n;
   }

   public AsciiIntegerAl(String s)
   {
      super(s);
   }

   public AsciiIntegerAl(byte[] bytes, int offset, int length)
   {
      setValueFromBytes(bytes, offset, length);
   }

   public final int getByteValueLength()
   {
      return EXTERNAL_SIZE;
   }

   public int getValue()
   {
      return value;
   }

   public void setValue(int n)
   {
      value = n;
   }
   /**
    * The cast keeps only the low 32 bits, so 4294967297L becomes 1.
    */
   public void setValue(long n)
   {
      value = (int) n;
   }
   /**
    * Narrowing truncates toward zero and saturates, so 2.9 gives 2 and 1e12 gives
    * Integer.MAX_VALUE.
    */
   public void setValue(double n)
   {
      value = (int) n;
   }

   public int intValue()
   {
      return value; 
   }

   public long longValue()
   {
      return (long) value; 
   }

   public float floatValue()
   {
      return (float) value; 
   }

   public double doubleValue()
   {
      return (double) value; 
   }

   public final Class getNumberClass()
   {
      return Integer.TYPE;
   }

   public boolean isSigned()
   {
      return true;
   }

   public void setValueFromString(String s)
   {
      value = parseInt(s, 10);
   }

   public String toString()
   {
      return toString(value, 10, EXTERNAL_SIZE);
   }

   public static String toString(int n)
   {
      return toString(n, 10, EXTERNAL_SIZE);
   }
}
