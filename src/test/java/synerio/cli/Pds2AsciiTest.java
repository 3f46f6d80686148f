/*
 * Runs Pds2Ascii.main on generated sample products and checks the tab-separated values it writes,
 * either to a file named with -file or to the console, including its -batch mode. The console
 * helper is shared with other tests of the command-line programs.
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

public class Pds2AsciiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Dumps the given fields of data set ds to values.txt in the temporary folder and returns its
     * lines, the first of which is a header row.
     */
    private List<String> dump(File product, String ds, String fields) throws Exception {
        File out = new File(tmp.getRoot(), "values.txt");
        Pds2Ascii.main(new String[] {"-ds", ds, "-field", fields, "-file", out.getPath(), product.getPath()});
        return Files.readAllLines(out.toPath());
    }

    /** What main prints on the console. */
    static String console(Runnable main) {
        PrintStream old = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // The capturing stream flushes on each println, and finally restores System.out even when
        // main throws; text is decoded with the platform charset.
        System.setOut(new PrintStream(text, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return text.toString();
    }

    @Test
    public void batchLinesWithoutAFileAllPrint() throws Exception {
        File batch = tmp.newFile();
        // Each batch line picks data set 1 and field apid of the Level 0 sample and names no
        // output file, so its result goes to the console.
        String line = "-ds 1 -field apid " + SampleProducts.writeMerisL0(tmp.newFolder("in")) + "\n";
        Files.write(batch.toPath(), (line + line).getBytes());
        String out = console(() -> Pds2Ascii.main(new String[] {"-batch", batch.getPath()}));
        // Two batch lines print two Record Index blocks; splitting on that text gives three parts,
        // the text before, between and after them.
        assertEquals(out, 3, out.split("Record Index").length);
    }

    @Test
    public void batchWithoutItsFileNamePrintsTheUsage() throws Exception {
        String out = console(() -> Pds2Ascii.main(new String[] {"-batch"}));
        assertTrue(out, out.contains("Usage: Pds2Ascii"));
    }

    @Test
    public void writesOneRowPerRecordWithTheChosenFields() throws Exception {
        File product = SampleProducts.writeMerisL1b(tmp.newFolder("in"), SampleProducts.REF_DOC);
        List<String> rows = dump(product, SampleProducts.MER_RADIANCE_MDS, "radiance");
        assertEquals(1 + SampleProducts.MER_LINES, rows.size());
        // Each array element has its own header column after the record index, so the second
        // radiance column is headed radiance[1].
        assertEquals("radiance[1]", rows.get(0).split("\t")[2]);
        String[] line3 = rows.get(3).split("\t");
        assertEquals("3", line3[0]);
        for (int x = 0; x < SampleProducts.MER_WIDTH; x++) {
            assertEquals(String.valueOf(SampleProducts.merRadiance(2, x)), line3[1 + x]);
        }
    }

    /** The Level 0 packets are read through their level0scripts script plus the database's packet_data. */
    @Test
    public void level0PacketFieldsComeFromTheCustomScriptAndTheDataField() throws Exception {
        File product = SampleProducts.writeMerisL0(tmp.newFolder("in"));
        List<String> rows = dump(product, SampleProducts.MER_L0_MDS, "apid,sequence_count,packet_data");
        assertEquals(1 + SampleProducts.L0_PACKETS, rows.size());
        for (int r = 1; r <= SampleProducts.L0_PACKETS; r++) {
            String[] v = rows.get(r).split("\t");
            // Record index, apid and sequence count, then one column for each data byte of
            // packet_data.
            assertEquals(3 + SampleProducts.L0_DATA_BYTES, v.length);
            assertEquals(String.valueOf(SampleProducts.L0_APID), v[1]);
            assertEquals(String.valueOf(SampleProducts.l0SequenceCount(r)), v[2]);
            for (int k = 0; k < SampleProducts.L0_DATA_BYTES; k++) {
                assertEquals(String.valueOf(SampleProducts.l0Data(r, k)), v[3 + k]);
            }
        }
    }
}
