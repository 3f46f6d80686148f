/*
 * Passes a tiled producer over a sample radiance image through the tile filter into a grabbing
 * consumer. It requests the whole image and checks that the consumer's last reported status is
 * STATICIMAGEDONE.
 */
package sama.image;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.image.ImageConsumer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import synerio.io.SampleProducts;
import synerio.io.SynerioDataFormat;

/** The overview's filter, which passes on the tiles of a tiled image as they arrive. */
public class TileFilteredImageProducerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theWholeImageDeliveredEndsWithTheImageDone() throws Exception {
        ImageData image = (ImageData) new SynerioDataFormat("//formats/")
                .openProduct(SampleProducts.writeMerisL1b(tmp.getRoot(), SampleProducts.REF_DOC))
                .getDsd(SampleProducts.MER_RADIANCE_MDS).getDataSet();
        TiledImageProducer tip = new TiledImageProducer(image, 16);
        TileFilteredImageProducer tfp = new TileFilteredImageProducer(tip);
        ViewPortTest.Grabber g = new ViewPortTest.Grabber();
        tfp.addConsumer(g);
        // The filter is passed as the consumer instead of the grabber, so every tile goes through
        // the filter before it reaches the grabber.
        tip.requestPixels(tfp, new Rectangle(image.getPixelsPerLine(), image.getLineCount()));
        assertEquals(ImageConsumer.STATICIMAGEDONE, g.status);
    }
}
