/*
 * Moves a 3 by 2 view port over a sample radiance image and checks that the same consumer receives
 * the newly covered pixels, coloured through the producer's own scale. A second test checks that
 * the view port stays attached to an animated memory source only while it has a consumer. The tile
 * filter test also uses Grabber.
 */
package sama.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.MemoryImageSource;
import java.util.Hashtable;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import synerio.io.SampleProducts;
import synerio.io.SynerioDataFormat;

/** The window of the image view onto a large image, moved over it. */
public class ViewPortTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** keeps the colours of the pixels it gets, and the last completion status */
    static class Grabber implements ImageConsumer {
        /**
         * status starts at -1, which is not an ImageConsumer completion code, so a test can tell
         * whether imageComplete was ever called.
         */
        int width, height, status = -1;
        int[] rgb;
        /**
         * The buffer is reallocated on each setDimensions call, so any earlier pixels are dropped.
         */
        public void setDimensions(int w, int h) { width = w; height = h; rgb = new int[w * h]; }
        public void setProperties(Hashtable p) { }
        public void setColorModel(ColorModel m) { }
        public void setHints(int h) { }
        public void setPixels(int x, int y, int w, int h, ColorModel m, byte[] p, int off, int scan) {
            // Both setPixels variants store each pixel at row y + j and column x + i of the packed
            // buffer, converted through the given colour model; the byte form masks each pixel to
            // 0 to 255 first.
            for (int j = 0; j < h; j++) for (int i = 0; i < w; i++)
                rgb[(y + j) * width + x + i] = m.getRGB(p[off + j * scan + i] & 0xff);
        }
        public void setPixels(int x, int y, int w, int h, ColorModel m, int[] p, int off, int scan) {
            for (int j = 0; j < h; j++) for (int i = 0; i < w; i++)
                rgb[(y + j) * width + x + i] = m.getRGB(p[off + j * scan + i]);
        }
        public void imageComplete(int s) { status = s; }
    }

    @Test
    public void movingTheWindowSendsThePixelsOfTheNewAreaToTheSameConsumer() throws Exception {
        SynerioDataFormat format = new SynerioDataFormat("//formats/");
        ImageData image = (ImageData) format.openProduct(SampleProducts.writeMerisL1b(tmp.getRoot(), SampleProducts.REF_DOC))
                .getDsd(SampleProducts.MER_RADIANCE_MDS).getDataSet();
        TiledImageProducer tip = new TiledImageProducer(image, 16);
        ColorScale scale = tip.getColorScale();
        // radiances 0 to 308: a range that gives them distinct greys
        scale.setRange(new double[] {0, 310});

        ViewPort vp = new ViewPort(tip);
        vp.setBounds(new Rectangle(0, 0, 3, 2));
        Grabber g = new Grabber();
        vp.startProduction(g);
        assertEquals(3, g.width);
        assertEquals(2, g.height);
        // Pixel (2, 1) sits at offset 1 * 3 + 2 = 5 in the 3-pixel-wide buffer.
        assertEquals(scale.getRGB(tip.getPixel(2, 1)), g.rgb[1 * 3 + 2]);

        // Moving to (5, 2) delivers the 3 by 2 area starting there into the same buffer.
        vp.setLocation(5, 2);
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 3; x++)
                assertEquals(scale.getRGB(tip.getPixel(5 + x, 2 + y)), g.rgb[y * 3 + x]);
        assertEquals(ImageConsumer.SINGLEFRAMEDONE, g.status);
    }

    @Test
    public void removingTheLastConsumerDetachesTheWindowFromAMultiFrameSource() {
        MemoryImageSource source = new MemoryImageSource(4, 3, new int[12], 0, 4);
        // An animated source keeps its consumers registered after sending a frame, which lets the
        // test check membership.
        source.setAnimated(true);
        ViewPort vp = new ViewPort(source);
        Grabber g = new Grabber();
        vp.startProduction(g);
        assertTrue(source.isConsumer(vp));
        vp.removeConsumer(g);
        assertFalse(source.isConsumer(vp));
    }
}
