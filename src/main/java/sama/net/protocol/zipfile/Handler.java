/*
 * Stream handler for zipfile URLs: each opened connection is a ZipURLConnection, already connected
 * before it is returned.
 */
package sama.net.protocol.zipfile;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler{
	public URLConnection openConnection( URL url  )
		throws IOException{
		ZipURLConnection c = new ZipURLConnection( url );
        c.connect();
		return c;
	}
}
