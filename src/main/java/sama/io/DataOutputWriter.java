/*
 * Turns DataOutput calls into text: each typed write passes one string to the wrapped
 * DelimitedTextWriter, which puts the delimiter before every field of a row but the first. Calling
 * flush ends the row and flushes the output.
 */
package sama.io;

import java.io.IOException;

/**
 * The text FlushableDataOutput: each value written becomes one field of a
 * DelimitedTextWriter, and flush ends the row.
 */
public class DataOutputWriter implements FlushableDataOutput
{
  private final DelimitedTextWriter out;

  public DataOutputWriter(DelimitedTextWriter out)
  {
    this.out = out;
  }

  public void flush() throws IOException { out.flush(); }

  /**
   * Writes the low 8 bits, as an unsigned byte value.
   */
  public void write(int b) throws IOException { out.write(Integer.toString(b & 0xff)); }

  public void write(byte[] b) throws IOException { write(b, 0, b.length); }

  /**
   * Each byte in the range becomes its own field through write(int), so byte -1 gives "255".
   */
  public void write(byte[] b, int off, int len) throws IOException
  {
    for (int i = off; i < off + len; i++)
      write(b[i]);
  }

  public void writeBoolean(boolean v) throws IOException { out.write(String.valueOf(v)); }

  /**
   * Signed, unlike write(int): 255 gives "-1".
   */
  public void writeByte(int v) throws IOException { out.write(Byte.toString((byte)v)); }

  public void writeShort(int v) throws IOException { out.write(Short.toString((short)v)); }

  public void writeChar(int v) throws IOException { out.write(String.valueOf((char)v)); }

  public void writeInt(int v) throws IOException { out.write(Integer.toString(v)); }

  public void writeLong(long v) throws IOException { out.write(Long.toString(v)); }

  public void writeFloat(float v) throws IOException { out.write(Float.toString(v)); }

  public void writeDouble(double v) throws IOException { out.write(Double.toString(v)); }

  public void writeBytes(String s) throws IOException { out.write(s); }

  public void writeChars(String s) throws IOException { out.write(s); }

  /**
   * The string goes out as it is, with no length prefix.
   */
  public void writeUTF(String s) throws IOException { out.write(s); }
}
