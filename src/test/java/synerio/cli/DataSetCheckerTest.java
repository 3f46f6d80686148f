/*
 * Runs the DataSetChecker command line with -all and -errorlog on a directory holding a MERIS
 * sample product, a star catalogue in a subdirectory and a text file. Console output is captured
 * and checked for the radiance data set's report, the error log for the text file's rejection.
 */
package synerio.cli;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import synerio.io.SampleProducts;

public class DataSetCheckerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void checksEveryRecordOfEveryProductInADirectoryAndLogsNonProducts() throws Exception {
        File dir = tmp.newFolder("in");
        SampleProducts.writeMerisL1b(dir, SampleProducts.REF_DOC);
        File deeper = new File(dir, "sub");
        deeper.mkdir();
        SampleProducts.writeStarCatalogue(deeper);
        File junk = new File(dir, "notes.txt");
        Files.write(junk.toPath(), "not a product".getBytes("US-ASCII"));
        File logDir = tmp.newFolder("log");
        System.setProperty("user.dir", logDir.getPath());   // the error log goes to user.dir

        ByteArrayOutputStream text = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // System.out is restored in finally, so a failing main still leaves the console as it was
        // for later tests.
        System.setOut(new PrintStream(text, true));
        try {
            DataSetChecker.main(new String[] {"-all", "-errorlog", "errors.txt", dir.getPath()});
        } finally {
            System.setOut(old);
        }
        String out = text.toString("US-ASCII");
        // For the radiance data set the checker reports its record count and then three fields.
        assertTrue(out, out.contains("   checking dsd " + SampleProducts.MER_RADIANCE_MDS + "\n      dataset has "
                + SampleProducts.MER_LINES + " records\n      checking fields dataset has 3 fields"));
        assertFalse(out, out.contains("Exception thrown"));
        // Without -r the checker does not descend into sub, so the catalogue's data set never
        // shows up.
        assertFalse("-r not given, but the subdirectory was searched", out.contains("CAT_STAR_INFORMATION"));
        String log = new String(Files.readAllBytes(new File(logDir, "errors.txt").toPath()), "US-ASCII");
        // The log is read from the redirected user.dir, and the text file is reported under its
        // absolute path.
        assertTrue(log, log.startsWith(junk.getAbsolutePath() + " is not a pds Product file"));
    }
}
