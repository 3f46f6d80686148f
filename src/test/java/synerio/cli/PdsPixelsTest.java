/*
 * Runs PdsPixels on a small pixel area of the MERIS radiance data set, given as centre and radius,
 * and compares the comma-separated value file and its geo file row by row with SampleProducts
 * values. It then asks for an area outside the data set and expects a message on the console.
 */
package synerio.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import synerio.io.SampleProducts;

public class PdsPixelsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void commaSeparatedPixelsOfAPixelArea() throws Exception {
        File product = SampleProducts.writeMerisL1b(tmp.newFolder("in"), SampleProducts.REF_DOC);
        File out = tmp.newFolder("out");
        // pixels 2-4 of lines 1-2 (counted from 1), as centre and radius; the image is bottom up, so line 2 comes first
        PdsPixels.main(new String[] {"-out", out.getPath(), "-ac", "-p", "-geo", "-ds", SampleProducts.MER_RADIANCE_MDS,
            "-centre", "3", "1.5", "-radius", "1", "0.5", product.getPath()});
        // The output file is named after the product type, the data set and the field's
        // description, with 1 at the end; the geo file adds the prefix geo.
        List<String> rows = Files.readAllLines(
            new File(out, "MER_RR__1P_" + SampleProducts.MER_RADIANCE_MDS + "_TOA Radiance1.csv").toPath());
        List<String> geo = Files.readAllLines(
            new File(out, "geoMER_RR__1P_" + SampleProducts.MER_RADIANCE_MDS + "_TOA Radiance1.csv").toPath());
        assertEquals(2, rows.size());
        for (int row = 0; row < 2; row++) {
            int line = 1 - row;
            // each geo row is the location of the pixel row beside it: latitude climbs one degree a tie point row
            assertEquals(SampleProducts.merLatitude(0, 0) + line / (double) SampleProducts.MER_LINES_PER_TIE_PT,
                Double.parseDouble(geo.get(row).split(",")[0]), 0.01);
            // Pixels 2 to 4 counted from 1 are indices 1 to 3, each printed as a double.
            assertEquals(SampleProducts.merRadiance(line, 1) + ".0," + SampleProducts.merRadiance(line, 2) + ".0,"
                + SampleProducts.merRadiance(line, 3) + ".0", rows.get(row));
        }
        // A top-left corner of 20, 6 and a bottom-right of 30, 9 lie outside the sample, which
        // yields the message instead of a file.
        String text = Pds2AsciiTest.console(() -> PdsPixels.main(new String[] {"-out", out.getPath(), "-p", "-ds", "2",
            "-topleft", "20", "6", "-bottomright", "30", "9", product.getPath()}));
        assertTrue(text, text.contains("area provided is not within the dataset"));
    }
}
