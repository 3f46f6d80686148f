package sama.io;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A DataOutput that can be flushed, as written values may be buffered or, for text,
 * collected into rows.
 */
public interface FlushableDataOutput extends DataOutput
{
  public void flush() throws IOException;
}
