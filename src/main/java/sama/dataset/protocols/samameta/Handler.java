package sama.dataset.protocols.samameta;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import sama.util.Debug;

/**
 * Handles URL paths for meta data.
 */
public class Handler extends URLStreamHandler {

  public Handler() {
	super();
  }

  /**
   * Opens a meta data connection for the URL.
   * 
   * @param url URL
   * @exception IOException
   * @return the connection
   */

  public URLConnection openConnection(URL url) throws IOException {
    // IOExceptions pass through unchanged. Any other Throwable is logged and rethrown as an
    // IOException carrying its message.
    try {
      return new MetaDataConnection(url);
    } catch (IOException e) {
      Debug.printStackTrace(e);
      throw e;
    } catch (Throwable e) {
      Debug.printStackTrace(e);
      throw new IOException(e.getMessage());
    }
  }
}
