package ice.iblite;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

/**
 * Font numbers encode (type * 4 + style) * 7 + size, so 2 types times 4 styles times 7 sizes gives
 * the 56 cache slots. Example: fixed bold size 4 is (4 + 1) * 7 + 4 = 39.
 */
class FontInfo {
    // The base fonts for proportional and fixed text.
    private Font        proportionalFont;
    private Font        fixedFont;

    // This is the cache, containing the fonts of all possible
    // sizes, styles and types.
    private Font[]              fontCache;
    private FontMetrics[]       metricsCache;

    // Font family names for the normal and fixed font types.
    private String[]    families;

    // This array translates between our four font styles and Java's four font styles.
    private int[]               styleTable = {
        Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC
    };

    // This array translates between our seven font size keywords and pointsize number.
    // Font size is calculated as (table entry * base font size) / 256.
    private int[]               sizeTable = {
        171, 171,
        214, 214,
        256, 256,
        299, 299,
        384, 384,
        406, 406,
        512, 512,
    };

    // Identifies the two types of fonts.
    public final static int     NORMAL    =  0;
    public final static int     FIXED     =  1;

    public final static int     PLAIN           =  0;
    public final static int     BOLD            =  1;
    public final static int     ITALIC          =  2;
    public final static int     BOLD_ITALIC     =  3;

    FontInfo() {
        this(
            new Font("SansSerif",  Font.PLAIN, 12),
            new Font("Monospaced", Font.PLAIN, 12));
    }

    /**
     * Both fonts must be non-null, since getFamily is called on them below.
     */
    FontInfo(Font sans, Font mono) {
        if (sans != null)
            proportionalFont = sans;
        if (mono != null)
            fixedFont = mono;

        fontCache = new Font[56];
        metricsCache = new FontMetrics[56];

        families = new String[2];
        families[NORMAL] = proportionalFont.getFamily();
        families[FIXED]  = fixedFont.getFamily();
    }

    synchronized Font getProportionalFont() {
        return proportionalFont;
    }

    synchronized Font getFixedFont() {
        return fixedFont;
    }

    synchronized Font getProportionalFont(int size, int style) {
        return getFont((PLAIN + style) * 7 + size);
    }

    synchronized Font getFixedFont(int size, int style) {
        return getFont((4 + style) * 7 + size);
    }

    // This function retrieves a font from the cache, or creates
    // it on the fly and puts it in the cache.
    synchronized Font getFont(int fontNumber) {
        // Fonts and metrics are created together, so a set font slot means its metrics slot is set
        // too; all access is under this object's monitor.
        if (fontCache[fontNumber] == null)
            createFont(fontNumber);

        return fontCache[fontNumber];
    }

    synchronized FontMetrics getFontMetrics(int fontNumber) {
        if (fontCache[fontNumber] == null)
            createFont(fontNumber);

        return metricsCache[fontNumber];
    }

    private void createFont(int fontNumber)  {
        // Index is size * 2 + type. The table pairs are equal, so both types get the same factor.
        // Example: size 4 with a 12 pt base gives 384 * 12 / 256 = 18 pt; size 0 gives 2052 / 256
        // = 8 pt.
        int  size  = sizeTable[((fontNumber % 7) * 2) + ((fontNumber / 28) % 2)];
        int  dpi;

        if ((fontNumber / 28 % 2) == NORMAL)
            dpi = size * proportionalFont.getSize();
        else
            dpi = size * fixedFont.getSize();

        size = dpi / 256;
        fontCache[fontNumber] = new Font(families[((fontNumber / 28) % 2)],
                         styleTable[(fontNumber / 7) % 4], size);

        metricsCache[fontNumber] = Toolkit.getDefaultToolkit().getFontMetrics(fontCache[fontNumber]);
    }

    // These functions return the font's size, style or type.
    static int getSize(int fontNumber) {
        return fontNumber % 7;
    }

    static int getStyle(int fontNumber) {
        return (fontNumber / 7) % 4;
    }

    static int getType(int fontNumber) {
        return (fontNumber / 28) % 2;
    }

    // These functions set the font's type or size and return
    // the changed font number.
    static int setType(int fontNumber, int fontType) {
        // A type outside 0..1 returns the number unchanged.
        if ((fontType >= 0) && (fontType < 2))
            return ((fontType * 4) + ((fontNumber / 7) % 4)) * 7 + (fontNumber % 7);
        else
            return fontNumber;
    }

    static int setSize(int fontNumber, int fontSize) {
        // A size outside 0..6 returns the number unchanged.
        if ((fontSize >= 0) && (fontSize < 7))
            return (((fontNumber / 28) % 2) * 4 + ((fontNumber / 7) % 4)) * 7 + fontSize;
        else
            return fontNumber;
    }
}
