package ice.iblite;

import java.io.Serializable;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * One cookie from a Set-Cookie header. Domain, path and name are never null: the domain defaults
 * to the host of the URL that sent it, the path to that URL's directory. A null expiry means a
 * session cookie. Serializable, because CookieSupport writes the stored cookies as a Vector.
 */
class Cookie implements Serializable {
	private static final long serialVersionUID = 1L;

	// Date forms seen in expires attributes: the cookie form, RFC 1123 and the ANSI C form.
	private static final String[] DATE_FORMATS = {
		"EEE, dd-MMM-yy HH:mm:ss zzz",
		"EEE, dd-MMM-yyyy HH:mm:ss zzz",
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"EEE MMM d HH:mm:ss yyyy"
	};

	String name;
	String value;
	String domain;
	String path;
	Date expires;

	/**
	 * "a=1; path=/x; domain=.example.com; expires=Wed, 09-Jun-2021 10:18:14 GMT" gives name a,
	 * value 1. A header without '=' in its first part, or with an empty name, gives null. An
	 * unreadable expires date is ignored (session cookie).
	 */
	static Cookie parseCookie(URL url, String header) {
		if (url == null || header == null) return null;
		StringTokenizer st = new StringTokenizer(header, ";");
		if (!st.hasMoreTokens()) return null;
		String pair = st.nextToken().trim();
		int eq = pair.indexOf('=');
		if (eq < 1) return null;

		Cookie cookie = new Cookie();
		cookie.name = pair.substring(0, eq).trim();
		cookie.value = pair.substring(eq + 1).trim();
		if (cookie.name.length() == 0) return null;

		while (st.hasMoreTokens()) {
			String attr = st.nextToken().trim();
			String key = attr;
			String val = "";
			int e = attr.indexOf('=');
			if (e >= 0) {
				key = attr.substring(0, e).trim();
				val = attr.substring(e + 1).trim();
			}
			if (key.equalsIgnoreCase("domain") && val.length() > 0) {
				cookie.domain = val;
			}
			else if (key.equalsIgnoreCase("path") && val.length() > 0) {
				cookie.path = val;
			}
			else if (key.equalsIgnoreCase("expires")) {
				cookie.expires = parseDate(val);
			}
			else if (key.equalsIgnoreCase("max-age")) {
				try {
					cookie.expires = new Date(System.currentTimeMillis()
						+ Long.parseLong(val) * 1000L);
				}
				catch (NumberFormatException ex) {
				}
			}
		}

		if (cookie.domain == null) cookie.domain = url.getHost();
		if (cookie.path == null) {
			String p = url.getPath();
			int slash = (p == null) ? -1 : p.lastIndexOf('/');
			cookie.path = (slash > 0) ? p.substring(0, slash) : "/";
		}
		return cookie;
	}

	private static Date parseDate(String s) {
		for (int i = 0; i < DATE_FORMATS.length; i++) {
			SimpleDateFormat f = new SimpleDateFormat(DATE_FORMATS[i], Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				return f.parse(s);
			}
			catch (ParseException e) {
			}
		}
		return null;
	}
}
