/*
 * Writes an area of a sample product's radiance image into an HDF file as a general raster, runs
 * hdp on the file, and compares its output with the pixels the image itself returns. A second test
 * writes a 512-entry grey palette and checks that 256 RGB triples are stored, ending at grey 255.
 * Both tests need the native HDF library, loaded once before the class, and an hdp executable on
 * the path.
 */
package sama.hdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sama.image.ImageData;
import synerio.cli.Pds2HdfTest;
import synerio.io.SampleProducts;
import synerio.io.SynerioDataFormat;

/**
 * An area of a 16-bit image written as an HDF-GR raster holds the image's values (read back
 * with hdp) on any platform byte order. Needs libjhdf (stubs/native/build.sh) and hdp.
 */
public class GeneralRasterImageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void loadHdf() {
        Pds2HdfTest.loadHdf();
    }

    @Test
    public void rasterHoldsTheAreasPixelValues() throws Exception {
        File product = SampleProducts.writeMerisL1b(tmp.getRoot(), SampleProducts.REF_DOC);
        ImageData image = (ImageData) new SynerioDataFormat("//formats/").openProduct(product)
            .getDsd(SampleProducts.MER_RADIANCE_MDS).getDataSet();
        Rectangle area = new Rectangle(1, 1, 3, 2);
        File file = tmp.newFile("image.hdf");
        HdfFile hdf = new HdfFile(file);
        // Closing in finally ensures the HDF file is closed before hdp reads it, even if the
        // constructor throws.
        try {
            new GeneralRasterImage(hdf, "radiance", image, area);
        } finally {
            hdf.close();
        }

        // the image's own 16-bit big-endian pixels of the area
        byte[] pixels = new byte[2 * area.width * area.height];
        // Reads the same area with two bytes per pixel and a line stride of twice the area's
        // width.
        image.getPixels(area, pixels, 0, 2 * area.width, 0);
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < pixels.length; i += 2) {
            // Joins each byte pair into an unsigned value; for example, bytes 0x01 and 0x34 give
            // 256 + 52 = 308.
            expected.add(String.valueOf(((pixels[i] & 0xff) << 8) | (pixels[i + 1] & 0xff)));
        }
        // Checking that the known radiance of pixel (1, 1) is among the expected values guards
        // against comparing an empty or wrong area.
        assertTrue(expected.contains(String.valueOf(SampleProducts.merRadiance(1, 1))));

        Process p = new ProcessBuilder("hdp", "dumpgr", "-d", file.getPath()).redirectErrorStream(true).start();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        for (int b; (b = in.read()) != -1; ) {
            text.write(b);
        }
        // The whole output serves as the failure message, so any hdp error is shown when the exit
        // status is not zero.
        assertEquals(text.toString(), 0, p.waitFor());
        assertEquals(expected, Arrays.asList(text.toString("US-ASCII").trim().split("\\s+")));
    }

    @Test
    public void aPaletteOfMoreThan256ColoursIsWrittenWithItsFirst256() throws Exception {
        File product = SampleProducts.writeMerisL1b(tmp.getRoot(), SampleProducts.REF_DOC);
        ImageData image = (ImageData) new SynerioDataFormat("//formats/").openProduct(product)
            .getDsd(SampleProducts.MER_RADIANCE_MDS).getDataSet();
        byte[] grey = new byte[512];
        for (int i = 0; i < grey.length; i++) {
            // Each grey entry i holds i mod 256 in all three components, because the cast keeps
            // only the low byte.
            grey[i] = (byte) i;
        }
        // The colour model has 16 bits and 512 entries, more than an 8-bit palette can hold.
        IndexColorModel cm = new IndexColorModel(16, grey.length, grey, grey, grey);
        File file = tmp.newFile("palette.hdf");
        HdfFile hdf = new HdfFile(file);
        try {
            new GeneralRasterImage(hdf, "radiance", image, cm, new Rectangle(0, 0, 3, 2));
        } finally {
            hdf.close();
        }

        Process p = new ProcessBuilder("hdp", "dumpgr", "-pd", file.getPath()).redirectErrorStream(true).start();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        for (int b; (b = in.read()) != -1; ) {
            text.write(b);
        }
        assertEquals(text.toString(), 0, p.waitFor());
        // entry 255 of the grey map, the last one the 768-byte palette holds
        List<String> palette = Arrays.asList(text.toString("US-ASCII").trim().split("\\s+"));
        // 768 tokens are 256 entries of three components each.
        assertEquals(768, palette.size());
        assertEquals(Arrays.asList("255", "255", "255"), palette.subList(765, 768));
    }
}
