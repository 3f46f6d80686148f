/*
 * Runs SciaL1C on a generated SCIAMACHY Level 1b sample with different option sets, then opens the
 * Level 1c file it writes through the format database and checks record counts, field values and
 * the flags in CAL_OPTIONS. Records are read by setting an index on a DataSetRecord taken from a
 * data set. A bad option is expected to print the usage text.
 */
package synerio.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pds.io.PdsProductFile;
import sama.dataset.DataSet;
import sama.dataset.DataSetRecord;
import synerio.io.SampleProducts;
import synerio.io.SynerioDataFormat;

/**
 * SciaL1C on the sample SCI_NL__1P product; the Level 1c product is opened again through the
 * format database.
 */
public class SciaL1CTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Options come first, then -out and the product path; the result is opened from the product
     * name plus .child, and newFolder means one call per test.
     */
    private PdsProductFile levelOneC(String... options) throws Exception {
        File product = SampleProducts.writeSciaL1b(tmp.getRoot());
        File out = tmp.newFolder("out");
        List<String> args = new ArrayList<String>(Arrays.asList(options));
        args.addAll(Arrays.asList("-out", out.getPath(), product.getPath()));
        new SciaL1C(args.toArray(new String[0]));
        return new SynerioDataFormat("//formats/").openProduct(new File(out, product.getName() + ".child"));
    }

    /**
     * Reads element index of a numeric field as an int.
     */
    private static int value(DataSetRecord r, String field, int index) throws Exception {
        return ((Number) r.getFieldValue(field, index)).intValue();
    }

    @Test
    public void levelOneCHoldsOnlyTheSelectedClusterOfTheStatesInTheTimeRange() throws Exception {
        // Only cluster 2 and the states between 00:00:30 and 00:01:30 are asked for; the checks
        // below show one state with that cluster remains.
        PdsProductFile l1c = levelOneC("-nadirclus", "2",
            "-starttime", SampleProducts.DATE, "00:00:30", "-stoptime", SampleProducts.DATE, "00:01:30");

        assertTrue(l1c.getFileTitle().startsWith("SCI_NLC_1C"));
        DataSet nadir = l1c.getMds("NADIR");
        assertEquals(1, nadir.getRecordCount());
        DataSetRecord r = nadir.newDataSetRecord();
        r.setRecordIndex(1);
        assertEquals(2, value(r, "cluster_id", 0));
        assertEquals(SampleProducts.SCI_DSR_PER_STATE, value(r, "num_obs", 0));
        // An orbit phase of 0.2 is that of state 2 in the sample.
        assertEquals(0.2, ((Number) r.getFieldValue("orb_phase")).doubleValue(), 1e-6); // state 2

        DataSetRecord cal = l1c.getAds("CAL_OPTIONS").newDataSetRecord();
        cal.setRecordIndex(1);
        // Element 1 is cluster 2: -1 marks it as selected, 0 leaves cluster 1 out, and time_filter
        // is -1 because a time range was given.
        assertEquals(0, value(cal, "nadir_clus_flag", 0));
        assertEquals(-1, value(cal, "nadir_clus_flag", 1));
        assertEquals(-1, value(cal, "time_filter", 0));
    }

    @Test
    public void allCalibrationsReadTheirDataSetsAndAreFlagged() throws Exception {
        // A start time of midnight with no stop time and no cluster choice keeps every state and
        // every cluster.
        PdsProductFile l1c = levelOneC("-allcal", "-pmd", "-fracpol", "-starttime", SampleProducts.DATE, "00:00:00");

        DataSet nadir = l1c.getMds("NADIR");
        // One NADIR record for each cluster of each state.
        assertEquals(SampleProducts.SCI_STATES * SampleProducts.SCI_CLUSTERS, nadir.getRecordCount());
        DataSetRecord r = nadir.newDataSetRecord();
        r.setRecordIndex(1);
        assertEquals(-1, value(r, "rad_cal_flag", 0));
        // PMD and fractional polarisation data sets are read because -pmd and -fracpol were given,
        // and hold one record per state.
        assertEquals(SampleProducts.SCI_STATES, l1c.getMds("NADIR_PMD").getRecordCount());
        assertEquals(SampleProducts.SCI_STATES, l1c.getMds("NADIR_FRAC_POL").getRecordCount());

        DataSetRecord cal = l1c.getAds("CAL_OPTIONS").newDataSetRecord();
        cal.setRecordIndex(1);
        // -allcal sets the flag of each calibration it applied.
        assertEquals(-1, value(cal, "spectral_cal_applied", 0));
        assertEquals(-1, value(cal, "radiance_cal", 0));
        assertEquals(-1, value(cal, "ppg_etalon", 0));
    }

    @Test
    public void thePixelGainErrorOfEachPixelComesFromItsOwnSignal() throws Exception {
        PdsProductFile l1c = levelOneC("-nadirclus", "1", "-cal", "3");

        DataSetRecord r = l1c.getMds("NADIR").newDataSetRecord();
        r.setRecordIndex(1);
        // unit pixel gains and a ppg_error of 0.1 in the sample
        for (int pixel = 0; pixel < 4; pixel++) {
            double signal = r.getField("observations", "pixels").getDoubleValue(0, pixel);
            // The tolerance grows with the signal, 0.1 percent of it.
            assertEquals(0.1 * signal, r.getField("observation_errors", "pixel_errors").getDoubleValue(0, pixel), 1e-3 * signal);
        }
    }

    @Test
    public void wrongOptionPrintsTheUsage() {
        PrintStream old = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Console output is captured and restored in finally, so the usage text can be checked
        // even if the constructor throws.
        System.setOut(new PrintStream(text, true));
        try {
            new SciaL1C(new String[] {"-nosuchoption", "x.N1"});
        } finally {
            System.setOut(old);
        }
        assertTrue(text.toString(), text.toString().indexOf("Usage :: SciaL1C") >= 0);
    }
}
