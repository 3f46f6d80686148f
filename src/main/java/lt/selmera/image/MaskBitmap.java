package lt.selmera.image;

/**
 * Bitmap of 8-bit values (grey levels or alpha) stored row by row in a byte array; the 8-bit
 * sibling of RGBBitmap. Values read back as 0..255.
 */
public final class MaskBitmap {

    final byte[] pixels;
    final int width;
    final int height;

    public MaskBitmap(int width, int height) {
        this.width = width;
        this.height = height;
        // Row-major: pixel (x, y) is at index y * width + x.
        pixels = new byte[width * height];
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public byte[] pixels() {
        return pixels;
    }

    public int get(int pos) {
        return pixels[pos] & 0xff;
    }

    public int get(int x, int y) {
        return pixels[y * width + x] & 0xff;
    }

    public void set(int pos, int value) {
        pixels[pos] = (byte) value;
    }

    public void set(int x, int y, int value) {
        pixels[y * width + x] = (byte) value;
    }
}
