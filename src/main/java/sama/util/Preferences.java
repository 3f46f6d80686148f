package sama.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Static helpers over the JVM-wide system property table, so every value set or loaded here is
 * seen by all code in the process.
 */
public final class Preferences {

    /**
     * Sets a system property.
     */
    public static String setSystemProperty(String propertyName, String propertyValue) {
        // Returns the value previously stored under the name, or null if there was none; a
        // non-String previous value would fail the cast.
        return (String)System.getProperties().put(propertyName, propertyValue);
    }

    /**
     * Returns the string value of a system property.
     */
    public static String getString(String propertyName) {
        return System.getProperty(propertyName);
    }

    /**
     * Returns the string value of a system property, or the specified
     * default if the property is unset.
     */
    public static String getString(String propertyName, String defaultValue) {
        return System.getProperty(propertyName, defaultValue);
    }

    /**
     * Returns the string value of a system property but decodes escape sequences.
     */
    public static String getDecodedString(String propertyName) {
        return decodeEscapes(System.getProperty(propertyName));
    }

    /**
     * Returns the string value of a system property, or the specified
     * default if the property is unset, but decodes escape sequences.
     */
    public static String getDecodedString(String propertyName, String defaultValue) {
        return decodeEscapes(System.getProperty(propertyName, defaultValue));
    }

    /**
     * Looks at a string for backslashes that introduce special characters
     * such as newline (\n), carriage return (\r), tab (\t).  An arbitrary
     * character can also be introduced by preceding it with a backslash.  In
     * that case a backslash alone can be specified by writing two backslashes.
     *
     * @param text The string to look through for escape sequences.
     *
     * @return The new string
     *
     */
    public static final String decodeEscapes(String text) {
        // A null input gives null, so an unset property with no default decodes to null rather
        // than an empty string.
        if (text == null) return null;
        StringBuffer sb = new StringBuffer();
        // Returning the delimiters makes each backslash its own token, so the token after one
        // starts with the escaped character; "a\\tb" gives "a", "\\", "tb".
        StringTokenizer st = new StringTokenizer(text, "\\", true);
        String token;
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if ("\\".equals(token)) {
                // a trailing backslash has nothing to escape and is dropped
                token = st.hasMoreTokens() ? st.nextToken() : null;
                if (token != null) {
                    // Only the first character of the following token is escaped and the rest is
                    // copied as is, so "\\nabc" gives a newline then "abc"; two backslashes give
                    // one. Tokens are never empty, so charAt(0) is always valid.
                    switch (token.charAt(0)) {
                    case 'n': sb.append('\n');  break;
                    case 't': sb.append('\t');  break;
                    case 'r': sb.append('\r');  break;
                    default:  sb.append(token.charAt(0));
                    }
                    sb.append(token.substring(1));
                }
            } else sb.append(token);
        }
        return sb.toString();
    }

    /**
     * Gets a system property value, looks for one of the specified
     * keywords and returns its index, or returns the specified default
     * value if the system property is null, or throws an
     * IllegalArgumentException if the property has any other value.
     * The keywords are typically specified with a private static final array
     *
     *     private static final String[] MODES =
     *         {
     *             "bbs", "shell"
     *         };
     *
     * The property value can be case insensitive so it can be "BBS" or "Bbs"
     * or any other way.
     *
     * @param propertyName The name of the system property to check
     *
     * @param keywords The array of keywords, one of which must match the
     * value of the system property
     *
     * @return The index of the matching keyword
     *
     * @param defaultValue Returned if the system property is unset.
     *
     * @exception IllegalArgumentException If the specified system
     * property is set but matches none of the keywords.
     */
    public static int getKeyword(String propertyName, String[] keywords, int defaultValue) {
        String property = System.getProperty(propertyName);
        // An unset property returns defaultValue as given, even if it is not a valid index into
        // keywords.
        if (property == null) return defaultValue;
        else for (int i = 0; i < keywords.length; i++) {
            // Null entries are skipped; with duplicate keywords the lowest index wins.
            if (keywords[i] != null && property.equalsIgnoreCase(keywords[i])) return i;
        }
        // An empty value also lands here unless some keyword is empty.
        throw new IllegalArgumentException("Invalid keyword '" + property + "' for property " + propertyName);
    }

    /**
     * Loads preferences from the specified file into the system properties.
     */
    public static final void loadPreferenceFile(File preferenceFile) throws IOException {
        FileInputStream preferences = new FileInputStream(preferenceFile);
        try {
            // Keys in the file overwrite existing system properties of the same name; the stream
            // is closed even if loading throws.
            System.getProperties().load(preferences);
        }
        finally {
            preferences.close();
        }
    }

    /**
     * Loads preferences from the specified filename.  If
     * a file by that name is not found, then the user's home
     * directory is searched.  If no file can be read, the method
     * simply returns.
     *
     * fileName The name of the file, it might just be the simple name
     * "preferences.txt" meaning no directory was specified.  We will try
     * the current working directory first, then try the user's home directory.
     */
    public static final void load(String fileName) {
        // A null name is a no-op.
        if (fileName == null) return;
        try {
            loadPreferenceFile(new File(fileName));
        }
        /* If local current directory fails try home directory instead. */
        catch (FileNotFoundException noLocalFile) {
            // If user.home is unset the File constructor ignores the null parent and retries the
            // same relative path.
            String userHome = System.getProperty("user.home");
            try {
                loadPreferenceFile(new File(userHome, fileName));
            }
            catch (IOException exc) {
                // No preferences found.
            }
        }

        /* Ignore other exceptions */
        catch (IOException exc) {
            // No preferences found.
        }
    }

    /**
     * Returns true if the property value is a variant of "YES" or "true".
     */
    private static boolean valueIsTrue(String propertyValue) {
        // Matching is case-insensitive; anything else, including "NO" and the empty string, is
        // false.
        String v = propertyValue.toUpperCase();
        if ("YES".equals(v)) return true;
        if ("TRUE".equals(v)) return true;
        if ("OK".equals(v)) return true;
        if ("1".equals(v)) return true;
        if ("OUI".equals(v)) return true;
        if ("SI".equals(v)) return true;
        if ("JA".equals(v)) return true;
        if ("SURE".equals(v)) return true;
        return false;
    }

    /**
     * Gets a system property value, interprets it as a boolean value,
     * looking for one of a number of variants of "YES" and "true", returns
     * false if the property is unset.
     */
    public static boolean getBoolean(String propertyName) {
        return getBoolean(propertyName, false);
    }

    /**
     * Gets a system property value, interprets it as a boolean value,
     * looking for one of a number of variants of "YES" and "true", returns
     * the specified default value if the property is unset.
     */
    public static boolean getBoolean(String propertyName, boolean defaultValue) {
        String property = System.getProperty(propertyName);
        // The default applies only when the property is unset; a set but unrecognised value is
        // false even when the default is true.
        if (property == null) return defaultValue;
        return valueIsTrue(property);
    }
}
