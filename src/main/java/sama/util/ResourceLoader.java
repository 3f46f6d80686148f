/*
 * Finds classpath resources relative to this class's package and returns either a URL or an open
 * stream, throwing MissingResourceException when nothing is found. Both public methods get this
 * class's Class object on first use through classForName and cache it for later calls.
 */
package sama.util;

import java.io.InputStream;
import java.net.URL;
import java.util.MissingResourceException;

public final class ResourceLoader {
    /**
     * Null until the first lookup. Concurrent first calls may each resolve it, but they store the
     * same Class.
     */
    static Class cachedClass;

    /**
     * Returns the URL of the resource with the given relative path.
     */
    public static URL getURL(String resourceName) {
        // A name without a leading slash resolves inside the sama/util package, while a leading
        // slash starts from the classpath root.
        URL url =
            ((cachedClass == null)
             ? (cachedClass = classForName("sama.util.ResourceLoader"))
             : cachedClass).getResource(resourceName);
        if (url == null)
            throw new MissingResourceException("",
                                               "sama.util.ResourceLoader",
                                               resourceName);
        return url;
    }

    /**
     * Returns an InputStream that reads the given resource with the
     * given relative path.
     */
    public static InputStream getStream(String resourceName) {
        // The caller owns the returned stream and must close it.
        InputStream in =
            ((cachedClass == null)
                ? (cachedClass = classForName("sama.util.ResourceLoader"))
                : cachedClass).getResourceAsStream(resourceName);
        if (in == null)
            throw new MissingResourceException("",
                                               "sama.util.ResourceLoader",
                                               resourceName);
        return in;
	}

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
