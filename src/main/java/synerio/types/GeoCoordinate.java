/*
 * Represents one coordinate whose external form is a 4-byte big-endian int counting units of
 * SCALE, so 45.5 travels as 45500000. Constructors accept that byte form, a scaled int, a double
 * or text. toString trims zeros from the formatted text.
 */
package synerio.types;

import sama.dataset.geo.GeoLocation;
import sama.lang.IntegerNumber;

public class GeoCoordinate extends GeoLocation.Coordinate
{
   protected static final double SCALE = 1E-6;

public GeoCoordinate()
   {
      super();
   }

   public GeoCoordinate(byte[] b)
   {
      setValueFromBytes(b, 0, b.length);
   }

   public GeoCoordinate(byte[] b, int off, int len)
   {
      setValueFromBytes(b, off, len);
   }

   public GeoCoordinate(int n)
   {
      super(n * SCALE);
   }

   public GeoCoordinate(double n)
   {
      super(n);
   }

   public GeoCoordinate(String s)
   {
      super(s);
   }

   public String toString()
   {
      int offset = 1;
	   double coord = this.doubleValue();
      String coord_str = 
             AsciiFloatAdo.toString(coord, 4, 6, 0);

      // Scanning starts at index 1, so the first character is always dropped. A zero directly
      // before '.' is kept.
      while (
         // Remove all leading zeros not preceding a decimal point.
         (coord_str.charAt(offset) == '0') &&
         (coord_str.charAt(offset+1) != '.') 
      ) offset++;

      // The sign has to be added here because the first character never survives the substring.
      if (coord < 0)
         return "-" + coord_str.substring(offset);
      else
         return coord_str.substring(offset);
   }
   
   public int getByteValueLength()
   {
      return 4;
   }

   public byte[] getValueAsBytes()
   {
      int ext_len = getByteValueLength();
      byte[] b = new byte[ext_len];
      getValueAsBytes(b, 0, ext_len);
      return b;
   }

   public int getValueAsBytes(byte[] b, int off, int len)
   {
      int ext_len = getByteValueLength();

      // A buffer shorter than 4 bytes gets nothing written and a -1 result.
      if (len < ext_len)
         return -1;

      IntegerNumber.toBigEndianInteger(
         (int) (doubleValue() / SCALE), b, off)
      ;
      return ext_len;
   }

   public void setValueFromBytes(byte[] b, int off, int len)
   {
      setValue(SCALE * IntegerNumber.fromBigEndianInteger(b, off));
   }
}
