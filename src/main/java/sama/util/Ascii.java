/*
 * Static helpers for printable-ASCII text and fixed-width number strings. filterEscapes and
 * replaceEscapes copy a string and swap each non-printable char for a hex marker or a fixed char.
 * The hex and binary formatters all go through alignRight, which pads short digit strings with '0'
 * and cuts long ones.
 */
package sama.util;

/**
 * This class provides helper methods used with ASCII chars and strings.
 */
public final class Ascii
{
    private Ascii() {}
    
    /**
     * Printable means codes 32 (space) through 126, so 127 and every non-ASCII char count as
     * non-printable.
     */
    public static boolean isPrintable(char c) {
    	return (c >= 32) && (c < 127);
    }
    
    public static String filterEscapes(String s)
    {
        if (s == null) return "";

        int len = s.length();
        StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
        	char c;
            if (isPrintable(c = s.charAt(i))) {
                sb.append(c);
            } else {
                // A tab (9) becomes "(0x09)"; since alignRight keeps only the last two digits,
                // char 0x1234 shows as "(0x34)".
                sb.append("(0x"); sb.append(toHexString(c, 2)); sb.append(")");
            }
        }
        return sb.toString();
    }
    
    public static String replaceEscapes(String s, char replacement)
    {
        if (s == null) return "";

        int len = s.length();
        StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
        	char c;
            if (isPrintable(c = s.charAt(i))) {
                sb.append(c);
            } else {
                sb.append(replacement);
            }
        }
        return sb.toString();
    }

    public static String toHexString(int i, int length)
    {
        return alignRight(Integer.toHexString(i), length, '0');
    }
    
    public static String toHexString(long l, int length)
    {
        return alignRight(Long.toHexString(l), length, '0');
    }
    
    public static String toBinaryString(short i, int length)
    {
        // The short is widened to int, so a negative value yields 32 binary digits, of which
        // alignRight keeps the last length.
        return alignRight(Integer.toBinaryString(i), length, '0');
    }
    
    public static String toBinaryString(long i, int length)
    {
        return alignRight(Long.toBinaryString(i), length, '0');
    }
    
    public static String alignRight(String s, int width, char fillChar)
    {
        StringBuffer sb = new StringBuffer(width);
        // Padding happens only when s is shorter than width: "a" at width 3 gives "00a", while
        // "12345" at width 3 gives "345"; a null s throws.
        for (int i = width - s.length(); i > 0; i--) sb.append(fillChar);
        if (s.length() > width) {
        	sb.append(s.substring(s.length() - width));
        } else {
        	sb.append(s);
        }
        return sb.toString();
    }
}
