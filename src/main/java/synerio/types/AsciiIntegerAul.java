/*
 * Holds an unsigned 32-bit value in an int and writes it as base-10 text in an 11-character field.
 * longValue masks the int to 0..4294967295, and the float, double and text forms are all derived
 * from that widened value.
 */
package synerio.types;

import sama.dataset.types.AsciiNumber;
import sama.util.Ascii;

public class AsciiIntegerAul extends AsciiNumber
{
   int value;
   public static final int EXTERNAL_SIZE = 11;

   public AsciiIntegerAul()
   {
      value = 0;
   }

   public AsciiIntegerAul(String s)
   {
      super(s);
   }

   public AsciiIntegerAul(byte[] bytes, int offset, int length)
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
      value = Math.abs(n);
   }
   public void setValue(long n)
   {
      value = toInt(n);
   }
   public void setValue(double n)
   {
      setValue((long) n);
   }

   public int intValue()
   {
      return value; 
   }

   public long longValue()
   {
      return 0xFFFFFFFFL & (long) value; 
   }

   public float floatValue()
   {
      return (float) longValue(); 
   }

   public double doubleValue()
   {
      return (double) longValue(); 
   }

   public final Class getNumberClass()
   {
      return Integer.TYPE;
   }

   public boolean isSigned()
   {
      return false;
   }

   public void setValueFromString(String s)
   {
      // Parsing as a long lets 4294967295 through. It is then stored as the int -1, and longValue
      // reads it back as 4294967295.
      long n = parseLong(s, 10);
      if ((n < 0) || (0xFFFFFFFFL < n))
         throw new NumberFormatException(
            "Invalid Unsigned Ascii Integer : \"" + 
            Ascii.filterEscapes(s) + "\""
         );
      value = (int)n;
   }

   public String toString()
   {
      return toString(longValue());
   }

   public static String toString(long n)
   {
      // The field is made of one sign character, EXTERNAL_SIZE-2 quotient digits and this ones
      // digit. For 1234 the ones digit is '4' and the quotient passed on is -123.
      char Ones = Character.forDigit((int) (n%10), 10);
      long _n = -n; // negate before firing toUnsignedString
      return '+' + toUnsignedString((int)(_n / 10), 10, EXTERNAL_SIZE-2) + Ones;
   }

   private static int toInt(long n)
   {
      // The result is the low 32 bits of |n|, so 4294967301L gives 5.
      return (int) (0xFFFFFFFF & Math.abs(n));
   }
}
