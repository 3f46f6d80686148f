/*
 * Exposes meta data as HTML pages over URLs whose host is the class name of a registered meta
 * index. addMetaIndex must run first, because it fills the static fields that every connection
 * reads both to locate bundled resources and to match the host. connect defers to the inherited
 * resource handling, then renders the meta data at the URL's file part into the in-memory
 * document, and for any other host falls back to the plain-text error.
 */
package sama.dataset.protocols.samameta;

import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Permission;

import sama.dataset.meta.MetaData;
import sama.dataset.meta.MetaIndex;
import sama.dataset.protocols.AbstractConnection;
import sama.dataset.protocols.HtmlGenerator;
import sama.util.Debug;
import sama.util.HtmlPage;

/**
 * Open and store URL for access to meta data information.
 *
 */

public class MetaDataConnection extends AbstractConnection implements HtmlGenerator {

  private static MetaIndex metaIndex;
  private static Class metaIndexClass;
  private static String metaIndexClassName = null;
  private static final boolean DEBUG = false;

  public static void addMetaIndex(MetaIndex metaRoot) {
    metaIndex = metaRoot;
    try {
      // If the browsable index can't be obtained, the root index passed in stays in use.
      metaIndex = metaIndex.getBrowsableMetaIndex();
    } catch (IOException ex) {
      Debug.printStackTrace(ex);
    }
    metaIndexClass = metaIndex.getClass();
    metaIndexClassName = metaIndexClass.getName();
  }

  protected MetaDataConnection(URL url) throws MalformedURLException, IOException {
   super(url);
  }
  
  protected String getResourcePath() {
    return "/resources/enviview/";
  }
  
  protected Class getResourceClass() {
    return metaIndexClass;
  }
  
  public Permission getPermission() throws IOException {
    return null;
  }

  public void connect() throws IOException {
    try {
    if (connected)
      return;
    super.connect();
    if (connected)
      // Resource document, if requested, was already loaded.
      return;
	 String urlString = getURL().toString();
	 String host = getURL().getHost();
	 String file = getURL().getFile();
    if (host.equals(metaIndexClassName)) {
      contentType = "text/html";
      Writer writer = createDocumentWriter();
      HtmlPage htmlPage = new HtmlPage(writer);
      generateHtml(file, htmlPage);
      writer.write(" \n");
      // Flushing pushes the encoder's pending bytes into the buffer; without it the stream built
      // next could be empty or cut short.
      writer.flush();
      setInputStreamFromDocument();
      connected = true;
      return;
    }
    reportConnectError();
    }
    catch (IOException ex) {
      Debug.printStackTrace(ex);
      throw ex;
    }
    catch (Throwable ex) {
      Debug.printStackTrace(ex);
      // Other throwables are rewrapped so callers only ever see an IOException.
      throw new IOException(ex.getMessage());
    }
  }

  public String generateHtml(String specification, HtmlPage htmlPage) {
    try {
      String path = specification;
      MetaData md = metaIndex.getMetaFromPath(path);
      md.toHtmlPage(htmlPage);
    } catch (InterruptedException ex) {
    } catch (Throwable ex) {
      Debug.printStackTrace(ex);
    }
    return specification;
  }
}
