package sama.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes rows of text fields, separated by a delimiter (a tab unless given).
 * Each write adds one field to the current row; flush ends the row.
 */
public class DelimitedTextWriter
{
  private static final String LINE_END = System.getProperty("line.separator");

  private final Writer out;
  private final String delimiter;
  /** Whether a field has been written to the current row. */
  private boolean inRow = false;

  public DelimitedTextWriter(OutputStream out)
  {
    this(new BufferedWriter(new OutputStreamWriter(out)));
  }

  public DelimitedTextWriter(Writer out)
  {
    this(out, "\t");
  }

  public DelimitedTextWriter(Writer out, String delimiter)
  {
    this.out = out;
    this.delimiter = delimiter;
  }

  /**
   * Adds a field to the current row, after a delimiter unless it is the first.
   */
  public void write(String field) throws IOException
  {
    if (inRow)
      out.write(delimiter);
    out.write(field);
    inRow = true;
  }

  /**
   * Ends the current row, if a field was written to it, and flushes the output.
   */
  public void flush() throws IOException
  {
    if (inRow)
    {
      out.write(LINE_END);
      inRow = false;
    }
    out.flush();
  }

  /**
   * Ends the current row and closes the output.
   */
  public void close() throws IOException
  {
    flush();
    out.close();
  }
}
