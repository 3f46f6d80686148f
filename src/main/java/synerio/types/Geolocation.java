/*
 * Represents a latitude/longitude pair in degrees whose external form is 8 bytes: latitude, then
 * longitude, each a big-endian int counting units of SCALE. getValueAsBytes and setValueFromBytes
 * use the same layout, so (45.5, -73.25) becomes 45500000 at off and -73250000 at off+4.
 */
package synerio.types;

import sama.dataset.Units;
import sama.dataset.geo.GeoLocation;
import sama.lang.ByteRepresentation;
import sama.lang.IntegerNumber;

public class Geolocation extends GeoLocation
   implements 
      ByteRepresentation.Mutable, Units.Natural
{
   protected static final double SCALE = 1E-6;

   public Geolocation()
   {
      super();
   }

   public Geolocation(byte[] b)
   {
      setValueFromBytes(b, 0, b.length);
   }

   public Geolocation(byte[] b, int off, int len)
   {
      setValueFromBytes(b, off, len);
   }

   public Geolocation(int lat, int lon)
   {
      super(lat * SCALE, lon * SCALE);
   }

   public Geolocation(double lat, double lon)
   {
      super(lat, lon);
   }
   
   public Units getUnits()
   {
      return Units.DEGREES;
   }

   public int getByteValueLength()
   {
      return 8;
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

      // A buffer that is too short yields -1, and no bytes are written.
      if (len < ext_len)
         return -1;

      // The int cast truncates toward zero, dropping anything finer than a millionth of a degree.
      IntegerNumber.toBigEndianInteger(
         (int) ((getLatitude().doubleValue()) / SCALE), b, off)
      ;
      IntegerNumber.toBigEndianInteger(
         (int) ((getLongitude().doubleValue()) / SCALE), b, off+4)
      ;
      return ext_len;
   }

   public void setValueFromBytes(byte[] b, int off, int len)
   {
      // len is not consulted here, and 8 bytes are read starting at off whatever its value.
      setLatitude(SCALE * IntegerNumber.fromBigEndianInteger(b, off));
      setLongitude(SCALE * IntegerNumber.fromBigEndianInteger(b, off+4));
   }
}
