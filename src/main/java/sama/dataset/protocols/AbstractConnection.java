/*
 * Serves URL connections either from class-path resources under the "/RESOURCES/" path, found next
 * to a subclass-chosen class, or from a document a subclass writes into an in-memory UTF-8 buffer.
 * connect handles only the resource case and otherwise leaves connected false, so an overriding
 * connect can tell whether it still has content to produce. To publish a document, a subclass
 * calls createDocumentWriter, writes and flushes, then calls setInputStreamFromDocument, whose
 * stream getInputStream and getContent return.
 */
package sama.dataset.protocols;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringBufferInputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import sama.util.Debug;

public abstract class AbstractConnection extends URLConnection {

  protected InputStream is;
  protected String contentType;
  
  protected abstract String getResourcePath();
  protected abstract Class getResourceClass();
  
  private static final int 
  DEFAULT_BUFFER_SIZE = 16*1024;

  protected AbstractConnection(URL url) throws MalformedURLException, IOException {
	 super(url);
  }
  
  private OutputStreamWriter 
  generatedDocumentWriter;

  private ByteArrayOutputStream 
  generatedDocumentBuffer = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE) {
    public synchronized byte[] toByteArray() {
      return buf;
    }
  };
  
  /**
   * Repeated calls return the same writer, so all output lands in one buffer; the buffer is
   * replaced only when the first writer is created.
   */
  protected Writer 
  createDocumentWriter() throws IOException {
    if (generatedDocumentWriter != null)
      return generatedDocumentWriter;
    generatedDocumentBuffer = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE) {
      // Hands out the internal buffer without copying it
      public synchronized byte[] toByteArray() {
        return buf;
      }
    };
    return generatedDocumentWriter =
        new OutputStreamWriter(generatedDocumentBuffer, "UTF8");
  }

  protected InputStream 
  setInputStreamFromDocument() throws IOException {
    if (generatedDocumentWriter == null)
      return null;
    // toByteArray returns the whole internal array, usually longer than what was written, so
    // size() bounds the stream to the written bytes; characters still held in the writer are
    // missed unless it was flushed.
    return is = new ByteArrayInputStream
        (generatedDocumentBuffer.toByteArray(), 0, generatedDocumentBuffer.size());
  }

  public void connect() throws IOException {
    if (connected)
      return;
	 String urlString = getURL().toString();
	 String protocolHostPort = getURL().getHost();
	 String file = getURL().getFile();
	 Debug.println("Get URL : " + getURL());
	 Debug.println("   Host : " + protocolHostPort);
	 Debug.println("   File : " + file);
	 Debug.println("   Ref  : " + getURL().getRef());
	 if (file.startsWith("/RESOURCES/")) {
      file = file.substring("/RESOURCES/".length());
      contentType = guessContentTypeFromName(file);
      // guessContentTypeFromName gives null for names it does not recognise, so the local
      // extension table is tried next.
      if (contentType == null || contentType.equals("unknown"))
        contentType = getContentTypeFor(file);
      is = getResourceClass().getResourceAsStream(getResourcePath() + file);
      // A missing resource still yields a readable stream, holding the error text.
      if (is == null)
        reportConnectError();
      connected = true;
      return;
	 }
  }
  

  protected void reportConnectError() {
    String msg = "Can't Load : " + getURL();
    is = new java.io.StringBufferInputStream(msg);
    contentType = "text/plain";
    connected = true;
  }

  public Object getContent() throws IOException {
    if (!connected)
      connect();
    return getInputStream();
  }

  public String getContentType() {
    return contentType;
  }

  public InputStream getInputStream() throws IOException {
    if (!connected)
      connect();
    return is;
  }


  private static String contentMap[][] =
  {
    {"html", "text/html"},
    {"htm", "text/html"},
    {"zip", "application/zip"},
    {"txt", "text/plain"},
  };

  /**
   * Matches the text after the last dot, ignoring case: "index.HTM" gives "htm" and so
   * "text/html", while "readme" (no dot) or "file." (empty extension) gives "unknown".
   */
  public static String getContentTypeFor(String fname) {
    String ext = "";
    int dotIndex = fname.lastIndexOf('.');
    if (dotIndex < 0)
      return "unknown";

    try {
      ext = fname.substring(dotIndex + 1);
    }
    catch (StringIndexOutOfBoundsException e) {
    }
    for(int i = 0; i < contentMap.length; i++)
      if (ext.equalsIgnoreCase(contentMap[i][0]))
        return contentMap[i][1];
    return "unknown";
  }


}
