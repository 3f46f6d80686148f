package sama.io;

import java.io.Writer;

/**
 * A Writer that discards everything written to it.
 */
public class NullWriter extends Writer
{
  public NullWriter()
  {
  }

  public void write(char[] cbuf, int off, int len)
  {
  }

  public void flush()
  {
  }

  public void close()
  {
  }
}
