/*
 * Exports generated sample products through the Pds2Hdf constructor into a temporary folder and
 * reads the HDF4 files back by running hdp, comparing its whitespace-split output with values
 * computed from SampleProducts. loadHdf runs once before all tests and fails the class when the
 * native library cannot be loaded. hdp and radianceRows are public static, so other tests can use
 * them.
 */
package synerio.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import sama.hdf.Hdf;
import synerio.io.SampleProducts;

/**
 * Pds2Hdf writes the sample MER_RR__1P product as HDF4; the file is read back with the HDF4
 * tool hdp. Needs libjhdf (stubs/native/build.sh, or the property
 * ncsa.hdf.hdflib.HDFLibrary.hdflib) and hdp (Debian hdf4-tools).
 */
public class Pds2HdfTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void loadHdf() {
        // The library built into target/native is used only when no path has been set through the
        // property and the file exists.
        File lib = new File("target/native/libjhdf.so");
        if (System.getProperty("ncsa.hdf.hdflib.HDFLibrary.hdflib") == null && lib.isFile()) {
            System.setProperty("ncsa.hdf.hdflib.HDFLibrary.hdflib", lib.getAbsolutePath());
        }
        assertTrue("libjhdf not loaded: run stubs/native/build.sh", Hdf.isAvailable());
    }

    /**
     * Writes the MERIS sample, runs Pds2Hdf with -out, the given options and the product path, and
     * returns the product name plus .hdf; newFolder fails on a second out folder, so it is called
     * once per test.
     */
    private File export(String... options) throws Exception {
        File product = SampleProducts.writeMerisL1b(tmp.getRoot(), SampleProducts.REF_DOC);
        File out = tmp.newFolder("out");
        List<String> args = new ArrayList<String>(Arrays.asList("-out", out.getPath()));
        args.addAll(Arrays.asList(options));
        args.add(product.getPath());
        new Pds2Hdf(args.toArray(new String[0]));
        File hdf = new File(out, product.getName() + ".hdf");
        assertTrue("no HDF file written", hdf.isFile());
        return hdf;
    }

    /** The whitespace-separated output of hdp with the given arguments. */
    public static List<String> hdp(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList("hdp"));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so any hdp error text ends up in the assertion message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        // The output is read to its end before waitFor, so hdp cannot stall on a full pipe while
        // the test waits for it to exit.
        for (int b; (b = in.read()) != -1; ) {
            text.write(b);
        }
        assertEquals("hdp " + cmd + ": " + text, 0, p.waitFor());
        String s = text.toString("US-ASCII").trim();
        // Empty output gives an empty list, where splitting an empty string would give one empty
        // element.
        return s.isEmpty() ? new ArrayList<String>() : Arrays.asList(s.split("\\s+"));
    }

    public static List<String> radianceRows(int firstLine, int lines) {
        List<String> values = new ArrayList<String>();
        for (int y = firstLine; y < firstLine + lines; y++) {
            for (int x = 0; x < SampleProducts.MER_WIDTH; x++) {
                values.add(String.valueOf(SampleProducts.merRadiance(y, x)));
            }
        }
        return values;
    }

    @Test
    public void productExportHoldsRecordValues() throws Exception {
        File hdf = export();
        // the radiance array becomes an SDS of lines x pixels
        assertEquals(radianceRows(0, SampleProducts.MER_LINES), hdp("dumpsds", "-n", "radiance", "-d", hdf.getPath()));
        // the tie points' scalar and small array fields go to the data set's Vdata table
        List<String> tie = hdp("dumpvd", "-n", SampleProducts.MER_TIE_ADS, "-f", "lat_tie_pt,long_tie_pt", "-d", hdf.getPath());
        List<String> expected = new ArrayList<String>();
        // The Vdata is read record by record, each giving all its latitudes and then all its
        // longitudes, printed with six decimals in the root locale.
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < SampleProducts.MER_TIE_POINTS; c++) {
                expected.add(String.format(java.util.Locale.ROOT, "%.6f", SampleProducts.merLatitude(r, c)));
            }
            for (int c = 0; c < SampleProducts.MER_TIE_POINTS; c++) {
                expected.add(String.format(java.util.Locale.ROOT, "%.6f", SampleProducts.merLongitude(r, c)));
            }
        }
        assertEquals(expected, tie);
    }

    @Test
    public void dataSetAndRecordSubsetLeaveTheRestOut() throws Exception {
        File hdf = export("-ds", SampleProducts.MER_RADIANCE_MDS, "2:2");
        assertEquals(radianceRows(1, 2), hdp("dumpsds", "-n", "radiance", "-d", hdf.getPath()));
        List<String> vdatas = hdp("dumpvd", "-h", hdf.getPath());
        // The Vdata headers list each table as name = ..., so the tie point data set is absent
        // when that text is missing.
        assertFalse("Tie points ADS was exported", String.join(" ", vdatas).contains("name = " + SampleProducts.MER_TIE_ADS));
    }

    @Test
    public void summaryGivesEachDataSetOfOneDsValueItsOwnCount() throws Exception {
        // export runs inside a Runnable so its console summary can be captured; its checked
        // exceptions are wrapped to fit run.
        String out = Pds2AsciiTest.console(() -> {
            try {
                export("-ds", "1,2");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // each summary row: the name padded to 30 characters, the first record and the count
        assertTrue(out, out.contains(String.format("%-30s\t1\t\t%d", SampleProducts.MER_TIE_ADS, 2)));
        assertTrue(out, out.contains(String.format("%-30s\t1\t\t%d", SampleProducts.MER_RADIANCE_MDS, SampleProducts.MER_LINES)));
    }

    @Test
    public void level0ScriptBitFieldsHoldTheirValues() throws Exception {
        File product = SampleProducts.writeMerisL0(tmp.getRoot());
        new Pds2Hdf(new String[] {"-out", tmp.getRoot().getPath(), product.getPath()});
        // Four fields per record, so values 8 to 11 belong to the third record.
        List<String> v = hdp("dumpvd", "-n", SampleProducts.MER_L0_MDS, "-f", "packet_id,apid,sequence_count,packet_length",
            "-d", product.getPath() + ".hdf");
        assertEquals(Arrays.asList("3210", "1162", "3", "9"), v.subList(8, 12));   // record 3
    }
}
