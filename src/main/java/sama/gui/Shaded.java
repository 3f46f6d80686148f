/*
 * Holds one static palette of colors, indexed by the int constants, plus fixed border insets, and
 * paints bevels, buttons, separators, a shaded bar and tabs onto a caller's Graphics. The static
 * initializer picks the frame insets from Awt.windows() and then calls setShades, which fills the
 * shared shades array from SystemColor values or from the fixed array. Each public drawing method
 * turns a size and Insets into inclusive corner coordinates and hands them to the private
 * primitives drawBox, fillBox, drawChippedBox, drawBeveledBoxDown and drawBeveledBoxUp. Each
 * primitive looks its color up in shades. Layered borders shrink the rectangle by one pixel per
 * side for each ring, so outer rings are drawn first.
 */
package sama.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;

/*
    Shaded implements the look-and-feel of SamaGui: the border insets, the
    shades used for panels, text, controls and accents, and the drawing
    helpers for beveled boxes, buttons, separators, bars and tabs.

    The shades are taken from the platform's SystemColors. When system
    colors are not available, a fixed platinum palette is used instead.
  */
public final class Shaded {
    /**
     * A single instance, handed out by zero() and used by the two-argument drawPanelInnerBorder.
     */
    private static final Insets zero = new Insets(0, 0, 0, 0);

    /**
     * Besides the frame insets chosen in the static initializer, this flag makes
     * drawFrameInnerBorder draw the three-ring dark bevel instead of one raised ring.
     */
    private static boolean drawBevelDown = false;   // If this is switched on, frame borders are drawn down.

    /**
     * These are set once in the static initializer and returned as shared instances. Only the
     * frame, window and panel insets and the panel bevels have accessors here.
     */
    private static BetterInsets frameInsets;
    private static BetterInsets windowInsets;
    private static BetterInsets panelInsets;
    private static BetterInsets frameBevels;
    private static BetterInsets windowBevels;
    private static BetterInsets panelBevels;

    /**
     * Indexed by the constants below. Either the fixed palette array itself or a fresh array of
     * shadeCount entries, chosen in setShades.
     */
    private static Color[] shades;
/*
    Colors: Mapping of shades to indices.
*/
    private static final int windowBorderBackground = 0;
    private static final int windowBorderShade = 1;
    private static final int windowBorderHighlight = 2;
    private static final int windowBorder = 3;
    private static final int panelBackground = 4;
    private static final int panelBriteBackground = 5; 
    private static final int panelBorderShade = 6; 
    private static final int panelBorderHighlight = 7;
    private static final int windowBackground = 8;
    private static final int textColor = 9;
    private static final int textBackground = 10;
    private static final int textSelectionColor = 11;
    private static final int textSelectionBackground = 12;
    private static final int textDisabled = 13;
    private static final int controlColor = 14;
    private static final int controlShadow = 15;
    private static final int controlHighlight = 16;
    private static final int controlOutline = 17;
    private static final int controlDarkColor = 18;
    private static final int controlDarkShadow = 19;
    private static final int controlLit = 20;
    /**
     * The five accent entries are not read from SystemColor. setShades derives them from one hue,
     * and drawHorizontalBar3D uses them.
     */
    private static final int accent = 21;
    private static final int accentShadow = 22;
    private static final int accentDarkShadow = 23;
    private static final int accentHighlight = 24;
    private static final int accentLightHighlight = 25;
    /**
     * Length of the array built from SystemColors. Every index constant above is below it.
     */
    private static final int shadeCount = 26;

    /**
     * Used when Awt.noSystemColors() is true. Entry order must follow the index constants.
     * setShades stores a reference to this array, not a copy, so its later adjustments write into
     * this array.
     */
    private static final Color[] shadesMacPlatinum = new Color[] {
        new Color(0xcecece),
        new Color(0x9c9c9c),
        Color.white,
        Color.black,
        new Color(0xdedede),
        new Color(0xefefef),
        new Color(0xadadad),
        Color.white,
        new Color(SystemColor.window.getRGB()),
        Color.black,
        new Color(0xdedede),
        Color.white,
        Color.black,
        new Color(0x666666),
        new Color(0xdedede),
        new Color(0xadadad),
        new Color(0xefefef),
        Color.black,
        new Color(0x9c9c9c),
        new Color(0x525252),
        new Color(0xffff00),
        new Color(0x6666cc),
        new Color(0x333399),
        new Color(0x000055),
        new Color(0x9999ff),
        new Color(0xccccff),
        null,
    };

    static {
        panelInsets = new BetterInsets(1,1,1,1);
        panelBevels = new BetterInsets(2,2,2,2);

        // On Windows the frame border grows from one pixel of insets and two of bevel to three and
        // four.
        if (Awt.windows()) {
            drawBevelDown = true;
        }
        if (drawBevelDown) {
            frameInsets = new BetterInsets(3,3,3,3);
            frameBevels = new BetterInsets(4,4,4,4);
        }
        else {
            frameInsets = new BetterInsets(1,1,1,1);
            frameBevels = new BetterInsets(2,2,2,2);
        }
        windowInsets = new BetterInsets(1,2,1,2);
        windowBevels = new BetterInsets(3,4,3,4);

        // Runs during class initialization, so shades is filled before any getter or drawing
        // method can read it.
        setShades();
    }

    /**
     * No instances. Every member is static.
     */
    private Shaded() { }
/*
    Interface
    ---------
*/
    public static final Color getBackground() { return shades[panelBackground]; }

    /**
     * Returns the value after setShades' adjustment, which may be a blend of the panel background
     * and the border highlight rather than the system color.
     */
    public static final Color getBriteBackground() { return shades[panelBriteBackground]; }

    public static final Color getTextColor() { return shades[textColor]; }

    public static final Color getDisabledTextColor() { return shades[textDisabled]; }

    public static final Color getTextSelectionColor() { return shades[textSelectionColor]; }

    public static final Color getTextSelectionBackground() { return shades[textSelectionBackground]; }

    public static final Color getWindowBorderColor() { return shades[windowBorder]; }

    public static final Color getControlColor() { return shades[controlColor]; }

    public static final Color getDarkControlColor() { return shades[controlDarkColor]; }

    /**
     * Each accessor returns the shared object, not a copy.
     */
    public static final BetterInsets frameInsets() { return frameInsets; }

    public static final BetterInsets panelInsets() { return panelInsets; }

    public static final BetterInsets windowInsets() { return windowInsets; }

    public static final BetterInsets panelBevels() { return panelBevels; }

    public static final Insets zero() { return zero; }
/*
    Background
*/
    public static void insetFill(Graphics g, Dimension size, Insets i, Color color)
    {
        // Fills only the area inside the insets. For example, a size of 100x40 with insets of 1 on
        // every side gives fillRect(1, 1, 98, 38).
        int x, y, w, h;

        x = i.left;
        y = i.top;
        w = size.width - (i.left + i.right);
        h = size.height - (i.top + i.bottom);

        g.setColor(color);
        g.fillRect(x, y, w, h);
    }
/*
    Rectangle Border Drawing Methods
    --------------------------------
*/
    public static void drawDarkBoxBorder(Graphics g, Dimension size, Insets i)
    {
        // The corners are inclusive: x2 = x1 + w - 1. For example, a size of 100x40 with zero
        // insets gives (0,0)-(99,39).
        int x1, y1, x2, y2, w, h;

        x1 = i.left;
        y1 = i.top;
        w = size.width - (i.left + i.right);
        h = size.height - (i.top + i.bottom);
        x2 = x1 + w - 1;
        y2 = y1 + h - 1;
                
        drawDarkBeveledBoxDownUp(g, x1, y1, x2, y2);
    }

    public static void drawLightBoxBorder(Graphics g, Dimension size, Insets i)
    {
        int x1, y1, x2, y2, w, h;

        x1 = i.left;
        y1 = i.top;
        w = size.width - (i.left + i.right);
        h = size.height - (i.top + i.bottom);
        x2 = x1 + w - 1;
        y2 = y1 + h - 1;

        // 7 and 6 are the indices panelBorderHighlight and panelBorderShade. The highlight
        // rectangle is drawn one pixel down and right, and the shade rectangle is drawn over it,
        // which gives an etched line.
        drawLightBeveledBoxDownUp(g, x1, y1, x2, y2, 7, 6);
    }
/*
    Rectangles
*/
    public static void drawFrameInnerBorder(Graphics g, Dimension size, Insets i)
    {
        int x1, y1, x2, y2, w, h;
        
        x1 = i.left;
        y1 = i.top;
        w = size.width - (i.left + i.right);
        h = size.height - (i.top + i.bottom);
        x2 = x1 + w - 1;
        y2 = y1 + h - 1;

        // The bevel-down case uses three nested rings. The other case draws one raised ring with
        // index 2 (windowBorderHighlight) on top and left and index 1 (windowBorderShade) on
        // bottom and right.
        if (drawBevelDown)
            drawDarkBeveledBoxDownUp(g, x1, y1, x2, y2);
        else
            drawBeveledBoxUp(g, x1, y1, x2, y2, 2, 1);
    }

    public static void drawWindowInnerBorder(Graphics g, Dimension size, Insets i)
    {
        int x1, y1, x2, y2, w, h;

        x1 = i.left;
        y1 = i.top;
        w = size.width - (i.left + i.right);
        h = size.height - (i.top + i.bottom);
        x2 = x1 + w - 1;
        y2 = y1 + h - 1;

        // drawRect covers x1..x2 inclusive, so a size of 100x40 gives an outline over
        // (0,0)-(99,39).
        drawBox(g, x1, y1, x2, y2, windowBorder);

        // Drawing the outline again one pixel smaller on the right and bottom makes those two
        // edges two pixels thick, at (0,0)-(98,38) in the 100x40 example.
        x2--;   y2--;
        drawBox(g, x1, y1, x2, y2, windowBorder);

        x1++;   y1++;
        x2--;   y2--;
        // The raised ring then sits at (1,1)-(97,37), inside both outlines.
        drawBeveledBoxUp(g, x1, y1, x2, y2, windowBorderHighlight, windowBorderShade);
    }

    public static void drawPanelInnerBorder(Graphics g, Dimension size) {
        // Without insets, the ring is drawn on the component's outermost pixels.
        drawPanelInnerBorder(g, size, zero);
    }

    public static void drawPanelInnerBorder(Graphics g, Dimension size, Insets i)
    {
        int x1, y1, x2, y2, w, h;

        x1 = i.left;
        y1 = i.top;
        w = size.width - (i.left + i.right);
        h = size.height - (i.top + i.bottom);
        x2 = x1 + w - 1;
        y2 = y1 + h - 1;

        // drawBeveledBoxDown puts the first tone on the bottom and right and the second on the top
        // and left. Passing the highlight first makes the ring look sunken.
        drawBeveledBoxDown(g, x1, y1, x2, y2, panelBorderHighlight, panelBorderShade);
    }

    public static void drawDeepInnerBorder(Graphics g, Dimension size, Insets i)
    {
        int x1, y1, x2, y2, w, h;

        x1 = i.left;
        y1 = i.top;
        w = size.width - (i.left + i.right);
        h = size.height - (i.top + i.bottom);
        x2 = x1 + w - 1;
        y2 = y1 + h - 1;

        // A sunken ring with a darker top-left edge, the dark shadow, than drawPanelInnerBorder
        // uses. drawDeepBackground calls it after filling.
        drawBeveledBoxDown(g, x1, y1, x2, y2, controlColor, controlDarkShadow);
    }
    
    public static void drawBoxedInnerBorder(Graphics g, Dimension size, Insets i)
    {
        int x1, y1, x2, y2, w, h;

        x1 = i.left;
        y1 = i.top;
        w = size.width - (i.left + i.right);
        h = size.height - (i.top + i.bottom);
        x2 = x1 + w - 1;
        y2 = y1 + h - 1;

        drawBeveledBoxDown(g, x1, y1, x2, y2, panelBorderHighlight, panelBorderShade);
        
        x1++;   y1++;
        x2--;   y2--;
        
        // The windowBorder outline sits one pixel inside the sunken ring. That ring leaves its
        // top-right and bottom-left corner pixels unpainted.
        drawBox(g, x1, y1, x2, y2, windowBorder);
    }

    public static void drawPanelUpBorder(Graphics g, Dimension size, Insets i)
    {
        int x1, y1, x2, y2, w, h;

        x1 = i.left;
        y1 = i.top;
        w = size.width - (i.left + i.right);
        h = size.height - (i.top + i.bottom);
        x2 = x1 + w - 1;
        y2 = y1 + h - 1;

        /* Outline. */
        drawBox(g, x1, y1, x2, y2, controlOutline);

        /* Background beveled up. */
        x1++;   y1++;
        x2--;   y2--;
        // The raised ring uses panelBackground as its light tone, so only the bottom and right
        // edges stand out in the shade color.
        drawBeveledBoxUp(g, x1, y1, x2, y2, panelBackground, panelBorderShade);

        /* Background beveled highlight around shadow. */
        x1++;   y1++;
        x2--;   y2--;
        // The inner ring uses panelBackground as its dark tone, so only the top and left edges
        // show the highlight. Together the two rings grade from highlight to shade.
        drawBeveledBoxUp(g, x1, y1, x2, y2, panelBorderHighlight, panelBackground);
    }
/*
    Buttons
*/
    public static void drawButtonBorder(Graphics g, Dimension size, boolean down) {
        // Ignores insets and always covers the whole size from (0,0). Only the three border rings
        // are painted, and the face is left as it was.
        int x1 = 0, y1 = 0;
        int x2 = size.width;
        int y2 = size.height;
        x2 = x1 + x2 - 1;
        y2 = y1 + y2 - 1;

        // Draw outer box.
        drawChippedBox(g, x1, y1, x2, y2, controlOutline);

        // Pressed draws two sunken rings and released draws two raised rings. Either way the
        // border is three pixels thick, so the face area is the same in both states.
        if (down) {
            // Shadowed beveled down
            x1++;   y1++;
            x2--;   y2--;
            drawBeveledBoxDown(g, x1, y1, x2, y2, controlShadow, controlDarkShadow);

            // Shadowed beveled down
            x1++;   y1++;
            x2--;   y2--;
            drawBeveledBoxDown(g, x1, y1, x2, y2, controlShadow, controlDarkShadow);
        }
        else {
            // Lit beveled up
            x1++;   y1++;
            x2--;   y2--;
            drawBeveledBoxUp(g, x1, y1, x2, y2, controlHighlight, controlShadow);

            // Lit beveled up
            x1++;   y1++;
            x2--;   y2--;
            drawBeveledBoxUp(g, x1, y1, x2, y2, controlHighlight, controlShadow);
        }
    }

    /**
     * The enabled flag changes only the outline color, controlShadow instead of controlOutline.
     * Bevels and face colors don't depend on it.
     */
    public static void drawButton(Graphics g, Dimension size, boolean down, boolean lit, boolean enabled) {
        int x1 = 0, y1 = 0;
        int x2 = size.width;
        int y2 = size.height;
        x2 = x1 + x2 - 1;
        y2 = y1 + y2 - 1;

        // Draw outer box.
        drawChippedBox(g, x1, y1, x2, y2, enabled ? controlOutline : controlShadow);
        
        // Pressed: after the outline and two sunken rings, the face is filled with
        // controlDarkColor from three pixels in. For a 40x20 button that is fillBox (3,3)-(36,16),
        // 34x14 pixels.
        if (down) {
            // Shadowed beveled down
            x1++;   y1++;
            x2--;   y2--;
            drawBeveledBoxDown(g, x1, y1, x2, y2, controlShadow, controlDarkShadow);

            // Shadowed beveled down
            x1++;   y1++;
            x2--;   y2--;
            drawBeveledBoxDown(g, x1, y1, x2, y2, controlShadow, controlDarkShadow);

            // Background beveled around inner shadow.
            x1++;   y1++;
            x2--;   y2--;
            fillBox(g, x1, y1, x2, y2, controlDarkColor);
        }
        else {
            // Lit beveled up
            x1++;   y1++;
            x2--;   y2--;
            drawBeveledBoxUp(g, x1, y1, x2, y2, controlHighlight, controlShadow);

            // Lit beveled up
            x1++;   y1++;
            x2--;   y2--;
            drawBeveledBoxUp(g, x1, y1, x2, y2, controlHighlight, controlShadow);

            // Draw the lit outline inside the bevels.
            if (lit) {
                // Two controlLit rings inside the bevels move the face fill two more pixels in. In
                // the 40x20 example the face becomes (5,5)-(34,14), 30x10 pixels.
                x1++;   y1++;
                x2--;   y2--;
                drawBox(g, x1, y1, x2, y2, controlLit);

                x1++;   y1++;
                x2--;   y2--;
                drawBox(g, x1, y1, x2, y2, controlLit);
            }

            // Background beveled around inner shadow.
            x1++;   y1++;
            x2--;   y2--;
            fillBox(g, x1, y1, x2, y2, controlColor);
        }
    }
/*
    Lines
*/
    public static void drawPanelSeparator(Graphics g, int x1, int y1, int x2, int y2) {
        // Draws the shade line first, then the highlight line one pixel further right for a
        // vertical line or lower for a horizontal one. For example, (10,5)-(90,5) puts the shade
        // on row 5 and the highlight on row 6.
        g.setColor(shades[panelBorderShade]);
        g.drawLine(x1, y1, x2, y2);

        // Both x values shift together, so the x1 != x2 test below gives the same answer as
        // before. A diagonal line shifts in both directions, and a single point is overdrawn in
        // place.
        if (y1 != y2) {
            x1++;  x2++;
        }

        if (x1 != x2) {
            y1++;  y2++;
        }

        g.setColor(shades[panelBorderHighlight]);
        g.drawLine(x1, y1, x2, y2);
    }
    
    public static void drawDeepBackground(Graphics g, Dimension size, BetterInsets backgroundInsets) {
        Color d;
        int x, y, h;

        // Fill, then the sunken ring. The two vertical lines drawn next overwrite the ring's left
        // edge and the column beside it.
        insetFill(g, size, backgroundInsets, getControlColor().darker());
        drawDeepInnerBorder(g, size, backgroundInsets);
        x = backgroundInsets.left;
        y = backgroundInsets.top;
        // The extra 1 makes y + h the last inside row. With a height of 40 and top and bottom
        // insets of 2, the line spans rows 2..37, the same rows as the ring's left edge.
        h = size.height - (backgroundInsets.top + backgroundInsets.bottom + 1);
        d = getDarkControlColor().darker();

        // The outermost column gets the darkest shade (dark control color darkened twice), and the
        // next column gets it darkened once, so the left side reads as a deeper shadow.
        g.setColor(d.darker());
        g.drawLine(x, y, x, y + h);
        x++;
        g.setColor(d);
        g.drawLine(x, y, x, y + h);
    }
/*
    Horizontal Bars
    ---------------
*/
    public static void drawHorizontalBar3D(Graphics g, Dimension size, BetterInsets barInsets)
    {
        int x, y, w, h;

        x = barInsets.left;
        y = barInsets.top;
        w = size.width - (barInsets.left + barInsets.right);
        h = size.height - (barInsets.top + barInsets.bottom);

        // Paints the accent fill first, then lines in five tones that lighten toward a white core,
        // so the bar looks rounded. Only the width is checked. Each further width step adds more
        // inner lines.
        g.setColor(shades[accent]);
        g.fillRect(x, y, w, h);

        // Narrower than two pixels, the bar stays a flat accent fill.
        if (w < 2) {
            return;
        }

        g.setColor(shades[accentDarkShadow]);
        // Above three pixels wide, the bottom row and right column get the darkest tone and the
        // top row gets the shadow.
        if (w > 3) {
            g.drawLine(x+2, y+h-1, x+w-1, y+h-1);
            g.drawLine(x+w-1, y+1, x+w-1, y+h-2);
            g.setColor(shades[accentShadow]);
            g.drawLine(x+2, y, x+w-1, y);
        }
        g.setColor(shades[accentShadow]);
        if (w > 4) {
            g.drawLine(x+2, y+h-2, x+w-2, y+h-2);
        }
        g.drawLine(x+w-2, y+2, x+w-2, y+h-3);
        g.drawLine(x+1, y+h-1, x+1, y+h-1);

        g.setColor(shades[accentHighlight]);
        if (w > 5) {
            g.drawLine(x+2, y+2, x+w-3, y+2);
            g.drawLine(x+2, y+h-4, x+w-3, y+h-4);
        }
        g.drawLine(x+1, y+h-3, x+1, y+h-3);
        g.drawLine(x+1, y+1, x+1, y+1);

        g.setColor(shades[accentLightHighlight]);
        if (w > 5) {
            g.drawLine(x+2, y+3, x+w-4, y+3);
            g.drawLine(x+2, y+h-5, x+w-4, y+h-5);
        }
        if (w > 4) {
            g.drawLine(x+w-3, y+3, x+w-3, y+h-5);
        }
        g.drawLine(x+1, y+h-4, x+1, y+h-4);
        g.drawLine(x+1, y+2, x+1, y+2);

        g.setColor(Color.white);
        if (w > 5) {
            // The white core spans rows y+4..y+h-6, that is h-9 rows, framed above and below by
            // the light-highlight and highlight rows. For example, h = 14 gives five white rows.
            g.fillRect(x+2, y+4, w-5, h-9);
        }
        g.drawLine(x+1, y+3, x+1, y+h-5);
    }
/*
    Tabs
*/
    public static void drawTab(Graphics g, boolean selected, int Xo, int Yo, int w, int h, int wE) {
        // Yo is the baseline the tab stands on and h its height above it. The tab spans Xo..Xo+w,
        // and the slanted edges each take wE pixels of that width. The edges are drawn first, and
        // the strip between them is drawn after.
        int Yt;

        drawTabLeftEdge(g, selected, Xo, Yo, wE, h);
        drawTabRightEdge(g, selected, Xo + w, Yo, wE, h);

        // Both edge helpers undo their own translations, so this strip is drawn in the caller's
        // untranslated coordinates.
        Yt = Yo - h;

        // Draw the top strip.
        g.setColor(shades[panelBriteBackground]);
        // A selected tab fills rows Yt through Yo+2, which covers the baseline and two rows below
        // it, so it merges with the panel underneath. An unselected tab gets only a bright row
        // below its outline.
        if (selected) {
            g.fillRect(Xo + wE, Yt, w - 2 * wE, h + 3);
            g.setColor(shades[panelBorderHighlight]);
            g.drawLine(Xo + wE, Yt + 1, Xo + w - wE, Yt + 1);
        }
        else {
            g.drawLine(Xo + wE, Yt + 1, Xo + w - wE, Yt + 1);
        }

        // Draw the line on top.
        g.setColor(shades[controlOutline]);
        g.drawLine(Xo + wE, Yt, Xo + w - wE, Yt);
    }

    public static void drawTabLeftEdge(Graphics g, boolean selected, int Xo, int Yo, int w, int h) {
        int Yt;
        int []xP, yP;
        int Nf;

        Yt = Yo - h;

        // Five points trace the slanted left edge from the baseline up to (Xo+w, Yt). fillPolygon
        // uses all five to close the shape. drawPolyline uses the first four, so the vertical
        // closing side at Xo+w is never outlined.
        xP = new int [] {Xo, Xo + w - 6, Xo + w - 3, Xo + w, Xo + w};
        yP = new int [] {Yo - 1, Yt + 6, Yt + 1, Yt, Yo};

        Nf = xP.length;

        // Draw the edge fill.
        g.setColor(shades[panelBriteBackground]);
        if (selected) {
        
            // For a selected tab, the fill and the three short lines are drawn one pixel right and
            // two down. This matches the strip in drawTab reaching below the baseline.
            g.translate(1, 2);
            
            g.fillPolygon(xP, yP, Nf);
            
            // Left line
            g.drawLine(Xo-1, Yo-2, Xo, Yo-2);
            
            // Bottom line
            g.drawLine(Xo-1, Yo-1, Xo + w, Yo-1);

            // Right line
            g.drawLine(Xo-1, Yo, Xo + w, Yo);

            // Draw the edge highlight.
            g.setColor(shades[panelBorderHighlight]);
            // The net shift is now (1,0), so the highlight runs just inside the outline. The next
            // translate brings the net shift back to zero before the outline is drawn.
            g.translate(0, -2);
            g.drawPolyline(xP, yP, Nf-1);
            g.translate(-1, 0);

        }
        else {
            // An unselected tab gets a bright-background line one pixel right of the outline.
            g.translate(1, 0);
            g.drawPolyline(xP, yP, Nf-1);
            g.translate(-1, 0);
        }

        // Draw the edge outline.
        g.setColor(shades[controlOutline]);
        g.drawPolyline(xP, yP, Nf-1);
    }

    public static void drawTabRightEdge(Graphics g, boolean selected, int Xe, int Yo, int w, int h) {
        int Yt;
        int []xP, yP;
        int Nf;

        Yt = Yo - h;

        // This mirrors drawTabLeftEdge, with Xe as the tab's right end and the points running
        // leftward to (Xe - w, Yt).
        xP = new int [] {Xe, Xe - w + 6, Xe - w + 3, Xe - w, Xe - w};
        yP = new int [] {Yo - 1, Yt + 6, Yt + 1, Yt, Yo};

        Nf = xP.length;

        if (selected) {

            // Shifting one pixel left and two down mirrors the left edge's shift. The highlight
            // here uses panelBackground rather than the border highlight.
            g.translate(-1, 2);

            // Draw the edge fill.
            g.setColor(shades[panelBriteBackground]);
            g.fillPolygon(xP, yP, Nf);
            
            // Left line
            g.drawLine(Xe+1, Yo-2, Xe, Yo-2);
            
            // Bottom line
            g.drawLine(Xe+1, Yo-1, Xe - w, Yo-1);

            // Right line
            g.drawLine(Xe+1, Yo, Xe - w, Yo);

            // Draw the edge highlight.
            g.setColor(shades[panelBackground]);
            g.translate(0, -2);
            g.drawPolyline(xP, yP, Nf-1);
            g.translate(1, 0);
        }
        else {
            // Draw the edge highlight.
            g.setColor(shades[panelBorderShade]);
            // An unselected right edge gets a shade line one pixel left of the outline, where the
            // left edge gets a bright one.
            g.translate(-1, 0);
            g.drawPolyline(xP, yP, Nf-1);
            g.translate(1, 0);
        }

        // Draw the edge outline.
        g.setColor(shades[controlOutline]);
        g.drawPolyline(xP, yP, Nf-1);
    }

/*
    Special Box Shape Drawing Methods
*/
    private static void drawDarkBeveledBoxDownUp(Graphics g, 
        int x1, int y1, 
        int x2, int y2
    ) {
        // Outer bevel
        drawBeveledBoxDown(g, x1, y1, x2, y2, 2, 1);
        // The outer ring is sunken, using index 2 (windowBorderHighlight) and index 1
        // (windowBorderShade). Then comes a windowBorder outline, then a raised ring in the same
        // two tones, so the border is three pixels thick.
        x1++;   y1++;
        x2--;   y2--;

        // Box
        drawBox(g, x1, y1, x2, y2, windowBorder);
        x1++;   y1++;
        x2--;   y2--;

        // Inner bevel
        drawBeveledBoxUp(g, x1, y1, x2, y2, 2, 1);
    }

    /**
     * BevelUpper and BevelLower are indices into shades, not colors.
     */
    private static void drawLightBeveledBoxDownUp(Graphics g, 
        int x1, int y1, 
        int x2, int y2,
        int BevelUpper,
        int BevelLower
    ) {
        drawBox(g, x1 + 1, y1 + 1, x2, y2, BevelUpper);
        drawBox(g, x1, y1, x2 - 1, y2 - 1, BevelLower);
    }

    private static void drawBox(Graphics g, 
        int x1, int y1, 
        int x2, int y2,
        int boxColor 
    ) {
        int w, h;

        // drawRect outlines pixels x1..x1+w, so w = x2 - x1 makes both corners inclusive.
        w = x2 - x1;
        h = y2 - y1;

        g.setColor(shades[boxColor]);
        g.drawRect(x1, y1, w, h);
    }

    private static void fillBox(Graphics g, 
        int x1, int y1, 
        int x2, int y2,
        int boxColor
    ) {
        int w, h;

        // fillRect covers x1..x1+w-1, so a width of x2 - x1 + 1 is needed to reach x2.
        w = 1 + x2 - x1;
        h = 1 + y2 - y1;

        g.setColor(shades[boxColor]);
        g.fillRect(x1, y1, w, h);
    }

    private static void drawChippedBox(Graphics g, 
        int x1, int y1, 
        int x2, int y2,
        int boxColor
    ) {
        // Each side stops one pixel short of the corners, so the four corner pixels stay unpainted
        // and the box looks rounded.
        g.setColor(shades[boxColor]);
        g.drawLine(x1 + 1, y2, x2 - 1, y2);
        g.drawLine(x2, y1 + 1, x2, y2 - 1);
        g.drawLine(x1 + 1, y1, x2 - 1, y1);
        g.drawLine(x1, y1 + 1, x1, y2 - 1);
    }

    private static void drawBeveledBoxDown(Graphics g, 
        int x1, int y1, 
        int x2, int y2,
        int upperTone,
        int lowerTone
    ) {
        int []xP, yP;
        
        // The first tone covers the bottom row from x1+1 and the right column up to y1+1. The
        // second covers the left column from y2-1 and the top row to x2-1. The corner pixels
        // (x1,y2) and (x2,y1) are therefore never painted.
        xP = new int [] {x1 + 1, x2, x2};
        yP = new int [] {y2, y2, y1 + 1};

        // Upper tone
        g.setColor(shades[upperTone]);
        g.drawPolyline(xP, yP, 3);

        xP[0] = x1;
        xP[1] = x1;
        yP[1] = y1;
        yP[2] = y1;
        yP[0] -= 1;
        xP[2] -= 1;

        // Lower tone
        g.setColor(shades[lowerTone]);
        g.drawPolyline(xP, yP, 3);
    }

    private static void drawBeveledBoxUp(Graphics g, 
        int x1, int y1, 
        int x2, int y2,
        int highTone,
        int lowTone
    ) {
        int []xP, yP;
        
        // The low tone covers the bottom row and right column, corners included. The high tone
        // then draws the left column and top row and overwrites the corners (x1,y2) and (x2,y1).
        xP = new int [] {x1, x2, x2};
        yP = new int [] {y2, y2, y1};

        // Lower tone
        g.setColor(shades[lowTone]);
        g.drawPolyline(xP, yP, 3);

        xP[1] = x1;
        yP[1] = y1;

        g.setColor(shades[highTone]);
        g.drawPolyline(xP, yP, 3);
    }
/*
    Initializing Shades
    -------------------
*/
    private static void setShades() {
        // Fills shades, then adjusts the panel highlight and bright background. The adjustments
        // run in both branches, so they also write into the fixed palette array.
        Color background;

        if (Awt.noSystemColors()) {
            shades = shadesMacPlatinum;
        }
        else {
            shades = new Color[shadeCount];

            // new Color(getRGB()) keeps a plain Color with the RGB value read at this point.
            shades[windowBorderBackground] = new Color(SystemColor.activeCaptionBorder.getRGB());
            shades[windowBorderShade] = new Color(SystemColor.controlShadow.getRGB());
            shades[windowBorderHighlight] = new Color(SystemColor.controlLtHighlight.getRGB());
            shades[windowBorder] = new Color(SystemColor.windowBorder.getRGB());
            shades[panelBackground] = new Color(SystemColor.control.getRGB());
            shades[panelBriteBackground] = new Color(SystemColor.controlHighlight.getRGB());
            shades[panelBorderShade] = new Color(SystemColor.controlShadow.getRGB());
            shades[panelBorderHighlight] = new Color(SystemColor.controlLtHighlight.getRGB());
            shades[windowBackground] = new Color(SystemColor.window.getRGB());
            shades[textColor] = new Color(SystemColor.textText.getRGB());
            shades[textBackground] = new Color(SystemColor.text.getRGB());
            shades[textSelectionColor] = new Color(SystemColor.textHighlightText.getRGB());
            shades[textSelectionBackground] = new Color(SystemColor.textHighlight.getRGB());
            shades[textDisabled] = new Color(SystemColor.textInactiveText.getRGB());
            shades[controlColor] = new Color(SystemColor.control.getRGB());
            shades[controlShadow] = new Color(SystemColor.controlShadow.getRGB());
            shades[controlHighlight] = new Color(SystemColor.controlHighlight.getRGB());
            shades[controlOutline] = new Color(SystemColor.windowBorder.getRGB());
            // The dark control color and dark shadow are the control color darkened once and
            // twice.
            shades[controlDarkColor] = shades[controlColor].darker();
            shades[controlDarkShadow] = shades[controlDarkColor].darker();
            shades[controlLit] = new Color(0xffff00);

            shades[accent] = new Color(SystemColor.control.getRGB());

            // Derive the accent hue from the control color, snapped to a sixth of the color wheel.
            float [] hsb;
            hsb = Color.RGBtoHSB(
                shades[accent].getRed(), 
                shades[accent].getGreen(), 
                shades[accent].getBlue(), 
                null
            );
            // A grey control color (saturation 0) has no usable hue, so the accent falls back to
            // hue 2/3. A fully saturated control color gets the same fallback.
            if (hsb[1] == 0.0f) {
                hsb[0] = 2.0f / 3.0f;
            }
            else
            if (hsb[1] == 1.0f) {
                hsb[0] = 2.0f / 3.0f;
            }
            else {
                // Rounds the hue to the nearest sixth, and the modulo wraps a full turn back to 0.
                // For example, hue 0.95 gives (int)(5.7+0.5) = 6, which becomes 0. Hue 0.3 gives
                // (int)2.3 = 2, which becomes 1/3.
                int n = (int)(6.0f * hsb[0] + 0.5f);
                
                hsb[0] = (float)(n % 6) / 6.0f;
            }

            // Saturation and brightness are fixed at 0.5 and 0.8. The two shadows are the accent
            // darkened once and twice, and the two highlights are it brightened once and twice.
            shades[accent] = Color.getHSBColor(hsb[0], 0.5f, 0.8f);
            shades[accentShadow] = shades[accent].darker();
            shades[accentDarkShadow] = shades[accentShadow].darker();
            shades[accentHighlight] = shades[accent].brighter();
            shades[accentLightHighlight] = shades[accentHighlight].brighter();

            background = shades[panelBorderHighlight];
        }

/*
        Keep the border highlight distinct from the panel background.
*/
        if (shades[panelBorderHighlight].getRGB() == shades[panelBackground].getRGB()) {
            // If the window background is brighter than the panel background it becomes the
            // highlight, otherwise the highlight is white. This runs before the bright-background
            // check, so that check compares against the final highlight.
            if (Awt.brightness(shades[windowBackground]) > Awt.brightness(shades[panelBackground])) {
                shades[panelBorderHighlight] = shades[windowBackground];
            }
            else {
                shades[panelBorderHighlight] = Color.white;
            }
        }

/*
        Keep the brite background distinct from the panel background and the
        border highlight by blending between the two.
*/
        if (shades[panelBriteBackground].getRGB() == shades[panelBackground].getRGB() || 
            shades[panelBriteBackground].getRGB() == shades[panelBorderHighlight].getRGB()
        ) {
            // Runs only when the bright background equals either of the two colors. It uses
            // Awt.interpolate of the panel background and the already adjusted highlight.
            shades[panelBriteBackground] = 
                Awt.interpolate(shades[panelBackground], shades[panelBorderHighlight]);
        }
    }

}
