/*
 * Draws a list item's marker: a bullet when type is 0, or a text label built at construction when
 * type is 1. For text labels the numbering style picks uppercase letters (1), lowercase letters
 * (2), uppercase Roman (3), lowercase Roman (4) or decimal digits, followed by a period and a
 * space. layout measures the box from the font and sets the baseline used by paint and getHeight2,
 * so layout must run before painting.
 */
package ice.iblite;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.PrintGraphics;

class BoxListItem extends BoxLineBreak {
    private int type;
    private int numberingStyle;
    private String marker;
    private int baselineY;
    private Font font;

    BoxListItem(DocContainer docContainer, int fontIdx, int listType, int f, int itemNum) {
        // The parent's break type is always 0. The constructor's listType is kept as type: 0
        // draws a bullet and 1 draws a text marker.
        super(docContainer, 0, fontIdx);
        this.setAttrib(11);
        this.type = listType;
        this.numberingStyle = f;
        if (listType == 1) {
            if (f == 1 || f == 2) {
                // bijective base 26: 1 -> A, 26 -> Z, 27 -> AA
                while (itemNum > 0) {
                    // Decrementing first makes the letters run 1 to 26. For example, 28 becomes
                    // 27, giving B, then 1 becomes 0, giving A, which makes AB.
                    itemNum--;
                    final String alphachar = String.valueOf((char) (65 + itemNum % 26));
                    itemNum /= 26;
                    if (this.marker != null) {
                        this.marker = String.valueOf(alphachar) + this.marker;
                    } else {
                        this.marker = alphachar;
                    }
                }
            } else if (f == 3 || f == 4) {
                // For example, 14 becomes XIV.
                this.marker = this.toRoman(itemNum);
            } else {
                this.marker = String.valueOf(itemNum);
            }
            if (f == 2 || f == 4) {
                this.marker = this.marker.toLowerCase();
            }
            this.marker = String.valueOf(this.marker) + ". ";
        }
    }

    @Override
    void paint(Graphics g) {
        g.setColor(this.color);
        if (this.type == 0) {
            // Centres the bullet in the box. Style 0 draws a filled circle, style 1 a hollow
            // circle (a filled square when printing), and any other style a filled square.
            final int x = this.width / 2 - 4;
            final int y = this.height / 2 - 4;
            if (this.numberingStyle == 0) {
                g.fillOval(x, y, 7, 7);
            } else if (this.numberingStyle == 1) {
                if (g instanceof PrintGraphics) {
                    g.fillRect(x, y, 8, 8);
                } else {
                    g.drawOval(x, y, 8, 8);
                }
            } else {
                g.fillRect(x, y, 8, 8);
            }
        } else if (this.type == 1) {
            g.setFont(this.font);
            g.drawString(this.marker, 0, this.baselineY);
        }
    }

    @Override
    int getHeight2() {
        // Returns the text baseline for text markers and the full height for bullets.
        return baselineY;
    }

    @Override
    void layout(int r, boolean plain) {
        this.font = this.doc.getFont(this.font_idx);
        final FontMetrics metrics = this.doc.getFontMetrics(this.font);
        this.height = metrics.getHeight() + 2;
        if (this.type == 1) {
            // For example, a font height of 15 with descent 3 places the baseline at 12 in a box
            // 17 high.
            this.baselineY = metrics.getHeight() - metrics.getDescent();
            this.width = metrics.stringWidth(this.marker);
        } else {
            // Bullets get a square box as wide as it is tall.
            this.width = this.height;
            this.baselineY = this.height;
        }
    }

    /**
     * Builds one Roman group per decimal digit, starting from the units and prepending each group:
     * 14 gives IV, then X, which makes XIV.
     */
    private String toRoman(int number) {
        String roman = "";
        roman = String.valueOf(this.romanDigit(number % 10, "I", "V", "X")) + roman;
        number /= 10;
        roman = String.valueOf(this.romanDigit(number % 10, "X", "L", "C")) + roman;
        number /= 10;
        roman = String.valueOf(this.romanDigit(number % 10, "C", "D", "M")) + roman;
        number /= 10;
        roman = String.valueOf(this.romanDigit(number % 10, "M", "H", " ")) + roman;
        number /= 10;
        return roman;
    }

    /**
     * Maps one decimal digit to Roman letters using the group's one, five and ten symbols; 0 and
     * any other value give an empty string.
     */
    private String romanDigit(final int dig, final String I, final String V, final String X) {
        switch (dig) {
            case 1: {
                return I;
            }
            case 2: {
                return String.valueOf(I) + I;
            }
            case 3: {
                return String.valueOf(I) + I + I;
            }
            case 4: {
                return String.valueOf(I) + V;
            }
            case 5: {
                return V;
            }
            case 6: {
                return String.valueOf(V) + I;
            }
            case 7: {
                return String.valueOf(V) + I + I;
            }
            case 8: {
                return String.valueOf(V) + I + I + I;
            }
            case 9: {
                return String.valueOf(I) + X;
            }
            default: {
                return "";
            }
        }
    }
}
