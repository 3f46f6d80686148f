/*
 * Holds a signed 16-bit short that is written as base-10 text in a fixed 6-character field. The
 * wider numeric setters and the text parser narrow their input to 16 bits without any range check.
 */
package synerio.types;

import sama.dataset.types.AsciiNumber;

public class AsciiIntegerAs extends AsciiNumber
{
   short value;
   /**
    * Six characters fit the longest short text, -32768.
    */
   public static final int EXTERNAL_SIZE = 6;

   public AsciiIntegerAs()
   {
      value = 0;
   }

   public AsciiIntegerAs(String s)
   {
      // Goes through an inherited setValue(String) overload rather than the superclass String
      // constructor.
      setValue(s);
   }

   public AsciiIntegerAs(byte[] bytes, int offset, int length)
   {
      setValueFromBytes(bytes, offset, length);
   }

   public final int getByteValueLength()
   {
      return EXTERNAL_SIZE;
   }

   public void setValue(short n)
   {
      value = n;
   }
   /**
    * Only the low 16 bits survive, so 40000 becomes -25536.
    */
   public void setValue(int n)
   {
      value = (short)n;
   }
   public void setValue(long n)
   {
      value = (short) (int) n;
   }
   /**
    * The double first saturates to an int and then loses its high bits, so 1e10 becomes
    * Integer.MAX_VALUE and then -1.
    */
   public void setValue(double n)
   {
      value = (short) (int) n;
   }

   public short getValue()
   {
      return value;
   }

   public short shortValue()
   {
      return value; 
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
      return Short.TYPE;
   }

   public boolean isSigned()
   {
      return true;
   }

   public void setValueFromString(String s)
   {
      // Text outside the short range wraps instead of failing, so "70000" stores 4464.
      value = (short)parseInt(s, 10);
   }

   public String toString()
   {
      return toString(value, 10, EXTERNAL_SIZE);
   }

   public static String toString(short n)
   {
      return toString(n, 10, EXTERNAL_SIZE);
   }
}
