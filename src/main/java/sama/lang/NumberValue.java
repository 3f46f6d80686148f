/*
 * Describes a number together with its primitive class, and writes it out as big-endian bytes
 * sized by that class. getValueAsBytes picks the width from the primitive type, checks room in the
 * buffer, then stores the value, with floats and doubles going through their raw IEEE bit
 * patterns.
 */
package sama.lang;

public interface NumberValue{
	public Number getNumberValue();
	public Class  getNumberClass();
	public boolean isSigned();
	public boolean isIntegerType();
	public boolean isFloatingPointType();
	/**
	 * bytes are in Big Endian Format like Java
	 */
	public class ByteRepresentation{
		/**
		 * Returns the count of bytes written. A null buffer, a class other than the six primitive
		 * number types, or too little room throws IllegalArgumentException before anything is
		 * written.
		 */
		public static int getValueAsBytes(NumberValue number, byte[] buffer, int offset, int maxBytesInBuffer)  throws IllegalArgumentException{
			if( buffer == null)
				throw new IllegalArgumentException("No buffer to store byte representation");
			int byteLength;
			Class cls = number.getNumberClass();
			if( cls == Byte.TYPE) {
				byteLength = 1;
				checkLength( byteLength, buffer, offset, maxBytesInBuffer);
				buffer[offset] = number.getNumberValue().byteValue();
			}else if( cls  == Short.TYPE) {
				 byteLength = 2;
				 checkLength( byteLength, buffer, offset, maxBytesInBuffer);
				 IntegerNumber.toBigEndianShort( number.getNumberValue().shortValue(), buffer, offset);
			 }else if( cls == Integer.TYPE )  {
				 byteLength = 4;
				 checkLength( byteLength, buffer, offset, maxBytesInBuffer);
				 IntegerNumber.toBigEndianInteger( number.getNumberValue().intValue(), buffer, offset);
			}else if( cls == Long.TYPE)  {
					byteLength = 8;
					checkLength( byteLength, buffer, offset, maxBytesInBuffer);
					IntegerNumber.toBigEndianLong( number.getNumberValue().longValue(), buffer, offset);
			}else if( cls == Float.TYPE) {
					byteLength = 4;
					checkLength( byteLength, buffer, offset, maxBytesInBuffer);
					// Example: 1.0f has bits 0x3F800000, stored as 3F 80 00 00.
					int temp = Float.floatToIntBits( number.getNumberValue().floatValue());
					IntegerNumber.toBigEndianInteger( temp, buffer, offset);
			}else if( cls == Double.TYPE)  {
				byteLength = 8;
				checkLength( byteLength, buffer, offset, maxBytesInBuffer);
				long   tmpl = Double.doubleToLongBits( number.getNumberValue().doubleValue());
				IntegerNumber.toBigEndianLong( tmpl, buffer, offset);
			}
			else throw new IllegalArgumentException("Unknown number class :"+cls);
			return byteLength;
		}
		/**
		 * Uses the same widths as getValueAsBytes, so callers can size a buffer beforehand.
		 */
		public static int getByteLength( NumberValue number){
			int byteLength;
			Class cls = number.getNumberClass();
			if( cls == Byte.TYPE) byteLength = 1;
			else if( cls  == Short.TYPE) byteLength = 2;
			else if( cls == Integer.TYPE )  byteLength = 4;
			else if( cls == Long.TYPE)  byteLength = 8;
			else if( cls == Float.TYPE)  byteLength = 4;
			else if( cls == Double.TYPE)  byteLength = 8;
			else throw new IllegalArgumentException("Unknown number class :"+cls);
			return byteLength;
		}
		private static void checkLength( int byteLength, byte[] buffer, int offset, int maxBytesInBuffer){
			// Both the caller's byte cap and the array end must fit the width; e.g. an int at
			// offset 6 of an 8-byte buffer fails, since 6+4 > 8.
			if( maxBytesInBuffer < byteLength  || (offset+byteLength) > buffer.length)
				throw new IllegalArgumentException("Not enough space to store byte representation");
		}
	}
}
