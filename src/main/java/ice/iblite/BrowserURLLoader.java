package ice.iblite;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;

/**
 * Opens one URL for the browser, through URL.openConnection, so every protocol with a handler
 * works (file, http, and the handlers the application registers). Form data, when given, is sent
 * as a POST body. For http it sends and stores cookies, sends the referring page and asks for a
 * login (AuthDialog) when the server answers 401. The stream is opened once, on the first
 * getInputStream, and handed out again until reopenStream starts it over.
 */
class BrowserURLLoader {
	// The cookies of every page loaded in this program.
	private static CookieSupport cookies = new CookieSupport();

	// Logins asked for before the loader gives up with a BrowserAuthException.
	private static final int MAX_LOGINS = 3;

	private URL url;
	private String formData;
	private Component component;
	private URL referrer;
	private URLConnection connection;
	private InputStream stream;
	private String authorization;

	BrowserURLLoader(URL url) {
		this(url, null, null, null);
	}

	BrowserURLLoader(URL url, String formData, Component component, URL referrer) {
		this.url = url;
		this.formData = formData;
		this.component = component;
		this.referrer = referrer;
	}

	/**
	 * Connects on the first call. An HTTP error answer other than 401 still gives its page (the
	 * error stream) when the server sent one; callers that care check the response code on
	 * getConnection.
	 */
	synchronized InputStream getInputStream() throws IOException {
		if (stream == null) {
			stream = open();
		}
		return stream;
	}

	/**
	 * Closes the current stream and opens the URL again from the start (the form data is sent
	 * again).
	 */
	synchronized void reopenStream() throws IOException {
		close();
		stream = open();
	}

	URLConnection getConnection() {
		return connection;
	}

	/**
	 * The connection the response came on; it gives the content length (-1 when unknown).
	 */
	URLConnection getResponse() {
		return connection;
	}

	String getContentType() {
		if (connection == null) return null;
		return connection.getContentType();
	}

	/**
	 * The whole content; the stream is closed afterwards.
	 */
	byte[] readBytes() throws IOException {
		InputStream in = getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
		}
		finally {
			close();
		}
		return out.toByteArray();
	}

	/**
	 * An image that loads in the background, or null when none can be made for the URL.
	 */
	Image getImage() {
		try {
			return Toolkit.getDefaultToolkit().createImage(url);
		}
		catch (Exception e) {
			return null;
		}
	}

	private void close() {
		if (stream != null) {
			try {
				stream.close();
			}
			catch (IOException e) {
			}
			stream = null;
		}
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).disconnect();
		}
	}

	private InputStream open() throws IOException {
		for (int attempt = 0; ; attempt++) {
			connection = url.openConnection();
			boolean http = connection instanceof HttpURLConnection;
			if (http) {
				cookies.sendCookies(url, connection);
				if (referrer != null && referrer.getProtocol().startsWith("http")) {
					connection.setRequestProperty("Referer", referrer.toExternalForm());
				}
				if (authorization != null) {
					connection.setRequestProperty("Authorization", authorization);
				}
			}
			if (formData != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(formData.getBytes("ISO-8859-1"));
				out.close();
			}
			if (!http) {
				return connection.getInputStream();
			}

			HttpURLConnection hc = (HttpURLConnection) connection;
			int code = hc.getResponseCode();
			cookies.receiveCookies(hc.getURL(), hc);
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
				if (attempt >= MAX_LOGINS || !askLogin(hc)) {
					hc.disconnect();
					throw new BrowserAuthException("<H4>Authorization failed for "
						+ url.toString() + "</H4>");
				}
				hc.disconnect();
				continue;
			}
			if (code >= 400) {
				InputStream error = hc.getErrorStream();
				if (error != null) return error;
			}
			return hc.getInputStream();
		}
	}

	/**
	 * Shows the login dialog over the window of the component. False when there is no window to
	 * show it on or the user cancelled.
	 */
	private boolean askLogin(HttpURLConnection hc) {
		Frame parent = BrowserTools.getParentFrame(component);
		if (parent == null) return false;
		String site = hc.getHeaderField("WWW-Authenticate");
		if (site == null) site = url.getHost();
		AuthDialog dialog = new AuthDialog(parent, site);
		String name = dialog.getUserName();
		String password = dialog.getPassword();
		if (name == null || password == null) return false;
		authorization = "Basic " + Base64.getEncoder().encodeToString(
			(name + ":" + password).getBytes());
		return true;
	}
}
