package sama.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Saving a selected area of the viewed image as GIF, TIFF and PPM. */
public class ImageViewCanvasTest {

    private static final int W = 6, H = 4;
    private static final int[] RGB = new int[W * H];
    static {
        for (int i = 0; i < RGB.length; i++) RGB[i] = 0xff000000 | (i * 10 << 16) | (250 - i * 9 << 8) | (i * 3);
    }
    /** the saved area */
    private static final Rectangle AREA = new Rectangle(1, 1, 4, 2);

    private ImageViewCanvas canvas;

    @Before
    public void makeCanvas() {
        canvas = new ImageViewCanvas(new MemoryImageSource(W, H, RGB, 0, W));
    }

    @After
    public void dispose() {
        canvas.dispose();
    }

    private static int source(int x, int y) {
        return RGB[(AREA.y + y) * W + AREA.x + x] & 0xffffff;
    }

    private static void assertDecodesToArea(ByteArrayOutputStream out) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(AREA.width, image.getWidth());
        assertEquals(AREA.height, image.getHeight());
        for (int y = 0; y < AREA.height; y++)
            for (int x = 0; x < AREA.width; x++)
                assertEquals("pixel " + x + "," + y, source(x, y), image.getRGB(x, y) & 0xffffff);
    }

    @Test
    public void gifHoldsThePixelsOfTheArea() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        canvas.savePixelsToGif(AREA, out);
        assertDecodesToArea(out);
    }

    @Test
    public void tiffHoldsThePixelsOfTheArea() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        canvas.savePixelsToTiff(AREA, out);
        assertDecodesToArea(out);
    }

    @Test
    public void ppmHasItsHeaderThenTheRgbBytesOfTheArea() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        canvas.savePixelsToPpm(AREA, out);
        byte[] data = out.toByteArray();
        String header = "P6\n" + AREA.width + " " + AREA.height + "\n255\n";
        assertEquals(header, new String(data, 0, header.length(), "US-ASCII"));
        assertEquals(header.length() + 3 * AREA.width * AREA.height, data.length);
        for (int y = 0, i = header.length(); y < AREA.height; y++)
            for (int x = 0; x < AREA.width; x++, i += 3)
                assertEquals(source(x, y), ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff));
    }
}
