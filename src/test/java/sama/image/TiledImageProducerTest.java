package sama.image;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pds.io.PdsProductFile;

import synerio.io.SampleProducts;
import synerio.io.SynerioDataFormat;

public class TiledImageProducerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** keeps the colours of the pixels it gets, and the last completion status */
    static class Grabber implements ImageConsumer {
        int width, height, status = -1;
        int[] rgb;
        public void setDimensions(int w, int h) { width = w; height = h; rgb = new int[w * h]; }
        public void setProperties(Hashtable p) { }
        public void setColorModel(ColorModel m) { }
        public void setHints(int h) { }
        public void setPixels(int x, int y, int w, int h, ColorModel m, byte[] p, int off, int scan) {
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
    public void deliversTheColouredPixelsOfADataSetImageAsAFrame() throws Exception {
        SynerioDataFormat format = new SynerioDataFormat("//formats/");
        PdsProductFile p = format.openProduct(SampleProducts.writeMerisL1b(tmp.getRoot(), SampleProducts.REF_DOC));
        ImageData image = (ImageData) p.getDsd(SampleProducts.MER_RADIANCE_MDS).getDataSet();
        TiledImageProducer tip = new TiledImageProducer(image, 16);
        ColorScale scale = tip.getColorScale();
        // radiances 0 to 308: a range that gives them distinct greys
        scale.setRange(new double[] {0, 310});

        Grabber g = new Grabber();
        tip.addConsumer(g);
        assertEquals(SampleProducts.MER_WIDTH, g.width);
        assertEquals(SampleProducts.MER_LINES, g.height);
        tip.requestPixels(g, new Rectangle(0, 0, SampleProducts.MER_WIDTH, SampleProducts.MER_LINES));

        assertEquals(ImageConsumer.SINGLEFRAMEDONE, g.status);
        for (int line = 0; line < SampleProducts.MER_LINES; line++) {
            for (int x = 0; x < SampleProducts.MER_WIDTH; x++) {
                assertEquals("pixel " + x + "," + line,
                        scale.getRGB(tip.getPixel(x, line)), g.rgb[line * g.width + x]);
            }
        }
        // the raw values are the radiances of the sample, in the image's own orientation
        long sum = 0, expected = 0;
        for (int line = 0; line < SampleProducts.MER_LINES; line++) {
            for (int x = 0; x < SampleProducts.MER_WIDTH; x++) {
                sum += tip.getPixel(x, line);
                expected += SampleProducts.merRadiance(line, x);
            }
        }
        assertEquals(expected, sum);
    }
}
