/*
 * Loads a URL on a worker thread and routes the response by its content type. run opens the
 * connection through a BrowserURLLoader and records the possibly redirected URL as the frame's
 * document base. A file ending in .jar is loaded again under a jam URL. GIF and JPEG responses
 * become an HTML image tag, application types are written out by BrowserTools.saveStream, and
 * anything else goes to the parser. Failures are reported as HTML appended to the frame. stop only
 * sets a volatile flag that run checks between steps; it does not interrupt the thread.
 */
package ice.iblite;

import java.awt.Component;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

class ProcessURL implements Runnable {
	private Thread worker;
	private volatile boolean stopped;
	private URL url;
	private FrameInfo frameInfo;
	private Component component;
	private Parser parser;
	private String formData;

	ProcessURL(FrameInfo fi, Component component, Parser parser, URL url, String formData) {
		this.stopped = false;
		this.frameInfo = fi;
		this.component = component;
		this.parser = parser;
		this.url = url;
		this.formData = formData;
	}

	/**
	 * A second call while a worker exists does nothing, so at most one thread is started per
	 * worker reference.
	 */
	void start() {
		if (worker != null)
			return;

		worker = new Thread(this);

		worker.start();
	}

	void stop() {
		stopped = true; 

		// Clearing worker lets start create another thread, but stopped stays true, so that run
		// returns at its first check.
		worker = null; 
	}

	public void run() {
		boolean again;
		BrowserURLLoader loader;
		String contentType;
		// The loop repeats only when a .jar file has been rewritten to a jam URL, which is then
		// loaded from scratch.
		do {
			again = false;

			loader = new BrowserURLLoader(url, formData, component, frameInfo.getPreviousBase());
			if (stopped)
				return;
			Object jsValue = null;
			try {
				// Opening the stream is what makes the connection, so connection failures surface
				// here and end run after an HTML message.
				loader.getInputStream();

				url = loader.getConnection().getURL();
				/* URL could have been redirected. Save this new URL as the 
				   new documents base */
				frameInfo.setDocumentBase(url);
			}
			catch (UnknownHostException e) {
				String htm = "<H4>Unknown host : " + e.getMessage() + "<BR>" + "</H4>";
				frameInfo.htmlAppend(htm);
				return;
			}
			catch (NoRouteToHostException e) {
				String htm = "<hr>\nAn error occurred while connecting to " + url.toString() + "<dl>"
					+ "<dt>The server responded with:</dt><dd>" + e.getMessage() + "</dd></dl>"
					+ "<hr>";
				frameInfo.htmlAppend(htm);
				return;
			}
			catch (BrowserAuthException e) {
				frameInfo.htmlAppend(e.getMessage());
				return;
			}
			catch (Exception | Error e) {
				String htm = "<H4>Cannot connect to " + url.toString() + "</H4>";
				frameInfo.htmlAppend(htm + "<p>" + e.getMessage());
				return;
			}
			contentType = loader.getContentType();
			if (contentType == null)
				contentType = "unknown";
// If it looks like a jar, change the url to jam.
			if (stopped)
				return;
			String fname = url.getFile();
			if (fname.endsWith(".jar") || fname.endsWith(".JAR")) {
				try {
					// The jar connection is closed before the loop reopens under the new URL.
					closeInput(loader);
					url = toJamUrl(url);
					again = true;
				}
				catch (MalformedURLException e) {
					String htm = "A malformed URL was encountered"
						+ "while connecting to " + url.toString()
						+ "<dl><dt>The response was :</dt>" + "<dd>" + e.getMessage() + "</dd></dl>"
						+ "<hr>";
					frameInfo.htmlAppend(htm);
					return;
				}
			}
		} while (again);

		// The image body is not read here; the stream is closed and only an IMG tag naming the URL
		// is appended.
		if (contentType.equals("image/gif") || contentType.equals("image/jpeg")) {
			String htm = "<H4>" + url.toString() + "</H4>" + "<P> <CENTER><IMG SRC=\"" +
				url.toString() + "\"></CENTER>";
			closeInput(loader);
			frameInfo.htmlAppend(htm);
			return;
		}
		// Image and application responses are handled before the stopped check below, so they
		// proceed even if stop was called after the last check.
		if (contentType.startsWith("application")) {
			saveDownload(loader);
			return;
		}
		if (stopped)
			return;
		try {
			LexCache cache = Browser.getCache();
			// Only a load without form data, without '?' in the file part and with a cache present
			// gets a cache cell; otherwise the parser receives null.
			if ((formData == null) && (url.getFile().indexOf('?') < 0) && (cache != null)) {
				LexCacheCell cell = cache.createCell(url, contentType);
				parser.parseFrom(loader, contentType, cell);
			} else {
				parser.parseFrom(loader, contentType, null);
			}
		}
		catch (IOException e) {
			String htm = "<H4>Cannot connect to " + url.toString() + "<BR>" + "</H4>";
			frameInfo.htmlAppend(htm + e.getMessage());
			return;
		}
	}

// PURPOSE : Change a URL with the jar protocol to one with the
// jam protocol.
	private URL toJamUrl(URL url) throws MalformedURLException {
		// The original URL is rebuilt from protocol, host and file, and percent-encoded whole so
		// that its colon and slashes do not split the jam URL; a missing or empty ref defaults to
		// index.html.
		String proto = url.getProtocol();
		String host = url.getHost();
		String file = url.getFile();

		String rurl = proto + "://" + host + file;
		String ref = url.getRef();
		if (ref == null || ref.equals("")) {
			ref = "index.html";
		}
		String encoded = URLEncoder.encode(rurl);
		String jamUrlString = "jam://" + encoded + "/" + ref;
		return (new URL(jamUrlString));
	}

	private void closeInput(BrowserURLLoader loader) {
		try {
			// A failure while closing is ignored, since the response is being discarded anyway.
			loader.getInputStream().close();
		}
		catch (IOException e) {
		}
	}

	private void saveDownload(BrowserURLLoader loader) {
		try {
			BrowserTools tool = new BrowserTools(component);

			// On an IOException only the failure message is appended, and the completion message
			// below is skipped.
			tool.saveStream(loader.getInputStream());
		}
		catch (IOException e) {
			String htm = "<H4>Could not save " + url.toString() + "</H4>";
			frameInfo.htmlAppend(htm);
			return;
		}
		String htm = "<H4>" + url.toString() + "<BR>" + "File download complete </H4>";
		frameInfo.htmlAppend(htm);
	}
}
