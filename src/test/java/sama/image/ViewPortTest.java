package sama.image;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import synerio.io.SampleProducts;
import synerio.io.SynerioDataFormat;

/** The window of the image view onto a large image, moved over it. */
public class ViewPortTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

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
        assertEquals(new java.awt.Dimension(SampleProducts.MER_WIDTH, SampleProducts.MER_LINES), vp.getWholeImageSize());
        vp.setBounds(new Rectangle(0, 0, 3, 2));
        TiledImageProducerTest.Grabber g = new TiledImageProducerTest.Grabber();
        vp.startProduction(g);
        assertEquals(3, g.width);
        assertEquals(2, g.height);
        assertEquals(scale.getRGB(tip.getPixel(2, 1)), g.rgb[1 * 3 + 2]);

        vp.setLocation(5, 2);
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 3; x++)
                assertEquals(scale.getRGB(tip.getPixel(5 + x, 2 + y)), g.rgb[y * 3 + x]);
        assertEquals(java.awt.image.ImageConsumer.SINGLEFRAMEDONE, g.status);
    }
}
