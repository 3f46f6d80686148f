package lt.selmera.image.gif;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Encodes an image of at most 256 colours as a GIF89a stream. With LZW on (the default) the
 * image data is LZW compressed by the javax.imageio GIF writer; with LZW off the data is written
 * uncompressed (literal 9-bit codes with regular clear codes, readable by every GIF decoder).
 * With transparency on, the colour of the top left pixel (the chart background) and fully
 * transparent pixels become the transparent colour.
 */
public class GIFEncoder {

    /**
     * Literal codes written between two clear codes, so the code width stays at 9 bits.
     */
    private static final int CODES_PER_CLEAR = 250;

    private boolean transparent;
    private boolean lzw = true;

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public void setLZW(boolean lzw) {
        this.lzw = lzw;
    }

    /**
     * @throws InterruptedException if interrupted while the pixels are grabbed
     * @throws IOException if writing fails
     * @throws AWTException if the pixels cannot be grabbed or the image has more than 256 colours
     */
    public void encode(Image image, OutputStream out) throws InterruptedException, IOException, AWTException {
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        int[] pixels = new int[width * height];
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
        if (!grabber.grabPixels()) {
            throw new AWTException("Image grabber returned false: " + grabber.status());
        }

        // Palette in order of first appearance; index 0 is the top left pixel's colour.
        Map indices = new HashMap();
        int[] palette = new int[256];
        int colours = 0;
        int transparentRGB = pixels.length > 0 ? pixels[0] & 0xffffff : 0;
        byte[] indexed = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int rgb = pixels[i] & 0xffffff;
            if (transparent && (pixels[i] >>> 24) == 0) {
                rgb = transparentRGB;
            }
            Integer key = new Integer(rgb);
            Integer index = (Integer) indices.get(key);
            if (index == null) {
                if (colours == 256) {
                    throw new AWTException("GIF supports at most 256 colours");
                }
                palette[colours] = rgb;
                index = new Integer(colours++);
                indices.put(key, index);
            }
            indexed[i] = (byte) index.intValue();
        }
        int transparentIndex = transparent && pixels.length > 0 ? 0 : -1;

        if (lzw) {
            writeLZW(out, width, height, indexed, palette, colours, transparentIndex);
        } else {
            writeUncompressed(out, width, height, indexed, palette, colours, transparentIndex);
        }
    }

    private void writeLZW(OutputStream out, int width, int height, byte[] indexed, int[] palette,
                          int colours, int transparentIndex) throws IOException {
        int size = Math.max(colours, 2);
        byte[] r = new byte[size], g = new byte[size], b = new byte[size];
        for (int i = 0; i < colours; i++) {
            r[i] = (byte) (palette[i] >> 16);
            g[i] = (byte) (palette[i] >> 8);
            b[i] = (byte) palette[i];
        }
        IndexColorModel model = new IndexColorModel(8, size, r, g, b, transparentIndex);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, model);
        WritableRaster raster = image.getRaster();
        raster.setDataElements(0, 0, width, height, indexed);
        if (!ImageIO.write(image, "gif", out)) {
            throw new IOException("No GIF writer available");
        }
        out.flush();
    }

    private void writeUncompressed(OutputStream stream, int width, int height, byte[] indexed,
                                   int[] palette, int colours, int transparentIndex) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Colour table size is 2^(bits), at least 2 entries.
        int bits = 1;
        while ((1 << bits) < colours) {
            bits++;
        }
        out.writeBytes("GIF89a");
        writeShort(out, width);
        writeShort(out, height);
        out.write(0x80 | 0x70 | (bits - 1)); // global colour table, 8-bit source, table size
        out.write(0); // background colour index
        out.write(0); // pixel aspect ratio
        for (int i = 0; i < (1 << bits); i++) {
            int rgb = i < colours ? palette[i] : 0;
            out.write(rgb >> 16);
            out.write(rgb >> 8);
            out.write(rgb);
        }
        if (transparentIndex >= 0) {
            out.write(0x21); // extension
            out.write(0xf9); // graphic control
            out.write(4);
            out.write(1); // transparent colour flag
            writeShort(out, 0); // delay
            out.write(transparentIndex);
            out.write(0);
        }
        out.write(0x2c); // image descriptor
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, width);
        writeShort(out, height);
        out.write(0); // no local table, not interlaced

        // 8-bit minimum code size: literals 0..255, clear 256, end 257, codes 9 bits wide.
        out.write(8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int buffer = 0, bufferBits = 0;
        int run = CODES_PER_CLEAR;
        for (int i = 0; i <= indexed.length; i++) {
            int code;
            if (i == indexed.length) {
                code = 257;
            } else if (run == CODES_PER_CLEAR) {
                code = 256;
                run = 0;
                i--;
            } else {
                code = indexed[i] & 0xff;
                run++;
            }
            buffer |= code << bufferBits;
            bufferBits += 9;
            while (bufferBits >= 8) {
                data.write(buffer & 0xff);
                buffer >>>= 8;
                bufferBits -= 8;
            }
        }
        if (bufferBits > 0) {
            data.write(buffer & 0xff);
        }
        byte[] bytes = data.toByteArray();
        for (int pos = 0; pos < bytes.length; pos += 255) {
            int len = Math.min(255, bytes.length - pos);
            out.write(len);
            out.write(bytes, pos, len);
        }
        out.write(0); // block terminator
        out.write(0x3b); // trailer
        out.flush();
    }

    private static void writeShort(DataOutputStream out, int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }
}
