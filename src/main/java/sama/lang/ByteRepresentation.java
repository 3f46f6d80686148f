package sama.lang;

/**
 * A Byte Representation is a way of reading and writing an object's contents
 * to and from an array of bytes. 
 * 
 * @see sama.lang.ByteRepresentation.Mutable
 */
public interface ByteRepresentation
{
  /**
   * Returns the number of bytes required to store this object's contents.
   * 
   * @return a value greater than zero
   */
  public int getByteValueLength();
  
  /**
   * Returns the byte representation of this object's contents.
   */
  public byte[] getValueAsBytes();
  
  /**
   * Write the contents of this object as a byte representation, to a buffer 
   * provided. The buffer is considered full from position offset up to position 
   * size - 1. If the contents of this object cannot all be fitted into the specified 
   * buffer range, which must be of size {@linkplain getByteValueLength}() total bytes, 
   * then an IllegalArgumentException is thrown.
   * 
   * @param buffer  the buffer to store the value into
   * @param offset  the position in the buffer to start writing - must be zero or greater
   * @param size  the number of bytes in the buffer - must be greater than offset
   * @return the number of elements written into the buffer
   * @throws IllegalArgumentException if conditions on the parameters are not met
   */
  public int getValueAsBytes(byte[] buffer, int offset, int size) throws IllegalArgumentException;
  
  /**
   * Various utility functions are included in this class.
   */
  public static final class Utils
  { // Utility class, object is never instantiated.
    /**
     * Private so the holder of static helpers cannot be instantiated.
     */
    private Utils() { }
    
    /**
     * Checks whether a provided buffer is a valid array for storing the byte representation
     * of a particular object. The size of the buffer must be enough to contain the object's
     * byte representation, and offset must be zero or greater.
     *
     * @param object  the object whose byte representation is used
     * @param buffer  the array in which the byte representation will be stored 
     * @param offset  the position in the buffer to begin storing
     * @param size  the size of the buffer from position offset.
     */
    public static void checkArguments(ByteRepresentation object, byte[] buffer,
        int offset, int size) throws IllegalArgumentException
    {
      // Only the buffer is null-checked. A null object fails at the getByteValueLength call.
      if(buffer == null)
      {
        throw new IllegalArgumentException("No buffer to store byte representation");
      }
      // The needed length comes from the object, not the caller, so one check serves every
      // representation.
      final int requiredSize = object.getByteValueLength();
      // Both the declared size and the real array length must fit. For an 8-byte object at offset
      // 4, a 10-byte buffer fails because 4 + 8 = 12 > 10, even if size says 8.
      if(size < requiredSize || offset + requiredSize > buffer.length)
      {
        throw new IllegalArgumentException("Not enough space to store byte representation");
      }
    }
  }
  
  /**
   * A mutable byte representation is one that allows setting of the value of the object from an array of bytes.
   */
  public interface Mutable extends Constructor
  {
    /**
     * Reads the value of this object from a byte representation in <code>buffer</code>, starting at position
     * <code>offset</code> and continuing up to <code>size</code> bytes. If enough bytes are not available to
     * read the value, an {@linkplain IllegalArgumentException} is thrown. If there are more than enough bytes,
     * the extra bytes are ignored.
     * 
     * @param buffer the byte array containing the object's byte representation
     * @param offset the position in the array at which to start reading
     * @param size the number of bytes to be read from offset to offset + size - 1
     * @throws IllegalArgumentException thrown if not enough bytes are available to construct the object
     */
    public void setValueFromBytes(byte[] buffer, int offset, int size) throws IllegalArgumentException;
  }
  
  /**
   * A constructor of a byte representation is one that allows you to read the value of the object in its byte
   * representation, but does not allow you to set the value.
   */
  interface Constructor extends ByteRepresentation
  {
  }
}
