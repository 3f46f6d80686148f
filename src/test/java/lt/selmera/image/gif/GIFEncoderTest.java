package lt.selmera.image.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class GIFEncoderTest {

    private static BufferedImage picture() {
        BufferedImage image = new BufferedImage(300, 40, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 300, 40);
        g.setColor(Color.blue);
        g.drawLine(0, 39, 299, 0);
        g.setColor(Color.red);
        g.fillRect(100, 10, 50, 20);
        g.dispose();
        return image;
    }

    private static BufferedImage roundTrip(GIFEncoder encoder, BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encoder.encode(image, out);
        return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    }

    private static void assertSamePixels(BufferedImage expected, BufferedImage actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                assertEquals("pixel " + x + "," + y, expected.getRGB(x, y) & 0xffffff,
                        actual.getRGB(x, y) & 0xffffff);
            }
        }
    }

    @Test
    public void lzwAndUncompressedStreamsDecodeToTheSamePixels() throws Exception {
        BufferedImage image = picture();
        assertSamePixels(image, roundTrip(new GIFEncoder(), image));

        GIFEncoder plain = new GIFEncoder();
        plain.setLZW(false);
        assertSamePixels(image, roundTrip(plain, image));
    }

    @Test
    public void transparentMakesTheBackgroundColourTransparent() throws Exception {
        GIFEncoder encoder = new GIFEncoder();
        encoder.setTransparent(true);
        encoder.setLZW(false);
        BufferedImage decoded = roundTrip(encoder, picture());
        IndexColorModel model = (IndexColorModel) decoded.getColorModel();
        int background = decoded.getRaster().getSample(0, 0, 0);
        assertEquals(background, model.getTransparentPixel());
        assertEquals(0, decoded.getRGB(5, 5) >>> 24);
        assertEquals(0xff0000, decoded.getRGB(120, 20) & 0xffffff);
    }

    @Test
    public void moreThan256ColoursAreRefused() throws Exception {
        BufferedImage image = new BufferedImage(300, 1, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            image.setRGB(x, 0, x);
        }
        try {
            new GIFEncoder().encode(image, new ByteArrayOutputStream());
            fail("no AWTException");
        } catch (AWTException expected) {
        }
    }
}
