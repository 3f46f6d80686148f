/*
 * Measures text in a font while counting each '$' or '%' as the font's maximum advance width
 * instead of its own glyph width.
 */
package lt.selmera.util;

import java.awt.FontMetrics;

public class SpecialSymbols {

  private static char specialChars[] = {'$','%'};

  public static boolean isSpecial(char ch) {
    for (char i : specialChars) {
      if (i == ch) {
        return true;
      }
    }
    return false;
  }

  public static int getStringWidth(FontMetrics metrics, String text) {
    String s = "";
    int sc = 0;
    for (int i = 0; i < text.length(); i++) {
      if (!isSpecial(text.charAt(i))) {
        s += text.charAt(i);
      } else {
        sc++;
      }
    }
    // Example: "a$b" measures "ab", then adds one maximum advance for the '$'.
    return metrics.stringWidth(s) + metrics.getMaxAdvance() * sc;

  }

}
