package sama.io;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * The binary FlushableDataOutput: values are written as DataOutputStream writes them
 * (big-endian).
 */
public class FlushableDataOutputStream extends DataOutputStream implements FlushableDataOutput
{
  public FlushableDataOutputStream(OutputStream out)
  {
    super(out);
  }
}
