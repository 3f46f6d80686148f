package lt.selmera.image;

import lt.selmera.util.ColorUtil;

/**
 * This is stateless <code>RGBBitmap</code> utility class for doing various ops
 * with bitmaps.
 */
public class BitmapOperations {

    /**
     * Copies <code>source</code> to <code>target</code> totally. Bitmaps'
     * width and height must be exactly the same.
     */
    public static void copy(RGBBitmap target, RGBBitmap source) {
        // Copies target.pixels().length ints. A source with fewer pixels than the target throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(source.pixels(), 0, target.pixels(), 0, target.pixels().length);
    }

    /**
     * Copies part of <code>source</code> to <code>target</code>. The copied
     * region is clipped to the bounds of both bitmaps.
     */
    public static void copy(RGBBitmap target, int dx, int dy, RGBBitmap source, int sx, int sy, int width, int height) {
        // Only the right and bottom edges are clipped, so dx, dy, sx and sy must be non-negative.
        int sIndex = sy * source.width() + sx;
        int dIndex = dy * target.width() + dx;

        // Example: width 50, a source 100 wide with sx 80, and a target 40 wide with dx 10 give w
        // = min(50, 20, 30) = 20. A non-positive h copies nothing.
        int w = Math.min(Math.min(width, source.width() - sx), target.width() - dx);
        int h = Math.min(Math.min(height, source.height() - sy), target.height() - dy);

        for (int y = 0; y < h; y++) {
            System.arraycopy(source.pixels(), sIndex, target.pixels(), dIndex, w);
            sIndex += source.width();
            dIndex += target.width();
        }
    }

    /**
     * Fills entire <code>bitmap</code> with <code>argb</code> color
     * specified.
     */
    public static void fill(RGBBitmap bitmap, int argb) {
        fill(bitmap, 0, 0, bitmap.width(), bitmap.height(), argb);
    }

    /**
     * Fills part of the <code>bitmap</code> with <code>argb</code> color
     * specified.
     */
    public static void fill(RGBBitmap bitmap, int x, int y, int width, int height, int argb) {
        // There is no clipping here, so the rectangle must lie inside the bitmap.
        int[] bitmapPixels = bitmap.pixels();
        int pixelBaseIndex = y * bitmap.width() + x;
        // Only the first row is written pixel by pixel. Every further row is an array copy of it.
        for (int i = 0; i < width; i++) {
            bitmapPixels[pixelBaseIndex + i] = argb;
        }
        for (int i = 1; i < height; i++) {
            System.arraycopy(bitmapPixels, pixelBaseIndex, bitmapPixels, (y + i) * bitmap.width() + x, width);
        }
    }

    /**
     * Box-blurs <code>source</code> into a new bitmap enlarged by
     * <code>2 * blurRadius</code> in each dimension. Pixels outside the
     * source are taken as <code>bgColor</code>.
     */
    public static RGBBitmap blur(RGBBitmap source, int blurRadius, int bgColor) {
        // The result grows by 2 * blurRadius so the blur spreads past the source edges. Example:
        // radius 2 on a 10x10 source gives a 5x5 kernel, a divider of 25 and a 14x14 result.
        int matrixRadius = blurRadius * 2 + 1;
        int divider = matrixRadius * matrixRadius;
        int omx = source.width();
        int omy = source.height();
        int m = blurRadius * 2 + 1;
        int[] mr = new int[m];
        int[] mg = new int[m];
        int[] mb = new int[m];
        int[] ma = new int[m];
        RGBBitmap result = new RGBBitmap(omx + m - 1, omy + m - 1);
        for (int y = result.height() - 1; y >= 0; y--) {
            for (int i = 0; i < m; i++) {
                mr[i] = mg[i] = mb[i] = ma[i] = 0;
            }
            for (int x = result.width() - 1; x >= 0; x--) {
                int nr, ng, nb, na;
                nr = ng = nb = na = 0;
                // mr, mg, mb and ma hold the vertical sums of the last m columns. Shifting right
                // drops the oldest sum and frees slot 0, so each column is summed once per row.
                System.arraycopy(mr, 0, mr, 1, m - 1);
                System.arraycopy(mg, 0, mg, 1, m - 1);
                System.arraycopy(mb, 0, mb, 1, m - 1);
                System.arraycopy(ma, 0, ma, 1, m - 1);
                {
                    // Result pixel x is centred on source column x - blurRadius, so the entering
                    // column is x - 2 * blurRadius. A pixel outside the source, by column or by
                    // row, adds bgColor.
                    int xsx = x - blurRadius - blurRadius;
                    boolean xInside = xsx >= 0 && xsx < omx;
                    {
                        for (int ysy = -blurRadius; ysy <= blurRadius; ysy++) {
                            int color;
                            int py = y + ysy - blurRadius;
                            if (xInside && py >= 0 && py < omy) {
                                color = source.get(xsx, py);
                            } else {
                                color = bgColor;
                            }
                            nr += ColorUtil.red(color);
                            ng += ColorUtil.green(color);
                            nb += ColorUtil.blue(color);
                            na += ColorUtil.alpha(color);
                        }
                    }
                }
                mr[0] = nr;
                mg[0] = ng;
                mb[0] = nb;
                ma[0] = na;
                for (int i = 1; i < m; i++) {
                    nr += mr[i];
                    ng += mg[i];
                    nb += mb[i];
                    na += ma[i];
                }
                // Each channel is divided by the full m * m window size, border pixels included.
                result.set(
                        x,
                        y,
                        ColorUtil.argb(na / divider, nr / divider, ng / divider, nb / divider)
                );
            }
        }
        return result;
    }

    /**
     * Blends part of <code>source</code> over <code>target</code> using the
     * source alpha. The region is clipped to the bounds of both bitmaps.
     */
    public static void overlay(RGBBitmap target, int dx, int dy, RGBBitmap source, int sx, int sy, int width, int height) {
        // Clipped like copy: only the right and bottom edges, so offsets must be non-negative.
        int w = Math.min(Math.min(width, source.width() - sx), target.width() - dx);
        int h = Math.min(Math.min(height, source.height() - sy), target.height() - dy);
        for (int y = h - 1; y >= 0; y--) {
            for (int x = w - 1; x >= 0; x--) {
                int p1 = target.get(dx + x, dy + y);
                int p2 = source.get(sx + x, sy + y);
                int p1a = ColorUtil.alpha(p1);
                int p2a = ColorUtil.alpha(p2);
                // The target keeps 255 minus the source alpha. Example: source alpha 64 over
                // target red 200 keeps 200 * 191 / 256 = 149 from the target.
                int a = 255 - p2a;
                target.set(dx + x, dy + y,
                        ColorUtil.argb(
                                p1a + p2a,
                                ColorUtil.red(p1) * a / 0x100 + ColorUtil.red(p2) * p2a / 0x100,
                                ColorUtil.green(p1) * a / 0x100 + ColorUtil.green(p2) * p2a / 0x100,
                                ColorUtil.blue(p1) * a / 0x100 + ColorUtil.blue(p2) * p2a / 0x100
                        ));
            }
        }
    }
}
