/*
 * Mutable ARGB image kept in one row-major int array, where pixel (x, y) sits at index y * width +
 * x. Pixels can be read and written by coordinate or by linear position, split into channels by
 * shifting, and sampled bilinearly at fractional coordinates. The class converts to and from
 * MaskBitmap alpha and gray planes. It also accepts ImageConsumer-style setPixels blocks, which
 * are converted through a ColorModel. pixels() hands out the backing array itself, so
 * BitmapOperations and snapshotSource work on the same storage.
 */
package lt.selmera.image;

import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

import lt.selmera.util.ColorUtil;

/**
 * Bitmap of ARGB pixels stored row by row in an int array.
 *
 */
public final class RGBBitmap {

    public static int tally = 0;

    final int[] pixels;
    final int width;
    final int height;

    /**
     * Pixels start as 0. The sizes are not checked, so width * height must fit an int.
     */
    public RGBBitmap(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    /**
     * Allocates a bitmap of the same size and delegates filling it to BitmapOperations.copy.
     */
    public RGBBitmap(RGBBitmap src) {
        this(src.width(), src.height());
        BitmapOperations.copy(this, src);
    }

    /**
     * Each source value is turned into default ARGB by model.getRGB. The scansize and width gaps
     * then skip to the next row. For example, w 4 and scansize 6 skip 2 source entries per row.
     */
    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] srcIntArray, int offset, int scansize) {
        int srcIndex = offset;
        int dstIndex = y * width + x;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                pixels[dstIndex++] = model.getRGB(srcIntArray[srcIndex++]);
            }
            srcIndex += (scansize - w);
            dstIndex += (width - w);
        }
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] srcByteArray, int offset, int scansize) {
        int srcIndex = offset;
        int dstIndex = y * width + x;

        for (int sy = 0; sy < h; sy++) {
            for (int sx = 0; sx < w; sx++) {
                // Masking to 0..255 makes the signed byte a valid colour-model index.
                pixels[dstIndex++] = model.getRGB(srcByteArray[srcIndex++] & 0xff);
            }
            srcIndex += (scansize - w);
            dstIndex += (width - w);
        }
    }

    /**
     * Clamps into 0..width inclusive, so width itself is allowed as an exclusive end.
     */
    public int validateX(int x) {
        if (x < 0)
            x = 0;
        if (x > width())
            x = width();
        return x;
    }

    public int validateY(int y) {
        if (y < 0)
            y = 0;
        if (y > height())
            y = height();
        return y;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int[] pixels() {
        return pixels;
    }

    public MemoryImageSource snapshotSource(int x, int y, int w, int h) {
        // Wraps the backing array with the rectangle's start offset and the full width as the scan
        // stride.
        return new MemoryImageSource(w, h, ColorModel.getRGBdefault(), pixels, y * width + x, width);
    }

    public void get(int pos, int[] dest) {
        // Copies dest.length pixels starting at pos, which may span several rows.
        System.arraycopy(pixels, pos, dest, 0, dest.length);
    }

    public void set(int pos, int[] src) {
        System.arraycopy(src, 0, pixels, pos, src.length);
    }

    public void setAlphaMask(MaskBitmap mask) {
        for (int i = 0; i < pixels.length; i++) {
            // Keeps the low 24 RGB bits and puts the mask value in the top byte as alpha.
            pixels[i] = (pixels[i] & 0x00ffffff) | (mask.get(i) << 24);
        }
    }

    public MaskBitmap getAlphaMask() {
        MaskBitmap mask = new MaskBitmap(width, height);
        for (int i = pixels.length - 1; i >= 0; i--) {
            // The & 0xff keeps each mask value in 0..255.
            mask.set(i, ColorUtil.alpha(pixels[i]) & 0xff);
        }
        return mask;
    }

    public MaskBitmap getGrayMask() {
        MaskBitmap mask = new MaskBitmap(width, height);
        for (int i = pixels.length - 1; i >= 0; i--) {
            mask.set(i, ColorUtil.gray(pixels[i]) & 0xff);
        }
        return mask;
    }

    public int getI(int x, int y) {
        return y * width + x;
    }

    public int get(int x, int y) {
        return pixels[y * width + x];
    }

    public int get(int pos) {
        return pixels[pos];
    }

    /**
     * Bilinear sample that reads (xi, yi) and its right, lower and diagonal neighbours, so x must
     * be below width-1 and y below height-1. For x=2.25, y=0.5 the weights are c0 .375, c1 .375,
     * c2 .125, c3 .125. Only red, green and blue are blended, and each channel is truncated by the
     * int cast.
     */
    public int get(float x, float y) {
        int xi = (int)x, yi = (int)y;
        x -= xi;
        y -= yi;
        float c0 = (1 - x) * (1 - y), c1 = (1 - x) * y, c2 = x * (1 - y), c3 = x * y;
        int pos = yi * width + xi;
        int p00 = pixels[pos], p10 = pixels[pos + 1], p01 = pixels[pos + width], p11 = pixels[pos + width + 1];
        return ColorUtil.rgb(
                (int)(c0 * ColorUtil.red(p00) + c2 * ColorUtil.red(p10) + c1 * ColorUtil.red(p01) + c3 * ColorUtil.red(p11)),
                (int)(c0 * ColorUtil.green(p00) + c2 * ColorUtil.green(p10) + c1 * ColorUtil.green(p01) + c3 * ColorUtil.green(p11)),
                (int)(c0 * ColorUtil.blue(p00) + c2 * ColorUtil.blue(p10) + c1 * ColorUtil.blue(p01) + c3 * ColorUtil.blue(p11))
        );
    }

    /**
     * Same interpolation as get(float, float), but alpha is blended as well.
     */
    public int getA(float x, float y) {
        int xi = (int)x, yi = (int)y;
        x -= xi;
        y -= yi;
        float c0 = (1 - x) * (1 - y), c1 = (1 - x) * y, c2 = x * (1 - y), c3 = x * y;
        int pos = yi * width + xi;
        int p00 = pixels[pos], p10 = pixels[pos + 1], p01 = pixels[pos + width], p11 = pixels[pos + width + 1];
        float r = c0 * ColorUtil.red(p00) + c2 * ColorUtil.red(p10) + c1 * ColorUtil.red(p01) + c3 * ColorUtil.red(p11);
        float g = c0 * ColorUtil.green(p00) + c2 * ColorUtil.green(p10) + c1 * ColorUtil.green(p01) + c3 * ColorUtil.green(p11);
        float b = c0 * ColorUtil.blue(p00) + c2 * ColorUtil.blue(p10) + c1 * ColorUtil.blue(p01) + c3 * ColorUtil.blue(p11);
        int a = (int)(c0 * ColorUtil.alpha(p00) + c2 * ColorUtil.alpha(p10) + c1 * ColorUtil.alpha(p01) + c3 * ColorUtil.alpha(p11));
        return ColorUtil.argb(a, (int)r, (int)g, (int)b);
    }

    public void set(int x, int y, int value) {
        pixels[y * width + x] = value;
    }

    public void set(int pos, int value) {
        pixels[pos] = value;
    }

    public int red(int x, int y) {
        // The arithmetic shift can pull in sign bits, so & 0xff trims the result back to one
        // channel byte.
        return pixels[y * width + x] >> 16 & 0xff;
    }

    public int red(int pos) {
        return pixels[pos] >> 16 & 0xff;
    }

    public int green(int x, int y) {
        return pixels[y * width + x] >> 8 & 0xff;
    }

    public int green(int pos) {
        return pixels[pos] >> 8 & 0xff;
    }

    public int blue(int x, int y) {
        return pixels[y * width + x] & 0xff;
    }

    public int blue(int pos) {
        return pixels[pos] & 0xff;
    }

    public int alpha(int x, int y) {
        // For alpha, the sign extension from >> 24 is what & 0xff removes, giving 0..255.
        return pixels[y * width + x] >> 24 & 0xff;
    }

    public int alpha(int pos) {
        return pixels[pos] >> 24 & 0xff;
    }

    public void setRGB(int x, int y, int red, int green, int blue) {
        pixels[y * width + x] = ColorUtil.rgb(red, green, blue);
    }

    public void setRGB(int pos, int red, int green, int blue) {
        pixels[pos] = ColorUtil.rgb(red, green, blue);
    }

    public void setARGB(int x, int y, int alpha, int red, int green, int blue) {
        pixels[y * width + x] = ColorUtil.argb(alpha, red, green, blue);
    }

    public void setARGB(int pos, int alpha, int red, int green, int blue) {
        pixels[pos] = ColorUtil.argb(alpha, red, green, blue);
    }

}
