/*
 * Runs PdsPixelTrack on the MERIS sample with a list of 1-based pixel and line pairs and reads the
 * text file it writes, which has a value, the pixel and line, and latitude and longitude for each
 * pair. A pair outside the image yields a row that starts with #. Called with no arguments, the
 * program is expected to print its usage, which is captured from System.out.
 */
package synerio.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import synerio.io.SampleProducts;

public class PdsPixelTrackTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void valuesAlongTheListedPixels() throws Exception {
        File product = SampleProducts.writeMerisL1b(tmp.newFolder("in"), SampleProducts.REF_DOC);
        File out = tmp.newFolder("out");
        File track = tmp.newFile("track.txt");
        // pixel, line from 1; the first is the first tie point, the last lies outside the image
        Files.write(track.toPath(), "1 1\n4 3\n20 20\n".getBytes("US-ASCII"));
        PdsPixelTrack.main(new String[] {"-out", out.getPath(), "-ds", SampleProducts.MER_RADIANCE_MDS,
            "-input", track.getPath(), product.getPath()});
        // The output file is named after the product type, the data set and the field's
        // description.
        List<String> rows = Files.readAllLines(
            new File(out, "MER_RR__1P_" + SampleProducts.MER_RADIANCE_MDS + "_TOA Radiance.txt").toPath());
        assertEquals("#value\tx\ty\tlatitude\tlongitude", rows.get(0));
        assertEquals(SampleProducts.merRadiance(0, 0) + ".0\t1\t1\t" + SampleProducts.merLatitude(0, 0) + "\t"
            + SampleProducts.merLongitude(0, 0), rows.get(1));
        assertEquals(SampleProducts.merRadiance(2, 3) + ".0\t4\t3", rows.get(2).substring(0, 9));
        assertEquals(SampleProducts.merLatitude(0, 0) + 2.0 / 3, Double.parseDouble(rows.get(2).split("\t")[3]), 0.01);
        // The third pair, 20 20, lies outside the image, so its row starts with # and repeats its
        // coordinates.
        assertEquals("#\t20\t20", rows.get(3).substring(0, 7));
    }

    @Test
    public void noArgumentsPrintsTheUsageOfEachOption() {
        PrintStream old = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Console output is captured and restored in finally, so a throwing main still leaves
        // System.out as it was.
        System.setOut(new PrintStream(text, true));
        try {
            PdsPixelTrack.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // Each option must appear somewhere in the usage text.
        for (String option : new String[] {"Usage: PdsPixelTrack", "-out ", "-ds ", "-list ", "-q ", "-input "}) {
            assertTrue(text.toString(), text.toString().contains(option));
        }
    }
}
