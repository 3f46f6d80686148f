/*
 * Static helpers over MaskBitmap byte planes: whole and rectangular copies, rectangular fills,
 * merging three or four masks into an RGBBitmap, and a box blur that returns a larger mask. The
 * rectangle copy trims its size against the right and bottom edges of both bitmaps. It does not
 * adjust negative origins. The fill has no trimming at all.
 */
package lt.selmera.image;

public class MaskOperations {

    public static void copy(MaskBitmap target, MaskBitmap source) {
        // The length comes from the target, so the source must hold at least as many pixels as the
        // target; the two sizes are not compared.
        System.arraycopy(source.pixels(), 0, target.pixels(), 0, target.pixels().length);
    }

    public static void copy(MaskBitmap target, int targetX, int targetY, MaskBitmap source, int sourceX, int sourceY, int copyW, int copyH) {
        int sourceIndex = sourceY * source.width() + sourceX;
        int targetIndex = targetY * target.width() + targetX;
        // The width is trimmed to what fits in both bitmaps, e.g. copyW 10, source width 8,
        // sourceX 5 gives 3 columns.
        copyW = Math.min(Math.min(copyW, source.width() - sourceX), target.width() - targetX);
        copyH = Math.min(Math.min(copyH, source.height() - sourceY), target.height() - targetY);
        for (int j = 0; j < copyH; j++) {
            // Each row step advances by that bitmap's own width, so bitmaps of different widths
            // line up row by row.
            System.arraycopy(source.pixels(), sourceIndex, target.pixels(), targetIndex, copyW);
            sourceIndex += source.width();
            targetIndex += target.width();
        }
    }

    public static void fill(MaskBitmap target, int value) {
        fill(target, 0, 0, target.width(), target.height(), value);
    }

    /**
     * The rectangle must lie inside the bitmap, since the indices are not clamped.
     */
    public static void fill(MaskBitmap target, int targetX, int targetY, int copyW, int copyH, int value) {
        // Fill first row.
        byte bytes[] = target.pixels();
        int targetIndex = targetY * target.width() + targetX;
        for (int i = 0; i < copyW; i++) {
            bytes[targetIndex + i] = (byte)value;
        }

        // Copy the first row into the remaining rows.
        for (int j = 1; j < copyH; j++) {
            // Rows after the first are copied from the already filled first row instead of being
            // written byte by byte.
            System.arraycopy(bytes, targetIndex,
                    bytes, (targetY + j) * target.width() + targetX,
                    copyW);
        }
    }

    /**
     * The size comes from alpha alone, and the other masks are read by linear index, so each needs
     * at least as many pixels.
     */
    public static RGBBitmap join(MaskBitmap alpha, MaskBitmap red, MaskBitmap green, MaskBitmap blue) {
        RGBBitmap rgb = new RGBBitmap(alpha.width(), alpha.height());
        for (int i = 0, length = rgb.pixels().length; i < length; i++) {
            rgb.setARGB(i, alpha.get(i), red.get(i), green.get(i), blue.get(i));
        }
        return rgb;
    }

    public static RGBBitmap join(MaskBitmap red, MaskBitmap green, MaskBitmap blue) {
        RGBBitmap rgb = new RGBBitmap(red.width(), red.height());
        for (int i = 0, length = rgb.pixels().length; i < length; i++) {
            rgb.setRGB(i, red.get(i), green.get(i), blue.get(i));
        }
        return rgb;
    }

    // Box blur; the result grows by 2 * radius in each dimension.
    public static MaskBitmap blur(MaskBitmap src, int radius, int background) {
        // Each dest pixel (x, y) averages the source window with columns x-2r..x and rows y-2r..y,
        // so the output is shifted by r relative to a centred blur.
        final int tileSize = 2 * radius + 1;
        final int area = tileSize * tileSize;
        final int width = src.width();
        final int height = src.height();
        // Holds the column sums for the current x and the next tileSize-1 columns to its right, so
        // each step adds only one new column.
        final int heights[] = new int[tileSize];
        // For example, radius 2 on a 10x8 source gives tileSize 5 and a 14x12 result.
        final MaskBitmap dest = new MaskBitmap(width + tileSize - 1, height + tileSize - 1);
        for (int y = dest.height() - 1; y >= 0; --y) {
            for (int i = 0; i < tileSize; i++) {
                // The sums are reset for each row, so the rightmost columns start from zero.
                heights[i] = 0;
            }
            for (int x = dest.width() - 1; x >= 0; --x) {
                int avg = 0;
                // Shifting right moves the older sums one slot up and frees heights[0] for the
                // column at srcX = x - 2r.
                System.arraycopy(heights, 0, heights, 1, tileSize - 1);
                int srcX = x - radius - radius;
                if ((srcX >= 0) && (srcX < width)) {
                    for (int ry = -radius; ry <= radius; ++ry) {
                        int srcY = y + ry - radius;
                        // Rows above or below the source count as the background value.
                        avg += ((srcY < 0) || (srcY >= height)) ?
                                background : src.get(srcX, srcY);
                    }
                }
                heights[0] = avg;
                for (int i = 1; i < tileSize; i++) {
                    avg += heights[i];
                }
                // Dividing by the full tile area, e.g. 9 for radius 1, even near the edges.
                dest.set(x, y, avg / area);
            }
        }
        return dest;
    }

}
