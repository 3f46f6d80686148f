/*
 * Drives Pds2Ascii.main with its standard output captured to check the shared command-line
 * handling. A bad flag or no arguments prints the usage, and -help names a qualifier. A batch file
 * runs one command per line, and the corner options read longitude before latitude.
 */
package pds.cli;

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

import synerio.cli.Pds2Ascii;
import synerio.io.SampleProducts;

/** The shared command-line frame, driven through one of its tools (Pds2Ascii). */
public class ChildMakerCommandLineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns everything the tool printed during one call, decoded as US-ASCII. The capturing
     * stream autoflushes, so no text is still buffered when it is read.
     */
    private static String run(String... args) throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(text, true));
        try {
            Pds2Ascii.main(args);
        } finally {
            // Restoring in finally puts the real System.out back even when main throws, so later
            // tests and the runner's own output are not swallowed.
            System.setOut(old);
        }
        return text.toString("US-ASCII");
    }

    @Test
    public void aWrongOrMissingArgumentPrintsTheUsage() throws Exception {
        String out = run("-nosuchflag", "product.N1");
        assertTrue(out, out.contains("Error :  -nosuchflag is not a valid flag"));
        assertTrue(out, out.contains("Usage: Pds2Ascii [options] [ProductFile]"));
        // A call with no arguments at all also prints the usage.
        assertTrue(run().contains("Usage: Pds2Ascii"));
        out = run("-help", "listfield");
        assertTrue(out, out.contains("Use the `-listfield` qualifier"));
    }

    @Test
    public void batchFileRunsEachLineAsOneCommand() throws Exception {
        File product = SampleProducts.writeStarCatalogue(tmp.newFolder("in"));
        File first = new File(tmp.getRoot(), "a.txt"), second = new File(tmp.getRoot(), "b.txt");
        File batch = tmp.newFile("batch.txt");
        // The empty line between the two commands must not stop the batch, and the quoted data set
        // name must still select CAT_GENERAL for the second output file.
        Files.write(batch.toPath(), (
            "-ds CAT_STAR_INFORMATION -field cat_star_id -file " + first + " " + product + "\n\n"
            + "-ds \"CAT_GENERAL\" -field num_star -file " + second + " " + product + "\n").getBytes("US-ASCII"));
        run("-batch", batch.getPath());
        List<String> stars = Files.readAllLines(first.toPath());
        assertEquals(1 + SampleProducts.GOM_STARS, stars.size());
        assertEquals("5\t" + SampleProducts.gomStarId(5) + "\t", stars.get(5));
        assertEquals("1\t" + SampleProducts.GOM_STARS + "\t", Files.readAllLines(second.toPath()).get(1));
    }

    @Test
    public void cornersAreReadLongitudeThenLatitudeAsTheHelpSays() {
        PdsArgument.GeolocationArgument corners = new PdsArgument.GeolocationArgument();
        // Parsing starts at index 1, the first value after the flag. "9" is read as longitude and
        // "53" as latitude.
        corners.parseArguments(new String[] {"-topleft", "9", "53"}, 1, null);
        sama.dataset.geo.GeoLocation topLeft = corners.getTopLeft();
        assertEquals(53, topLeft.getLatitude().doubleValue(), 1e-9);
        assertEquals(9, topLeft.getLongitude().doubleValue(), 1e-9);
    }
}
