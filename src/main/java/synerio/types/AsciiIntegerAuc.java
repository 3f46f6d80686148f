/*
 * Holds an unsigned 8-bit value in a signed byte and writes it as base-10 text in a 4-character
 * field. Reads mask the byte with 0xFF, so 0..255 always come back non-negative. The numeric
 * setters take the absolute value and keep the low 8 bits, while text parsing rejects anything
 * outside 0..255.
 */
package synerio.types;

import sama.dataset.types.AsciiNumber;
import sama.util.Ascii;

public class AsciiIntegerAuc extends AsciiNumber
{
   byte value;
   public static final int EXTERNAL_SIZE = 4;

   public AsciiIntegerAuc()
   {
      value = 0;
   }

   public AsciiIntegerAuc(String s)
   {
      super(s);
   }

   public AsciiIntegerAuc(byte[] bytes, int offset, int length)
   {
      setValueFromBytes(bytes, offset, length);
   }

   public final int getByteValueLength()
   {
      return EXTERNAL_SIZE;
   }

   public int getValue()
   {
      // The mask undoes sign extension, so a stored byte of -56 reads back as 200.
      return 0xFF & value;
   }

   public void setValue(byte n)
   {
      value = n;
   }
   /**
    * Negatives are mirrored before narrowing, so -200 stores 200, and 300 wraps to 44.
    */
   public void setValue(int n)
   {
      value = (byte) Math.abs(n);
   }
   public void setValue(long n)
   {
      value = (byte) (int) Math.abs(n);
   }
   public void setValue(double n)
   {
      value = (byte) (int) Math.abs(n);
   }

   public byte byteValue()
   {
      return value; 
   }
   public int intValue()
   {
      return 0xFF & value; 
   }

   public long longValue()
   {
      return (long) intValue(); 
   }

   public float floatValue()
   {
      return (float) intValue(); 
   }

   public double doubleValue()
   {
      return (double) intValue(); 
   }

   public final Class getNumberClass()
   {
      return Byte.TYPE;
   }

   public boolean isSigned()
   {
      return false;
   }

   public void setValueFromString(String s)
   {
      int n = parseInt(s, 10);
      if ((n < 0) || (255 < n))
         throw new NumberFormatException(
            "Invalid unsigned 8-bit integer : \"" + 
            Ascii.filterEscapes(s) + "\""
         );
      value = (byte) n;
   }

   public String toString()
   {
      return toString(intValue(), 10, EXTERNAL_SIZE);
   }

   public static String toString(byte n)
   {
      // Masking first makes (byte) -1 format as 255 rather than -1.
      return toString(n & 0xFF, 10, EXTERNAL_SIZE);
   }
}
