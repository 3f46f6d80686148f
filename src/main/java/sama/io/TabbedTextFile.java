package sama.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads text files of tab separated fields, one record a line.
 * <p>
 * The stream is read byte by byte with no read-ahead of its own, so a caller may mark
 * and reset a BufferedInputStream around these calls and mix them with its own reads.
 * Lines may end in LF, CR LF or CR.
 */
public final class TabbedTextFile
{
  private static final int TAB = '\t';
  private static final int CR = '\r';
  private static final int LF = '\n';

  private TabbedTextFile()
  {
  }

  /**
   * Reads the first field of the next line, skipping the ends of previous lines and
   * blank lines.
   * @throws EOFException when the stream ends before a line starts
   */
  public static String readFirstField(InputStream in) throws IOException
  {
    int c = in.read();
    while (c == CR || c == LF)
      c = in.read();
    if (c == -1)
      throw new EOFException();
    StringBuffer field = new StringBuffer();
    return readUpTo(in, c, field, true);
  }

  /**
   * Reads the next field of the current line, up to a tab or the end of the line.
   * @throws EOFException when the stream has already ended
   */
  public static String readNextField(InputStream in) throws IOException
  {
    int c = in.read();
    if (c == -1)
      throw new EOFException();
    return readUpTo(in, c, new StringBuffer(), true);
  }

  /**
   * Reads the rest of the line, tabs included, and consumes its end.
   * @throws EOFException when the stream has already ended
   */
  public static String readLastField(InputStream in) throws IOException
  {
    int c = in.read();
    if (c == -1)
      throw new EOFException();
    return readUpTo(in, c, new StringBuffer(), false);
  }

  /**
   * Discards the rest of the current line.
   */
  public static void skipLine(InputStream in) throws IOException
  {
    int c = in.read();
    while (c != -1 && c != CR && c != LF)
      c = in.read();
  }

  /**
   * Collects bytes from c on up to the end of the line (or a tab when stopAtTab), which is
   * consumed but not returned. A CR ends the line at once: the LF of a CR LF pair is
   * skipped by the next readFirstField.
   */
  private static String readUpTo(InputStream in, int c, StringBuffer field, boolean stopAtTab)
    throws IOException
  {
    while (c != -1 && c != CR && c != LF && !(stopAtTab && c == TAB))
    {
      field.append((char)(c & 0xff));
      c = in.read();
    }
    return field.toString();
  }
}
