package lt.selmera.util;

import java.awt.Color;

/**
 * Packing and unpacking of ARGB pixels (0xAARRGGBB) and simple colour arithmetic.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    public static int alpha(int argb) {
        return (argb >>> 24) & 0xff;
    }

    public static int red(int argb) {
        return (argb >> 16) & 0xff;
    }

    public static int green(int argb) {
        return (argb >> 8) & 0xff;
    }

    public static int blue(int argb) {
        return argb & 0xff;
    }

    /**
     * Luminance of the pixel, 0..255 (ITU-R 601 weights).
     */
    public static int gray(int argb) {
        return (299 * red(argb) + 587 * green(argb) + 114 * blue(argb)) / 1000;
    }

    /**
     * Opaque pixel; each channel is clamped to 0..255.
     */
    public static int rgb(int r, int g, int b) {
        return argb(255, r, g, b);
    }

    /**
     * Pixel with alpha; each channel is clamped to 0..255, so sums of channels saturate.
     */
    public static int argb(int a, int r, int g, int b) {
        return (clamp(a) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    /**
     * Opaque pixel from three channel values, e.g. the red of a left view with the green and blue
     * of a right view (anaglyph); values outside 0..255 are clamped.
     */
    public static int rgbv(int r, int g, int b) {
        return rgb(r, g, b);
    }

    /**
     * Scales the red, green and blue of c by factor (below 1 darkens, above 1 brightens), keeping
     * alpha. Example: white with 0.5 gives (127, 127, 127).
     */
    public static Color changeBrightness(Color c, double factor) {
        return new Color(clamp((int) (c.getRed() * factor)),
                clamp((int) (c.getGreen() * factor)),
                clamp((int) (c.getBlue() * factor)),
                c.getAlpha());
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
